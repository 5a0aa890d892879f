/*
 * Builds the heartbeat payload string from the storage held by a Firebase heartbeat controller.
 * Results from the storage become a JSON object of the form {"heartbeats":[{"agent":...,
 * "dates":[...]}], "version":"2"}. That object is gzip-compressed, Base64-encoded and returned as
 * text. All of it runs while holding the controller's monitor, so reading the results and the
 * storage's b() call happen together for other code synchronized on the controller.
 */
package unnamed;

import android.util.Base64OutputStream;

import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;
import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage;
import com.google.firebase.heartbeatinfo.HeartBeatResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HeartBeatPayloadEncoder implements Callable {
    public final DefaultHeartBeatController heartBeatController;

    @Override
    public final Object call() throws IOException, JSONException {
        try {
            DefaultHeartBeatController defaultHeartBeatController = this.heartBeatController;
            synchronized (defaultHeartBeatController) {
                HeartBeatInfoStorage heartBeatInfoStorage = defaultHeartBeatController.b.get();
                List<HeartBeatResult> results = heartBeatInfoStorage.c();
                heartBeatInfoStorage.b();
                JSONArray heartbeats = new JSONArray();
                for (int i = 0; i < results.size(); i++) {
                    HeartBeatResult heartBeatResult = results.get(i);
                    JSONObject entry = new JSONObject();
                    entry.put("agent", heartBeatResult.b());
                    entry.put("dates", new JSONArray(heartBeatResult.a()));
                    heartbeats.put(entry);
                }
                JSONObject payload = new JSONObject();
                payload.put("heartbeats", heartbeats);
                payload.put("version", "2");
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The streams nest as gzip into Base64 into the byte buffer, so compressed bytes
                // are encoded as they are written.
                Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11);
                try {
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(base64OutputStream);
                    try {
                        gzipOutputStream.write(payload.toString().getBytes("UTF-8"));
                    } catch (Throwable writeError) {
                        // This mirrors try-with-resources: a close failure after a write failure
                        // is attached as suppressed, so the first error is the one thrown.
                        try {
                            gzipOutputStream.close();
                        } catch (Throwable closeError) {
                            writeError.addSuppressed(closeError);
                        }
                        throw writeError;
                    }
                    // Closing gzip writes its trailer into the Base64 stream, and closing that
                    // stream flushes its last characters, so both closes must happen before the
                    // buffer is read.
                    gzipOutputStream.close();
                } catch (Throwable error) {
                    try {
                        base64OutputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                base64OutputStream.close();
                return byteArrayOutputStream.toString("UTF-8");
            }
        } catch (Throwable thrown) {
            // The original throwable is rethrown unchanged, so a checked IOException or
            // JSONException escapes without wrapping.
            throw rethrow(thrown);
        }
    }

    public HeartBeatPayloadEncoder(DefaultHeartBeatController heartBeatController) {
        this.heartBeatController = heartBeatController;
    }

    /**
     * Erasure turns the cast into a no-op, letting any Throwable leave a method that declares
     * none. The RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
