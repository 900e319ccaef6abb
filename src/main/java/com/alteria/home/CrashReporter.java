/*
 * Uncaught-exception handler that first records the failure through SkinStartupHelper and then
 * hands the same thread and throwable on to the handler it replaced, so a failed recording never
 * swallows the crash.
 */
package com.alteria.home;

import android.content.Context;

/**
 * 记录未捕获异常，再交给原有处理器；没有原有处理器时结束进程。
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previousHandler;
    public final Context context;

    public CrashReporter(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(Thread crashedThread, Throwable exception) {
        try {
            SkinStartupHelper.recordFailure(this.context, "uncaught_java", exception);
        } catch (Throwable ignored) {
            // 记录失败时忽略，继续交给原有处理流程。
        }
        // With no earlier handler the process is killed outright, and System.exit(10) follows as a
        // second way to end it.
        Thread.UncaughtExceptionHandler handler = this.previousHandler;
        if (handler != null) {
            handler.uncaughtException(crashedThread, exception);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
