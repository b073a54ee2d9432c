/*
 * Builds a one-entry zip file in a temporary folder and checks how NpkLoader and NpkCache open it
 * as a package. The tests cover reading an entity's size and bytes, getting null for a missing
 * file or entry, getting back the same package object for a path that is already open, and getting
 * a fresh one after the caller has closed it. Robolectric runs the tests so the Android classes
 * the loader touches are available.
 */
package kr.co.sysavan.android_npk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.co.sysavan.android_npk2.NpkCache.NpkEntity;
import kr.co.sysavan.android_npk2.NpkCache.NpkPackage;

@RunWith(RobolectricTestRunner.class)
public class NpkLoaderTest {
    /**
     * Twelve UTF-8 bytes form the only entry; sizes and contents are compared against this array.
     */
    private static final byte[] DATA = "entity bytes".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call creates data.npk in the rule's folder, so it can run only once per test; the
     * folder is new for every test.
     */
    private String npk() throws Exception {
        File file = tmp.newFile("data.npk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("img/a.png"));
            zip.write(DATA);
        }
        return file.getPath();
    }

    /** An entity's size and bytes come out of its package. */
    @Test
    public void readsAnEntity() throws Exception {
        NpkEntity entity = NpkLoader.loadEntity(npk(), "img/a.png");
        assertEquals(DATA.length, entity.getSize());
        byte[] buf = new byte[DATA.length];
        assertEquals(DATA.length, entity.read(buf, 0, DATA.length));
        assertArrayEquals(DATA, buf);
    }

    /** Missing package or entity give null; a closed package reads -1; a path opens once. */
    @Test
    public void packageRules() throws Exception {
        String path = npk();
        assertNull(NpkLoader.loadEntity(new File(tmp.getRoot(), "none.npk").getPath(), "img/a.png"));
        assertNull(NpkLoader.loadEntity(path, "img/none.png"));

        NpkPackage pkg = NpkLoader.loadPackage(path, 0, 0);
        // A second load of the same path must return the cached package even with a different
        // second argument, and NpkCache must hand out that same object.
        assertSame(pkg, NpkLoader.loadPackage(path, 7, 0));
        assertSame(pkg, NpkCache.openPackage(path, 0, 0, 0, 0));

        NpkEntity entity = pkg.getEntity("img/a.png");
        pkg.close();
        // After close, the entity obtained earlier must report -1 for its size and for reads,
        // rather than throwing.
        assertEquals(-1, entity.getSize());
        assertEquals(-1, entity.read(new byte[4], 0, 4));
    }

    /** A package its caller closed opens again at the next load, through either class. */
    @Test
    public void closedPackageOpensAgain() throws Exception {
        String path = npk();
        NpkPackage pkg = NpkLoader.loadPackage(path, 0, 0);
        pkg.close();
        assertEquals(DATA.length, NpkLoader.loadEntity(path, "img/a.png").getSize());
        NpkPackage again = NpkCache.openPackage(path, 0, 0, 0, 0);
        again.close();
        assertEquals(DATA.length, NpkCache.openEntity(path, "img/a.png", 0, 0, 0, 0).getSize());
        // The reopened package must be a new object, so the cache has dropped the closed one.
        assertNotSame(pkg, again);
    }
}
