// Stand-in for Capacitor's plugin call (the WebView bridge is not served as a library).
package com.getcapacitor;

/** One call of the web app; resolve and reject send its answer back to the page. */
public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;

    PluginCall(Bridge bridge, String callbackId) {
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        bridge.answer(callbackId, true, data);
    }

    public void reject(String message) {
        JSObject error = new JSObject();
        try {
            error.put("message", message);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        bridge.answer(callbackId, false, error);
    }
}
