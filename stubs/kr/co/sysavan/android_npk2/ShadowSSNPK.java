/*
 * Stand-in for the NPK native library (libandroidnpk2) under Robolectric: a shadow of SSNPK's static
 * initializer, which loads the library, and of its native. The package is opened as ShadowNPK opens
 * one, a ZIP archive, so NPK's entity calls work on the handle; secret and startAtDataArea are not
 * used.
 */
package kr.co.sysavan.android_npk2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

// Not instrumented itself, though it sits in an instrumented package.
@DoNotInstrument
@Implements(SSNPK.class)
public class ShadowSSNPK {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long openNPKPackage(String filepath, int secret, int startAtDataArea) {
        return ShadowNPK.open(filepath);
    }
}
