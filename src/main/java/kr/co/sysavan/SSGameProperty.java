/*
 * Stores typed game settings in Preferences. In plain mode each type uses the matching typed
 * preference. In encrypt mode every value becomes a string, and both name and value are encrypted
 * with the seed. Typed getters parse the string back and fall back to the caller's default. A
 * value written in one mode is stored under a different key than the other mode reads, so it is
 * not found there.
 */
package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.device.AppContext;
import kr.co.sysavan.device.Preferences;
import kr.co.sysavan.sspatcher.Crypto;

public class SSGameProperty {
    /**
     * Used for both the key and the value ciphers; setEncryptSeed replaces it.
     */
    private static String mDefaultSeed = "YOUR_16CHAR_SEED";
    private static boolean mEncryptMode = false;
    private static Crypto mCrypto = new Crypto();

    public static void dump() {
        Preferences.dumpAll();
    }

    public static void setApplication(Application app) {
        AppContext.setApplication(app);
    }

    public static void setEncryptMode(boolean encrypt) {
        mEncryptMode = encrypt;
    }

    /**
     * Keeps at most 16 characters. A 20-character seed keeps its first 16, and a shorter seed is
     * used as is.
     */
    public static void setEncryptSeed(String seed) {
        mDefaultSeed = seed;
        if(mDefaultSeed.length() > 16) {
            mDefaultSeed = mDefaultSeed.substring(0, 16);
        }
    }

    public static double getDouble(String name, double defaultValue) {
        if(mEncryptMode == true) {
            try {
                defaultValue = Double.parseDouble(getString(name, Double.toString(defaultValue)));
            }
            catch(Exception e) {

            }
        }
        else {
            // Plain mode keeps doubles as floats, so only float precision survives a round trip.
            defaultValue = Preferences.getFloat(name, (float)defaultValue);
        }
        return defaultValue;
    }

    public static int getInt(String name, int defaultValue) {
        if(mEncryptMode == true) {
            try {
                // If the stored text does not parse, for example an empty string from a failed
                // decrypt, the caller's default is returned.
                defaultValue = Integer.parseInt(getString(name, Integer.toString(defaultValue)));
            }
            catch(Exception e) {

            }
        }
        else {
            defaultValue = Preferences.getInt(name, defaultValue);
        }
        return defaultValue;
    }

    public static boolean getBool(String name, boolean defaultValue) {
        if(mEncryptMode == true) {
            try {
                defaultValue = Boolean.parseBoolean(getString(name, Boolean.toString(defaultValue)));
            }
            catch(Exception e) {

            }
        }
        else {
            defaultValue = Preferences.getBoolean(name, defaultValue);
        }
        return defaultValue;
    }

    public static String getString(String name, String defaultValue) {
        if(mEncryptMode == true) {
            try {
                // Line breaks and spaces are stripped in the same way here and in setString, so
                // both look up the same key string.
                name = Crypto.AesCipher.encryptString(mDefaultSeed, name).replace("\n", "").replace("\r", "").replace(" ", "");

                // The default is encrypted before the lookup, so a missing entry goes through the
                // same decrypt path as a stored one.
                String storedValue = Preferences.getString(name, mCrypto.encryptString(mDefaultSeed, defaultValue));
                String resVal = mCrypto.decryptString(mDefaultSeed, storedValue);
                // A value that cannot be decrypted reads as an empty string, not as the default.
                if(resVal != null) {
                    defaultValue = resVal;
                }
                else {
                    defaultValue = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            defaultValue = Preferences.getString(name, defaultValue);
        }
        return defaultValue;
    }

    public static void setDouble(String name, double value) {
        if(mEncryptMode == true) {
            setString(name, Double.toString(value));
        }
        else {
            Preferences.putFloat(name, (float)value);
        }
    }

    public static void setInt(String name, int value) {
        if(mEncryptMode == true) {
            setString(name, Integer.toString(value));
        }
        else {
            Preferences.putInt(name, value);
        }
    }

    public static void setBool(String name, boolean value) {
        if(mEncryptMode == true) {
            setString(name, Boolean.toString(value));
        }
        else {
            Preferences.putBoolean(name, value);
        }
    }

    /**
     * In encrypt mode the typed setters all end here; an encryption failure is printed and nothing
     * is stored.
     */
    public static void setString(String name, String value) {
        if(mEncryptMode == true) {
            try {
                name = Crypto.AesCipher.encryptString(mDefaultSeed, name).replace("\n", "").replace("\r", "").replace(" ", "");
                Preferences.putString(name, mCrypto.encryptString(mDefaultSeed, value));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Preferences.putString(name, value);
        }
    }
}
