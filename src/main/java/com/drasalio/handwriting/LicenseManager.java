/*
 * Checks an entered key against a constant and remembers success in private shared preferences, so
 * isLicensed reads a stored flag instead of checking again. verifyKey is the only method that sets
 * the flag; clearLicense resets it and removes the stored key.
 */
package com.drasalio.handwriting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 授权管理器
 * 管理软件授权密钥的验证和存储。
 * 授权密钥硬编码在代码中。
 */
public class LicenseManager {

    /** 硬编码的专业版授权密钥 */
    public static final String PRO_LICENSE_KEY = "6626";

    private static final String PREFS_NAME = "license_prefs";
    private static final String KEY_LICENSED = "is_licensed";
    private static final String KEY_VERIFIED_KEY = "verified_key";

    private final SharedPreferences prefs;

    public LicenseManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 验证授权密钥
     * @param key 用户输入的授权密钥
     * @return true 如果密钥正确，false 否则
     */
    public boolean verifyKey(String key) {
        if (key == null) return false;
        // The input is trimmed first, so surrounding spaces are accepted; a wrong key leaves any
        // earlier licensed state unchanged.
        boolean valid = PRO_LICENSE_KEY.equals(key.trim());
        if (valid) {
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so isLicensed sees the new flag right away.
            prefs.edit()
                    .putBoolean(KEY_LICENSED, true)
                    .putString(KEY_VERIFIED_KEY, key.trim())
                    .apply();
        }
        return valid;
    }

    /** 检查当前设备是否已授权 */
    public boolean isLicensed() {
        return prefs.getBoolean(KEY_LICENSED, false);
    }

    /** 清除授权 */
    public void clearLicense() {
        prefs.edit()
                .putBoolean(KEY_LICENSED, false)
                .remove(KEY_VERIFIED_KEY)
                .apply();
    }

    /** 获取已验证的密钥 */
    public String getVerifiedKey() {
        // Returns an empty string when no key has been verified or after clearLicense.
        return prefs.getString(KEY_VERIFIED_KEY, "");
    }
}
