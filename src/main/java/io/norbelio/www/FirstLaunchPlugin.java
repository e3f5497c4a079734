/*
 * Capacitor plugin registered as FirstLaunch that answers true on its first firstLaunch call and
 * false on every later call.
 */
package io.norbelio.www;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FirstLaunch")
public class FirstLaunchPlugin extends Plugin {
    /**
     * Kept only in memory per plugin instance, so it starts again at true whenever a new instance
     * is created, such as after a process restart.
     */
    private boolean isFirstLaunch = true;

    @PluginMethod
    public void firstLaunch(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("isFirstLaunch", isFirstLaunch);
        call.resolve(ret);
        // Update the state for subsequent calls
        isFirstLaunch = false;
    }
}
