// Stand-in for Capacitor's plugin handle (the WebView bridge is not served as a library).
package com.getcapacitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A plugin instance of the bridge, and the calls of the web app to its @PluginMethod methods. */
public class PluginHandle {
    private final Plugin instance;

    PluginHandle(Plugin instance) {
        this.instance = instance;
    }

    public Plugin getInstance() {
        return instance;
    }

    void invoke(String methodName, PluginCall call) {
        for (Method method : instance.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    method.invoke(instance, call);
                } catch (InvocationTargetException e) {
                    Logger.error("plugin method failed", e.getCause());
                    call.reject(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    call.reject(e.toString());
                }
                return;
            }
        }
        call.reject("Method " + methodName + " is not implemented");
    }
}
