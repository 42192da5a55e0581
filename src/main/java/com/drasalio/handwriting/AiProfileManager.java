/*
 * Keeps a list of AI API profiles and the id of the active one in memory and persists both to
 * SharedPreferences as a JSON array string and an id string. The constructor loads the stored
 * data, and each method that changes data edits the memory first and then calls saveProfiles,
 * which writes both keys together. getActiveProfile falls back to the first profile and stores
 * that choice when the saved id matches nothing. migrateFromV4 turns older single-profile settings
 * into a profile and appends fixed presets, but only while the list is empty; toConfig and
 * fromLegacyConfig convert between profiles and Config.
 */
package com.drasalio.handwriting;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiProfileManager {
    private static final String PREFS_NAME = "ai_profiles_v5";
    private static final String KEY_PROFILES = "profiles_json";
    private static final String KEY_ACTIVE = "active_profile_id";

    private final SharedPreferences prefs;
    /**
     * Can be replaced by a new empty list when stored JSON fails to parse.
     */
    private List<AiProfile> profiles;
    /**
     * Empty after load when nothing is stored, and can still name an id that is no longer in the
     * list.
     */
    private String activeProfileId;

    /** A single AI API configuration profile */
    public static class AiProfile {
        public String id;
        public String name;        // User-defined display name
        public String provider;    // e.g. "OpenAI"
        public String baseUrl;
        public String apiKey;
        public String modelName;
        public boolean isCustom;   // true = user-created

        public AiProfile() {
            // Each new profile gets a random UUID, so profiles made here never share an id;
            // loadProfiles then overwrites it with the stored id.
            this.id = UUID.randomUUID().toString();
            this.name = "";
            this.provider = "自定义";
            this.baseUrl = "";
            this.apiKey = "";
            this.modelName = "";
            this.isCustom = true;
        }

        public AiProfile(String id, String name, String provider,
                         String baseUrl, String apiKey, String modelName, boolean isCustom) {
            this.id = id;
            this.name = name;
            this.provider = provider;
            this.baseUrl = baseUrl;
            this.apiKey = apiKey;
            this.modelName = modelName;
            this.isCustom = isCustom;
        }
    }

    /** Preset provider templates */
    public static AiProfile[] getDefaultProfiles() {
        // Presets have fixed ids so migrateFromV4 can tell by id whether each is already stored;
        // all have empty keys and are marked not custom, and one has no model name.
        return new AiProfile[] {
            new AiProfile("preset_openai", "OpenAI GPT-4o",
                "OpenAI", "https://api.openai.com/v1", "", "gpt-4o", false),
            new AiProfile("preset_qwen", "通义千问 Qwen-VL",
                "阿里云", "https://dashscope.aliyuncs.com/compatible-mode", "", "qwen-vl-max", false),
            new AiProfile("preset_deepseek", "DeepSeek",
                "DeepSeek", "https://api.deepseek.com", "", "deepseek-chat", false),
            new AiProfile("preset_glm", "GLM-4V",
                "智谱", "https://open.bigmodel.cn/api/paas/v4", "", "glm-4v-plus", false),
            new AiProfile("preset_doubao", "豆包 Doubao-Seed",
                "火山引擎", "https://ark.cn-beijing.volces.com/api/v3", "", "", false),
            new AiProfile("preset_hunyuan", "混元 Hunyuan",
                "腾讯云", "https://api.hunyuan.cloud.tencent.com/v1/chat/completions", "", "hunyuan-vision", false),
        };
    }

    public AiProfileManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        profiles = new ArrayList<>();
        loadProfiles();
    }

    private void loadProfiles() {
        profiles.clear();
        // A missing key reads as "[]", so the first run gives an empty list without entering the
        // catch.
        String json = prefs.getString(KEY_PROFILES, "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                AiProfile p = new AiProfile();
                // A stored entry without an id gets a new random id on each load until
                // saveProfiles writes it back.
                p.id = obj.optString("id", UUID.randomUUID().toString());
                p.name = obj.optString("name", "");
                p.provider = obj.optString("provider", "自定义");
                p.baseUrl = obj.optString("baseUrl", "");
                p.apiKey = obj.optString("apiKey", "");
                p.modelName = obj.optString("modelName", "");
                p.isCustom = obj.optBoolean("isCustom", true);
                profiles.add(p);
            }
        } catch (Exception e) {
            // Any parse error drops every entry, including ones already read before the error, but
            // the active id below is still read.
            profiles = new ArrayList<>();
        }
        activeProfileId = prefs.getString(KEY_ACTIVE, "");
    }

    private void saveProfiles() {
        try {
            JSONArray arr = new JSONArray();
            for (AiProfile p : profiles) {
                JSONObject obj = new JSONObject();
                obj.put("id", p.id);
                obj.put("name", p.name);
                obj.put("provider", p.provider);
                obj.put("baseUrl", p.baseUrl);
                obj.put("apiKey", p.apiKey);
                obj.put("modelName", p.modelName);
                obj.put("isCustom", p.isCustom);
                arr.put(obj);
            }
            // Both keys go into one editor so the list and the active id are written together;
            // apply writes to disk in the background while memory is already current.
            prefs.edit()
                .putString(KEY_PROFILES, arr.toString())
                .putString(KEY_ACTIVE, activeProfileId)
                .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reload() {
        loadProfiles();
    }

    public List<AiProfile> getAllProfiles() {
        // Callers get their own list, so adding or removing items in it does not touch the
        // manager, but the profile objects inside are shared.
        return new ArrayList<>(profiles);
    }

    public AiProfile getActiveProfile() {
        // Linear search by id; the first match wins.
        for (AiProfile p : profiles) {
            if (p.id.equals(activeProfileId)) return p;
        }
        // Fallback: return first profile, or null if there are none
        if (!profiles.isEmpty()) {
            // The fallback is stored, so later reads of getActiveProfileId return the first
            // profile's id as well.
            activeProfileId = profiles.get(0).id;
            saveProfiles();
            return profiles.get(0);
        }
        return null;
    }

    public String getActiveProfileId() { return activeProfileId; }

    public void setActiveProfile(String profileId) {
        activeProfileId = profileId;
        saveProfiles();
    }

    public void addProfile(AiProfile profile) {
        profiles.add(profile);
        // Auto-activate if it's the first profile
        if (profiles.size() == 1) {
            activeProfileId = profile.id;
        }
        saveProfiles();
    }

    public void updateProfile(AiProfile profile) {
        // Only the first profile with the same id is replaced; with no match nothing changes, but
        // the list is still saved.
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).id.equals(profile.id)) {
                profiles.set(i, profile);
                break;
            }
        }
        saveProfiles();
    }

    public void removeProfile(String profileId) {
        // Removes every profile with that id, so duplicates are dropped as well.
        profiles.removeIf(p -> p.id.equals(profileId));
        if (activeProfileId != null && activeProfileId.equals(profileId)) {
            // Deleting the active profile makes the first remaining one active, or leaves no
            // active id when the list is now empty.
            activeProfileId = profiles.isEmpty() ? "" : profiles.get(0).id;
        }
        saveProfiles();
    }

    public int getProfileCount() {
        return profiles.size();
    }

    /** Convert an AiProfile to a legacy Config-compatible format */
    public Config toConfig(AiProfile profile) {
        // A null profile yields a Config with its default values.
        Config c = new Config();
        if (profile != null) {
            c.apiUrl = profile.baseUrl;
            c.apiKey = profile.apiKey;
            c.modelName = profile.modelName;
        }
        return c;
    }

    /** Convert a legacy Config to an AiProfile */
    public AiProfile fromLegacyConfig(String name, Config config, boolean isCustom) {
        AiProfile p = new AiProfile();
        p.name = name;
        // The provider label is chosen only by the isCustom flag, not by the config's URL.
        p.provider = isCustom ? "自定义" : "用户配置";
        p.baseUrl = config.apiUrl;
        p.apiKey = config.apiKey;
        p.modelName = config.modelName;
        p.isCustom = isCustom;
        return p;
    }

    /** Migrate from v4 SharedPreferences */
    public void migrateFromV4(SharedPreferences oldPrefs) {
        // Only migrate if no profiles exist yet
        if (getProfileCount() > 0) return;

        // Missing old keys read as empty strings and provider index 0.
        String apiUrl = oldPrefs.getString("api_url", "");
        String apiKey = oldPrefs.getString("api_key", "");
        String modelName = oldPrefs.getString("model_name", "");
        int providerIndex = oldPrefs.getInt("provider_index", 0);

        // Without an old API key no profile is migrated and only the presets below are added.
        if (!apiKey.isEmpty()) {
            // The last entry in API_PROVIDERS counts as custom, as does any higher index; for
            // example, with five entries, indices 4 and up are custom. A custom index with a URL
            // keeps that URL, a custom index that is still in range with an empty URL uses that
            // provider's defaults, and an index beyond the array with an empty URL becomes a
            // generic migrated profile.
            boolean isCustom = providerIndex >= Config.API_PROVIDERS.length - 1;
            AiProfile migrated;
            if (isCustom && !apiUrl.isEmpty()) {
                migrated = new AiProfile("legacy_custom", "自定义配置", "自定义",
                    apiUrl, apiKey, modelName, true);
            } else if (providerIndex < Config.API_PROVIDERS.length) {
                Config.ApiProvider prov = Config.API_PROVIDERS[providerIndex];
                migrated = new AiProfile("legacy_" + providerIndex, prov.label, prov.label,
                    prov.baseUrl, apiKey, modelName.isEmpty() ? prov.defaultModel : modelName, false);
            } else {
                migrated = new AiProfile("legacy_migrated", "已迁移配置", "自定义",
                    apiUrl, apiKey, modelName, true);
            }
            // Because the list is empty here, addProfile already makes this profile active;
            // setActiveProfile repeats that and saves again.
            addProfile(migrated);
            setActiveProfile(migrated.id);
        }

        // Add any presets that are not present yet
        for (AiProfile preset : getDefaultProfiles()) {
            // Presets are added to the list directly instead of through addProfile, so none of
            // them becomes active; when no key was migrated, getActiveProfile later falls back to
            // the first preset.
            boolean exists = false;
            for (AiProfile p : profiles) {
                if (p.id.equals(preset.id)) { exists = true; break; }
            }
            if (!exists) profiles.add(preset);
        }
        // A single save stores the migrated profile, all added presets and the active id together.
        saveProfiles();
    }
}
