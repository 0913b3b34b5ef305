package com.lorrodex.rom;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
