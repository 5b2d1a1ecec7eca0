/*
 * Keeps the app's asset version data in step with a remote server. update resets VersionManager,
 * loads the local version number and manifest, seeding the cache folder from the bundled assets
 * when no cached version exists, and then fetches the remote version.txt through
 * RemoteTxtAssetLoader. The loader calls back into simpleCallBackHandler on the main thread, which
 * routes by key to remoteVersionLoaded or remoteVersionDataLoaded. Those fill VersionManager's
 * remote version map from a freshly fetched manifest or from the stored copy, and each of their
 * branches ends in updateComplete.
 */
package com.obravex.drongo.hotUpdate;

import android.content.res.AssetManager;
import android.util.Log;

import com.obravex.drongo.MainActivity;
import com.obravex.drongo.VersionManager;
import com.obravex.drongo.utils.FileUtils;
import com.obravex.drongo.utils.SimpleCallBack;
import com.obravex.drongo.utils.SimpleCallBackData;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 热更新管理器
 */
public class HotUpdate implements SimpleCallBack {
    private static final String TAG = "HotUpdate";
    /**
     * Notified when an update pass finishes, with status "complete" and the value 1f; if left
     * null, completion goes unreported.
     */
    public SimpleCallBack updatedCallBack;

    /**
     * Lazy holder: the JVM creates the instance the first time single() touches this class, and
     * class-initialisation locking keeps it to one instance.
     */
    private static class HotUpdateClassInstance {
        private static final HotUpdate instance = new HotUpdate();
    }

    public static HotUpdate single(){return HotUpdateClassInstance.instance;}

    private HotUpdate() {
    }

    public void update(){
        VersionManager.single().clear();
        //初始化本地版本
        InitLocalVersions();
        //读取远程服务器的版本号
        String url = MainActivity.mainActivity.remotePath+ File.separator+"version.txt";
        Log.d(TAG, "加载远程version.txt文件");
        // HotUpdate is the loader's callback, so the fetched text comes back through
        // simpleCallBackHandler on the main thread; the true flag sends a no-cache header.
        RemoteTxtAssetLoader load = new RemoteTxtAssetLoader();
        load.loadCallBack = this;
        load.load("version",url,true);
    }

    @Override
    public void simpleCallBackHandler(Object callBackData) {
        // Both loader outcomes arrive here. On a failed fetch the payload's data is null, and the
        // handlers below treat that as failure without checking the "error" status.
        RemoteCallBackData data = (RemoteCallBackData) ((SimpleCallBackData)callBackData).data;
        if(data.key == "version"){
            remoteVersionLoaded(data.data);
        }else if(data.key == "manifest"){
            remoteVersionDataLoaded(data.data);
        }
    }

    /**
     * 远程版本号已经加载
     */
    private void remoteVersionLoaded(Object version){
        // Parses the trimmed text, so "5\n" gives 5; null input or text like "v5" leaves
        // parsedVersion null and takes the failure branch.
        Integer parsedVersion = null;
        if(version!=null) {
            try {
                parsedVersion = Integer.parseInt(version.toString().trim());
            } catch (NumberFormatException e) {
                parsedVersion = null;
            }
        }
        if(parsedVersion!=null) {
            VersionManager.single().remoteVersion = parsedVersion;
            Log.w(TAG, "本地版本号:" + VersionManager.single().localVersion+" 远程版本号:"+VersionManager.single().remoteVersion);
            // Example: local 3 and remote 5 fetches the new manifest; local 5 with remote 5, or
            // with a lower remote, reuses the manifest stored by an earlier download.
            if(VersionManager.single().localVersion < VersionManager.single().remoteVersion){
                Log.d(TAG, "加载远程manifest.txt文件");
                //获取远程版本信息
                String url = MainActivity.mainActivity.remotePath+ File.separator+"manifest.txt";
                RemoteTxtAssetLoader load = new RemoteTxtAssetLoader();
                load.loadCallBack = this;
                load.load("manifest",url,true);
            }else{
                //直接加载本地版本信息
                byte[] versionData = FileUtils.readLocalRes(MainActivity.mainActivity,MainActivity.mainActivity.assetRoot,"remoteManifest.txt");
                // No stored remote manifest yet, e.g. when the local version came from the bundled
                // assets: one is written from localVersions and read back, so remoteVersions is
                // filled from the local data.
                if(versionData == null){
                    File file = new File(FileUtils.getCachePath(MainActivity.mainActivity)+File.separator+MainActivity.mainActivity.assetRoot+File.separator+"remoteManifest.txt");
                    VersionManager.single().saveManifest(file,VersionManager.single().localVersions);
                    versionData = FileUtils.readLocalRes(MainActivity.mainActivity,MainActivity.mainActivity.assetRoot,"remoteManifest.txt");
                }
                InitRemoteVersions(new String(versionData));
                updateComplete();
            }
        }else{
            Log.w(TAG, "远程version.txt加载失败!");
            // Sets -1 to mark the remote version as unknown, and skips filling remoteVersions on
            // this path.
            VersionManager.single().remoteVersion = -1;
            Log.w(TAG, "加载版本信息失败,所有资源将会从服务器上加载！");
            updateComplete();
        }
    }

    /**
     * 远程版本号信息已经加载
     */
    private void remoteVersionDataLoaded(Object remoteManifest){
        if(remoteManifest!=null) {
            // The local version is raised to the remote one only once a manifest has arrived, so a
            // failed manifest fetch leaves the cached version.txt unchanged and the next update
            // fetches again.
            VersionManager.single().localVersion = VersionManager.single().remoteVersion;
            //保存远程版本信息
            {
                String versionStr = ""+VersionManager.single().localVersion;
                File versionFile = new File(FileUtils.getCachePath(MainActivity.mainActivity)+File.separator+MainActivity.mainActivity.assetRoot+File.separator+"version.txt");
                // getCacheVersion reads this file on the next update.
                FileUtils.writeFile(versionFile,versionStr.getBytes());
            }
            //保存所有资源的版本信息
            {
                String versionData = remoteManifest.toString();
                File manifestFile = new File(FileUtils.getCachePath(MainActivity.mainActivity)+File.separator+MainActivity.mainActivity.assetRoot+File.separator+"remoteManifest.txt");
                // Stored as remoteManifest.txt, which remoteVersionLoaded reads back on a later
                // update when the versions match.
                FileUtils.writeFile(manifestFile,versionData.getBytes());
                InitRemoteVersions(versionData);
            }
            Log.d(TAG, "远程manifest文件解析完成");
        }else{
            Log.w(TAG, "远程manifest.txt加载失败!");
        }
        // Reached on both branches, so a failed manifest fetch still reports completion.
        updateComplete();
    }

    /**
     * 读取本地的版本信息
     */
    private void InitLocalVersions() {
        // A cached version.txt wins. Only when it is missing or unreadable (-1) is the bundled
        // version used, and it is copied into the cache so later runs read it from there.
        int version = getCacheVersion();
        if(version < 0){
            version = getAssetVersion();
            if(version >= 0){
                copyAssetToCache(version);
            }
        }
        if(version >= 0){
            VersionManager.single().localVersion = version;
            byte[] versionData = FileUtils.readLocalRes(MainActivity.mainActivity,MainActivity.mainActivity.assetRoot,"manifest.txt");
            if(versionData == null){
                Log.w(TAG, "本地没有版本信息!");
                return;
            }
            // Each useful line has at least two space-separated fields, which putVersion takes
            // swapped: "A B" becomes putVersion("B", "A", localVersions). Blank and one-field
            // lines are skipped.
            String[] list = (new String(versionData)).split("\\n");
            for(int i=0;i<list.length;i++){
                String[] infos = list[i].replaceAll("\r|\n","").split(" ");
                if(infos.length > 1){
                    VersionManager.single().putVersion(infos[1],infos[0],VersionManager.single().localVersions);
                }
            }
            Log.w(TAG, "初始化本地版本信息完成!");
        }else{
            VersionManager.single().localVersion = -1;
            Log.w(TAG, "本地没有版本信息!");
        }
    }

    /**
     * 将assets文件中assetRoot目录下的版本信息复制到本地
     */
    private void copyAssetToCache(int version){
        {
            // This is the file getCacheVersion reads on later runs.
            String versionStr = version+"";
            File versionFile = new File(FileUtils.getCachePath(MainActivity.mainActivity)+File.separator+MainActivity.mainActivity.assetRoot+File.separator+"version.txt");
            FileUtils.writeFile(versionFile,versionStr.getBytes());
        }
        {
            // If the bundled manifest can't be read, whatever bytes were gathered are written,
            // possibly none.
            byte[] manifestData = getAssetsVersionData();
            File manifestFile = new File(FileUtils.getCachePath(MainActivity.mainActivity)+File.separator+MainActivity.mainActivity.assetRoot+File.separator+"manifest.txt");
            FileUtils.writeFile(manifestFile,manifestData);
        }
    }

    /**
     * 初始化所有资源的版本信息
     */
    private void InitRemoteVersions(String data){
        String[] list = data.split("\\n");
        for(int i=0;i<list.length;i++){
            // A first line containing "manifest" is treated as a header and skipped.
            if(i==0 && list[i].indexOf("manifest")>=0 ) continue;
            // Splitting on whitespace runs also drops a trailing "\r", so "A B\r" gives ["A",
            // "B"], stored swapped as in the local manifest.
            String[] infos = list[i].split("\\s+");
            if(infos.length > 1){
                VersionManager.single().putVersion(infos[1],infos[0],VersionManager.single().remoteVersions);
            }
        }
    }

    /**
     * 更新完成
     */
    private void updateComplete(){
        if(updatedCallBack != null){
            updatedCallBack.simpleCallBackHandler(new SimpleCallBackData("complete",1f));
        }
    }

    /**
     * 获取assets文件中assetRoot目录下的版本号
     */
    private int getAssetVersion(){
        // Reads the first line of the bundled version.txt under assetRoot, returning -1 when the
        // file can't be opened or read.
        final AssetManager am = MainActivity.mainActivity.getAssets();
        String txt = null;
        try {
            InputStream inputStream = am.open(MainActivity.mainActivity.assetRoot +File.separator+"version.txt");
            BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
             txt = bf.readLine();
             bf.close();
        }catch (Exception e){
            Log.w(TAG, "assets文件夹下version.txt文件不存在!");
            return -1;
        }
        int version = Integer.parseInt(txt);
        Log.w(TAG, "assets文件夹下version.txt,版本号："+version);
        return version;
    }

    /**
     * 获取assets文件中assetRoot目录下的所有版本信息
     */
    private byte[] getAssetsVersionData(){
        // Copies the bundled manifest in 1 KB chunks. On a read error the exception is printed and
        // the bytes gathered so far are returned, an empty array if the open failed.
        ByteArrayOutputStream outSm = new ByteArrayOutputStream();
        final AssetManager am = MainActivity.mainActivity.getAssets();
        byte[] bts = new byte[1024];
        try {
            InputStream inputStream = am.open(MainActivity.mainActivity.assetRoot +File.separator+"manifest.txt");
            int count;
            while ((count = inputStream.read(bts)) != -1){
                outSm.write(bts,0,count);
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outSm.toByteArray();
    }

    /**
     * 获取Cache中的版本号
     */
    private int getCacheVersion(){
        String path = FileUtils.getCachePath(MainActivity.mainActivity)+File.separator+MainActivity.mainActivity.assetRoot+File.separator+"version.txt";
        File file = new File(path);
        // Only a regular file counts; a missing path or a directory of that name gives -1.
        if(file.exists() && file.isFile()){
            try {
                InputStream inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                // An empty file yields null here, and parseInt(null) throws NumberFormatException,
                // which is caught as -1.
                String str = bufferedReader.readLine();
                inputStream.close();
                // An empty or non-numeric first line counts as no cached version.
                return Integer.parseInt(str);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return -1;
            } catch (NumberFormatException | IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }
}
