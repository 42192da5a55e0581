package com.drasalio.handwriting;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenAI 兼容的 chat-completions 视觉接口：把图片识别为 LaTeX
 * Callbacks reach the caller on the main thread.
 */
public class ApiService {

    public interface Callback {
        void onSuccess(String latex);
        void onError(String error);
    }

    private static final String PROMPT =
            "请识别图片中的数学公式，只输出它的 LaTeX 代码，不要任何解释或其他文字。";
    private static final int TIMEOUT_MS = 60000;

    private final Config config;

    public ApiService(Config config) {
        this.config = config;
    }

    public void recognize(String imageBase64, Callback callback) {
        Http.async(() -> {
            // Photos are sent as JPEG, the canvas as PNG; a JPEG's Base64 starts with "/9j/".
            String type = imageBase64.startsWith("/9j/") ? "jpeg" : "png";
            JSONArray content = new JSONArray()
                    .put(new JSONObject().put("type", "text").put("text", PROMPT))
                    .put(new JSONObject().put("type", "image_url").put("image_url", new JSONObject()
                            .put("url", "data:image/" + type + ";base64," + imageBase64)));
            JSONObject body = new JSONObject()
                    .put("model", config.modelName)
                    .put("messages", new JSONArray().put(new JSONObject()
                            .put("role", "user")
                            .put("content", content)));
            String answer = Http.request("POST", endpoint(config.apiUrl), config.apiKey, body, TIMEOUT_MS);
            return new JSONObject(answer).getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content").trim();
        }, callback::onSuccess, callback::onError);
    }

    /**
     * The profile's URL as it is when it ends in /chat/completions, with /chat/completions after a
     * version such as /v1 or /v4, else with /v1/chat/completions.
     */
    static String endpoint(String url) {
        if (url.endsWith("/chat/completions")) return url;
        if (url.matches(".*/v\\d+")) return url + "/chat/completions";
        return url + "/v1/chat/completions";
    }
}
