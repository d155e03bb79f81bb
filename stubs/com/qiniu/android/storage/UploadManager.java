// Stand-in for the Qiniu upload SDK. Instead of Qiniu's cloud, put() PUTs the file's bytes to the backend
// replacement at System.getProperty("ktao.host") + "files/" + key on a background thread, then answers
// complete(key, info, {"key": key}) on the main thread (response null when the upload failed).
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

public class UploadManager {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The options argument is ignored and the token only goes out as a header to the local
     * backend, whereas the Qiniu SDK uses UploadOptions for per-upload settings such as progress
     * reporting and cancellation.
     */
    public void put(final String filePath, final String key, final String token, final UpCompletionHandler completion, UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                try {
                    byte[] bytes = Files.readAllBytes(Paths.get(filePath));
                    String host = System.getProperty("ktao.host", "http://127.0.0.1:8090/");
                    HttpURLConnection conn = (HttpURLConnection) new URL(host + "files/" + key).openConnection();
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Authorization", "UpToken " + token);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(bytes);
                    }
                    int code = conn.getResponseCode();
                    info = new ResponseInfo(code, code == 200 ? null : conn.getResponseMessage());
                    conn.disconnect();
                } catch (Exception e) {
                    info = new ResponseInfo(-1, e.toString());
                }
                final ResponseInfo result = info;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        completion.complete(key, result, result.isOK() ? new JSONObject(Collections.singletonMap("key", key)) : null);
                    }
                });
            }
        }).start();
    }
}
