package com.syrafen.spboard.demo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
