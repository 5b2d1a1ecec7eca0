/*
 * Static helpers for the cache directory, reading bundled files and writing files. readLocalRes
 * first looks for a copy under the path from getCachePath and falls back to the APK assets with
 * the same folder and name. writeFile creates parent folders through makeDirs and getFolderName,
 * overwrites the target and closes it through close.
 */
package com.obravex.drongo.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {


    /**
     * 获取catch路径
     * @return 路径
     */
    public static String getCachePath(Context context) {
        String cachePath = null;
        // The external cache is used when storage is mounted or built in; otherwise the app's
        // internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            // 外部存储可用
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            // 外部存储不可用
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }


    /**
     * 从资源中读取文件 返回读取到的bytes对象
     * @param folderName 资源文件中的目录名
     * @param fileName 文件名称
     * @return byte[] 对象
     */
    public static byte[] readLocalRes(Context context, String folderName, String fileName) {
        //查询文件路径
        String filePath=getCachePath(context)+File.separator+folderName+File.separator+fileName;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A cached copy at cachePath/folderName/fileName wins over the bundled asset of the same
        // relative path; a read error returns null instead of trying the asset.
        if(isFileExist(filePath)){
            //如果缓存存在
            try {
                File file = new File(filePath);
                FileInputStream fis = new FileInputStream(file);
                // Copies in 1024-byte chunks until read returns -1.
                byte[] in=new byte[1024];
                int len = -1;
                while ((len = fis.read(in)) != -1) {
                    bos.write(in, 0, len);
                }
                fis.close();
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
            return bos.toByteArray();
        }

        //先从文件目录加载js
        String assetsPath=folderName+File.separator+fileName;
        // Assets are read from the same folderName/fileName; a missing asset or a read error
        // yields null.
        AssetManager manager = context.getAssets();
        byte[] in=new byte[1024];
        try {
            InputStream stream=manager.open(assetsPath);
            int len = -1;
            while ((len =stream.read(in)) != -1) {
                bos.write(in, 0, len);
            }
            stream.close();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

        return bos.toByteArray();

    }

    public static boolean isFileExist(String filePath) {
        if (isBlank(filePath)) {
            return false;
        }
        File file = new File(filePath);
        // A directory at the path counts as absent.
        return (file.exists() && file.isFile());
    }



    /**
     * 字符串判空
     *
     * @param str 字符串
     * @return 是空
     */
    public static boolean isBlank(String str) {
        // Whitespace-only strings count as blank, unlike isEmpty.
        return (str == null || str.trim().length() == 0);
    }


    /**
     * 通过流写入文件
     */
    public static boolean writeFile(File file, byte[] data) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            // Missing parent folders are created first; the target is then truncated and
            // rewritten, since append is false.
            makeDirs(file.getAbsolutePath());
            fos = new FileOutputStream(file, false);
            fos.write(data, 0, data.length);
            fos.flush();
            result = true;
        } catch (FileNotFoundException e) {
            // I/O errors surface as unchecked exceptions, so the method either returns true or
            // throws; FileSaveTask catches them.
            throw new RuntimeException("FileNotFoundException occurred. ", e);
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            close(fos);
        }

        return result;
    }

    /**
     * 递归创建文件夹
     *
     * @param filePath 文件路径
     * @return 文件夹是否存在或已创建
     */
    public static boolean makeDirs(String filePath) {
        // Returns false only when no folder can be derived; otherwise it returns whether the
        // folder exists or whether mkdirs created it.
        String folderName = getFolderName(filePath);
        if (isEmpty(folderName)) {
            return false;
        }

        File folder = new File(folderName);
        return (folder.exists() && folder.isDirectory()) ? true : folder.mkdirs();
    }

    /**
     * 释放资源
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // A null stream is ignored; a failing close is rethrown unchecked.
                throw new RuntimeException("IOException occurred. ", e);
            }
        }
    }

    /**
     * 字符串是否为空
     *
     * @param msg 字符
     * @return 是否为空
     */
    public static boolean isEmpty(CharSequence msg) {
        if (msg == null || msg.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据文件的绝对路径获取文件夹路径
     *
     * @param filePath 文件路径
     * @return 去掉文件名的文件路径
     */
    public static String getFolderName(String filePath) {

        if (isEmpty(filePath)) {
            return filePath;
        }

        // Keeps everything up to and including the last separator, e.g. "/data/x/a.txt" gives
        // "/data/x/"; a path without one comes back unchanged.
        int filePosi = filePath.lastIndexOf(File.separator);
        if (filePosi != -1) {
            filePath = filePath.substring(0, filePosi + 1);
        }

        filePosi = filePath.lastIndexOf("/");
        if (filePosi != -1) {
            filePath = filePath.substring(0, filePosi + 1);
        }

        return filePath;
    }

}
