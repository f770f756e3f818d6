package com.talsano.mediafyre;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
