/*
 * Opens packages through SSNPK with a secret and a data-area start instead of NPK's xor
 * parameters, returning the same NpkPackage and NpkEntity types. It shares NpkCache's
 * packageCache, so a file already opened by either class comes back from the cache without the new
 * parameters being used.
 */
package kr.co.sysavan.android_npk2;

import java.io.File;
import java.lang.ref.WeakReference;

public class NpkLoader extends NpkCache {
    public static NpkEntity loadEntity(String filepath, String filename) {
        // Both secret and startAtDataArea default to 0.
        return loadEntity(filepath, filename, 0, 0);
    }

    public static NpkEntity loadEntity(String filepath, String filename, int secret, int startAtDataArea) {
        NpkPackage pkg = loadPackage(filepath, secret, startAtDataArea);
        if(pkg != null)
            return pkg.getEntity(filename);
        return null;
    }

    /**
     * If opening file is failed, returns NULL
     */
    public static NpkPackage loadPackage(String filepath, int secret, int startAtDataArea) {
        final File file = new File(filepath);
        synchronized(packageCache) {
            // This uses the same absolute-path key as NpkCache.openPackage.
            if(file.isFile() && file.exists()) {
                filepath = file.getAbsolutePath();
            }
            else {
                return null;
            }

            WeakReference<NpkPackage> ref = packageCache.get(filepath);
            NpkPackage pkg = ref != null ? ref.get() : null;
            if (pkg == null || pkg.handle == 0) {
                // Opens through SSNPK rather than NPK; a handle of 0 means failure and is not
                // cached. A closed package is opened again.
                long handle = SSNPK.openNPKPackage(filepath, secret, startAtDataArea);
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
}
