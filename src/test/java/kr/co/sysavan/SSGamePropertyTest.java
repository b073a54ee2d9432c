/*
 * Robolectric tests for SSGameProperty's static key-value store. Values written in one simulated
 * run must come back after a fresh activity launch, in both plain and encrypted modes. Each test
 * starts with newRun, and the @After hook restores the static mode and seed. The tests also open
 * the raw SharedPreferences file "SSPreferrence" and read the "SSPreference" log tag to check what
 * is actually stored and dumped.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Map;

import kr.co.sysavan.babysharkrun.AppActivity;
import kr.co.sysavan.sspatcher.Crypto;

@RunWith(RobolectricTestRunner.class)
public class SSGamePropertyTest {
    /**
     * SSGameProperty keeps its mode and seed in static state, so without this reset a later test
     * could start in encrypted mode with another test's seed.
     */
    @After
    public void reset() {
        SSGameProperty.setEncryptMode(false);
        SSGameProperty.setEncryptSeed("YOUR_16CHAR_SEED");
    }

    /** A new run: a new activity, and the bridge's cipher state is gone. */
    private static Application newRun() {
        // Swapping in a fresh Crypto means a read after newRun must decode from storage and cannot
        // reuse anything held in memory from the earlier run.
        ReflectionHelpers.setStaticField(SSGameProperty.class, "mCrypto", new Crypto());
        // The Application is returned so a test can open the raw preference file directly.
        return Robolectric.buildActivity(AppActivity.class).setup().get().getApplication();
    }

    @Test
    public void plainValuesKeptBetweenRunsAndDumped() {
        newRun();
        SSGameProperty.setInt("coins", 42);
        SSGameProperty.setDouble("speed", 1.5);
        SSGameProperty.setBool("sound", true);
        SSGameProperty.setString("name", "shark");
        newRun();
        assertEquals(42, SSGameProperty.getInt("coins", 0));
        assertEquals(1.5, SSGameProperty.getDouble("speed", 0), 0);
        assertTrue(SSGameProperty.getBool("sound", false));
        assertEquals("shark", SSGameProperty.getString("name", ""));
        // A key that was never written yields the caller's default, here 7.
        assertEquals(7, SSGameProperty.getInt("missing", 7));

        // The log is cleared first so that entry 0 under the tag is the dump's own line and not
        // earlier output.
        ShadowLog.clear();
        SSGameProperty.dump();
        String dump = ShadowLog.getLogsForTag("SSPreference").get(0).msg;
        // Each entry is dumped as (key)=(value)(Type), for example (coins)=(42)(Integer).
        assertTrue(dump, dump.contains("(coins)=(42)(Integer)") && dump.contains("(name)=(shark)(String)"));
    }

    @Test
    public void encryptedValuesRoundTripHiddenAndApartFromPlainMode() {
        newRun();
        // This "gems" is written before encryption is on, so it stays a readable plain entry, and
        // the scan below skips it.
        SSGameProperty.setInt("gems", 5);
        SSGameProperty.setEncryptMode(true);
        SSGameProperty.setEncryptSeed("0123456789abcdef");
        // Writing "gems" again in encrypted mode does not replace the plain entry; both are kept
        // side by side.
        SSGameProperty.setInt("gems", 1234567);
        SSGameProperty.setDouble("ratio", 0.1);
        SSGameProperty.setBool("vip", true);
        SSGameProperty.setString("token", "secret-text");

        Application app = newRun();
        assertEquals(1234567, SSGameProperty.getInt("gems", 0));
        assertEquals(0.1, SSGameProperty.getDouble("ratio", 0), 0);
        assertTrue(SSGameProperty.getBool("vip", false));
        assertEquals("secret-text", SSGameProperty.getString("token", ""));
        assertEquals("dflt", SSGameProperty.getString("absent", "dflt"));

        Map<String, ?> raw = app.getSharedPreferences("SSPreferrence", 0).getAll();
        // Five means one plain "gems" plus four encrypted entries. If the encrypted "gems" had
        // landed under its plain name, it would collide and the count would be 4.
        assertEquals(5, raw.size());
        for (Map.Entry<String, ?> e : raw.entrySet()) {
            if (e.getKey().equals("gems")) continue; // the plain-mode value
            String text = e.getKey() + "=" + e.getValue();
            // Both key and value are checked, so encrypted entries must hide their names as well
            // as their contents.
            for (String plain : new String[]{"ratio", "vip", "token", "1234567", "0.1", "true", "secret"}) {
                assertFalse(text, text.contains(plain));
            }
        }

        // Back in plain mode, only the plain entries are visible. "gems" reads its old 5, and
        // "vip" and "token" fall back to their defaults.
        SSGameProperty.setEncryptMode(false);
        assertEquals(5, SSGameProperty.getInt("gems", 0));
        assertFalse(SSGameProperty.getBool("vip", false));
        assertEquals("none", SSGameProperty.getString("token", "none"));
    }

    @Test
    public void seedLongerThan16IsCut() {
        newRun();
        SSGameProperty.setEncryptMode(true);
        SSGameProperty.setEncryptSeed("ABCDEFGHIJKLMNOPQRSTUV");
        SSGameProperty.setString("level", "stage-9");
        // Only the first 16 characters of the 22-character seed count, so this 16-character prefix
        // decodes the value written above.
        SSGameProperty.setEncryptSeed("ABCDEFGHIJKLMNOP");
        assertEquals("stage-9", SSGameProperty.getString("level", ""));
        // A seed that differs only in its 16th character can no longer find or decode the entry,
        // so the default "none" comes back.
        SSGameProperty.setEncryptSeed("ABCDEFGHIJKLMNOX");
        assertEquals("none", SSGameProperty.getString("level", "none"));
    }

    /** Each encrypted value gets its own IV, so equal values are stored unalike; encryptBytes encrypts. */
    @Test
    public void equalValuesAreStoredUnalikeAndBytesEncrypt() {
        Application app = newRun();
        SSGameProperty.setEncryptMode(true);
        SSGameProperty.setString("a", "same");
        SSGameProperty.setString("b", "same");
        // Two entries holding the same text "same" must give two distinct stored values, so the
        // set has size 2.
        assertEquals(2, new HashSet<>(app.getSharedPreferences("SSPreferrence", 0).getAll().values()).size());
        assertEquals("same", SSGameProperty.getString("a", ""));

        Crypto crypto = new Crypto();
        byte[] plain = "patch data".getBytes();
        // encryptBytes takes "path" as its password. The check below rebuilds the key from that
        // password and the salt this Crypto instance reports, then decrypts with the IV it
        // reports.
        byte[] sealed = crypto.encryptBytes("path", plain);
        assertArrayEquals(plain, Crypto.decrypt(sealed, crypto.deriveKey("path", crypto.getSalt()), crypto.getIv()));
    }
}
