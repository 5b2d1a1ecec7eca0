/*
 * Application subclass that installs a CrashHandler as the process's default uncaught-exception
 * handler before the base onCreate runs, and supplies the Adjust-backed event library.
 */
package com.obravex.drongo;

import com.zalrovik.sdk.AdjustEventImplImpl;
import com.zalrovik.sdk.BaseApplication;
import com.zalrovik.sdk.YREBaseEvent;

/**
 * 游戏壳的 Application：先挂上本地崩溃日志，再初始化 SDK。
 */
public class GameApplication extends BaseApplication {

    @Override
    public void onCreate() {
        // 必须在 SDK 之前注册，SDK 的崩溃处理器随后会把异常交给它
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        super.onCreate();
    }

    @Override
    protected YREBaseEvent getBaseEventLib() {
        return new AdjustEventImplImpl(this);
    }
}
