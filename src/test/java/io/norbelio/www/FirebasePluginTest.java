/*
 * Checks that Firebase.getInstanceId answers, through the bridge, an id of 32 lowercase hex digits
 * and the same id on a second call. Before Page starts the app, the test creates
 * AppMeasurementService and hands its binder to Robolectric, so that a bind to that component from
 * the app succeeds.
 */
package io.norbelio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.measurement.AppMeasurementService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebasePluginTest {
    @Test
    public void getInstanceIdAnswersAnalyticsAppInstanceId() throws Exception {
        // The host's part, which Android does on a device: bind the app's own measurement
        // service when Firebase asks for it.
        Application app = RuntimeEnvironment.getApplication();
        AppMeasurementService service = Robolectric.buildService(AppMeasurementService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppMeasurementService.class),
                service.onBind(new Intent("com.google.android.gms.measurement.START")));
        // The binding is set up first so that it is already in place when Page starts the app and
        // its plugins.
        Page page = new Page();

        JSONObject first = page.call("Firebase", "getInstanceId", new JSONObject());
        // The whole answer is the assertion message, so a rejection shows its error text.
        assertTrue(first.toString(), first.getBoolean("success"));
        String instanceId = first.getJSONObject("data").getString("instanceId");
        // A value such as 0123456789abcdef0123456789abcdef passes; upper case, dashes or any other
        // length fail.
        assertTrue(instanceId, instanceId.matches("[0-9a-f]{32}"));
        JSONObject second = page.call("Firebase", "getInstanceId", new JSONObject());
        // Equal ids show that the id stays the same across calls rather than being made anew for
        // each one.
        assertEquals(instanceId, second.getJSONObject("data").getString("instanceId"));
    }
}
