/*
 * Holds one shared version state: overall local and remote version numbers, where -1 means not
 * loaded, plus per-resource maps from resource path to version string. WebViewClientProxy reads
 * the remote map and adds to the local map as it caches downloaded files, and save2Local persists
 * the local map. clear puts everything back to the unloaded state.
 */
package com.obravex.drongo;

import com.obravex.drongo.utils.FileSaveTask;
import com.obravex.drongo.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 版本管理器：本地与远程的总版本号，以及每个资源的版本号（名称 -> 版本）。
 */
public class VersionManager {
    public int localVersion = -1;
    public int remoteVersion = -1;
    public HashMap<String, String> localVersions = new HashMap<>();
    public HashMap<String, String> remoteVersions = new HashMap<>();

    /**
     * Holder idiom: the JVM initialises this nested class once, on the first call to single(),
     * which creates the only instance.
     */
    private static class VersionManagerClassInstance {
        private static final VersionManager instance = new VersionManager();
    }

    public static VersionManager single() {
        return VersionManagerClassInstance.instance;
    }

    private VersionManager() {
    }

    public void clear() {
        localVersion = -1;
        remoteVersion = -1;
        localVersions.clear();
        remoteVersions.clear();
    }

    public void putVersion(String name, String version, HashMap<String, String> versions) {
        versions.put(name, version);
    }

    /**
     * 立即写出版本表，每行 "版本 名称"
     */
    public void saveManifest(File file, HashMap<String, String> versions) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> entry : versions.entrySet()) {
            // Example: the entry 'ui/a.png' -> '3' becomes the line '3 ui/a.png'; line order
            // follows HashMap iteration, not insertion order.
            data.append(entry.getValue()).append(" ").append(entry.getKey()).append("\n");
        }
        FileUtils.writeFile(file, data.toString().getBytes());
    }

    /**
     * 把本地版本表保存到缓存的 manifest.txt
     */
    public void save2Local() {
        MainActivity main = MainActivity.mainActivity;
        File file = new File(FileUtils.getCachePath(main) + File.separator + main.assetRoot + File.separator + "manifest.txt");
        new FileSaveTask().save(file, localVersions);
    }
}
