package com.calsabex.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
