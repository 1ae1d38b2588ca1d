/* Stand-in for Fast Android Networking, which no registry serves: a real GET off the main thread, answered on it. */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AndroidNetworking {

    public static Request get(String url) {
        return new Request(url);
    }

    public static final class Request {
        private final String url;

        Request(String url) {
            this.url = url;
        }

        /** Each request has its own thread, so there is no queue to order. */
        public Request setPriority(Priority priority) {
            return this;
        }

        public Request build() {
            return this;
        }

        public void getAsJSONObject(JSONObjectRequestListener listener) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    // No timeout, unlike the library's OkHttp client; a silent station hangs the
                    // test.
                    try (InputStream in = new URL(url).openStream()) {
                        JSONObject response = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        main.post(() -> listener.onResponse(response));
                    }
                } catch (Exception e) {
                    main.post(() -> listener.onError(new ANError(e)));
                }
            }, "AndroidNetworking").start();
        }
    }
}
