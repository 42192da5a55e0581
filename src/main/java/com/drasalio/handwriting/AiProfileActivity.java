/*
 * Shows the saved AI API profiles in a list and lets the user activate, add, edit or delete them,
 * with every change going through an AiProfileManager that keeps and persists the data. Each
 * change is handed to the manager first, and then refreshList builds a new adapter from a fresh
 * copy of the list and the current active id, so the rows and the active badge match what was
 * stored. Both the add button and an intent extra "action" equal to "add" open the editor dialog
 * in create mode; the edit icon on a row opens it for that row's profile.
 */
package com.drasalio.handwriting;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class AiProfileActivity extends Activity {

    private AiProfileManager profileManager;
    private ListView profileList;
    private View btnBack;
    private View btnAdd;
    private ProfileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_profile);

        profileManager = new AiProfileManager(this);

        profileList = findViewById(R.id.profileList);
        btnBack = findViewById(R.id.btnBack);
        btnAdd = findViewById(R.id.btnAddProfile);

        btnBack.setOnClickListener(v -> finish());
        btnAdd.setOnClickListener(v -> showProfileEditor(null));

        refreshList();
        // The list is filled before the editor opens, so when the screen is launched in add mode
        // the list is already visible behind the dialog.
        if ("add".equals(getIntent().getStringExtra("action"))) showProfileEditor(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well, so on first launch the list is built twice; on later
        // returns it rebuilds from the manager's in-memory list.
        refreshList();
    }

    private void refreshList() {
        // getAllProfiles returns a new list holding the manager's own profile objects, so the
        // adapter cannot change the manager's list order, but an edit to a profile object changes
        // the one the manager holds.
        List<AiProfileManager.AiProfile> profiles = profileManager.getAllProfiles();
        String activeId = profileManager.getActiveProfileId();
        // The active id is captured when the adapter is built, so the badge only moves when a new
        // adapter is made; that is why every change ends in refreshList.
        adapter = new ProfileAdapter(profiles, activeId);
        profileList.setAdapter(adapter);
    }

    // ========== 编辑/添加配置对话框 ==========

    private void showProfileEditor(AiProfileManager.AiProfile existingProfile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ai_profile_editor, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        EditText etName = dialogView.findViewById(R.id.etProfileName);
        EditText etProvider = dialogView.findViewById(R.id.etProvider);
        EditText etApiUrl = dialogView.findViewById(R.id.etApiUrl);
        EditText etApiKey = dialogView.findViewById(R.id.etApiKey);
        EditText etModelName = dialogView.findViewById(R.id.etModelName);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitle);

        // A null argument means create mode; a non-null profile is edited in place.
        boolean isEditing = (existingProfile != null);

        if (isEditing) {
            dialogTitle.setText("编辑配置");
            etName.setText(existingProfile.name);
            etProvider.setText(existingProfile.provider);
            etApiUrl.setText(existingProfile.baseUrl);
            etApiKey.setText(existingProfile.apiKey);
            etModelName.setText(existingProfile.modelName);
        } else {
            dialogTitle.setText("新建配置");
            // 新建时默认填充一些示例值
            etApiUrl.setText("https://api.openai.com/v1");
            etModelName.setText("gpt-4o");
        }

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialogView.findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            // Every field is trimmed before it is checked or saved, so input made only of spaces
            // counts as empty.
            String name = etName.getText().toString().trim();
            String provider = etProvider.getText().toString().trim();
            String apiUrl = etApiUrl.getText().toString().trim();
            String apiKey = etApiKey.getText().toString().trim();
            String modelName = etModelName.getText().toString().trim();

            // A blank name falls back to the provider, and to a fixed placeholder if that is blank
            // too; for example, name "" with provider "X" saves as "X".
            if (name.isEmpty()) {
                name = provider.isEmpty() ? "未命名配置" : provider;
            }

            // The API address is the only required field; returning here keeps the dialog open so
            // the user can fix it, while the key and model may be saved empty.
            if (apiUrl.isEmpty()) {
                Toast.makeText(this, "请输入 API 地址", Toast.LENGTH_SHORT).show();
                return;
            }

            if (isEditing) {
                // existingProfile is the same object the manager holds, so these assignments
                // change its data at once; updateProfile then replaces it by id and saves. Editing
                // a preset also marks it custom.
                existingProfile.name = name;
                existingProfile.provider = provider.isEmpty() ? "自定义" : provider;
                existingProfile.baseUrl = apiUrl;
                existingProfile.apiKey = apiKey;
                existingProfile.modelName = modelName;
                existingProfile.isCustom = true;
                profileManager.updateProfile(existingProfile);
                Toast.makeText(this, "已更新: " + name, Toast.LENGTH_SHORT).show();
            } else {
                AiProfileManager.AiProfile newProfile = new AiProfileManager.AiProfile();
                newProfile.name = name;
                newProfile.provider = provider.isEmpty() ? "自定义" : provider;
                newProfile.baseUrl = apiUrl;
                newProfile.apiKey = apiKey;
                newProfile.modelName = modelName;
                newProfile.isCustom = true;
                // addProfile saves once, and setActiveProfile saves again, so any newly added
                // profile becomes active even when other profiles already exist.
                profileManager.addProfile(newProfile);
                profileManager.setActiveProfile(newProfile.id);
                Toast.makeText(this, "已添加: " + name, Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
            refreshList();
        });

        dialog.show();
    }

    // ========== 配置列表适配器 ==========

    private class ProfileAdapter extends ArrayAdapter<AiProfileManager.AiProfile> {
        /**
         * Kept alongside the base class's copy so getView can read profiles by position directly.
         */
        private final List<AiProfileManager.AiProfile> profiles;
        private final String activeId;

        ProfileAdapter(List<AiProfileManager.AiProfile> profiles, String activeId) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the base class's default row.
            super(AiProfileActivity.this, 0, profiles);
            this.profiles = profiles;
            this.activeId = activeId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only a new row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_ai_profile, parent, false);
            }

            AiProfileManager.AiProfile profile = profiles.get(position);
            TextView tvName = convertView.findViewById(R.id.tvProfileName);
            TextView tvModel = convertView.findViewById(R.id.tvProfileModel);
            TextView tvActiveBadge = convertView.findViewById(R.id.tvActiveBadge);
            ImageView btnEdit = convertView.findViewById(R.id.btnEditProfile);
            ImageView btnDelete = convertView.findViewById(R.id.btnDeleteProfile);

            // All texts and listeners are set again on every bind because a recycled row may still
            // show data and handlers from another profile.
            tvName.setText(profile.name);
            tvModel.setText(profile.provider + " · " + profile.modelName);
            // A profile is marked active only when its id equals the captured active id; an empty
            // active id marks none.
            boolean isActive = profile.id.equals(activeId);
            tvActiveBadge.setVisibility(isActive ? View.VISIBLE : View.GONE);

            // Click to activate
            convertView.setOnClickListener(v -> {
                // Saves the new active id, then rebuilds the list so the badge moves to this row.
                profileManager.setActiveProfile(profile.id);
                Toast.makeText(getContext(), "已切换至: " + profile.name, Toast.LENGTH_SHORT).show();
                refreshList();
            });

            // Edit
            btnEdit.setOnClickListener(v -> showProfileEditor(profile));

            // Delete
            btnDelete.setOnClickListener(v -> {
                new AlertDialog.Builder(getContext())
                        .setTitle("删除配置")
                        .setMessage("确定删除「" + profile.name + "」？")
                        .setPositiveButton("删除", (d, w) -> {
                            // Runs only after the user confirms; if the deleted profile was
                            // active, the manager picks the first remaining one, and the rebuilt
                            // list shows that.
                            profileManager.removeProfile(profile.id);
                            refreshList();
                            Toast.makeText(getContext(), "已删除", Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });

            return convertView;
        }
    }
}
