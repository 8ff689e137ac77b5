// Stand-in for Capacitor's activity (the WebView bridge is not served as a library): onCreate
// builds the bridge with the registered plugins in load() and shows its WebView.
package com.getcapacitor;

import android.os.Bundle;
import androidx.activity.ComponentActivity;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;
    protected boolean keepRunning = true;
    protected CapConfig config;
    protected final Bridge.Builder bridgeBuilder = new Bridge.Builder(this);
    protected final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
        setContentView(bridge.getWebView());
    }

    protected void load() {
        bridge = bridgeBuilder.addPlugins(initialPlugins).setConfig(config).create();
        keepRunning = bridge.shouldKeepRunning();
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        initialPlugins.add(pluginClass);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
