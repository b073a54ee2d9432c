package kr.co.sysavan.sspatcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Small values shared between the apps on one device. Each app keeps its own values on disk and
 * serves them through this provider (authority "&lt;package name&gt;.ssipdp"); a query for
 * "content://&lt;authority&gt;/&lt;key&gt;" answers one row with the column "value", or none.
 */
public class SSInterProcessDataProvider extends ContentProvider {
    /**
     * The preferences file behind this app's own values and what it serves to others. Renaming it
     * loses them.
     */
    private static final String PREF_NAME = "sspatcher_ssipdp";
    /**
     * Another app is found only if its provider's authority is exactly its package name plus this
     * suffix.
     */
    private static final String AUTHORITY_SUFFIX = ".ssipdp";
    private static final String COLUMN_VALUE = "value";

    /** One other app's value of a key. */
    public static class ProviderEntry {
        public String packageName;
        public String value;

        public ProviderEntry(String packageName, String value) {
            this.packageName = packageName;
            this.value = value;
        }
    }

    /** This app's own value of the key. */
    public static String getString(Context context, String key, String def) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, def);
    }

    /** Sets this app's own value of the key, which other apps then read. */
    public static void putString(Context context, String key, String value) {
        // apply writes to disk later, but reads in this process, query included, see the value at
        // once.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Records the file that is being shared, under the key "shared_file". */
    public static void registerSharedFile(Context context, File file) {
        putString(context, "shared_file", file.getAbsolutePath());
    }

    /**
     * The key's value in each other installed app that has this provider and holds the key.
     */
    public static List<ProviderEntry> getEntries(Context context, String key) {
        List<ProviderEntry> entries = new ArrayList<ProviderEntry>();
        // On Android 11 and later this lists only the packages visible to this app.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        for (PackageInfo pkg : packages) {
            // This app's own value is never in the list; use getString for it.
            if (pkg.providers == null || pkg.packageName.equals(context.getPackageName())) {
                continue;
            }
            for (ProviderInfo provider : pkg.providers) {
                String authority = pkg.packageName + AUTHORITY_SUFFIX;
                if (!authority.equals(provider.authority)) {
                    continue;
                }
                Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath(key).build();
                Cursor c = null;
                try {
                    // A failing app, such as one whose provider refuses the query, is logged and
                    // skipped, so the rest are still read.
                    c = context.getContentResolver().query(uri, null, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        // Only the first row's first column, "value", is taken.
                        entries.add(new ProviderEntry(pkg.packageName, c.getString(0)));
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable("sspatcher_ssipdp", "", e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        return entries;
    }

    /** The first non-empty UDID that another app holds, or null. */
    public static String getOtherAppUdid(Context context) {
        // Which app answers first follows the package manager's order.
        for (ProviderEntry entry : getEntries(context, "SSUDID.ssudid")) {
            if (!TextUtils.isEmpty(entry.value)) {
                return entry.value;
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare, because values are read from preferences on each query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { COLUMN_VALUE });
        // Only the last path segment is the key: ".../a/b" reads "b". No path gives an empty
        // cursor. Projection, selection and sort order are ignored.
        String key = uri.getLastPathSegment();
        String value = key != null ? getString(getContext(), key, null) : null;
        if (value != null) {
            cursor.addRow(new Object[] { value });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Read only: other apps can't change this app's values. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
