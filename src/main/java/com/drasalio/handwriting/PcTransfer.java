package com.drasalio.handwriting;

import org.json.JSONObject;

/**
 * 与电脑端伴侣程序通信（HTTP + JSON）：连接测试、发送 LaTeX、Math2LaTeX 识别
 * Callbacks reach the caller on the main thread.
 */
public class PcTransfer {

    public interface Callback {
        void onSuccess();
        void onError(String error);
    }

    public interface LatexCallback {
        void onSuccess(String latex);
        void onError(String error);
    }

    private static final int PING_TIMEOUT_MS = 2000;
    private static final int SEND_TIMEOUT_MS = 5000;
    private static final int RECOGNIZE_TIMEOUT_MS = 60000;

    private final Config config;

    public PcTransfer(Config config) {
        this.config = config;
    }

    public void testConnection(String ip, int port, Callback callback) {
        Http.async(() -> Http.request("GET", url(ip, port, "ping"), null, null, PING_TIMEOUT_MS),
                answer -> callback.onSuccess(), callback::onError);
    }

    public void sendLatex(String latex, Callback callback) {
        Http.async(() -> Http.request("POST", url(config.pcIp, config.pcPort, "latex"), null,
                        new JSONObject().put("latex", latex), SEND_TIMEOUT_MS),
                answer -> callback.onSuccess(), callback::onError);
    }

    public void sendImageForMath2Latex(String imageBase64, LatexCallback callback) {
        Http.async(() -> new JSONObject(Http.request("POST", url(config.pcIp, config.pcHttpPort, "math2latex"),
                        null, new JSONObject().put("image", imageBase64), RECOGNIZE_TIMEOUT_MS)).getString("latex"),
                callback::onSuccess, callback::onError);
    }

    private static String url(String ip, int port, String path) {
        return "http://" + ip + ":" + port + "/" + path;
    }
}
