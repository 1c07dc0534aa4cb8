package com.obvario.mypet;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
