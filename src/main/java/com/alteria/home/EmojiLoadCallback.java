package com.alteria.home;

import common.MetadataHolder;

/** Told once when the emoji font loader has built its metadata, or when loading failed. */
public abstract class EmojiLoadCallback {
    public abstract void onEvent(MetadataHolder metadata);

    public abstract void onFailure(Throwable error);
}
