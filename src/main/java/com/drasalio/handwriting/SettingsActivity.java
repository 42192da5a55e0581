/*
 * Settings screen that loads the PC address, port and license key from the "latex_config"
 * preferences, shows the active AI profile and opens AiProfileActivity to add or manage profiles.
 * The connection test builds a throwaway Config from the typed IP and port and reports the
 * PcTransfer callback as a toast. A license key is checked on the keyboard action and again on
 * save. Saving writes the PC fields back to the same preferences and closes the screen. onResume
 * reloads the profile manager so changes made in the profile screen show up on return.
 */
package com.drasalio.handwriting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {

    private SharedPreferences prefs;
    private AiProfileManager profileManager;
    private LicenseManager licenseManager;

    // AI Profile UI
    private TextView tvActiveProfileName, tvActiveProfileDetail;

    // PC
    private EditText etPcIp, etPcPort;

    // License
    private EditText etLicenseKey;
    private TextView tvLicenseStatus;

    private View btnAddProfile, btnManageProfiles, btnBack, btnSave, btnTestConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = getSharedPreferences("latex_config", MODE_PRIVATE);
        profileManager = new AiProfileManager(this);
        licenseManager = new LicenseManager(this);

        // 自动迁移旧配置
        profileManager.migrateFromV4(prefs);

        initViews();
        loadSavedSettings();
    }

    private void initViews() {
        tvActiveProfileName = findViewById(R.id.tvActiveProfileName);
        tvActiveProfileDetail = findViewById(R.id.tvActiveProfileDetail);
        etPcIp = findViewById(R.id.etPcIp);
        etPcPort = findViewById(R.id.etPcPort);
        etLicenseKey = findViewById(R.id.etLicenseKey);
        tvLicenseStatus = findViewById(R.id.tvLicenseStatus);
        btnAddProfile = findViewById(R.id.btnAddProfile);
        btnManageProfiles = findViewById(R.id.btnManageProfiles);
        btnBack = findViewById(R.id.btnBack);
        btnSave = findViewById(R.id.btnSave);
        btnTestConnection = findViewById(R.id.btnTestConnection);

        btnBack.setOnClickListener(v -> finish());

        // 点击模型卡片 -> 进入模型管理
        findViewById(R.id.activeProfileCard).setOnClickListener(v -> {
            Intent intent = new Intent(this, AiProfileActivity.class);
            startActivity(intent);
        });

        // 添加模型
        btnAddProfile.setOnClickListener(v -> {
            Intent intent = new Intent(this, AiProfileActivity.class);
            intent.putExtra("action", "add");
            startActivity(intent);
        });

        // 管理模型
        btnManageProfiles.setOnClickListener(v -> {
            Intent intent = new Intent(this, AiProfileActivity.class);
            startActivity(intent);
        });

        // 测试PC连接
        btnTestConnection.setOnClickListener(v -> {
            String ip = etPcIp.getText().toString().trim();
            int port = 48158;
            // Empty or non-numeric input leaves the port at 48158; a number that parses is used
            // without any range check.
            try { port = Integer.parseInt(etPcPort.getText().toString().trim()); } catch (Exception e) {}
            showToast("正在测试连接...");
            Config cfg = new Config();
            cfg.pcIp = ip;
            cfg.pcPort = port;
            // runOnUiThread posts each toast to the main thread, whichever thread delivers the
            // callback.
            new PcTransfer(cfg).testConnection(ip, port, new PcTransfer.Callback() {
                @Override public void onSuccess() {
                    runOnUiThread(() -> showToast("✅ PC 连接成功！"));
                }
                @Override public void onError(String error) {
                    runOnUiThread(() -> showToast("❌ 连接失败: " + error));
                }
            });
        });

        // 保存
        btnSave.setOnClickListener(v -> saveSettings());

        // 授权码输入自动验证
        etLicenseKey.setOnEditorActionListener((v, actionId, event) -> {
            validateLicense();
            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // handling still runs after validation.
            return false;
        });
    }

    private void loadSavedSettings() {
        updateActiveProfileDisplay();
        // This runs before the saved key is put into etLicenseKey below, so its key-error branch
        // sees only what the field held before loading.
        updateLicenseStatus();

        etPcIp.setText(prefs.getString("pc_ip", "192.168.129.28"));
        etPcPort.setText(String.valueOf(prefs.getInt("pc_port", 48158)));

        // 授权码
        String savedKey = prefs.getString("license_key", "");
        etLicenseKey.setText(savedKey);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 刷新激活模型显示
        profileManager.reload();
        updateActiveProfileDisplay();
    }

    private void updateActiveProfileDisplay() {
        AiProfileManager.AiProfile active = profileManager.getActiveProfile();
        if (active != null) {
            tvActiveProfileName.setText(active.name);
            String detail = active.provider + " · " + active.modelName;
            if (!active.apiKey.isEmpty()) {
                // Only the last four characters are shown: "sk-12345678" becomes "Key ****5678".
                // Math.max keeps shorter keys from making substring throw, so "abc" shows as
                // "****abc".
                detail += " · Key ****" + active.apiKey.substring(
                        Math.max(0, active.apiKey.length() - 4));
            }
            tvActiveProfileDetail.setText(detail);
        } else {
            tvActiveProfileName.setText("未配置");
            tvActiveProfileDetail.setText("点击添加 AI 模型配置");
        }
    }

    private void validateLicense() {
        String key = etLicenseKey.getText().toString().trim();
        // An empty field changes no stored flag and keeps any stored key.
        if (key.isEmpty()) {
            return; // 未输入，不验证
        }
        if (licenseManager.verifyKey(key)) {
            prefs.edit().putBoolean("is_licensed", true)
                       .putString("license_key", key)
                       .apply();
        } else {
            // A failed check clears the flag but leaves the previously stored license_key in
            // place.
            prefs.edit().putBoolean("is_licensed", false).apply();
        }
        updateLicenseStatus();
    }

    private void updateLicenseStatus() {
        // The label follows licenseManager.isLicensed() rather than the is_licensed flag written
        // in validateLicense.
        if (licenseManager.isLicensed()) {
            tvLicenseStatus.setText("✅ 已激活");
            tvLicenseStatus.setTextColor(Color.parseColor("#34C759"));
        } else {
            // 检查是否有输入但验证失败的情况
            String key = etLicenseKey.getText().toString().trim();
            // The two unlicensed texts differ only in whether the field holds a key; both use the
            // same color.
            if (!key.isEmpty()) {
                tvLicenseStatus.setText("❌ 密钥错误");
                tvLicenseStatus.setTextColor(Color.parseColor("#FF3B30"));
            } else {
                tvLicenseStatus.setText("未验证");
                tvLicenseStatus.setTextColor(Color.parseColor("#FF3B30"));
            }
        }
    }

    private void saveSettings() {
        String pcIp = etPcIp.getText().toString().trim();
        int pcPort = 48158;
        try { pcPort = Integer.parseInt(etPcPort.getText().toString().trim()); } catch (Exception e) {}

        // 保存前先验证授权码
        validateLicense();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pc_ip", pcIp);
        editor.putInt("pc_port", pcPort);
        // The same parsed port is stored under both pc_port and pc_http_port.
        editor.putInt("pc_http_port", pcPort);
        // apply() writes asynchronously, so finish() can run before the values reach disk; readers
        // of the same SharedPreferences still see them at once.
        editor.apply();

        showToast("✅ 已保存");
        finish();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
