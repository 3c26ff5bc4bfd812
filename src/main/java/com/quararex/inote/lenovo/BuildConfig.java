package com.quararex.inote.lenovo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
