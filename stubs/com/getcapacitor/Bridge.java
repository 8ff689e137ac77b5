// Stand-in for Capacitor's bridge (the WebView bridge is not served as a library): it shows a
// WebView, holds one instance of each plugin, delivers the web app's calls to their @PluginMethod
// methods and sends answers and window events to the page as JavaScript.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {
    /** The JavaScript interface through which the web app calls plugins. */
    public static final String JS_INTERFACE = "androidBridge";

    private final WebView webView;
    private final Map<String, PluginHandle> plugins = new HashMap<>();

    private Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses, CapConfig config) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        if (config != null && config.getOverriddenUserAgentString() != null) {
            webView.getSettings().setUserAgentString(config.getOverriddenUserAgentString());
        }
        webView.addJavascriptInterface(this, JS_INTERFACE);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass, e);
            }
            plugin.bridge = this;
            plugin.activity = activity;
            CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
            String name = annotation != null ? annotation.name() : pluginClass.getSimpleName();
            plugins.put(name, new PluginHandle(plugin));
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean shouldKeepRunning() {
        return true;
    }

    public PluginHandle getPlugin(String name) {
        return plugins.get(name);
    }

    public void triggerWindowJSEvent(String eventName) {
        triggerWindowJSEvent(eventName, null);
    }

    /** Dispatches the event on window, with the properties of the JSON object data. */
    public void triggerWindowJSEvent(String eventName, String data) {
        webView.evaluateJavascript("window.dispatchEvent(Object.assign(new Event(" + JSONObject.quote(eventName)
                + "), " + (data == null ? "{}" : data) + "))", null);
    }

    /** A call of the web app: {"callbackId": …, "pluginId": …, "methodName": …, "options": {…}}. */
    @JavascriptInterface
    public void postMessage(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        PluginCall call = new PluginCall(this, json.getString("callbackId"));
        PluginHandle handle = plugins.get(json.getString("pluginId"));
        if (handle == null) {
            call.reject("Plugin " + json.getString("pluginId") + " is not implemented");
        } else {
            // The method runs directly on the thread that delivers JavaScript interface calls in
            // this stub, whereas Capacitor queues plugin calls on its own background handler
            // thread.
            handle.invoke(json.getString("methodName"), call);
        }
    }

    void answer(String callbackId, boolean success, JSObject data) {
        try {
            JSONObject answer = new JSONObject().put("callbackId", callbackId).put("success", success)
                    .put(success ? "data" : "error", data);
            // This stub evaluates the answer on whichever thread called resolve or reject, whereas
            // Capacitor posts its JavaScript evaluation to the main thread.
            webView.evaluateJavascript("window.Capacitor.fromNative(" + answer + ")", null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
        private CapConfig config;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder addPlugins(List<Class<? extends Plugin>> pluginClasses) {
            plugins.addAll(pluginClasses);
            return this;
        }

        public Builder setConfig(CapConfig config) {
            this.config = config;
            return this;
        }

        public Bridge create() {
            return new Bridge(activity, plugins, config);
        }
    }
}
