/*
 * Downloads files into app storage and reports progress and outcome to native code through
 * onSSGameContentProxyDownloadState. Each URL goes through SSGamePatcher.convertUrlToLocalPath to
 * get both its relative file path under makeRootPath and its key in the task table. As a result,
 * download, cancel, delete and the size queries for one URL all refer to the same file. Task
 * status callbacks become DownloadState ordinals sent through the shared queue message, and a
 * per-URL last-size table drops stale progress reports. setApplication and setQueueMessage must be
 * called before the other methods.
 */
package kr.co.sysavan;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSDownloadTask;
import kr.co.sysavan.ssgamelib.SSDownloadTask.DownloadResult;
import kr.co.sysavan.ssgamelib.SSDownloadTask.DownloadStatus;
import kr.co.sysavan.ssgamelib.SSDownloadTask.IOnDownloadTaskReceiver;
import kr.co.sysavan.sspatcher.ExecutorPool;
import kr.co.sysavan.sspatcher.FileUtil;
import kr.co.sysavan.sspatcher.Patcher;

public class SSGameContentProxy {
	public interface SSGameContentProxyQueueMessage extends CommonGLQueueMessage {
	}
	
	/**
	 * Native code receives each constant's ordinal, so reordering or inserting constants changes
	 * the numbers it sees.
	 */
	enum DownloadState {
		DownloadStateNone,
		DownloadStateDownloading,
		DownloadStateFinished,
		DownloadStateAlreadyFinished,
		DownloadStateCanceled,
		DownloadStateError,
		DownloadStateFinishedButInvalidChecksum,
	}
	
	static Application mApp = null;
	static Hashtable<String, SSDownloadTask> mMapDownloadTasks = new Hashtable<String, SSDownloadTask>();
	/**
	 * Any status not listed in the static block falls back to DownloadStateNone in the receiver.
	 */
	private static final Hashtable<SSDownloadTask.DownloadStatus, DownloadState> sDownloadStatus2DownloadState = new Hashtable<SSDownloadTask.DownloadStatus, DownloadState>();
	/**
	 * Holds the latest curSize per URL. It is written on the task's callback thread and read on
	 * the queue's thread, so every access synchronizes on the map itself.
	 */
	private static final HashMap<String, Long> sUrl2LastReceivedSize = new HashMap<String, Long>();
	/**
	 * Passed as progress max to each new task, so a change only affects tasks created after
	 * setHandlerCallbackFrequency.
	 */
	static int sHandlerCallbackFrequency = 100;
	static CommonGLQueueMessage mQueueMessage = null;
	
	static {
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.None, DownloadState.DownloadStateNone);
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Pending, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Done_GetfileSize, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.DownloadingNow, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Done, DownloadState.DownloadStateFinished);
		sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Canceled, DownloadState.DownloadStateCanceled);
	}
	
	/**
	 * Tasks are cancelled with cancel(false), so a running transfer is not interrupted, and the
	 * entries stay in the map; the return value is false in every case.
	 */
	static boolean cancelAllDownloads() {
		Iterator<SSDownloadTask> ite = mMapDownloadTasks.values().iterator();
		while (ite.hasNext()) {
			SSDownloadTask task = ite.next();
			if (task != null && !task.isCancelled()) {
				task.cancel(false);
			}
		}
		
		return false;
	}
	
	static boolean cancelDownload(String url) {
		String key = makeKeyFromUrl(url);
		
		if(mMapDownloadTasks.containsKey(key)) {
			SSDownloadTask task = mMapDownloadTasks.get(key);
			if (task != null && !task.isCancelled()) {
				task.cancel(false);
			}
		}
		
		return false;
	}
	
	public static boolean checkFreeSpace(long threshold) {
		long freeSpace = getFreeSpace();
		// True only when free space strictly exceeds the threshold; for example, 500 bytes free
		// with a threshold of 500 gives false.
		return freeSpace - threshold > 0;
	}
	
	static boolean deleteFile(String url) {
		String rootPath = makeRootPath();
		String relativePath = SSGamePatcher.convertUrlToLocalPath(url);
		// The replace collapses the doubled slash at the join; for example, root "/data/files" and
		// relative "/img/a.png" give "/data/files/img/a.png".
		String path = (rootPath + "/" + relativePath).replace("//", "/");
		File file = new File(path);
		if (file.exists()) {
			return file.delete();
		} else {
			return false;
		}
	}
	
	static boolean download(final String url, String md5, final boolean useChecksum) {
		String relativePath = SSGamePatcher.convertUrlToLocalPath(url);
		String key = makeKeyFromUrl(url);
		String rootPath = makeRootPath();
		
		// With no network, an error is reported as 1 of 1 bytes and true is still returned,
		// without creating a task.
		if (!Patcher.getInstance().isNetworkAvailable()) {
			mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					onSSGameContentProxyDownloadState(url, 1, 1, DownloadState.DownloadStateError.ordinal());
				}
				
			});
			return true;
		}
		
		final SSDownloadTask downloadTask = new SSDownloadTask(mApp, key, url, relativePath, md5);
		downloadTask.setRootPath(rootPath);
		downloadTask.setProgressMax(sHandlerCallbackFrequency);
		
		// With a checksum, the existing file must validate against md5; without one, a complete
		// file is enough. Either way AlreadyFinished is reported and nothing is downloaded.
		if (useChecksum ? downloadTask.checkValidFile() : downloadTask.isFileDownloadComplete()) {
			mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					onSSGameContentProxyDownloadState(url, 1, 1, DownloadState.DownloadStateAlreadyFinished.ordinal());
				}
			});
		} else {
			downloadTask.setDownloadTaskReceiver(new IOnDownloadTaskReceiver() {

				@Override
				public void OnDownloadTaskStatus(
						final SSDownloadTask task,
						final String arg,
						final DownloadStatus status,
						final long curSize,
						final long totalSize) {
					DownloadState downloadState = DownloadState.DownloadStateNone;
					if (sDownloadStatus2DownloadState.containsKey(status)) {
						downloadState = sDownloadStatus2DownloadState.get(status);
					}
					
					// A Done status whose result is not Ok is reported as Error instead of
					// Finished.
					if (status == DownloadStatus.Done
							&& task.getDownloadResult() != DownloadResult.Ok) {
						downloadState = DownloadState.DownloadStateError;
					}
					
					// The checksum is checked only when the task succeeded and useChecksum is set;
					// a mismatch turns Finished into FinishedButInvalidChecksum.
					if (downloadState == DownloadState.DownloadStateFinished && useChecksum) {
						if (!task.validateCheckSum(useChecksum)) {
							downloadState = DownloadState.DownloadStateFinishedButInvalidChecksum;
						}
					}
					
					final int downloadStateInt = downloadState.ordinal();
					
					// The table is updated here, before queueing, so the queued check compares
					// against the newest size even while older progress Runnables are still
					// waiting. For example, if reports at 40 and 60 are both queued, the table
					// holds 60 when the 40 Runnable runs, so 40 is dropped. Done_GetfileSize
					// clears the entry at the start of a transfer.
					synchronized (sUrl2LastReceivedSize) {
						if (status == DownloadStatus.Done_GetfileSize) {
							sUrl2LastReceivedSize.remove(url);
						} else if (status == DownloadStatus.DownloadingNow) {
							sUrl2LastReceivedSize.put(url, curSize);
						}
					}
					
					mQueueMessage.run(new Runnable() {
						@Override
						public void run() {							
							if (status == DownloadStatus.DownloadingNow) {
								// Skip progress reports older than the latest received size
								synchronized (sUrl2LastReceivedSize) {
									Long lastSize = sUrl2LastReceivedSize.get(url);
									if (lastSize != null) {
										if (curSize < lastSize.longValue()) {
											return;
										}
									}
								}
							} else if (status == DownloadStatus.Done || status == DownloadStatus.Canceled) {
								synchronized (sUrl2LastReceivedSize) {
									sUrl2LastReceivedSize.remove(url);
								}
							}
							
							onSSGameContentProxyDownloadState(url, curSize, totalSize, downloadStateInt);
						}

					});
				}
			});
			
			// The task starts before it is stored, and the new map entry replaces any earlier task
			// with the same key.
			downloadTask.execute(ExecutorPool.getExecutor(), new Long[0]);
			mMapDownloadTasks.put(key, downloadTask);
		}
		
		return true;
		
	}
	
	/**
	 * The file length is cast to int, so sizes above Integer.MAX_VALUE bytes wrap.
	 */
	static int getContentSize(String url) {
		String path = getFilePathFromUrl(url);
		File file = new File(path);
		if (file.isFile() && file.exists()) {
			return (int)file.length();
		} else {
			return 0;
		}
	}
	
	static int getDonwloadedSize(String url) {
		String path = getFilePathFromUrl(url);
		File file = new File(path);
		if (file.isFile() && file.exists()) {
			return (int)file.length();
		} else {
			return 0;
		}
	}
	
	static String getFilePathFromUrl(String url) {
		String rootPath = makeRootPath();
		String relativePath = SSGamePatcher.convertUrlToLocalPath(url);
		return (rootPath + "/" + relativePath).replace("//", "/");
	}
	
	public static long getFreeSpace() {
		return FileUtil.getUsableSpaceBytes(new File(makeRootPath()));
	}
	
	static String makeKeyFromUrl(String url) {
		return SSGamePatcher.convertUrlToLocalPath(url);
	}
	
	static String makeRootPath() {
		// Prefers the app's external Downloads directory and falls back to internal storage when
		// getExternalFilesDir returns null.
		File f = mApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (f == null) {
			f = mApp.getFilesDir();
		}
		return f.getAbsolutePath();
	}
	
	public static native void onSSGameContentProxyDownloadState(String url, long curSize, long totalSize, int downloadState);
	
	public static void setApplication(Application app) {
		mApp = app;
	}
	
	static void setHandlerCallbackFrequency(int frequency) {
		sHandlerCallbackFrequency = frequency;
	}
	
	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		mQueueMessage = queueMessage;
	}
}
