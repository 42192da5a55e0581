package com.drasalio.handwriting;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * JSON over HTTP for ApiService and PcTransfer: a call runs off the main thread, and its outcome is
 * handed back on the main thread.
 */
final class Http {

    private Http() {}

    static <T> void async(Callable<T> call, Consumer<T> onSuccess, Consumer<String> onError) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                T value = call.call();
                main.post(() -> onSuccess.accept(value));
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                main.post(() -> onError.accept(message));
            }
        }).start();
    }

    /**
     * Returns the body of a 2xx answer. Any other status throws, with the status and the answer's
     * error message.
     */
    static String request(String method, String url, String bearer, JSONObject body, int timeoutMs)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod(method);
            if (bearer != null) conn.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : read(in);
            if (code / 100 != 2) throw new IOException("HTTP " + code + errorMessage(text));
            return text;
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** {"error": {"message": …}} from the AI API, {"error": "…"} from the PC companion. */
    private static String errorMessage(String text) {
        try {
            JSONObject json = new JSONObject(text);
            JSONObject error = json.optJSONObject("error");
            return ": " + (error != null ? error.optString("message") : json.optString("error"));
        } catch (JSONException e) {
            return text.isEmpty() ? "" : ": " + text;
        }
    }
}
