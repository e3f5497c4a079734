/*
 * Drives the Echo and FirstLaunch plugins through Page, which posts each call to the bridge's
 * JavaScript interface as page script would and returns the answer JSON with its success and data
 * fields.
 */
package io.norbelio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EchoAndFirstLaunchTest {
    @Test
    public void echoAnswersTheValueItWasGivenAndNoValueWithoutOne() throws Exception {
        Page page = new Page();

        JSONObject answer = page.call("Echo", "echo", new JSONObject().put("value", "hi"));
        assertTrue(answer.getBoolean("success"));
        assertEquals("hi", answer.getJSONObject("data").getString("value"));

        // An options object with no value still succeeds, and the data then has no value key at
        // all rather than a null one.
        JSONObject withoutValue = page.call("Echo", "echo", new JSONObject());
        assertTrue("a missing value is not rejected", withoutValue.getBoolean("success"));
        assertFalse(withoutValue.getJSONObject("data").has("value"));
    }

    @Test
    public void firstLaunchIsTrueOnTheFirstCallOnly() throws Exception {
        // Both calls go to the same Page, so the false on the second call shows that the first
        // call leaves behind state the second one reads.
        Page page = new Page();

        JSONObject first = page.call("FirstLaunch", "firstLaunch", new JSONObject());
        assertTrue(first.getJSONObject("data").getBoolean("isFirstLaunch"));
        JSONObject second = page.call("FirstLaunch", "firstLaunch", new JSONObject());
        assertFalse(second.getJSONObject("data").getBoolean("isFirstLaunch"));
    }
}
