package com.alnolix.pclutilities;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

import java.util.Arrays;
import java.util.List;

/**
 * Linker for JNI libraries using ReLinker.
 */
public class PclNativeLinker {

    /**
     * Log Tag.
     */
    static final String TAG = "PclNativeLinker";

    /**
     * Loads libraries with ReLinker. Calls System.loadLibrary in case of
     * problems.
     *
     * @param context  the target context.
     * @param libNames libraries names to load.
     */
    public static void load(Context context, String... libNames) {
        // Libraries are loaded in the order given.
        List<String> libList = Arrays.asList(libNames);

        // Sometimes ReLinker fails...
        try {
            // Use ReLinker to load the C library
            for (String libName : libList) {
                // recursively() also loads the library's native dependencies.
                ReLinker.recursively().loadLibrary(context, libName);
            }
            PclLog.d(TAG, "ReLinker has loaded " + libList);

        } catch (SecurityException | NoClassDefFoundError e) {
            // Use System to load the C library
            for (String libName : libList) {
                // Only SecurityException and NoClassDefFoundError lead here. All libraries are
                // loaded again, including any that ReLinker already loaded. Other errors
                // propagate.
                System.loadLibrary(libName);
            }
            PclLog.d(TAG, "System has loaded " + libList);
        }
    }
}
