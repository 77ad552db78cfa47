package com.jalvovik.astro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
