/*
 * Catches uncaught exceptions process-wide, writes each stack trace to a timestamped file in a
 * "crash" folder under the cache directory, and reports it through SDKTrackEvent.reportLog tagged
 * APPERROR. Call getInstance and then init to register it. It keeps the handler that was installed
 * before it and, after a two-second pause, hands the exception back to that handler, or exits with
 * status 1 if there was none. Static helpers let a later launch re-report leftover crash files
 * (checkAndReportLogs) and delete them (clearCrashLogs). Nothing here removes a file after
 * reporting it, so calling the check without the clear sends the same files again.
 */
package com.zalrovik.sdk.crash;

import android.content.Context;

import com.zalrovik.sdk.SDKTrackEvent;
import com.zalrovik.sdk.constant.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Single shared instance; only the context passed on the first getInstance call is kept, and
     * later contexts are ignored.
     */
    private static CrashHandler instance;
    private Context context;
    /**
     * Captured in the constructor, so it is whatever handler was the default before init replaced
     * it with this one.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    // 重试相关常量
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 1000; // 重试间隔1秒

    private CrashHandler(Context context) {
        this.context = context;
        // 获取系统默认的异常处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static CrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CrashHandler(context);
        }
        return instance;
    }

    public void init() {
        // 注册为程序中的默认异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 异步处理，避免阻塞UI线程
        new Thread(() -> {
            // The crash is reported live only if the file was saved; if the write fails, nothing
            // is sent.
            String logPath = saveCrashInfoToFile(ex);
            if (logPath != null) {
                // The report text is rebuilt from the throwable rather than read back from the
                // file, so the same stack trace appears in both.
                String logContent = getLogContent(ex);
                reportLog(context, logContent);
            }
        }).start();

        // 延迟退出进程
        delayExit(ex);
    }

    private String saveCrashInfoToFile(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String stackTrace = sw.toString();

        try {
            // 生成文件名
            String dateFormat = "yyyy-MM-dd HH:mm:ss";
            // Second precision means two crashes within the same second get the same file name,
            // and the second file overwrites the first.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            String timestamp = sdf.format(new Date());
            String fileName = "crash-" + timestamp + ".log";

            // 获取应用内部存储目录
            File dir = context.getCacheDir();
            File crashDir = new File(dir, "crash");
            if (!crashDir.exists()) {
                // The result of mkdirs is not checked; if the folder can't be made, the
                // FileOutputStream below throws and the method returns null.
                crashDir.mkdirs();
            }

            // 创建并写入日志文件
            File logFile = new File(crashDir, fileName);
            try (FileOutputStream fos = new FileOutputStream(logFile)) {
                // Encoded with the platform default charset; readFileContent decodes with the same
                // default, so the text round-trips.
                fos.write(stackTrace.getBytes());
            }

            return logFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private String getLogContent(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return sw.toString();
    }

    public static void reportLog(Context context, String logContent) {
        SDKTrackEvent.reportLog(context, "App crashes \n" + logContent, Constant.APPERROR);
    }

    // 清除崩溃日志文件
    public static void clearCrashLogs(Context context) {
        try {
            File dir = context.getCacheDir();
            File crashDir = new File(dir, "crash");
            if (crashDir.exists() && crashDir.isDirectory()) {
                // The filter matches only names built by saveCrashInfoToFile ("crash-" prefix,
                // ".log" suffix), so other files in the folder are left alone.
                File[] files = crashDir.listFiles((dir1, name) -> name.startsWith("crash-") && name.endsWith(".log"));
                if (files != null) {
                    for (File file : files) {
                        if (file.delete()) {
                            System.out.println("Log file deleted: " + file.getAbsolutePath());
                        } else {
                            System.err.println("Failed to delete log file: " + file.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读取日志文件并上报
    public static void checkAndReportLogs(Context context) {
        try {
            File dir = context.getCacheDir();
            File crashDir = new File(dir, "crash");
            if (crashDir.exists() && crashDir.isDirectory()) {
                File[] files = crashDir.listFiles((dir1, name) -> name.startsWith("crash-") && name.endsWith(".log"));
                if (files != null) {
                    for (File file : files) {
                        // 读取文件内容并上报
                        String content = readFileContent(file);
                        if (content != null) {
                            reportLog(context, content);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读取文件内容
    private static String readFileContent(File file) {
        try {
            // The buffer is sized to the file's length at the moment of reading.
            byte[] buffer = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                fis.read(buffer);
            }
            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 延迟退出应用程序
    private void delayExit(Throwable ex) {
        try {
            // Runs on the crashing thread and gives the background save-and-report thread up to
            // two seconds before the process is ended.
            Thread.sleep(2000); // 延迟2秒
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 交给默认异常处理器，没有则直接退出进程
        if (defaultHandler != null) {
            // Thread.currentThread() is the crashing thread here, because delayExit runs
            // synchronously inside uncaughtException.
            defaultHandler.uncaughtException(Thread.currentThread(), ex);
        } else {
            System.exit(1);
        }
    }
}
