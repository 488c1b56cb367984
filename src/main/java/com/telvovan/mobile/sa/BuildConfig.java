package com.telvovan.mobile.sa;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
