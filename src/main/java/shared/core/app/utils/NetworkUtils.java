/*
 * Runs each backend call on its own new thread. The URL is built on the caller's thread from the
 * stored or resource base URL plus the path. The body is written as Gson JSON, and the answer is
 * parsed by Gson into the given type and posted back to the main looper. Callers get exactly one
 * callback per request, with null for any failure, so no exception reaches them.
 */
package shared.core.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.zenvoto.hecfuel.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The connection state, and JSON calls to the backend. The backend's base URL is the
 * "backend_url" setting, or the backend_url string resource when it is not set.
 */
public class NetworkUtils {
    public interface Callback<T> {
        void onResult(T result);
    }

    /**
     * A missing ConnectivityManager and the absence of an active network both read as
     * disconnected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends body (if any) as JSON to path in the background and hands the parsed answer, or null
     * when there is none, to callback on the main thread. Error answers are parsed too.
     */
    public static <T> void request(Context context, String method, String path, Object body, Type type,
                                   Callback<T> callback) {
        String baseUrl = Preferences.getString(context, "backend_url");
        String url = (baseUrl.isEmpty() ? context.getString(R.string.backend_url) : baseUrl) + path;
        new Thread(() -> {
            T result = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                // Connecting and reading each wait at most 10000 ms, that is 10 seconds, before
                // throwing into the catch below.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Status codes of 400 and above read the error stream, so an error body is parsed
                // into the same type as a success. When there is no error body, the reader fails
                // and the result is null.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    result = new Gson().fromJson(reader, type);
                }
            } catch (Exception e) {
                result = null;
            }
            // The result is copied into an effectively final local so that the posted lambda can
            // capture it.
            T answer = result;
            // Posting to the main looper makes every callback run on the UI thread, where screens
            // can update directly.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(answer));
        }).start();
    }
}
