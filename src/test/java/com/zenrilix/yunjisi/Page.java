package com.zenrilix.yunjisi;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.function.Supplier;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page: starts MainActivity, posts messages to the bridge as the page does and reads the
 * replies from the JavaScript the bridge evaluates.
 */
final class Page {
    private static final String REPLY = "window.Capacitor.fromNative(";
    private static int callbacks;

    static MainActivity open() {
        // The device's WebView, which Capacitor checks before it loads the page.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String post(MainActivity activity, String plugin, String method, JSObject options) {
        String callbackId = "cb" + ++callbacks;
        JSObject message = new JSObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        return callbackId;
    }

    /** Idles the main looper, as the device would run it, until found gives an answer. */
    static <T> T await(String what, Supplier<T> found) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T answer = found.get();
            if (answer != null) return answer;
        }
        throw new AssertionError("no " + what);
    }

    /** The reply to a call: its data when it resolved, else its error. */
    static JSObject reply(MainActivity activity, String callbackId) throws Exception {
        return await("reply to " + callbackId, () -> {
            String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js == null || !js.startsWith(REPLY)) return null;
            try {
                JSObject reply = new JSObject(js.substring(REPLY.length(), js.length() - 1));
                return callbackId.equals(reply.getString("callbackId")) ? reply.getJSObject(reply.getBool("success") ? "data" : "error") : null;
            } catch (JSONException exception) {
                throw new AssertionError(exception);
            }
        });
    }

    static JSObject call(MainActivity activity, String plugin, String method, JSObject options) throws Exception {
        return reply(activity, post(activity, plugin, method, options));
    }
}
