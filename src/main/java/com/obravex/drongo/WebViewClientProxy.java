/*
 * Serves game resource requests under MainActivity.remotePath from local copies when a resource's
 * remote version matches its recorded local version; otherwise it downloads the file, writes it to
 * the cache and records the new local version. Returning null hands the request back to the
 * WebView's own loading whenever interception is off, the file is excluded, versions are not
 * loaded or the download fails. Version state lives in the shared VersionManager.
 */
package com.obravex.drongo;

import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obravex.drongo.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 拦截资源服务器的请求：版本一致时用缓存（或 assets）里的文件，否则下载并缓存。
 */
public class WebViewClientProxy extends WebViewClient {
    private static final String TAG = "WebViewClientProxy";

    // 不拦截的文件名（白名单）
    public static List<String> exclude = new ArrayList<>();

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        MainActivity main = MainActivity.mainActivity;
        // Only URLs under remotePath are handled, and only while the activity exists and
        // isIntercept is set.
        if (main == null || !main.isIntercept || !url.startsWith(main.remotePath)) {
            return null;
        }
        String path = url.substring(main.remotePath.length());
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        VersionManager versionManager = VersionManager.single();
        // 白名单或版本信息加载失败时交给 WebView 从服务器加载
        if (fileName.isEmpty() || exclude.contains(fileName) || versionManager.remoteVersion == -1) {
            return null;
        }
        String remoteVersion = versionManager.remoteVersions.get(path);
        // A resource missing from the remote map has a null version that never matches, so it
        // always goes to download.
        if (remoteVersion != null && remoteVersion.equals(versionManager.localVersions.get(path))) {
            byte[] data = FileUtils.readLocalRes(main, main.assetRoot, path);
            // Versions match but no readable local copy exists, so fall through to a fresh
            // download.
            if (data != null) {
                return response(fileName, data);
            }
        }
        byte[] data = download(url);
        if (data == null) {
            return null;
        }
        try {
            FileUtils.writeFile(new File(FileUtils.getCachePath(main) + File.separator + main.assetRoot + File.separator + path), data);
            // Only resources listed remotely get a local version entry; the entry is held in
            // memory until save2Local writes the map.
            if (remoteVersion != null) {
                versionManager.putVersion(path, remoteVersion, versionManager.localVersions);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "缓存失败: " + path, e);
        }
        return response(fileName, data);
    }

    private WebResourceResponse response(String fileName, byte[] data) {
        // Unknown extensions fall back to a generic binary MIME type; the charset is reported as
        // UTF-8 for every file, images included.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return new WebResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(data));
    }

    private byte[] download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status other than 200 returns null, so the WebView loads the URL itself.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream outSm = new ByteArrayOutputStream();
            byte[] bts = new byte[1024];
            int count;
            while ((count = inputStream.read(bts)) != -1) {
                outSm.write(bts, 0, count);
            }
            inputStream.close();
            return outSm.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "下载失败: " + url, e);
            return null;
        }
    }
}
