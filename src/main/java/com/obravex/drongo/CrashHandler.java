/*
 * Logs uncaught exceptions and appends their stack traces to a crash log file under the cache
 * directory. It then hands each exception to the handler that was the default when this object was
 * constructed. That earlier default is captured in the constructor, so normal crash handling still
 * runs after logging.
 */
package com.obravex.drongo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obravex.drongo.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

  private Context appContext;

  private Thread.UncaughtExceptionHandler defaultUEH;

  public CrashHandler(Context context) {
    appContext = context;
    // Captured at construction and called last in uncaughtException.
    defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Log.e("程序出现异常了", "Thread = " + thread.getName() + "\nThrowable = " + ex.getMessage());
    String stackTraceInfo = getStackTraceInfo(ex);
    Log.e("stackTraceInfo", stackTraceInfo);
    saveThrowableMessage(stackTraceInfo);

    // 由系统默认异常处理器处理,如果我处理不了系统就会崩溃
    defaultUEH.uncaughtException(thread, ex);
  }

  // 获取当前的异常信息
  private String getStackTraceInfo(final Throwable throwable) {
    PrintWriter pw = null;
    StringWriter sw = new StringWriter();
    try {
      pw = new PrintWriter(sw);
      // Renders the full stack trace, including causes, into a string. If printing fails, an empty
      // string is returned.
      throwable.printStackTrace(pw);
      return sw.toString();

    } catch (Exception e) {

    } finally {
      if (pw != null) {
        pw.close();
      }
    }
    return "";
  }

  // 保存异常信息
  private void saveThrowableMessage(String msg) {

    // An empty trace writes nothing to disk.
    if (TextUtils.isEmpty(msg)) {
      return;
    }

    writeLog("crashLog.txt", msg);
  }

  public void writeLog(String fileName , String data) {

    String dir =
            FileUtils.getCachePath(appContext)
                    + File.separator
                    + "bin"
                    + File.separator
                    + "Log"
                    + File.separator;

    try {
      File _dir = new File(dir);
      if (!_dir.exists()) {
        _dir.mkdirs();
      }

      // Opened in append mode, so each crash adds to crashLog.txt under <cache>/bin/Log/ instead
      // of replacing it. No separator is written between entries.
      FileWriter fw = new FileWriter(dir + fileName, true);
      fw.write(data);
      fw.flush();
      fw.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
