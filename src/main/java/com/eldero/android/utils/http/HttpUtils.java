/*
 * A form POST: upForms calls build a URL-encoded body, and execute sends it on a new thread and
 * posts the outcome to the main thread. A status other than 200 gives onFail with that status and
 * message, and an exception gives onFail with -1. Otherwise onSuccess gets the body as UTF-8 text.
 */
package com.eldero.android.utils.http;

import android.os.Handler;
import android.os.Looper;

import com.eldero.android.utils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 表单POST请求，子线程发送，主线程回调
 */
public class HttpUtils {
    private final String url;
    /**
     * Pairs are joined by '&' and both sides are percent-encoded as UTF-8, so values "1" and "x y"
     * give a=1&b=x+y.
     */
    private final StringBuilder forms = new StringBuilder();

    private HttpUtils(String url) {
        this.url = url;
    }

    public static HttpUtils post(String url) {
        return new HttpUtils(url);
    }

    public HttpUtils upForms(String name, String value) {
        try {
            if (forms.length() > 0) {
                forms.append('&');
            }
            forms.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void execute(final RequestCallBack<String> callBack) {
        // Bound to the main looper whatever thread calls execute, so every callback runs on the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(forms.toString().getBytes(StandardCharsets.UTF_8));
                }
                final int code = conn.getResponseCode();
                // Other 2xx codes count as failure too, and the body is not read.
                if (code != HttpURLConnection.HTTP_OK) {
                    final String msg = conn.getResponseMessage();
                    handler.post(() -> callBack.onFail(code, msg));
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream is = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = is.read(buf)) != -1; ) {
                        body.write(buf, 0, n);
                    }
                }
                final String data = body.toString("UTF-8");
                handler.post(() -> callBack.onSuccess(data));
            } catch (final Exception e) {
                // String.valueOf turns a null message into the text "null".
                handler.post(() -> callBack.onFail(-1, String.valueOf(e.getMessage())));
            }
        }).start();
    }
}
