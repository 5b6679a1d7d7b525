package com.selretro.filesync;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
