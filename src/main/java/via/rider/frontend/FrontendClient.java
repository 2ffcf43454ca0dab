/*
 * post turns its alternating names and values into an ordered map and, on a pool thread, writes it
 * as JSON to the stored base url plus the path. A status under 400 has its body parsed into the
 * response type; any other status, and any exception on the way, becomes an APIError. Either
 * outcome goes to its callback on the main looper, so callbacks may update views and LiveData.
 */
package via.rider.frontend;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import via.rider.infra.frontend.error.APIError;
import via.rider.repository.AppConfig;

/**
 * Posts JSON to the backend off the main thread and reports the parsed answer, or an APIError with
 * the server's message, back on the main thread.
 */
public final class FrontendClient {
    private static final Gson GSON = new Gson();
    /**
     * A cached pool gives each request a thread and reuses idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FrontendClient() {
    }

    /** keysAndValues alternates the request's field names and their values. */
    public static <T> void post(String path, Class<T> responseType, Consumer<T> onSuccess, Consumer<APIError> onError, Object... keysAndValues) {
        Map<String, Object> request = new LinkedHashMap<>();
        // Pairs are read two at a time; an odd count or a non-String name throws on the caller's
        // thread before anything is sent.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        EXECUTOR.execute(() -> {
            try {
                T response = execute(path, request, responseType);
                MAIN.post(() -> onSuccess.accept(response));
            } catch (APIError error) {
                MAIN.post(() -> onError.accept(error));
            }
        });
    }

    private static <T> T execute(String path, Map<String, Object> request, Class<T> responseType) throws APIError {
        try {
            // The path is appended as is, so a base url ending in "/api/" with "tickets/get" gives
            // ".../api/tickets/get".
            HttpURLConnection connection = (HttpURLConnection) new URL(new AppConfig().getBaseUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(GSON.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            boolean ok = connection.getResponseCode() < 400;
            try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                if (!ok) {
                    throw new APIError(JsonParser.parseReader(reader).getAsJsonObject().get("errorMessage").getAsString());
                }
                return GSON.fromJson(reader, responseType);
            }
        } catch (APIError error) {
            // Rethrown as is, so the server's message isn't wrapped again.
            throw error;
        } catch (Exception e) {
            // Any other failure, such as an unreachable host or an error body without
            // errorMessage, keeps only its message.
            throw new APIError(e.getMessage());
        }
    }
}
