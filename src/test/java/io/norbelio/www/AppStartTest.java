/*
 * Starts the app once through Page and checks that CustomApplicationClass is the application,
 * Branch has an instance, MainActivity's bridge has a WebView, and the four plugins are
 * registered.
 */
package io.norbelio.www;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import io.branch.referral.Branch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsTheApplicationThenMainActivityWithItsBridgeAndPlugins() {
        Page page = new Page();

        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomApplicationClass);
        assertNotNull("Branch is started while storage is unlocked", Branch.getInstance());
        Bridge bridge = page.activity.getBridge();
        assertNotNull(bridge.getWebView());
        // getPlugin looks a plugin up by its id, and these ids are the pluginId values Page.call
        // sends in the other tests, so a null here means calls to that plugin would get no answer.
        for (String plugin : new String[] {"Echo", "FirstLaunch", "Firebase", "InAppPurchase"}) {
            assertNotNull(plugin + " is registered", bridge.getPlugin(plugin));
        }
    }
}
