/*
 * Application subclass that turns on Branch logging at process start and creates the Branch auto
 * instance. On Android N and later it skips creation while the user's storage is still locked.
 */
package io.norbelio.www;

import android.app.Application;
import android.os.Build;
import android.os.UserManager;

import io.branch.referral.Branch;

public class CustomApplicationClass extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Enable logging for debugging
        Branch.enableLogging();

        // Initialize Branch only once the user's storage is unlocked
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            UserManager um = getApplicationContext().getSystemService(UserManager.class);
            // A missing UserManager service or locked storage leaves Branch uninitialized in this
            // method.
            if (um != null && um.isUserUnlocked()) {
                Branch.getAutoInstance(this);
            }
        } else {
            Branch.getAutoInstance(this);
        }
    }
}
