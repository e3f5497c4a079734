package io.norbelio.www;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor's activity that hosts the web page; AppStartTest expects all four of these plugins
 * registered.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge is built with them.
        registerPlugin(EchoPlugin.class);
        registerPlugin(FirstLaunchPlugin.class);
        registerPlugin(FirebasePlugin.class);
        registerPlugin(InAppPurchasePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
