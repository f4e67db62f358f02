/*
 * Checks that both WeChat entry Activities can be started from another app and that each closes at
 * once with a canceled result, with one helper run for each class.
 */
package com.norvelio.ebike.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivitiesTest {
    private void assertStartedByWeChatAndCanceled(Class<? extends Activity> type) {
        Intent intent = new Intent().setClassName("com.norvelio.ebike", type.getName());
        // Resolving through the package manager reads the manifest entry, so exported shows
        // whether another app may start the activity.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        assertTrue(info.exported);
        // setup() runs onCreate, where the activity is expected to set its result and finish
        // before returning.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void loginEntryAnswersNotSignedIn() {
        assertStartedByWeChatAndCanceled(WXEntryActivity.class);
    }

    @Test
    public void payEntryAnswersUnpaid() {
        assertStartedByWeChatAndCanceled(WXPayEntryActivity.class);
    }
}
