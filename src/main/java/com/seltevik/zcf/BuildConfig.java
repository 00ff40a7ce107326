package com.seltevik.zcf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
