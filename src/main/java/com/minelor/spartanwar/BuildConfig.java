package com.minelor.spartanwar;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
