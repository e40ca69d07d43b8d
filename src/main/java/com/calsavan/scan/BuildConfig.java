package com.calsavan.scan;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
