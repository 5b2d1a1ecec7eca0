/*
 * Copies an asset directory tree into the app's cache directory on a background thread, then
 * reports completion through a handler. start records the key and root and spawns a thread that
 * walks the asset listing recursively. When the walk returns, the thread posts one message. The
 * handler passes a "complete" result carrying the key to simpleCallBack and then clears the
 * callback. MainActivity.mainActivity must be set before start, since asset access and the cache
 * path both come from it.
 */
package com.obravex.drongo;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obravex.drongo.hotUpdate.RemoteCallBackData;
import com.obravex.drongo.utils.FileUtils;
import com.obravex.drongo.utils.SimpleCallBack;
import com.obravex.drongo.utils.SimpleCallBackData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets2CacheTool {

    /**
     * Receives the completion result. It is set to null after firing, so it must be assigned again
     * before a later start if another notification is wanted.
     */
    public SimpleCallBack simpleCallBack;
    private String rootDir, key;

    public void start(String key , String rootDir) {

        this.rootDir = rootDir;
        this.key = key;
        new Thread(new Runnable() {
            public void run() {
                Message message = Message.obtain();
                // The recursive copy runs synchronously on this worker thread, so the message
                // below is sent only after the whole tree has been processed.
                __copyAssetDirToCache(rootDir);
                handler.sendMessage(message);
            }

            private void __copyAssetDirToCache(String root) {
                AssetManager assetMgr = MainActivity.mainActivity.getAssets();
                try {
                    String[] assets = assetMgr.list(root);
                    byte[] buf = new byte[1024];
                    for (int i = 0; i < assets.length; i++) {
                        String name = assets[i];
                        // The destination mirrors the asset path under the cache path: root "bin"
                        // and name "main.js" give <cache>/bin/main.js.
                        String rPath = FileUtils.getCachePath(MainActivity.mainActivity) + File.separator + root + File.separator + name;
                        try (InputStream inputStream = assetMgr.open(root + File.separator + name);
                             OutputStream outputStream = new FileOutputStream(rPath)) {
                            int byteCount = 0;
                            while ((byteCount = inputStream.read(buf)) != -1) {
                                outputStream.write(buf, 0, byteCount);
                            }
                        } catch (Exception e) {
                            // Opening a directory as an asset throws, so a failure here is treated
                            // as a directory. Its mirror directory is created and its entries are
                            // copied by recursing one level deeper.
                            File wDir = new File(rPath);
                            if (!wDir.exists()) {
                                wDir.mkdirs();
                            }
                            // 如果发生异常说明是文件夹而不是文件
                            __copyAssetDirToCache(root + File.separator + name);
                        }
                    }
                } catch (Exception e) {
                    // Reached when listing this root fails. The error is only logged, and because
                    // it is caught here the worker thread still sends the completion message.
                    Log.e("Assets2CacheTool", "Assets下不存在文件夹：" + root);
                }
            }
        }).start();
    }

    /**
     * Created while the instance is constructed, so messages are delivered on the looper of the
     * constructing thread rather than on the worker thread.
     */
    private Handler handler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 完成回调
            if (simpleCallBack == null) {
                return;
            }
            // msg.obj is passed through as the payload next to the stored key.
            simpleCallBack.simpleCallBackHandler(new SimpleCallBackData("complete", new RemoteCallBackData(key, msg.obj)));
            simpleCallBack = null;

        }
    };

}
