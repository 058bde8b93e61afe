package com.mellanex.popstar.mi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
