/*
 * Immutable holder pairing a plugin call with recognised text and its confidence; all three fields
 * are final and set once.
 */
package com.alteria.home;

/**
 * 调用、文本与置信度的不可变快照。
 */
public final class CallSnapshot {
    public final String text;
    public final com.getcapacitor.PluginCall call;
    public final float confidence;

    public CallSnapshot(com.getcapacitor.PluginCall call, String text, float confidence) {
        this.call = call;
        this.text = text;
        this.confidence = confidence;
    }
}
