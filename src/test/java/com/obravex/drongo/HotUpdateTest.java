/*
 * Drives the hot-update step of app start against the local backend. It checks the files left in
 * the cache's bin folder and the state of the VersionManager singleton. Each test first primes the
 * cache or the backend, then starts the game and reads manifest.txt, version.txt and
 * remoteManifest.txt. The cases are a first run, an equal remote version, an empty cached version
 * and an unreachable version file.
 */
package com.obravex.drongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obravex.drongo.utils.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestSupport;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {

    /**
     * Resolves a name under bin in the app cache, where hot update keeps its files; the other test
     * classes reuse this and read.
     */
    static File cacheFile(String name) {
        return new File(FileUtils.getCachePath(RuntimeEnvironment.getApplication()) + "/bin/" + name);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @After
    public void finishAppStart() {
        AppTestSupport.finishAppStart();
    }

    @Test
    public void firstRunCopiesBundledVersionsThenNewerRemoteFetchesManifest() throws Exception {
        Backend backend = AppTestSupport.backend();
        AppTestSupport.startGame();
        // On a first run the bundled manifest, with version 1 for both files, is copied as is,
        // while version.txt ends up holding 2.
        assertEquals("1 js/game.js\n1 res/skin.json\n", read(cacheFile("manifest.txt")));
        assertEquals("2", read(cacheFile("version.txt")));
        assertEquals("manifest 2\n2 js/game.js\n1 res/skin.json\n", read(cacheFile("remoteManifest.txt")));
        VersionManager versions = VersionManager.single();
        assertEquals(2, versions.localVersion);
        assertEquals("1", versions.localVersions.get("js/game.js"));
        assertEquals("2", versions.remoteVersions.get("js/game.js"));
        // The remote manifest's header line "manifest 2" must not be parsed as an entry, so no key
        // "2" may appear.
        assertFalse(versions.remoteVersions.containsKey("2"));
        assertEquals(1, backend.formsTo("/res/manifest.txt").size());
    }

    @Test
    public void equalRemoteVersionWritesRemoteManifestFromLocalVersions() throws Exception {
        Backend backend = AppTestSupport.backend();
        FileUtils.writeFile(cacheFile("version.txt"), "2".getBytes());
        // The cached manifest mixes a CRLF line ending with a line that has no version. Parsing
        // must still give "2" for js/game.js and keep the skin.json entry.
        FileUtils.writeFile(cacheFile("manifest.txt"), "2 js/game.js\r\n1 res/skin.json\nbroken\n".getBytes());
        AppTestSupport.startGame();
        // With cached and remote version both 2, no manifest download happens, and the remote
        // versions are taken from the local ones.
        assertTrue(backend.formsTo("/res/manifest.txt").isEmpty());
        VersionManager versions = VersionManager.single();
        assertEquals(2, versions.localVersion);
        assertEquals(2, versions.remoteVersion);
        assertEquals(versions.localVersions, versions.remoteVersions);
        assertEquals("2", versions.remoteVersions.get("js/game.js"));
        assertTrue(read(cacheFile("remoteManifest.txt")).contains("1 res/skin.json\n"));
    }

    @Test
    public void emptyCachedVersionFallsBackToBundledVersion() throws Exception {
        AppTestSupport.backend();
        // An empty version.txt counts as no cache, so the bundled manifest is copied again and the
        // local version still ends as 2.
        FileUtils.writeFile(cacheFile("version.txt"), new byte[0]);
        AppTestSupport.startGame();
        assertEquals("1 js/game.js\n1 res/skin.json\n", read(cacheFile("manifest.txt")));
        assertEquals(2, VersionManager.single().localVersion);
    }

    @Test
    public void unreachableVersionMarksRemoteUnknownAndStillCompletes() throws Exception {
        AppTestSupport.backend().failing.add("/res/version.txt");
        AppTestSupport.startGame();
        // A failed version fetch leaves remoteVersion at -1, yet start still finishes, with
        // localVersion at the bundled 1.
        assertEquals(-1, VersionManager.single().remoteVersion);
        assertEquals(1, VersionManager.single().localVersion);
    }
}
