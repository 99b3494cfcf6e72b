/*
 * Robolectric tests that drive the static DeviceInfo entry points against a YueyouActivity built
 * once per test, then check their effects through Robolectric shadows of system services, dialogs
 * and loopers, and through log lines read back with logged. Several tests post work to the main
 * thread, so they must idle the main looper before asserting. The machine-code test also ties
 * DeviceInfo to DeviceUuidFactory, which persists its UUID in SharedPreferences.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.YueyouActivityTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private YueyouActivity activity;

    @Before
    public void setUp() {
        // setup() runs the activity through its creation lifecycle, so each test begins with a
        // fresh, resumed activity.
        activity = Robolectric.buildActivity(YueyouActivity.class).setup().get();
    }

    @Test
    public void machineCodeIsOneStableUuid() {
        String code = DeviceInfo.getMachineCode();
        // UUID.fromString throws on a malformed string, so this line alone fails the test when the
        // code is not a UUID.
        UUID.fromString(code);
        assertEquals(code, DeviceInfo.getMachineCode());
        // A new factory reads the UUID already saved in SharedPreferences, so it matches the
        // machine code rather than producing a new value.
        assertEquals(code, new DeviceUuidFactory(activity).getDeviceUuid().toString());
    }

    /**
     * Builds an available NetworkInfo whose detailed state follows its coarse state: CONNECTED
     * pairs with CONNECTED, and every other state pairs with DISCONNECTED.
     */
    private static NetworkInfo network(int type, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }

    @Test
    public void networkStateIsNoneMobileOrWifi() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the expected result is 0.
        assertEquals(0, DeviceInfo.IsNetworkAvailable());

        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        // With mobile active and Wi-Fi present but disconnected, the expected result is 1.
        assertEquals(1, DeviceInfo.IsNetworkAvailable());

        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Wi-Fi must be both registered for TYPE_WIFI and set as the active network before 2 is
        // expected.
        assertEquals(2, DeviceInfo.IsNetworkAvailable());
    }

    @Test
    public void deviceFacts() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 3_900_000_000L;
        memory.availMem = 1_262_485_504L;
        shadowOf(am).setMemoryInfo(memory);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x00030002;
        shadowOf(am).setDeviceConfigurationInfo(gl);

        assertTrue(DeviceInfo.getPhoneName().contains(","));
        assertTrue(DeviceInfo.getPhoneVersion().endsWith(",35"));
        assertEquals("armeabi-v7a", DeviceInfo.getCPUABI());
        assertEquals("en_US", DeviceInfo.getCurrentLanguage());
        assertTrue(DeviceInfo.getSkPath().endsWith("/Android/data/org.cocos2dx.lua"));
        // 3,900,000,000 bytes is expected as 3, so the size is a whole number of gigabytes rounded
        // down; either divisor, 10^9 or 2^30, gives 3.
        assertEquals(3, DeviceInfo.getMemorySize());
        // Megabytes by 2^20: 3,900,000,000 / 1,048,576 is about 3719.4, truncated to 3719, and
        // 1,262,485,504 / 1,048,576 is exactly 1204.
        assertEquals("{\"total\":3719,\"available\":1204}", DeviceInfo.getDebugMemoryInfo());
        // reqGlEsVersion keeps the major version in the high 16 bits and the minor in the low 16,
        // so 0x00030002 reads as 3 and 2 and is expected as "32".
        assertEquals("32", DeviceInfo.getOpenGLESVersion());
        assertEquals(0, DeviceInfo.getBuildVersion());
        assertFalse(DeviceInfo.isThirdLaunch());
        DeviceInfo.printLog("hello");
        assertEquals(List.of("hello"), logged("yyp "));
    }

    @Test
    public void dialogButtonsCallAndReleaseLuaHandles() {
        DeviceInfo.showDialog1("Title", "Content", "OK", 5);
        ShadowLooper.idleMainLooper();
        AlertDialog one = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Content", shadowOf(one).getMessage().toString());
        DeviceInfo.showDialog2("Title", "Content", "Yes", "No", 6, 7);
        DeviceInfo.showDialog1("Later", "Later", "OK", 8);
        ShadowLooper.idleMainLooper();
        List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
        // The later "Later" dialog is the newest, so the Yes/No dialog is second from the end.
        AlertDialog two = (AlertDialog) shown.get(shown.size() - 2);
        assertEquals("Content", shadowOf(two).getMessage().toString());
        one.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // One click must call the Lua handle with an empty string and then release it.
        assertEquals(List.of("call function 5 with \"\"", "release function 5"), logged("LuaBridge"));

        assertEquals("No", two.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        two.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // Entries 0 and 1 belong to the first dialog. Clicking "No" must call only handle 7 but
        // release both 6 and 7.
        assertEquals(List.of("call function 7 with \"\"", "release function 6", "release function 7"),
                logged("LuaBridge").subList(2, 5));
    }

    @Test
    public void exitGameCallsLua() {
        DeviceInfo.ExitGame();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("call global G_ExitGameCallBack with \"0\""), logged("LuaBridge"));
    }

    @Test
    public void vibratesHalfASecond() {
        DeviceInfo.Vibrate();
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void downloadLinkOpensViewIntent() {
        DeviceInfo.downloadNewVersion("https://download.example/game.apk");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://download.example/game.apk", intent.getDataString());
    }

    @Test
    public void screenSavedAsPng() throws Exception {
        File png = new File(activity.getFilesDir(), "screen.png");
        DeviceInfo.saveScreenToFile(png.getPath());
        byte[] header = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
        assertEquals("\u0089PNG", new String(header, "ISO-8859-1"));
    }

    @Test
    public void openGlNotSupportedDialogFromThreadWithoutLooper() throws Exception {
        // The call is made from a plain thread that has no looper of its own.
        Thread thread = new Thread(() -> DeviceInfo.showOpenGLESNotSupportView("Needs OpenGL ES 2", "Quit", "OpenGL ES 1.1"));
        thread.setDaemon(true);
        thread.start();
        // Polls up to 100 times at 50 ms, about 5 seconds, until a dialog appears.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("OpenGL ES 1.1", shadowOf(dialog).getTitle().toString());
        assertEquals("Needs OpenGL ES 2", shadowOf(dialog).getMessage().toString());
        assertTrue("the caller's thread stays in its looper", thread.isAlive());
        // The caller's looper is found and quit so that the thread can finish and the join below
        // can return.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread() == thread) looper.quitSafely();
        }
        thread.join(5000);
    }

    @Test
    public void copyToClipboardCallsLuaWithText() {
        // Nothing reaches Lua until the main looper is idled, so the clipboard is checked after
        // that as well.
        DeviceInfo.copyToClipboard("invite-42", 9);
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(List.of("call function 9 with \"invite-42\""), logged("LuaBridge"));
    }

    @Test
    public void otherAppsMusicPausedAndResumed() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        DeviceInfo.pauseOtherAppsMusic();
        // The pause is expected to request AUDIOFOCUS_GAIN, and the resume must then abandon focus
        // with a listener.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        DeviceInfo.resumeOtherAppsMusic();
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
