/*
 * Capacitor plugin registered as Firebase that reports the Firebase Analytics app instance ID to
 * JavaScript. load builds the analytics instance from the application context and stores it in a
 * field. getInstanceId reads that field, so it needs load to have run first. It fetches the ID
 * asynchronously, then resolves the call with it or rejects the call with the task's exception
 * message.
 */
package io.norbelio.www;

import android.app.Application;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

@CapacitorPlugin(name = "Firebase")
public class FirebasePlugin extends Plugin {
    private FirebaseAnalytics mFirebaseAnalytics;
    private Application applicationContext;

    @Override
    public void load() {
        super.load();
        // The application context outlives any single activity, so the analytics instance is not
        // tied to one screen.
        applicationContext = (Application) getContext().getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext);
    }

    @PluginMethod
    public void getInstanceId(final PluginCall call) {
        // The call stays pending until this listener fires, and each branch of the listener ends
        // it exactly once.
        mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    // Get the Instance ID and resolve the call
                    String instanceId = task.getResult();
                    Log.d("FirebaseInstanceID", "Instance ID: " + instanceId);
                    JSObject result = new JSObject();
                    result.put("instanceId", instanceId);
                    // On success JavaScript receives an object whose instanceId key holds the
                    // fetched ID.
                    call.resolve(result);
                } else {
                    // Reject the call on failure
                    Exception exception = task.getException();
                    String errorMessage = "Error getting instance ID: " + exception.getMessage();
                    Log.e("FirebaseInstanceID", errorMessage);
                    call.reject(exception.getMessage());
                }
            }
        });
    }
}
