package kr.co.sysavan.android_npk2;

/**
 * Opens packages written with a secret, in the same native library as NPK. The handle it returns is
 * used with NPK's entity calls and closed with NPK.closeNPKPackage.
 * Don't use this directly! use NpkLoader
 */
public class SSNPK {
    static {
        // NpkLoader may reach this class before NPK, so it loads the library itself.
        System.loadLibrary("androidnpk2");
    }

    /**
     * Returns a native handle, or 0 on failure.
     */
    public static native long openNPKPackage(String filepath, int secret, int startAtDataArea);
}
