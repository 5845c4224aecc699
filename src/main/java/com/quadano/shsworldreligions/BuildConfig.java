package com.quadano.shsworldreligions;

/**
 * This class is for internal use by the Tools plugin.
 * 
 */
public final class BuildConfig {
    /** Whether the library is in debug mode or not. */
    public static final boolean DEBUG = false;
}
