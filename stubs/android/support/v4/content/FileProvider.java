// Stand-in for the Android support library's android.support.v4.content.FileProvider (not on Maven
// Central): a framework ContentProvider that serves the files under the roots named in its
// android.support.FILE_PROVIDER_PATHS meta-data (files-path, cache-path, external-path) as
// content://<authority>/<root name>/<path below the root>.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

	public static Uri getUriForFile(Context context, String authority, File file) {
		String path = canonical(file).getPath();
		Map.Entry<String, File> best = null;
		for (Map.Entry<String, File> root : getRoots(context, authority).entrySet()) {
			String rootPath = root.getValue().getPath();
			if (isUnder(path, rootPath) && (best == null || rootPath.length() > best.getValue().getPath().length())) {
				best = root;
			}
		}
		if (best == null) {
			throw new IllegalArgumentException("Failed to find configured root that contains " + path);
		}
		String rootPath = best.getValue().getPath();
		String relative = path.substring(Math.min(path.length(), rootPath.endsWith("/") ? rootPath.length() : rootPath.length() + 1));
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath(Uri.encode(best.getKey()) + "/" + Uri.encode(relative, "/")).build();
	}

	/**
	 * onCreate only returns true and attachInfo is not overridden, so this stub accepts being
	 * exported or lacking grantUriPermissions; the support library's FileProvider throws
	 * SecurityException in either case.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = getFileForUri(uri);
		if (projection == null) {
			projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		}
		// A projection column other than the display name and size gets a null cell here, whereas
		// the support library's FileProvider leaves such columns out of the cursor.
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
				row[i] = file.getName();
			} else if (OpenableColumns.SIZE.equals(projection[i])) {
				row[i] = file.length();
			}
		}
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String name = getFileForUri(uri).getName();
		int dot = name.lastIndexOf('.');
		String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1)) : null;
		return mimeType != null ? mimeType : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Here delete always throws; the support library's FileProvider instead deletes the file
		// the URI names and returns 1, or 0 when that fails.
		throw new UnsupportedOperationException("No external deletes");
	}

	/** The file a URI of this provider names; SecurityException when it leaves its root. */
	private File getFileForUri(Uri uri) {
		String path = uri.getEncodedPath();
		int split = path.indexOf('/', 1);
		File root = getRoots(getContext(), uri.getAuthority()).get(Uri.decode(path.substring(1, split < 0 ? path.length() : split)));
		if (root == null) {
			throw new IllegalArgumentException("Unable to find configured root for " + uri);
		}
		File file = canonical(new File(root, split < 0 ? "" : Uri.decode(path.substring(split + 1))));
		if (!isUnder(file.getPath(), root.getPath())) {
			throw new SecurityException("Resolved path jumped beyond configured root");
		}
		return file;
	}

	/** Root name → canonical root folder, read from the provider's paths xml. */
	private static Map<String, File> getRoots(Context context, String authority) {
		PackageManager pm = context.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		XmlResourceParser parser = info == null ? null : info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
		if (parser == null) {
			throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data for " + authority);
		}
		Map<String, File> roots = new HashMap<>();
		try {
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				File base = "files-path".equals(tag) ? context.getFilesDir()
						: "cache-path".equals(tag) ? context.getCacheDir()
						: "external-path".equals(tag) ? Environment.getExternalStorageDirectory() : null;
				if (base != null) {
					String path = parser.getAttributeValue(null, "path");
					roots.put(parser.getAttributeValue(null, "name"), canonical(path == null ? base : new File(base, path)));
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS, e);
		} finally {
			parser.close();
		}
		return roots;
	}

	private static File canonical(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
		}
	}

	private static boolean isUnder(String path, String rootPath) {
		return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
	}
}
