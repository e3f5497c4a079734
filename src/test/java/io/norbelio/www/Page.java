package io.norbelio.www;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the web page: starts the app as Android does, posts a plugin call to the bridge's
 * JavaScript interface as the page's script does, and reads the answer the bridge evaluates.
 */
final class Page {
    private static final String ANSWER_PREFIX = "window.Capacitor.fromNative(";

    final MainActivity activity;
    private final WebView webView;
    private int lastCallbackId;

    Page() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // Runs the work posted during start-up, so it is done before the first call.
        idle();
    }

    /** Calls a plugin method and waits, at most 30 seconds, for its answer. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        // Ids count up for each page, so an answer left from an earlier call is never taken for
        // this one.
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options);
        // No page script runs here, so the bridge's interface is reached through Robolectric's
        // WebView shadow.
        MessageHandler androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        androidBridge.postMessage(message.toString());
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            // Only the most recently evaluated script is checked on each round.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(ANSWER_PREFIX)) {
                // Strips the prefix and the closing parenthesis, e.g.
                // window.Capacitor.fromNative({...}) gives {...}.
                JSONObject answer = new JSONObject(script.substring(ANSWER_PREFIX.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) {
                    return answer;
                }
            }
            // Work on real background threads is not run by idling loopers, so the loop waits and
            // polls again.
            Thread.sleep(20);
        }
        fail(pluginId + "." + methodName + " gave no answer");
        // Never reached, because fail throws.
        return null;
    }

    /** Runs what the plugins' thread and the main thread have been handed. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // This matches, by name, the thread on which Capacitor's bridge runs plugin calls; the
            // main looper is idled after it to deliver what those calls posted.
            if ("CapacitorPlugins".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
