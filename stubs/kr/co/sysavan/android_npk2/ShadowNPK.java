/*
 * Stand-in for the NPK native library (libandroidnpk2) under Robolectric: a shadow of NPK's static
 * initializer, which loads the library, and of its natives. A package file is read as a ZIP archive
 * and an entity is the entry of that name; the key and option arguments are not used.
 */
package kr.co.sysavan.android_npk2;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

// Not instrumented itself, though it sits in an instrumented package.
@DoNotInstrument
@Implements(NPK.class)
public class ShadowNPK {
    /** An entity's bytes and how far reads have gone. */
    private static class Entity {
        final long pkg;
        final byte[] data;
        int position;

        Entity(long pkg, byte[] data) {
            this.pkg = pkg;
            this.data = data;
        }
    }

    // Packages and entities share one handle count, so no handle is ever 0 or used twice.
    private static long nextHandle = 1;
    private static final Map<Long, ZipFile> packages = new HashMap<Long, ZipFile>();
    private static final Map<Long, Entity> entities = new HashMap<Long, Entity>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Opens the file as a ZIP archive; 0 when it is not one. SSNPK's shadow opens through here. */
    static synchronized long open(String filepath) {
        try {
            ZipFile zip = new ZipFile(filepath);
            long handle = nextHandle++;
            packages.put(handle, zip);
            return handle;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static long openNPKPackage(String filepath, int xorCode, int xorSeqLen, int shuffleTryCount, int xorOption) {
        return open(filepath);
    }

    /** Closes the archive and forgets the entities taken from it. */
    @Implementation
    protected static synchronized void closeNPKPackage(long handle) {
        ZipFile zip = packages.remove(handle);
        if (zip == null) {
            return;
        }
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext(); ) {
            if (it.next().pkg == handle) {
                it.remove();
            }
        }
        try {
            zip.close();
        } catch (IOException e) {
        }
    }

    /** Reads the entry of that name; 0 when the package is not open or has no such entry. */
    @Implementation
    protected static synchronized long getEntity(long handle, String filename) {
        ZipFile zip = packages.get(handle);
        if (zip == null) {
            return 0;
        }
        ZipEntry entry = zip.getEntry(filename);
        if (entry == null || entry.isDirectory()) {
            return 0;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            long entityHandle = nextHandle++;
            entities.put(entityHandle, new Entity(handle, in.readAllBytes()));
            return entityHandle;
        } catch (IOException e) {
            return 0;
        }
    }

    /** The entity's size in bytes, -1 for an unknown handle. */
    @Implementation
    protected static synchronized int getEntitySize(long entityHandle) {
        Entity entity = entities.get(entityHandle);
        return entity == null ? -1 : entity.data.length;
    }

    /**
     * Copies up to len bytes, from where the last read of this entity stopped, into buf at offset.
     * Returns the count (0 at the end), or -1 for an unknown handle.
     */
    @Implementation
    protected static synchronized int readEntity(long entityHandle, byte[] buf, int offset, int len) {
        Entity entity = entities.get(entityHandle);
        if (entity == null) {
            return -1;
        }
        int count = Math.max(0, Math.min(len, entity.data.length - entity.position));
        System.arraycopy(entity.data, entity.position, buf, offset, count);
        entity.position += count;
        return count;
    }
}
