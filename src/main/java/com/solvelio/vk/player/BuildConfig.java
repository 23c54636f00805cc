package com.solvelio.vk.player;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
