/*
 * Opens native packages through NPK and hands out entity readers backed by native handles.
 * openPackage keeps one cache entry per absolute file path, shared with NpkLoader under the map's
 * own lock, and reopens a package when the cached one was collected or closed. A package's handle
 * becomes 0 on close. After that getEntity returns null, and NpkEntity size and read calls return
 * -1. Both classes lock on the package, so a close can't run in the middle of a native read.
 */
package kr.co.sysavan.android_npk2;

import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Packages are cached by absolute path so each file is opened only once; weak values let unused
 * packages be dropped.
 */
public class NpkCache {
    /**
     * Keys are absolute paths, and every access happens inside synchronized(packageCache).
     */
    static HashMap<String, WeakReference<NpkPackage>> packageCache = new HashMap<String, WeakReference<NpkPackage>>();

    public static NpkEntity openEntity(String filepath, String filename, int xorCode, int xorSeqLen, int shuffleTryCount, int xorOption) {
        // Null when the file is missing, the package fails to open or the entity isn't found.
        NpkPackage pkg = openPackage(filepath, xorCode, xorSeqLen, shuffleTryCount, xorOption);
        if(pkg != null)
            return pkg.getEntity(filename);
        return null;
    }

    /**
     * @return NpkPackage object if succeeded, otherwise null
     **/
    public static NpkPackage openPackage(String filepath, int xorCode, int xorSeqLen, int shuffleTryCount, int xorOption) {
        final File file = new File(filepath);
        synchronized (packageCache) {
            // Converting to the absolute path makes a relative path share the cache entry of its
            // absolute form.
            if (file.isFile() && file.exists()) {
                filepath = file.getAbsolutePath();
            }
            else {
                return null;
            }

            WeakReference<NpkPackage> ref = packageCache.get(filepath);
            NpkPackage pkg = ref != null ? ref.get() : null;
            if(pkg == null || pkg.handle == 0) {
                // A failed open is not cached, so the next call tries again; a closed package is
                // opened again.
                long handle = NPK.openNPKPackage(filepath, xorCode, xorSeqLen, shuffleTryCount, xorOption);
                if(handle != 0) {
                    pkg = new NpkPackage(handle);
                    packageCache.put(filepath, new WeakReference<NpkPackage>(pkg));
                }
                else {
                    pkg = null;
                }
            }
            return pkg;
        }
    }

    public static class NpkEntity {
        /**
         * This strong reference keeps the package reachable, so its weak cache entry and native
         * handle last as long as any entity from it does.
         */
        private final NpkPackage pkg;
        private final long handle;
        
        NpkEntity(NpkPackage npk, long handle) {
            this.pkg = npk;
            this.handle = handle;
        }
        
        public int getSize() {
            synchronized(pkg) {
                if(pkg.handle != 0) {
                    return NPK.getEntitySize(this.handle);
                }
                return -1;
            }
        }
        
        public int read(byte[] buf, int offset, int len) {
            synchronized(pkg) {
                if(pkg.handle != 0) {
                    return NPK.readEntity(this.handle, buf, offset, len);
                }
                return -1;
            }
        }
    }

    public static class NpkPackage {
        /**
         * This handle is read directly by NpkCache and NpkEntity; 0 means closed or never opened.
         */
        long handle;
        protected NpkPackage(long handle) {
            this.handle = handle;
        }

        public synchronized NpkEntity getEntity(String entityName) {
            if(handle != 0) {
                long h = NPK.getEntity(handle, entityName);
                if (h != 0) {
                    return new NpkEntity(this, h);
                }
            }
            return null;
        }

        /**
         * Calling close again after the first close makes no native call.
         */
        public synchronized void close() {
            if(handle != 0) {
                NPK.closeNPKPackage(handle);
            }
            handle = 0;
        }

        /**
         * A package dropped without close() is closed here when the garbage collector finalizes
         * it.
         */
        @Override protected void finalize() throws Throwable {
            super.finalize();
            if(handle != 0) {
                Log.d("NPKHelper", "NPKPackage is closed on finalize()");
                close();
            }
        }
    }
}
