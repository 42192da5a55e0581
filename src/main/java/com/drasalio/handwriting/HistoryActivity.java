/*
 * Shows the saved recognition history as a list, with an empty-state view in its place when there
 * are no records. It lets the user copy a record's LaTeX to the clipboard, or delete one record or
 * all of them. Each change goes through HistoryManager, and then refreshList builds a new adapter
 * from the database, so the list always mirrors the stored rows rather than being edited in place.
 * The inner adapter binds each record's thumbnail, text, time and mode, and attaches the click,
 * copy and delete handlers for that row.
 */
package com.drasalio.handwriting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 历史记录 Activity
 * 显示识别历史列表，支持查看、复制、删除。
 */
public class HistoryActivity extends Activity {

    private ListView historyList;
    private View emptyState;
    private HistoryManager historyManager;
    private View btnBack;
    private View btnClearAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        historyManager = new HistoryManager(this);
        historyList = findViewById(R.id.historyList);
        emptyState = findViewById(R.id.emptyState);
        btnBack = findViewById(R.id.btnBack);
        btnClearAll = findViewById(R.id.btnClearAll);

        btnBack.setOnClickListener(v -> finish());

        btnClearAll.setOnClickListener(v -> {
            // When the count query returns 0 the handler stops here, so no confirmation dialog
            // appears for an empty history.
            if (historyManager.getRecordCount() == 0) return;
            new AlertDialog.Builder(this)
                    .setTitle("清空历史记录")
                    .setMessage("确定删除所有记录？")
                    .setPositiveButton("清空", (d, w) -> {
                        historyManager.clearAll();
                        // After clearing, refreshList reads zero records and swaps the list for
                        // the empty-state view.
                        refreshList();
                        Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, so on first start the records are read twice; on
        // return from another screen it picks up records added meanwhile.
        refreshList();
    }

    private void refreshList() {
        // getAllRecords returns at most the 100 newest rows, so older records never appear here.
        List<HistoryManager.HistoryRecord> records = historyManager.getAllRecords();
        if (records.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);
            historyList.setAdapter(new HistoryAdapter(records));
        }
    }

    // ==================== 列表 Adapter ====================

    private class HistoryAdapter extends ArrayAdapter<HistoryManager.HistoryRecord> {

        private final List<HistoryManager.HistoryRecord> records;
        /**
         * The pattern shows a two-digit month/day and a 24-hour hour:minute, with no year.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());

        HistoryAdapter(List<HistoryManager.HistoryRecord> records) {
            // The resource id 0 is never used for inflation, because getView inflates item_history
            // itself.
            super(HistoryActivity.this, 0, records);
            this.records = records;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a reused convertView still holds the previous record's image,
            // texts and listeners; every one of them is set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_history, parent, false);
            }

            // final so that the listeners below capture this row's record, not whatever the
            // recycled view showed before.
            final HistoryManager.HistoryRecord record = records.get(position);

            ImageView ivThumbnail = convertView.findViewById(R.id.ivThumbnail);
            TextView tvLatex = convertView.findViewById(R.id.tvLatex);
            TextView tvTime = convertView.findViewById(R.id.tvTime);
            TextView tvMode = convertView.findViewById(R.id.tvMode);
            ImageView btnCopy = convertView.findViewById(R.id.btnCopyHistory);
            ImageView btnDelete = convertView.findViewById(R.id.btnDeleteHistory);

            // 缩略图
            if (record.imageBase64 != null && !record.imageBase64.isEmpty()) {
                try {
                    // decode throws IllegalArgumentException on malformed Base64, which the catch
                    // turns into the pen icon.
                    byte[] bytes = Base64.decode(record.imageBase64, Base64.NO_WRAP);
                    // decodeByteArray returns null instead of throwing when the bytes are not an
                    // image, which leaves the thumbnail empty.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    ivThumbnail.setImageBitmap(bitmap);
                } catch (Exception e) {
                    ivThumbnail.setImageResource(R.drawable.ic_pen);
                }
            } else {
                // The icon must be set here too, or a recycled row would keep the previous
                // record's bitmap.
                ivThumbnail.setImageResource(R.drawable.ic_pen);
            }

            tvLatex.setText(record.latex);
            // timestamp holds epoch milliseconds, as written by addRecord.
            tvTime.setText(sdf.format(new Date(record.timestamp)));
            // A null mode is shown as "AI", the same default that addRecord and the table schema
            // use.
            tvMode.setText(record.mode != null ? record.mode : "AI");

            // 点击项：显示详情对话框
            convertView.setOnClickListener(v -> {
                new AlertDialog.Builder(getContext())
                        .setTitle("LaTeX 代码")
                        .setMessage(record.latex)
                        .setPositiveButton("复制", (d, w) -> copyLatex(record.latex))
                        .setNeutralButton("删除", (d, w) -> {
                            // Deleting from the dialog refreshes the list without a toast, unlike
                            // the row's delete button.
                            historyManager.deleteRecord(record.id);
                            refreshList();
                        })
                        .setNegativeButton("关闭", null)
                        .show();
            });

            // 复制按钮
            btnCopy.setOnClickListener(v -> copyLatex(record.latex));

            // 删除按钮
            btnDelete.setOnClickListener(v -> {
                historyManager.deleteRecord(record.id);
                refreshList();
                Toast.makeText(getContext(), "已删除", Toast.LENGTH_SHORT).show();
            });

            return convertView;
        }

        private void copyLatex(String latex) {
            // 去掉包裹符号
            String clean = latex.replace("$$", "").replace("\\[", "").replace("\\]", "").trim();
            ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("LaTeX", clean));
            Toast.makeText(getContext(), "已复制到剪贴板", Toast.LENGTH_SHORT).show();
        }
    }
}
