/*
 * Capacitor plugin registered as Echo whose one method sends the passed value back unchanged under
 * the same key.
 */
package io.norbelio.www;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Echo")
public class EchoPlugin extends Plugin {
    @PluginMethod
    public void echo(PluginCall call) {
        // getString returns null when the call has no value key.
        String value = call.getString("value");

        JSObject result = new JSObject();
        result.put("value", value);
        call.resolve(result);
    }
}
