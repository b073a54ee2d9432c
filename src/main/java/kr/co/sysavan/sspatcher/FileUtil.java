/*
 * Static helpers for files under external storage and under the app's internal files directory:
 * reading and writing bytes or text, MD5 file hashes, storage permission and mount checks, MIME
 * lookup and free space. The context comes from AppContextHolder when the class loads, and the
 * internal directory is looked up on first use and then cached. File reads and writes log failures
 * and return null or false rather than throw; only a bad charset name turns into an
 * IllegalStateException.
 */
package kr.co.sysavan.sspatcher;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class FileUtil {
	/**
	 * Set when the class loads; permission checks and getInternalFile depend on it.
	 */
	private static AppContextHolder context;
	private static File filesDir;
	
    static {
        context = AppContextHolder.getInstance();
    }

    /**
     * A leading slash is stripped, so "/a/b" resolves to a/b under the external storage root.
     */
    public static File getExternalFile(String relativePath) {
		File baseDir = Environment.getExternalStorageDirectory();
		return resolve(baseDir, relativePath);
	}
	
	public static String computeFileHash(File file) {
		String hash = null;
		FileInputStream fis = null;
		try {
			// A missing file returns null without logging.
			if (file.exists()) {
				// Get an InputStream for reading the data from the file.
				fis = new FileInputStream(file);

				MessageDigest messageDigest = MessageDigest.getInstance("MD5");

				// Create a DigestInputStream
				DigestInputStream digestInputStream = new DigestInputStream(fis, messageDigest);

				// Create byte array to read data in chunks
				byte[] bytes = new byte[8192];

				// Read all the bytes from the DigestInputStream
				while (digestInputStream.read(bytes) != -1)
					;

				// Close the InputStream
				fis.close();

				// Get the resulting byte array for the digest
				byte[] result = messageDigest.digest();

				// BigInteger(1, ...) reads the digest as positive and %032x left-pads with zeros,
				// so a digest starting with 0x00 still gives 32 hex digits.
				hash = String.format("%032x", new BigInteger(1, result));
			}
		} catch (Exception ex) {
			Log.e("sspatcher_ssfilehelper", "", ex);
		} finally {
			if (fis != null) {
				try {
					// Closes the stream when an exception skipped the close inside the try.
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return hash;
	}
	
	public static boolean isExternalStorageReady() {
		// Without permission this returns false whatever the mount state is.
		if (hasStoragePermission()) {
	    	return isExternalStorageMounted();
		}
		return false;
	}
	
	public static boolean writeText(File file, String text) {
		return writeTextWithCharset(file, text, "UTF-8");
	}
	
	public static boolean writeTextWithCharset(File file, String text, String charset) {
		try {
			return writeBytes(file, text.getBytes(charset));
		} catch (Exception e) {
			// An unknown charset name becomes an unchecked exception rather than a false result.
			throw new IllegalStateException(e);
		}
	}
	
	public static boolean writeBytes(File file, byte[] bytes) {
		File dir = file.getParentFile();
		// mkdirs also returns false when the directory already exists, so isDirectory tells that
		// case apart from a real failure; even a failure is only logged and the write is still
		// tried.
		if (!dir.mkdirs()) {
			if (!dir.isDirectory()) {
				Log.e("sspatcher_ssfilehelper", "Failed to create the directory : " + dir.getAbsolutePath());
			}
		}
		
		boolean fine = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(bytes);
			fos.close();
			
			// Reached only after both the write and the close succeed.
			fine = true;
		} catch (Exception e) {
			Log.e("sspatcher_ssfilehelper", "", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return fine;
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static byte[] readBytes(File file) {
		byte[] contents = null;
        int size = (int) file.length();
        // A missing or empty file reports length 0, so null is returned without opening it.
        if (size > 0) {
	        contents = new byte[size];
	        FileInputStream inputStream = null;
	        try {
	            inputStream = new FileInputStream(file);
	            // readFully needs exactly size bytes; a file that shrank since length() throws
	            // EOFException, which yields null.
	            new DataInputStream(inputStream).readFully(contents);
	        } catch (Exception e) {
	        	contents = null;
				Log.e("sspatcher_ssfilehelper", "", e);
	        } finally {
	        	if (inputStream != null) {
		            try {
		                inputStream.close();
		            } catch (IOException e) {
		            }
	        	}
	        }
        }
        return contents;
	}

	public static String readText(File file, String charsetName) {
		String contents = null;
		byte[] bytes = readBytes(file);
		if (bytes != null) {
	        try {
				contents = new String(bytes, charsetName);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return contents;
	}
	
    private static File resolve(File baseDir, String relativePath) {
    	if (relativePath == null) {
    		// Null resolves to the base directory itself.
    		relativePath = "";
    	} else if (relativePath.startsWith("/")) {
    		relativePath = relativePath.substring(1);
    	}
    	return relativePath != null ? new File(baseDir, relativePath) : new File(baseDir, "");
    }

	public static String readUtf8Text(File file) {
		return readText(file, "UTF-8");
	}
	
	public static String getMimeType(String filename) {
		String mimeType = null;
		if (!TextUtils.isEmpty(filename)){
			int i = filename.lastIndexOf('.');
			// With no dot the whole name is taken as the extension, so "png" and "a.png" both look
			// up "png".
			String extension = i >= 0? filename.substring(i + 1): filename;
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (mimeType != null) {
				return mimeType;
			}
		}
		return null;
	}

    /**
     * Check application has storage permissions
     */
    public static boolean hasStoragePermission() {
        boolean hasStoragePermission = false;
        // Below API 23 both permissions must be granted, but the read check runs only from API 16;
        // below that the read value stays 0, which equals PERMISSION_GRANTED, so only write
        // permission counts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int hasWriteStoragePermission = 0;
            int hasReadStoragePermission = 0;
            try {
                hasWriteStoragePermission = context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.os.Process.myPid(), android.os.Process.myUid());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    hasReadStoragePermission = context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.os.Process.myPid(), android.os.Process.myUid());
                }
            } catch (Exception e) {
                Logger.errorWithThrowable("sspatcher_ssfilehelper", "", e);
            }
            if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED &&
                    hasReadStoragePermission == PackageManager.PERMISSION_GRANTED) {
                hasStoragePermission = true;
            }
        } else {
            // From API 23 only WRITE_EXTERNAL_STORAGE is checked.
            hasStoragePermission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        return hasStoragePermission;
    }

    /**
     * Usable space of the given directory in bytes.
     * 
     * Below API 9 it is computed from {@link StatFs#getAvailableBlocks()} and
     * {@link StatFs#getBlockSize()}, otherwise {@link File#getUsableSpace()} is used.
     */
    public static long getUsableSpaceBytes(File dir) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            StatFs stat = new StatFs(dir.getAbsolutePath());
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } else {
            return dir.getUsableSpace();
        }
    }

	public static File getInternalFile(String relativePath) {
		if (filesDir == null) {
			// Fetched once and reused by later calls.
			filesDir = context.getFilesDir();
		}
		return resolve(filesDir, relativePath);
	}
	
	public static String joinPath(String dirPath, String fileName) {
		String path = dirPath + "/" + ((fileName != null) ? fileName : "");
		// Removes the double slash that joining makes when dirPath ends in "/", so "a/" and "b"
		// give "a/b"; a null fileName gives "a/".
		path = path.replace("//", "/");
		return path;
	}
}
