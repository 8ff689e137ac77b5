// Stand-in for Capacitor's fragment (the WebView bridge is not served as a library): its view
// holds the WebView of a bridge built with the added plugins.
package com.getcapacitor;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class BridgeFragment extends Fragment {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void addPlugin(Class<? extends Plugin> pluginClass) {
        initialPlugins.add(pluginClass);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bridge = new Bridge.Builder(getActivity()).addPlugins(initialPlugins).create();
        FrameLayout layout = new FrameLayout(getActivity());
        layout.addView(bridge.getWebView());
        return layout;
    }

    public Bridge getBridge() {
        return bridge;
    }
}
