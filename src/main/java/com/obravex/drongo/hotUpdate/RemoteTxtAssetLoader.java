/*
 * Fetches one text file over HTTP on a background thread and hands the result to loadCallBack on
 * the main thread. load starts the thread, which reads the whole body as UTF-8 and posts it to
 * handler. handler wraps it in a "complete" or "error" SimpleCallBackData carrying a
 * RemoteCallBackData tagged with the request key, then drops the callback.
 */
package com.obravex.drongo.hotUpdate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obravex.drongo.utils.SimpleCallBack;
import com.obravex.drongo.utils.SimpleCallBackData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteTxtAssetLoader {
    private String assetPath;
    private String key;
    public SimpleCallBack loadCallBack;

    /**
     * key sits in a field that handler reads at delivery, so a second load on the same loader
     * before the first returns would tag both results with the newer key.
     */
    public void load(String key,final String assetPath,final Boolean notCache){
        this.assetPath = assetPath;
        this.key = key;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain();
                // obj stays null unless the whole body is read, which handler reports as an error.
                message.obj = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(assetPath);
                    connection = (HttpURLConnection) url.openConnection();
                    if(notCache){
                        connection.setRequestProperty("Cache-control","no-cache");
                    }
                    // Five-second limits on connecting and on each read, so a stalled server ends
                    // in an IOException and an error callback.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream outSm = new ByteArrayOutputStream();
                    byte[] bts = new byte[512];
                    int count;
                    while ((count = inputStream.read(bts)) > 0){
                        outSm.write(bts,0,count);
                    }
                    message.obj = new String(outSm.toByteArray(),"UTF-8");
                }catch (IOException e) {}finally {
                    if(connection != null) connection.disconnect();
                }
                // Sent whatever the outcome, so each load produces exactly one message.
                handler.sendMessage(message);
            }
        }).start();
    }

    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(loadCallBack == null) return;
            if(msg.obj == null){
                loadCallBack.simpleCallBackHandler(new SimpleCallBackData("error",new RemoteCallBackData(key,null)));
            }else{
                loadCallBack.simpleCallBackHandler(new SimpleCallBackData("complete",new RemoteCallBackData(key,msg.obj)));
            }
            // Clearing the callback makes delivery one-shot; any later message on this loader
            // stops at the null check above.
            loadCallBack = null;
        }
    };
}
