package kr.co.sysavan.android_npk2;

/**
 * This class provides low level implementation of accessing Npk entity
 * Don't use this directly! use NpkCache
 */
public class NPK {
    static {
        System.loadLibrary("androidnpk2");
    }

    /**
     * Returns a native handle, or 0 on failure; every handle must be closed with closeNPKPackage.
     */
    public static native long openNPKPackage(String filepath, int xorCode, int xorSeqLen, int shuffleTryCount, int xorOption);
    public static native void closeNPKPackage(long handle);

    public static native long getEntity(long handle, String filename);

    public static native int getEntitySize(long entityHandle);
    public static native int readEntity(long entityHandle, byte[] buf, int offset, int len);
}
