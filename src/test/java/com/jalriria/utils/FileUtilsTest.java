/*
 * Checks the storage that ShakerApplication chose at start, then the FileUtils copy, size, listing
 * and delete calls on it. Files are written under that directory. Timestamps are set so the order
 * of the date listing is known in advance. The same calls are then run on a copy and on the APK
 * assets read from src/test/assets.
 */
package com.jalriria.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Storage as the app start sets it up and the engine uses it. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private static void write(File file, String text) throws Exception {
        // Creates any missing parent folders first, so nested paths can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void storageIsChosenAtStartAndFilesAreCopiedListedAndMeasured() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ShakerApplication.onCreate chose the storage: the internal files dir, which has room
        String cache = FileUtils.getCacheDirAbsolutePath();
        // The returned path ends with a slash.
        assertEquals(app.getFilesDir().getAbsolutePath() + "/", cache);
        JSONObject bi = new JSONObject(FileUtils.getStorageInitBI());
        assertEquals("internal", bi.getString("storageUsed"));
        assertEquals(app.getFilesDir().getAbsolutePath(), bi.getString("storageInternalPath"));
        assertTrue(FileUtils.getAvailableCacheSize() > 0);

        File bundle = new File(cache, "bundle");
        write(new File(bundle, "a.txt"), "12345");
        write(new File(bundle, "b.dat"), "123");
        // The bundle totals 5 + 3 + 7 = 15 bytes, which the copy must match.
        write(new File(bundle, "games/slot/c.txt"), "1234567");
        new File(bundle, "a.txt").setLastModified(3_000_000L);
        new File(bundle, "b.dat").setLastModified(1_000_000L);
        new File(bundle, "games").setLastModified(2_000_000L);

        // false copies from the file system. The call with true further down reads from the APK
        // assets.
        assertTrue(FileUtils.copyFolder(bundle.getAbsolutePath(), cache + "/copy", false));
        File copy = new File(cache, "copy");
        assertEquals("1234567", new String(Files.readAllBytes(new File(copy, "games/slot/c.txt").toPath()), "UTF-8"));
        assertEquals(15, FileUtils.getDirectorySizeInBytes(copy.getAbsolutePath()));
        assertEquals(5, FileUtils.getFileSize(new File(copy, "a.txt")));
        // A missing folder measures 0 bytes. Copying from a missing source returns false.
        assertEquals(0, FileUtils.getDirectorySizeInBytes(cache + "missing"));
        assertFalse(FileUtils.copyFolder(cache + "missing.txt", cache + "nowhere.txt", false));

        // Entries are ordered oldest first: b.dat (1,000,000), games (2,000,000), a.txt
        // (3,000,000).
        assertArrayEquals(new String[] {"b.dat", "games", "a.txt"}, FileUtils.listFilesByDate(bundle.getAbsolutePath()));
        // The glob is matched only at the top level, so the nested c.txt is left out.
        assertArrayEquals(new String[] {"a.txt"}, FileUtils.listFilesByExpression(copy.getAbsolutePath(), "*.txt"));
        // The regular expression reaches nested files and returns absolute paths. Their order is
        // not fixed, hence the sort.
        String[] deep = FileUtils.getSubPathsThatMatchExpression(copy.getAbsolutePath(), "/.*\\.txt");
        Arrays.sort(deep);
        assertArrayEquals(new String[] {copy.getAbsolutePath() + "/a.txt", copy.getAbsolutePath() + "/games/slot/c.txt"}, deep);
        // With false, only directories at the top level are listed.
        assertArrayEquals(new String[] {"games"}, FileUtils.getSubFoldersAtPathJNI(copy.getAbsolutePath(), false));
        assertEquals(0, FileUtils.listFilesByExpression(cache + "missing", "*").length);

        // the bundle: the APK's assets (src/test/assets; flat, as Robolectric lists nested ones as paths)
        assertTrue(FileUtils.copyFolder("bundle/", cache + "/assets", true));
        assertEquals(8, FileUtils.getDirectorySizeInBytes(cache + "/assets"));
        assertArrayEquals(new String[] {"a.txt"}, FileUtils.listAssetsByExpression("bundle/", "*.txt"));
        // With true, the asset listing under main/bundle returns its two file entries.
        assertArrayEquals(new String[] {"a.txt", "b.dat"}, FileUtils.getSubFoldersAtPathJNI("main/bundle", true));
        // the filtered log is shared only from develop builds
        FileUtils.shareFilteredLogcatByMail(" SHAKER_ENGINE");
        // In this build nothing is shared: no activity is started and no log file is written.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(cache, "logcat.txt").exists());

        FileUtils.deleteRecursive(copy);
        assertFalse(copy.exists());
    }
}
