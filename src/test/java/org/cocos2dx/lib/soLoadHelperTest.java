/*
 * Tests soLoadHelper.load against an update directory under the activity's files. The engine
 * library ships gzipped in the assets, and a hot update may bring a bsdiff patch for it. A
 * version.manifest in the update directory is kept or removed depending on whether the update is
 * newer than the bundled package and whether its patch applies. bspatch is also tested directly
 * for its return codes: 0 on success and 1 on failure. Patches are made by running the bsdiff
 * command, which must be on the PATH.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class soLoadHelperTest {
    /**
     * Asset path of the bundled library; the patch directory in the update tree mirrors it.
     */
    private static final String LIB = "res/other/libcocos2dlua/armeabi-v7a/libcocos2dlua.so";

    private Activity activity;
    private File update;
    private File dir;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).get();
        update = new File(activity.getFilesDir(), "update");
        dir = new File(update, "res/other/libcocos2dlua/armeabi-v7a");
        dir.mkdirs();
    }

    private byte[] bundledLibrary() throws Exception {
        // The asset is gzip-compressed, so it is inflated before use.
        try (InputStream in = new GZIPInputStream(activity.getAssets().open(LIB))) {
            return in.readAllBytes();
        }
    }

    /** A real bsdiff patch from the bundled library to that library with bytes appended. */
    private byte[] makePatch(File patch) throws Exception {
        File old = File.createTempFile("old", ".so", activity.getCacheDir());
        File updated = File.createTempFile("new", ".so", activity.getCacheDir());
        byte[] oldBytes = bundledLibrary();
        // ISO-8859-1 maps each byte to one char and back, so the new file is the old bytes with
        // the ASCII text appended unchanged.
        byte[] newBytes = (new String(oldBytes, StandardCharsets.ISO_8859_1) + "patched engine").getBytes(StandardCharsets.ISO_8859_1);
        Files.write(old.toPath(), oldBytes);
        Files.write(updated.toPath(), newBytes);
        // inheritIO shows bsdiff's output in the test log; a nonzero exit fails the test.
        Process p = new ProcessBuilder("bsdiff", old.getPath(), updated.getPath(), patch.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return newBytes;
    }

    private void writeUpdateManifest(String pkg, String version) throws Exception {
        Files.write(new File(update, "version.manifest").toPath(),
                ("{\"package\":\"" + pkg + "\",\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadsBundledGzippedLibrary() {
        soLoadHelper.load(activity);

        assertTrue(dir.isDirectory());
        // With no patch present, load leaves the library directory empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void appliesHotUpdatePatch() throws Exception {
        File patch = new File(dir, "libcocos2dlua.so.sopatch");
        makePatch(patch);

        soLoadHelper.load(activity);

        assertTrue("a patch that applied keeps the update", patch.exists());
        // After a successful patch, no .old copy of the library is left behind.
        assertFalse(new File(dir, "libcocos2dlua.so.old").exists());
    }

    @Test
    public void failingPatchDropsUpdateAndFallsBack() throws Exception {
        // Starts with the bsdiff magic but holds no valid patch after it.
        Files.write(new File(dir, "libcocos2dlua.so.sopatch").toPath(), "BSDIFF40 but not a patch".getBytes(StandardCharsets.UTF_8));
        writeUpdateManifest("1.0.0", "1.0.0");

        soLoadHelper.load(activity);

        // The manifest must be removed together with the failed patch.
        assertFalse(new File(update, "version.manifest").exists());
        assertFalse(new File(dir, "libcocos2dlua.so.sopatch").exists());
    }

    @Test
    public void updateOlderThanBundledIsDropped() throws Exception {
        // 0.9.9 is older than the package's 1.0.0, so the update is dropped; 1.0.1 is newer and
        // stays.
        writeUpdateManifest("1.0.0", "0.9.9");
        soLoadHelper.load(activity);
        assertFalse(new File(update, "version.manifest").exists());

        writeUpdateManifest("1.0.0", "1.0.1");
        soLoadHelper.load(activity);
        assertTrue("a newer update stays", new File(update, "version.manifest").exists());
    }

    @Test
    public void bspatchRebuildsTheFileAndFailsOnBadInput() throws Exception {
        soLoadHelper.load(activity);
        File old = File.createTempFile("old", ".so", activity.getCacheDir());
        Files.write(old.toPath(), bundledLibrary());
        File patch = File.createTempFile("patch", ".sopatch", activity.getCacheDir());
        byte[] expected = makePatch(patch);
        File out = File.createTempFile("out", ".so", activity.getCacheDir());

        assertEquals(0, soLoadHelper.bspatch(old.getPath(), out.getPath(), patch.getPath()));
        // The rebuilt file must equal the new bytes byte for byte.
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));

        // A missing patch file fails with 1.
        assertEquals(1, soLoadHelper.bspatch(old.getPath(), out.getPath(), patch.getPath() + ".missing"));
        byte[] corrupt = Files.readAllBytes(patch.toPath());
        // Breaking the first magic byte must be rejected as a bad header.
        corrupt[0] = 'X';
        Files.write(patch.toPath(), corrupt);
        assertEquals("bad header", 1, soLoadHelper.bspatch(old.getPath(), out.getPath(), patch.getPath()));
        corrupt[0] = 'B';
        // Restores the magic and scrambles every byte from offset 40 on, so the header passes but
        // the data after it is damaged.
        for (int i = 40; i < corrupt.length; i++) corrupt[i] ^= 0x5A;
        Files.write(patch.toPath(), corrupt);
        assertEquals("corrupt blocks", 1, soLoadHelper.bspatch(old.getPath(), out.getPath(), patch.getPath()));
    }
}
