/*
 * call sends a GET through one shared OkHttp client, reads the whole body on OkHttp's thread and
 * tries to read it as a JSON object through HJSON. It then posts the outcome to the main looper,
 * so callbacks can touch views. A 2xx status reaches onResponse; any other status, or an I/O
 * error, reaches onFailure.
 */
package net.zalsarix.app.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Asynchronous GET requests whose answers arrive on the main thread. */
public class Backend {

    public interface BackendCallback {
        /** json is null where the body is not a JSON object. */
        void onResponse(Call call, Response response, Map<String, Object> json, String body);

        /** An error status with what came back (its JSON object, else its body), or an I/O failure with code 0. */
        void onFailure(Call call, int code, Object errorData, Exception ex);
    }

    private static final OkHttpClient client = new OkHttpClient();

    public static void call(String url, BackendCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onFailure(call, 0, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    // string() reads and closes the body, so callbacks get the text as body rather
                    // than from response.
                    body = response.body().string();
                } catch (IOException e) {
                    // A body that cannot be read is reported like a network failure, with code 0
                    // and no errorData.
                    onFailure(call, e);
                    return;
                }
                Map<String, Object> json = toMap(body);
                main.post(() -> {
                    if (response.isSuccessful()) {
                        callback.onResponse(call, response, json, body);
                    } else {
                        callback.onFailure(call, response.code(), json != null ? json : body, null);
                    }
                });
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(String body) {
        try {
            Object value = HJSON.fromJsonString(body);
            // Text that parses to an array or a bare value, such as [1] or 42, gives null here, as
            // does text that is not JSON.
            return value instanceof Map ? (Map<String, Object>) value : null;
        } catch (Exception e) {
            return null;
        }
    }
}
