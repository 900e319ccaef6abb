package com.alteria.home;

import android.os.SystemClock;

/**
 * 保存一次识别操作的生命周期信息，用于生成诊断文本。
 */
public final class RecognitionSession {
    /**
     * elapsedRealtime keeps the reported duration unaffected by wall-clock changes.
     */
    public final long startedAt = SystemClock.elapsedRealtime();
    public String service = "系统未公开";
    public String stage = "创建";
    public boolean listening = false;

    /**
     * Begins with a newline so it can be appended straight onto an error message.
     */
    public final String diagnosticReport() {
        return androidx.datastore.preferences.protobuf.d_2.h(new StringBuilder("\n[ASR诊断] 系统默认服务=")
                .append(service).append("；阶段=").append(stage)
                .append("；进入聆听=").append(listening ? "是" : "否")
                .append("；耗时="), SystemClock.elapsedRealtime() - startedAt, "ms");
    }
}
