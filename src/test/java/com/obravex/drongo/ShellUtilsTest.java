/*
 * Covers the asset copy tool and the FileUtils helpers. The copy test starts the game first,
 * because the second copy changes assetRoot on MainActivity.mainActivity. It then copies an assets
 * folder into the cache and waits for the tool's callback. The helper test checks that
 * readLocalRes prefers a cached file over the bundled asset, along with the path helpers.
 */
package com.obravex.drongo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obravex.drongo.hotUpdate.RemoteCallBackData;
import com.obravex.drongo.utils.FileUtils;
import com.obravex.drongo.utils.SimpleCallBackData;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ShellUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void finishAppStart() {
        AppTestSupport.finishAppStart();
    }

    @Test
    public void assetsFolderIsCopiedToCache() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.startGame();
        new File(FileUtils.getCachePath(app) + "/bin/res").mkdirs();
        AtomicReference<SimpleCallBackData> done = new AtomicReference<>();
        Assets2CacheTool tool = new Assets2CacheTool();
        tool.simpleCallBack = data -> done.set((SimpleCallBackData) data);
        // The copy runs asynchronously and ends with a complete SimpleCallBackData. Its data is a
        // RemoteCallBackData keyed by the source folder, here assets.
        tool.start("assets", "bin/res");
        AppTestSupport.waitFor("copy", () -> done.get() != null);
        assertEquals("complete", done.get().type);
        assertEquals("assets", ((RemoteCallBackData) done.get().data).key);
        assertEquals("{\"skin\":\"bundled\"}\n", HotUpdateTest.read(HotUpdateTest.cacheFile("res/skin.json")));

        // A file named like the asset root keeps its name.
        MainActivity.mainActivity.assetRoot = "game";
        // assetRoot is a shared field on the activity, so the finally block resets it to bin for
        // later tests.
        try {
            new File(FileUtils.getCachePath(app) + "/bin/js").mkdirs();
            done.set(null);
            tool.simpleCallBack = data -> done.set((SimpleCallBackData) data);
            tool.start("assets", "bin/js");
            AppTestSupport.waitFor("copy", () -> done.get() != null);
        } finally {
            MainActivity.mainActivity.assetRoot = "bin";
        }
        // With the root set to game, js/game.js arrives under bin/js with the bundled version 1
        // content.
        assertEquals("window.gameVersion = 1;\n", HotUpdateTest.read(HotUpdateTest.cacheFile("js/game.js")));
    }

    @Test
    public void localResourcesPreferCacheOverAssets() {
        // With no cached copy yet, version.txt is read from the bundled bin assets.
        assertArrayEquals("1\n".getBytes(), FileUtils.readLocalRes(app, "bin", "version.txt"));
        File cached = HotUpdateTest.cacheFile("version.txt");
        assertTrue(FileUtils.writeFile(cached, "12345".getBytes()));
        // Writing "3" over "12345" must replace the file rather than leave "2345" after the new
        // byte.
        assertTrue(FileUtils.writeFile(cached, "3".getBytes()));
        assertArrayEquals("3".getBytes(), FileUtils.readLocalRes(app, "bin", "version.txt"));
        // A name found neither in the cache nor in the assets gives null.
        assertNull(FileUtils.readLocalRes(app, "bin", "missing.txt"));
        // isFileExist is false for a directory and for a blank path.
        assertFalse(FileUtils.isFileExist(cached.getParent()));
        assertFalse(FileUtils.isFileExist(" "));
        // getFolderName keeps everything up to and including the last slash, and returns a name
        // with no slash unchanged.
        assertEquals("/a/b/", FileUtils.getFolderName("/a/b/c.txt"));
        assertEquals("c.txt", FileUtils.getFolderName("c.txt"));
    }
}
