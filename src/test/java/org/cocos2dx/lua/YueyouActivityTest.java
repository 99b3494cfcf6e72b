/*
 * Robolectric tests that start YueyouActivity and check its effects through the log lines that the
 * platform SDK and Lua bridge write, read back per tag with logged. Each test builds its own
 * activity with setup(), which runs create, start and resume. The lifecycle test then drives the
 * remaining callbacks through the controller, and the key test checks what the game's Lua
 * receives.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YueyouActivityTest {

    /**
     * Keeps only each entry's message text, in logged order; a tag with no entries gives an empty
     * list.
     */
    static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startCreatesHelpersLoadsEngineAndTellsPlatform() {
        // One setup() call runs onCreate, onStart and onResume, so all three platform messages
        // come from this line.
        YueyouActivity activity = Robolectric.buildActivity(YueyouActivity.class).setup().get();

        assertSame(activity, YueyouActivity.instance);
        assertSame(activity, YueyouSDKHelper.mActivity);
        assertNotNull(DeviceInfo.handler);
        // A nonzero result of the bitwise AND means the keep-screen-on flag is set on the window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The helper's package name comes from the activity given to init, so equality shows that
        // the engine's onCreate ran with this activity.
        assertEquals(activity.getPackageName(), org.cocos2dx.lib.Cocos2dxHelper.getCocos2dxPackageName());
        // containsAll ignores order and any extra entries; each message is the event name followed
        // by the activity's simple class name.
        assertTrue(logged("RhPlatform").containsAll(List.of("onCreate YueyouActivity", "onStart YueyouActivity", "onResume YueyouActivity")));
    }

    @Test
    public void lifecycleEventsReachPlatform() {
        ActivityController<YueyouActivity> controller = Robolectric.buildActivity(YueyouActivity.class).setup();
        YueyouActivity activity = controller.get();
        controller.newIntent(new Intent("push"));
        activity.onActivityResult(7, 1, null);
        activity.onRequestPermissionsResult(3, new String[]{"p"}, new int[]{0});
        controller.configurationChange(new Configuration());
        // The second pause and stop follow a restart, so onRestart is logged before destroy ends
        // the run.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();

        List<String> events = new ArrayList<>();
        for (String msg : logged("RhPlatform")) {
            // Keeps the first word, the event name: "onActivityResult 7 1 YueyouActivity" gives
            // "onActivityResult".
            events.add(msg.split(" ")[0]);
        }
        for (String event : new String[]{"onNewIntent", "onActivityResult", "onRequestPermissionResult",
                "onConfigurationChanged", "onPause", "onStop", "onRestart", "onDestroy"}) {
            // The event name is the failure message, so it shows which event was not logged.
            assertTrue(event, events.contains(event));
        }
    }

    @Test
    public void backKeyReleaseCallsLua() {
        YueyouActivity activity = Robolectric.buildActivity(YueyouActivity.class).setup().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // runOnGLThread posts to the main looper, so the Lua call is only logged once the looper
        // is idled.
        ShadowLooper.idleMainLooper();

        // Equality, not contains, requires exactly one bridge call, made for the key release with
        // argument "0".
        assertEquals(List.of("call global G_BackPressCallBack with \"0\""), logged("LuaBridge"));
    }
}
