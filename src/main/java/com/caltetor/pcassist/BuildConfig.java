package com.caltetor.pcassist;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
