/*
 * Finds the first reachable host among candidate URLs. start runs one background thread that calls
 * answers on each candidate in list order and stops at the first success. It then posts the
 * outcome to the main looper through mainHandler, so the listener never runs on the probing
 * thread. The candidate list is read from that thread, so it must not change while a check runs. A
 * CheckResult carries only an index, and the caller maps it back to its own list.
 */
package io.fennemex.oversea.datacoll.util;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Probes candidate URLs in list order off the main thread. The first whose body is the expected
 * text wins; the listener gets it, or null when none answers, on the main thread.
 */
public class HostCheckTool {
    /**
     * Applies to the connect and to each read, so a silent host costs at least three seconds
     * before the next candidate is tried.
     */
    private static final int TIMEOUT_MS = 3000;

    public static class CheckCandidate {
        public final String url;
        public final String expected;

        public CheckCandidate(String url, String expected) {
            this.url = url;
            this.expected = expected;
        }
    }

    public static class CheckResult {
        private final int index;

        CheckResult(int index) {
            this.index = index;
        }

        /** The winning candidate's position in the list. */
        public int getIndex() {
            return index;
        }
    }

    public interface CheckResultListener {
        void onResult(CheckResult result);
    }

    private final Handler mainHandler;
    private final List<CheckCandidate> candidates;
    private final CheckResultListener listener;

    public HostCheckTool(Context context, List<CheckCandidate> candidates, CheckResultListener listener) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.candidates = candidates;
        this.listener = listener;
    }

    public void start() {
        new Thread(() -> {
            CheckResult result = null;
            // The result == null test ends the loop at the first match. With candidates A (down)
            // and B (up), A is probed, B gives index 1, and nothing after B is contacted. An empty
            // list yields null.
            for (int i = 0; i < candidates.size() && result == null; i++) {
                if (answers(candidates.get(i))) {
                    result = new CheckResult(i);
                }
            }
            final CheckResult found = result;
            mainHandler.post(() -> listener.onResult(found));
        }, "HostCheckTool").start();
    }

    private static boolean answers(CheckCandidate candidate) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(candidate.url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Any status but 200 fails at once, without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
            }
            // Trimming lets a body such as "OK\n" match an expected "OK"; a 200 with any other
            // text still fails.
            return candidate.expected.equals(body.toString(StandardCharsets.UTF_8.name()).trim());
        } catch (Exception e) {
            LogUtil.d("HostCheckTool", candidate.url + " failed: " + e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
