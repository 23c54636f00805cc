package com.braritec.quickaction;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
