package com.alteria.home;

import java.io.IOException;

/**
 * IOException for recognition failures that also keeps its message in the detail field.
 */
public final class RecognitionException extends IOException {
    public final String detail;

    public RecognitionException(String detail) {
        super(detail);
        this.detail = detail;
    }
}
