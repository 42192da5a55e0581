/*
 * Runs the main screen, where the user either draws on a canvas or takes a photo, then sends the
 * image as Base64 for LaTeX recognition and forwards the result to a PC. A SharedPreferences store
 * named latex_config holds the mode flag, canvas options and PC address. readConfig takes a fresh
 * snapshot of that store and of the active AI profile for every send. The send button goes through
 * handleSend, which picks the canvas path or the photo path by cameraMode; both paths end in
 * doRecognizeAndSend, which calls either ApiService or PcTransfer's Math2LaTeX call, shows the
 * result, saves history and forwards the LaTeX to the PC. A Handler on the main looper polls the
 * PC connection from onCreate until onDestroy.
 */
package com.drasalio.handwriting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

/**
 * 主界面：手写板 / 拍照识别 LaTeX 并发送到电脑
 */
public class MainActivity extends Activity {

    /**
     * Request codes kept apart so onActivityResult handles only the capture result and
     * onRequestPermissionsResult handles only the camera permission answer.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final int REQUEST_PERMISSION_CAMERA = 200;

    /**
     * Drawing surface for handwriting mode; it is hidden while cameraMode is true, and its eraser
     * state is kept in step with eraserActive.
     */
    private HandwritingView canvas;
    /**
     * Result bar; its text also gates the copy button, which refuses the placeholder and status
     * texts set elsewhere in this class.
     */
    private TextView latexResult;
    
    private TextView cameraHint;
    private ImageView photoPreview;
    private ImageView connectionDot;
    private TextView connectionLabel;
    private TextView modeLabel;
    private TextView aiProfileLabel;
    private View cameraPanel;
    private View loadingOverlay;
    private View expandedPanel;
    private View moreButtonContainer;
    private View topRightPanel;
    /**
     * handwritingToolbar and cameraToolbar are never both visible, because the two switch methods
     * always flip them together.
     */
    private View handwritingToolbar;
    private View cameraToolbar;
    
    private ImageView btnMoreToggle;
    private ImageView btnEraserIcon;
    private View eraserButtonContainer;
    private View penButtonContainer;
    private View sendButtonContainer;
    private ImageView btnCopyResult;
    private ImageView btnPauseIcon;
    
    private SharedPreferences prefs;
    /**
     * Mirrors the canvas eraser mode; every change goes through toggleEraser or onResume, so the
     * icons in updateEraserUI match the canvas.
     */
    private boolean eraserActive = false;
    /**
     * While true, send, undo and clear are ignored; pen and eraser still work.
     */
    private boolean paused = false;
    /**
     * Chooses the photo path or the canvas path in handleSend.
     */
    private boolean cameraMode = false;
    private boolean expanded = false;
    
    /**
     * Photo bitmap returned by the camera app; it is null in handwriting mode and before the first
     * capture.
     */
    private Bitmap currentPhoto;
    /**
     * Base64 JPEG derived from currentPhoto by getPhotoBase64; it must be set to null whenever
     * currentPhoto changes, or the previous image would be sent again.
     */
    private String cachedPhotoBase64;
    
    // 模式状态：false=AI识别，true=Math2LaTeX
    private boolean math2LatexMode = false;
    
    // AI配置管理
    private AiProfileManager profileManager;
    
    /**
     * Receives each successful recognition through saveToHistory, together with its source image
     * and its mode name.
     */
    private HistoryManager historyManager;
    private LicenseManager licenseManager;
    
    /**
     * Bound to the main looper, so connectionChecker runs on the UI thread and may touch views
     * directly.
     */
    private Handler connectionHandler = new Handler(Looper.getMainLooper());
    private Runnable connectionChecker;
    /**
     * Lets a checker run that is already queued stop rescheduling itself once stopConnectionCheck
     * has cleared the flag.
     */
    private boolean checkingConnection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Keys read from this store include math2latex_mode, white_background, pc_ip, pc_port,
        // pc_http_port and the legacy api_url, api_key and model_name.
        prefs = getSharedPreferences("latex_config", MODE_PRIVATE);
        profileManager = new AiProfileManager(this);
        historyManager = new HistoryManager(this);
        licenseManager = new LicenseManager(this);
        
        // 旧版本配置迁移
        profileManager.migrateFromV4(prefs);
        
        // Must run before adaptToScreenSize, which resizes the view fields assigned here;
        // topRightPanel is used there without a null check.
        initViews();
        
        // 适配屏幕尺寸（360dp以下的小屏幕缩小按钮）
        adaptToScreenSize();
        
        // 启动连接检测
        startConnectionCheck();
    }

    /**
     * 根据屏幕尺寸调整按钮和面板大小
     */
    private void adaptToScreenSize() {
        // getRealSize reports the full physical pixel size, including system bar areas, so the
        // status bar is subtracted separately below.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = metrics.density;
        
        // 获取状态栏高度
        int statusBarHeight = 0;
        // Looks up the platform status bar height dimension; if the lookup fails, the height stays
        // 0 and the menu gets that much more room.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        
        // 360dp 以下的小屏幕自动缩小
        float widthDp = screenWidth / density;
        // Width in dp decides the compact layout; for example, 720 px at density 2.0 is exactly
        // 360 dp and keeps normal sizes, while 480 px at density 1.5 is 320 dp and shrinks the
        // buttons.
        if (widthDp < 360) {
            adjustButtonSize(moreButtonContainer, 36, 36);   // 36dp
            adjustButtonSize(penButtonContainer, 38, 38);    // 38dp
            adjustButtonSize(eraserButtonContainer, 38, 38); // 38dp
            adjustButtonSize(sendButtonContainer, 40, 40);   // 40dp
            
            // 展开菜单按钮缩小到 34dp
            View[] menuButtons = {
                    findViewById(R.id.undoButtonContainer),
                    findViewById(R.id.clearButtonContainer),
                    findViewById(R.id.pauseButtonContainer),
                    findViewById(R.id.cameraButtonContainer),
                    findViewById(R.id.historyButtonContainer),
                    findViewById(R.id.settingsButtonContainer)
            };
            // findViewById may return null for a missing id; adjustButtonSize skips null views, so
            // the loop does not fail.
            for (View v : menuButtons) {
                adjustButtonSize(v, 34, 34);
            }
        }
        
        // 小屏幕调整面板位置
        if (screenWidth < dpToPx(360)) {
            // Compares in pixels against a rounded dpToPx(360), so this matches the widthDp test
            // except in rare rounding edge cases.
            topRightPanel.setPadding(0, dpToPx(6), dpToPx(6), 0);
        }
        
        // 底部工具栏左右内边距
        View bottomToolbar = findViewById(R.id.bottomToolbar);
        // The bottom toolbar gets 10 dp side padding on narrow screens and 16 dp otherwise; only
        // the horizontal padding is set.
        if (bottomToolbar != null) {
            if (widthDp < 360) {
                bottomToolbar.setPadding(dpToPx(10), 0, dpToPx(10), 0);
            } else {
                bottomToolbar.setPadding(dpToPx(16), 0, dpToPx(16), 0);
            }
        }
        
        // Fixed dp estimates for the controls stacked above and below the expanded menu, used to
        // work out how tall the menu may grow.
        int statusIconHeight = dpToPx(36);
        int resultBarHeight = dpToPx(40);
        int topToolbarHeight = dpToPx(56);
        int canvasTopMargin = dpToPx(8);
        int lessButtonHeight = dpToPx(42);
        int expandedMarginTop = dpToPx(8);
        int expandedMarginBottom = dpToPx(20);
        
        // 计算可用高度：屏幕高度减去其余控件占用的高度
        int maxMenuHeight = screenHeight - statusBarHeight - statusIconHeight 
                - resultBarHeight - topToolbarHeight - canvasTopMargin 
                - lessButtonHeight - expandedMarginTop - expandedMarginBottom;
        
        // 设置展开菜单的高度
        if (expandedPanel != null && maxMenuHeight > dpToPx(80)) {
            // The menu height is applied only when more than 80 dp remain. Example: a 1920 px
            // screen at density 3 with a 72 px status bar: the constants total 630 px, so 1920 -
            // 72 - 630 = 1218 px, which is above 240 px and is applied.
            ViewGroup.LayoutParams epLp = expandedPanel.getLayoutParams();
            epLp.height = maxMenuHeight;
            expandedPanel.setLayoutParams(epLp);
        }
    }
    
    /**
     * Adds 0.5 before truncating, to round to the nearest pixel for positive values; for example,
     * 36 dp at density 2.625 is 94.5 px, which becomes 95.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
    
    /**
     * Does nothing for a null view, or for a view that has no layout params yet; otherwise it
     * writes both dimensions and reapplies the params so the change takes effect.
     */
    private void adjustButtonSize(View view, int widthDp, int heightDp) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            lp.width = dpToPx(widthDp);
            lp.height = dpToPx(heightDp);
            view.setLayoutParams(lp);
        }
    }

    /**
     * Finds views, wires the click listeners, then sets the initial display: a disconnected
     * indicator, the profile label, the mode loaded from prefs and the canvas settings.
     */
    private void initViews() {
        canvas = findViewById(R.id.canvas);
        latexResult = findViewById(R.id.latexResult);
        
        cameraHint = findViewById(R.id.cameraHint);
        photoPreview = findViewById(R.id.photoPreview);
        connectionDot = findViewById(R.id.connectionDot);
        connectionLabel = findViewById(R.id.connectionLabel);
        modeLabel = findViewById(R.id.modeLabel);
        aiProfileLabel = findViewById(R.id.aiProfileLabel);
        cameraPanel = findViewById(R.id.cameraPanel);
        expandedPanel = findViewById(R.id.expandedPanel);
        moreButtonContainer = findViewById(R.id.moreButtonContainer);
        topRightPanel = findViewById(R.id.topRightPanel);
        handwritingToolbar = findViewById(R.id.handwritingToolbar);
        cameraToolbar = findViewById(R.id.cameraToolbar);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        
        // 图标引用
        btnMoreToggle = findViewById(R.id.btnMoreToggle);
        btnEraserIcon = findViewById(R.id.btnEraser);
        eraserButtonContainer = findViewById(R.id.eraserButtonContainer);
        penButtonContainer = findViewById(R.id.penButtonContainer);
        sendButtonContainer = findViewById(R.id.sendButtonContainer);
        btnCopyResult = findViewById(R.id.btnCopyResult);
        btnPauseIcon = findViewById(R.id.btnPause);
        
        // 笔按钮
        findViewById(R.id.btnPen).setOnClickListener(v -> {
            // The pen button only turns the eraser off; tapping it in pen mode does nothing. The
            // icon and its container are both wired, so a tap on either one counts.
            if (eraserActive) toggleEraser();
        });
        penButtonContainer.setOnClickListener(v -> {
            if (eraserActive) toggleEraser();
        });
        
        // 橡皮按钮
        findViewById(R.id.btnEraser).setOnClickListener(v -> toggleEraser());
        // Both eraser views flip the mode; a second tap returns to the pen.
        eraserButtonContainer.setOnClickListener(v -> toggleEraser());
        
        // 发送按钮
        findViewById(R.id.btnSend).setOnClickListener(v -> handleSend());
        // Both send views go through handleSend, where the pause check and the mode choice happen.
        sendButtonContainer.setOnClickListener(v -> handleSend());
        
        // 复制结果按钮
        btnCopyResult.setOnClickListener(v -> {
            String latex = latexResult.getText().toString();
            // Copying is skipped while the bar shows the initial placeholder (the same text the
            // clear button writes), the recognising or photo-taken status, or any text containing
            // the marker characters used in error and status messages.
            if (!latex.equals("\u7b49\u5f85\u8bc6\u522b...") && !latex.equals("\u8bc6\u522b\u4e2d...")
                    && !latex.equals("\u5df2\u62cd\u7167\uff0c\u53ef\u8bc6\u522b...")
                    && !latex.contains("\u274c") && !latex.contains("\u23f3")) {
                // clipLatex strips the $$ wrapper that doRecognizeAndSend adds for display.
                clipLatex(latex);
            }
        });
        
        // 更多按钮
        moreButtonContainer.setOnClickListener(v -> toggleExpanded());
        
        // 展开区按钮
        findViewById(R.id.btnUndo).setOnClickListener(v -> { if (!paused) canvas.undo(); });
        // Clearing writes the same placeholder text that the copy button refuses, so an empty
        // board cannot be copied.
        findViewById(R.id.btnClear).setOnClickListener(v -> { 
            if (!paused) { 
                canvas.clear(); 
                latexResult.setText("\u7b49\u5f85\u8bc6\u522b..."); 
            }
        });
        findViewById(R.id.btnPause).setOnClickListener(v -> togglePause());
        
        // 拍照/历史/设置
        findViewById(R.id.btnTakePhoto).setOnClickListener(v -> switchToCameraMode());
        findViewById(R.id.btnHistory).setOnClickListener(v -> 
                startActivity(new Intent(this, HistoryActivity.class)));
        findViewById(R.id.btnSettings).setOnClickListener(v -> 
                startActivity(new Intent(this, SettingsActivity.class)));
        
        // 拍照模式工具栏：重新拍照/切换画板
        findViewById(R.id.btnRetake).setOnClickListener(v -> takePhoto());
        // Switching back to the canvas drops the current photo and its cached Base64.
        findViewById(R.id.btnSwitchCanvas).setOnClickListener(v -> switchToHandwriting());
        
        // 初始化连接状态显示为未连接
        updateConnectionStatus(false);
        
        // 初始化显示当前配置模型
        updateActiveProfileLabel();
        
        // 初始化模式状态
        math2LatexMode = prefs.getBoolean("math2latex_mode", false);
        updateModeLabel();
        // The flag is saved right away under the same key that readConfig reads, so the next send
        // uses the new mode.
        modeLabel.setOnClickListener(v -> {
            math2LatexMode = !math2LatexMode;
            prefs.edit().putBoolean("math2latex_mode", math2LatexMode).apply();
            updateModeLabel();
        });
        
        // readConfig, called from here, needs profileManager, which onCreate creates before
        // initViews.
        loadCanvasConfig();
    }

    @Override
    protected void onResume() {
        // Profiles are reloaded so edits made in SettingsActivity take effect. The connection
        // indicator shows disconnected until the next poll, which comes within about five seconds.
        super.onResume();
        // 从设置页面返回时，重新加载配置
        profileManager.reload();
        loadCanvasConfig();
        // 重置连接状态显示
        updateConnectionStatus(false);
        // 更新模型显示
        updateActiveProfileLabel();
        // 重置橡皮擦状态
        if (eraserActive) {
            // Forces pen mode on every return to the screen, updating the flag, the canvas and the
            // icons together.
            eraserActive = false;
            canvas.setEraserMode(false);
            updateEraserUI();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending checker so the handler stops posting after the activity is gone.
        stopConnectionCheck();
    }
    
    /**
     * 启动连接状态定期检测
     */
    private void startConnectionCheck() {
        // Stopping first ensures only one checker chain is ever queued, even if this method is
        // called again.
        stopConnectionCheck();
        checkingConnection = true;
        connectionChecker = new Runnable() {
            @Override
            public void run() {
                // Bails out if a stop happened after this run was already queued, so it is not
                // posted again.
                if (!checkingConnection) return;
                checkConnectionStatus();
                // 每5秒检查一次
                connectionHandler.postDelayed(this, 5000);
            }
        };
        // First check after one second, then each run posts the next about five seconds after
        // starting its asynchronous test.
        connectionHandler.postDelayed(connectionChecker, 1000);
    }
    
    private void stopConnectionCheck() {
        checkingConnection = false;
        if (connectionChecker != null) {
            connectionHandler.removeCallbacks(connectionChecker);
        }
    }
    
    private void checkConnectionStatus() {
        Config c = loadPcConfig();
        // An empty, null or default pc_ip counts as not configured, and no network test is made.
        if (c.pcIp == null || c.pcIp.isEmpty() || c.pcIp.equals("192.168.129.28")) {
            updateConnectionStatus(false);
            return;
        }
        
        // 异步检测 PC 连接
        new PcTransfer(c).testConnection(c.pcIp, c.pcPort, new PcTransfer.Callback() {
            @Override
            public void onSuccess() {
                // runOnUiThread makes the indicator update correct on whatever thread the callback
                // arrives.
                runOnUiThread(() -> updateConnectionStatus(true));
            }
            
            @Override
            public void onError(String err) {
                runOnUiThread(() -> updateConnectionStatus(false));
            }
        });
    }
    
    /**
     * Green dot with a green label when connected, red dot with a gray label otherwise.
     */
    private void updateConnectionStatus(boolean connected) {
        if (connected) {
            connectionDot.setImageResource(R.drawable.ic_dot_green);
            connectionLabel.setText("\u5df2\u8fde\u63a5");
            connectionLabel.setTextColor(Color.parseColor("#34C759"));
        } else {
            connectionDot.setImageResource(R.drawable.ic_dot_red);
            connectionLabel.setText("\u672a\u8fde\u63a5");
            connectionLabel.setTextColor(Color.parseColor("#8E8E93"));
        }
    }

    /**
     * Shows or hides the menu panel and flips the chevron direction to match.
     */
    private void toggleExpanded() {
        expanded = !expanded;
        if (expanded) {
            // 展开：显示菜单面板
            expandedPanel.setVisibility(View.VISIBLE);
            btnMoreToggle.setImageResource(R.drawable.ic_chevron_right);
        } else {
            // 收起：隐藏菜单面板
            expandedPanel.setVisibility(View.GONE);
            btnMoreToggle.setImageResource(R.drawable.ic_chevron_left);
        }
    }

    /**
     * Flips the flag, then pushes it to the canvas and the icons in that order, so all three
     * agree.
     */
    private void toggleEraser() {
        eraserActive = !eraserActive;
        canvas.setEraserMode(eraserActive);
        updateEraserUI();
    }

    /**
     * The active tool gets the highlighted background and an untinted icon; the other tool gets
     * the small background and a gray tint.
     */
    private void updateEraserUI() {
        ImageView penIcon = findViewById(R.id.btnPen);
        
        if (eraserActive) {
            // 橡皮擦模式：橡皮擦按钮高亮，笔按钮变暗
            eraserButtonContainer.setBackgroundResource(R.drawable.bg_circle_button);
            btnEraserIcon.setImageResource(R.drawable.ic_delete);
            btnEraserIcon.clearColorFilter();
            
            penButtonContainer.setBackgroundResource(R.drawable.bg_circle_small);
            penIcon.setImageResource(R.drawable.ic_pen);
            penIcon.setColorFilter(Color.parseColor("#3C3C43"));
        } else {
            // 笔模式：笔按钮高亮，橡皮擦按钮变暗
            eraserButtonContainer.setBackgroundResource(R.drawable.bg_circle_small);
            btnEraserIcon.setImageResource(R.drawable.ic_eraser);
            btnEraserIcon.setColorFilter(Color.parseColor("#3C3C43"));
            
            penButtonContainer.setBackgroundResource(R.drawable.bg_circle_button_blue);
            penIcon.setImageResource(R.drawable.ic_pen);
            penIcon.clearColorFilter();
        }
    }

    /**
     * Only dims the send button visually; the actual blocking is the paused check in handleSend
     * and in the undo and clear listeners.
     */
    private void togglePause() {
        paused = !paused;
        if (paused) {
            // 暂停状态：显示播放按钮
            btnPauseIcon.setImageResource(R.drawable.ic_play);
            // 发送按钮变暗
            sendButtonContainer.setAlpha(0.5f);
        } else {
            // 恢复状态：显示暂停按钮
            btnPauseIcon.setImageResource(R.drawable.ic_pause);
            sendButtonContainer.setAlpha(1.0f);
        }
    }

    /**
     * Hides the label when no profile is active, which is also when readConfig falls back to the
     * legacy keys.
     */
    private void updateActiveProfileLabel() {
        AiProfileManager.AiProfile active = profileManager.getActiveProfile();
        if (active != null) {
            aiProfileLabel.setText(active.name);
            aiProfileLabel.setVisibility(View.VISIBLE);
        } else {
            aiProfileLabel.setVisibility(View.GONE);
        }
    }
    
    private void updateModeLabel() {
        modeLabel.setText(math2LatexMode ? "Math2LaTeX" : "AI");
    }

    /**
     * 切换到拍照模式
     * 隐藏手写板，显示照片预览和拍照面板
     */
    private void switchToCameraMode() {
        // The state switches before the permission check, so after a denial the screen stays in
        // camera mode with no photo; a send then returns silently because getPhotoBase64 yields
        // null.
        cameraMode = true;
        // 隐藏手写板
        canvas.setVisibility(View.GONE);
        // 显示拍照面板
        cameraPanel.setVisibility(View.VISIBLE);
        // 切换工具栏
        handwritingToolbar.setVisibility(View.GONE);
        cameraToolbar.setVisibility(View.VISIBLE);
        // 检查相机权限
        checkCameraPermission();
    }

    /**
     * 切换到手写板模式
     * 显示手写板，隐藏照片预览
     */
    private void switchToHandwriting() {
        // Clears the photo and its cache so a later return to camera mode cannot send an old
        // image.
        cameraMode = false;
        // 显示手写板
        canvas.setVisibility(View.VISIBLE);
        // 隐藏拍照面板
        cameraPanel.setVisibility(View.GONE);
        // 切换工具栏
        handwritingToolbar.setVisibility(View.VISIBLE);
        cameraToolbar.setVisibility(View.GONE);
        // 重置照片数据
        currentPhoto = null;
        cachedPhotoBase64 = null;
    }

    private void checkCameraPermission() {
        // If permission is already granted, the capture starts right away; otherwise the capture
        // waits for onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
        } else {
            takePhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Only the first result is checked because a single permission is requested; a denial does
        // nothing.
        if (code == REQUEST_PERMISSION_CAMERA && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // With no EXTRA_OUTPUT given, the camera app returns a small thumbnail bitmap in the data
        // extra, which is what is read here.
        if (request == REQUEST_CAMERA && result == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap bitmap = (Bitmap) extras.get("data");
                if (bitmap != null) {
                    // 保存照片
                    currentPhoto = bitmap;
                    cachedPhotoBase64 = null; // 重置缓存，下次发送时生成
                    // 显示照片预览
                    photoPreview.setImageBitmap(bitmap);
                    // 更新提示文字
                    cameraHint.setText("\u5df2\u62cd\u7167\uff0c\u70b9\u51fb\u8bc6\u522b");
                    cameraHint.setTextColor(Color.parseColor("#34C759"));
                    // 更新结果栏
                    latexResult.setText("\u5df2\u62cd\u7167\uff0c\u53ef\u8bc6\u522b...");
                }
            }
        }
    }
    
    /**
     * 获取照片的Base64（带缓存，避免重复压缩）
     */
    private String getPhotoBase64() {
        // Returns the cached string when there is one; otherwise it encodes the photo once.
        // Example: 1280x960 scales by 0.8 to 1024x768, while 800x600 is left as is. The photo is
        // saved as JPEG at quality 85, and NO_WRAP keeps the Base64 on a single line.
        if (cachedPhotoBase64 != null) {
            return cachedPhotoBase64;
        }
        if (currentPhoto == null) {
            return null;
        }
        // 压缩图片：最长边不超过 1024
        Bitmap resized = currentPhoto;
        int w = currentPhoto.getWidth();
        int h = currentPhoto.getHeight();
        int maxDim = Math.max(w, h);
        if (maxDim > 1024) {
            float scale = 1024f / maxDim;
            int nw = Math.round(w * scale);
            int nh = Math.round(h * scale);
            resized = Bitmap.createScaledBitmap(currentPhoto, nw, nh, true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        cachedPhotoBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        return cachedPhotoBase64;
    }
    
    /**
     * The background is changed only when it differs from the stored flag; the pen width is
     * applied on every call.
     */
    private void loadCanvasConfig() {
        Config c = readConfig();
        boolean whiteBg = prefs.getBoolean("white_background", true);
        if (canvas.isWhiteBackground() != whiteBg) {
            canvas.setBackground(whiteBg);
        }
        canvas.setPenWidth(c.penWidth);
    }

    /**
     * Builds a fresh Config on each call. The active profile's URL, key and model take precedence;
     * the legacy pref keys and their defaults are used only when no profile is active.
     */
    private Config readConfig() {
        Config c = new Config();
        
        // 从当前激活的配置读取 AI API 配置
        AiProfileManager.AiProfile activeProfile = profileManager.getActiveProfile();
        if (activeProfile != null) {
            c.apiUrl = activeProfile.baseUrl;
            c.apiKey = activeProfile.apiKey;
            c.modelName = activeProfile.modelName;
        } else {
            // 回退到旧方式（兼容性）
            c.apiUrl = prefs.getString("api_url", "https://api.openai.com/v1/chat/completions");
            c.apiKey = prefs.getString("api_key", "");
            c.modelName = prefs.getString("model_name", "gpt-4o");
        }
        
        // PC连接配置
        c.pcIp = prefs.getString("pc_ip", "192.168.129.28");
        c.pcPort = prefs.getInt("pc_port", 48159);
        c.pcHttpPort = prefs.getInt("pc_http_port", 48158);
        c.useMath2Latex = prefs.getBoolean("math2latex_mode", false);
        
        // 手写板配置
        c.whiteBackground = prefs.getBoolean("white_background", true);
        
        return c;
    }
    
    /**
     * 读取PC配置（连接检测用）
     */
    private Config loadPcConfig() {
        // Reads only the PC address and port, which is all the connection poll needs.
        Config c = new Config();
        c.pcIp = prefs.getString("pc_ip", "192.168.129.28");
        c.pcPort = prefs.getInt("pc_port", 48159);
        return c;
    }

    /**
     * 统一发送处理
     * 处理手写板或拍照模式
     */
    private void handleSend() {
        // Returns early while paused, so neither path runs.
        if (paused) return; // 暂停状态不响应
        
        if (cameraMode) {
            // 拍照模式
            recognizeAndSendPhoto();
        } else {
            // 手写板模式
            recognizeAndSend();
        }
    }
    
    /**
     * 手写板识别和发送
     */
    private void recognizeAndSend() {
        // An API key is required only outside Math2LaTeX mode. An empty canvas or a null Base64
        // returns without changing any view.
        Config cfg = readConfig();
        
        // 验证配置
        if (!cfg.useMath2Latex && cfg.apiKey.isEmpty()) {
            showDialog("\u672a\u914d\u7f6e API Key", 
                    "\u8bf7\u5148\u5728\u8bbe\u7f6e\u4e2d\u6dfb\u52a0 AI \u6a21\u578b\u914d\u7f6e\uff0c\u6216\u5207\u6362\u5230 Math2LaTeX \u6a21\u5f0f\u3002", 
                    "\u53bb\u8bbe\u7f6e", 
                    () -> startActivity(new Intent(this, SettingsActivity.class)));
            return;
        }

        // 获取手写板内容
        if (!canvas.hasContent()) return;
        
        String b64 = canvas.getBinaryBitmapBase64();
        if (b64 == null) return;
        
        doRecognizeAndSend(cfg, b64);
    }
    
    /**
     * 拍照模式发送 - 需要先有照片
     */
    private void recognizeAndSendPhoto() {
        // Same key check as the canvas path; a missing photo returns silently.
        Config cfg = readConfig();
        
        // 验证配置
        if (!cfg.useMath2Latex && cfg.apiKey.isEmpty()) {
            showDialog("\u672a\u914d\u7f6e API Key", 
                    "\u8bf7\u5148\u5728\u8bbe\u7f6e\u4e2d\u6dfb\u52a0 AI \u6a21\u578b\u914d\u7f6e\u3002", 
                    "\u53bb\u8bbe\u7f6e", 
                    () -> startActivity(new Intent(this, SettingsActivity.class)));
            return;
        }
        
        // 获取照片数据（带缓存）
        String b64 = getPhotoBase64();
        if (b64 == null) {
            return;
        }
        
        doRecognizeAndSend(cfg, b64);
    }
    
    /**
     * 执行识别和发送操作
     */
    private void doRecognizeAndSend(Config cfg, String b64) {
        // Disables send and shows the overlay. Each onError re-enables send, while on success
        // sendToPc re-enables it once forwarding finishes. The same b64 is stored with the history
        // record.
        setEnabled(false);
        loadingOverlay.setVisibility(View.VISIBLE);
        latexResult.setText("\u8bc6\u522b\u4e2d...");
        
        if (cfg.useMath2Latex) {
            // Math2LaTeX 模式
            PcTransfer pc = new PcTransfer(cfg);
            pc.sendImageForMath2Latex(b64, new PcTransfer.LatexCallback() {
                @Override
                public void onSuccess(String latex) {
                    // The bar shows the formula wrapped in $$, but history and the PC receive the
                    // bare latex.
                    String displayLatex = "$$ " + latex + " $$";
                    latexResult.setText(displayLatex);
                    loadingOverlay.setVisibility(View.GONE);
                    saveToHistory(latex, b64, "Math2LaTeX");
                    // 自动发送到电脑
                    sendToPc(latex, pc);
                }
                
                @Override
                public void onError(String err) {
                    latexResult.setText("\u274c \u8bc6\u522b\u5931\u8d25: " + err);
                    loadingOverlay.setVisibility(View.GONE);
                    setEnabled(true);
                }
            });
        } else {
            // AI 识别模式
            ApiService api = new ApiService(cfg);
            // A PcTransfer built from the same snapshot is used to forward the recognised LaTeX.
            PcTransfer pc = new PcTransfer(cfg);
            api.recognize(b64, new ApiService.Callback() {
                @Override
                public void onSuccess(String latex) {
                    String displayLatex = "$$ " + latex + " $$";
                    latexResult.setText(displayLatex);
                    loadingOverlay.setVisibility(View.GONE);
                    saveToHistory(latex, b64, "AI");
                    // 自动发送到电脑
                    sendToPc(latex, pc);
                }
                
                @Override
                public void onError(String err) {
                    latexResult.setText("\u274c \u8bc6\u522b\u5931\u8d25: " + err);
                    loadingOverlay.setVisibility(View.GONE);
                    setEnabled(true);
                }
            });
        }
    }
    
    /**
     * 保存识别记录到历史
     */
    private void saveToHistory(String latex, String imageBase64, String mode) {
        try {
            historyManager.addRecord(latex, imageBase64, mode);
        } catch (Exception e) {
            // 保存失败不影响主功能，静默处理
        }
    }

    /**
     * On success only send is re-enabled. On failure a dialog offers to copy the LaTeX to the
     * clipboard, and send is re-enabled either way.
     */
    private void sendToPc(String latex, PcTransfer pc) {
        pc.sendLatex(latex, new PcTransfer.Callback() {
            @Override
            public void onSuccess() {
                setEnabled(true);
            }
            
            @Override
            public void onError(String err) {
                showDialog("\u53d1\u9001\u5230\u7535\u8111", 
                        "\u8bc6\u522b\u6210\u529f\uff0c\u4f46\u65e0\u6cd5\u8fde\u63a5\u7535\u8111: " + err + "\n\n\u5df2\u5c06\u7ed3\u679c\u590d\u5236\u5230\u526a\u8d34\u677f\u3002", 
                        "\u590d\u5236", 
                        () -> clipLatex(latex));
                setEnabled(true);
            }
        });
    }

    /**
     * Example: "$$ x^2 $$" becomes "x^2", and \[ a \] becomes "a".
     */
    private void clipLatex(String t) {
        // 移除可能存在的 $$ 和 \[ \] 标记，只保留纯 LaTeX 公式
        String clean = t.replace("$$", "").replace("\\[", "").replace("\\]", "").trim();
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText("LaTeX", clean));
    }

    /**
     * Sets both the send icon and its container, plus the container alpha; it does not look at
     * paused.
     */
    private void setEnabled(boolean e) {
        findViewById(R.id.btnSend).setEnabled(e);
        sendButtonContainer.setEnabled(e);
        sendButtonContainer.setAlpha(e ? 1.0f : 0.5f);
    }

    /**
     * The positive button runs the given action; the negative button only closes the dialog.
     */
    private void showDialog(String title, String msg, String btn, Runnable action) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btn, (d, w) -> action.run())
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }
}
