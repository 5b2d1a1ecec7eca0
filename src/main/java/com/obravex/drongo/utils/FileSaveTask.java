/*
 * Saves a string map to a file off the main thread and reports success or failure once on the main
 * thread. The worker thread formats the map, writes it through FileUtils.writeFile and posts a
 * Message whose obj is the file on success or null on failure. The main-looper handler turns that
 * into a complete or error SimpleCallBackData for loadCallBack.
 */
package com.obravex.drongo.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * catch保存控制器
 */
public class FileSaveTask {

    //保存的catch文件
    private File file;

    private HashMap<String,String> datas;

    //回调句柄
    public SimpleCallBack loadCallBack;

    //句柄
    private Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(loadCallBack==null)
                return;
            if(msg.obj==null)
                loadCallBack.simpleCallBackHandler(new SimpleCallBackData(SimpleCallBackData.TYPE_ERROR,null,null));
            else
                loadCallBack.simpleCallBackHandler(new SimpleCallBackData(SimpleCallBackData.TYPE_COMPLETE,null,null));

            // Drops the listener after one result, so a later save reports nothing unless
            // loadCallBack is set again.
            loadCallBack=null;


        }
    };

    public void save(File file, HashMap<String, String> datas){

        //修改保存配置
        this.file=file;
        this.datas=datas;



        new Thread(new Runnable() {
            @Override
            public void run() {

                Message msg=Message.obtain();
                // Stays null if any step below throws, which the handler reports as TYPE_ERROR.
                msg.obj=null;

                try {
                    StringBuilder datastr=new StringBuilder();
                    Set<Map.Entry<String,String>> es=datas.entrySet();
                    for (Map.Entry<String,String> entry:es) {
                        String key=entry.getKey();
                        // Each entry becomes value, space, key, space, newline; for example key
                        // "a" with value "1" gives "1 a \n". HashMap iteration order decides the
                        // line order.
                        datastr.append(entry.getValue()).append(" ").append(key).append(" ").append("\n");
                    }


                    FileUtils.writeFile(file,datastr.toString().getBytes());
                    msg.obj=file;

                    Log.i(this.toString(),"写入版本信息成功！");
                }catch (Exception e){
                    Log.e(this.toString(),"写入版本信息失败！");
                }

                handler.sendMessage(msg);
            }
        }).start();

    }

}
