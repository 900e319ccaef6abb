/*
 * Per-attempt record that callbacks update and whose report is appended to recognition error
 * messages.
 */
package com.alteria.home;

import android.os.SystemClock;

/**
 * 保存一次识别操作的生命周期信息，用于生成诊断文本。
 */
public final class RecognitionSession {
    /**
     * Monotonic start time; created at 1000 ms and reported at 3500 ms gives 耗时=2500ms.
     */
    public final long startedAt = SystemClock.elapsedRealtime();
    public String service = "系统未公开";
    public String stage = "创建";
    public boolean listening = false;

    public final String diagnosticReport() {
        return "\n[ASR诊断] 系统默认服务="
                + service + "；阶段=" + stage
                + "；进入聆听=" + (listening ? "是" : "否")
                + "；耗时=" + (SystemClock.elapsedRealtime() - startedAt) + "ms";
    }
}
