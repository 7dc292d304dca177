/*
 * Loads the native SelmeVanModel library and exposes three static native calls that each take and
 * return a string.
 */
package com.seldeto.face;

public abstract class SelmeVanModelInterface {

    static {
        // Runs once when the class is first initialised; if the library cannot be found, that
        // first use throws UnsatisfiedLinkError.
        System.loadLibrary("SelmeVanModel");
    }

    public static native String loadAIModel(String assetManager);
    public static native String releaseAIModel(String assetManager);
    public static native String checkLicense(String assetManager);

}
