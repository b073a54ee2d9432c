/*
 * Shares an image file with another installed app, and checks whether a target app can receive
 * one. Targets are integer codes that index pkgNames. The Facebook code uses the Facebook share
 * dialog; every other code sends an intent limited to that package, carrying a content URI and
 * read permission. The activity is held weakly and set through setActivity. Without it, shareImage
 * does nothing and checkShareTarget returns false.
 */
package kr.co.sysavan.anicommon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;
import kr.co.sysavan.sspatcher.FileUtil;

public class ShareHelper {
	static final int SHARE_TARGET_FACEBOOK = 1;
	private static CommonGLQueueMessage mQueueMessage = null;
	static WeakReference<Activity> mActivity = new WeakReference<Activity>(null);
	static Handler gHandler = new Handler(Looper.getMainLooper());

	static native void nativeOnShareImageResult(final int result);

	public static void setActivity(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	static public void onResume(Activity activity) {
	}

	static public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		mQueueMessage = queueMessage;
	}

	public static void shareImage(int target, String fullPath,String text) {
		// The package is looked up before the activity check, so target must be a valid index into
		// pkgNames (0 to 7) even when no activity is set.
		String pkg = pkgNames[target];
		Activity activity = mActivity.get();
		if (activity != null) {
			Uri uri = FileProvider.getUriForFile(activity, "kr.co.sysavan.babysharkrun_android_googlemarket.provider", new File(fullPath));
			// Exceptions from either share path are only logged, and the native result callback
			// below still runs.
			try {
				if (target == SHARE_TARGET_FACEBOOK) {
					SharePhoto photo = new SharePhoto.Builder().setImageUrl(Uri.fromFile(new File(fullPath))).setUserGenerated(true).build();
					ShareDialog.show(activity, new ShareMediaContent.Builder().addMedium(photo).build());
				} else {
					SSInterProcessDataProvider.registerSharedFile(activity, new File(fullPath));
					activity.startActivity(
							ShareCompat.IntentBuilder.from(activity).setType(FileUtil.getMimeType(fullPath)).setText(text).setStream(uri).getIntent().setPackage(pkg).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
				}
			} catch (Exception e) {
				Log.e("ShareHelper", "",e);
			}
			mQueueMessage.run(new Runnable() {
				public void run() {
					nativeOnShareImageResult(0);
				}
			});
		}
	}
	
	static final int SHARE_TARGET_TWITTER = 2;
	static final int SHARE_TARGET_INSTAGRAM = 3;
	static final int SHARE_TARGET_KAKAOSTORY = 4;
	static final int SHARE_TARGET_GOOGLEPLUS = 5;
	static final int SHARE_TARGET_WECHAT = 6;
	static final int SHARE_TARGET_WEIBO = 7;
	static final int SHARE_WECHAT_THUMB_SIZE = 150;

	/**
	 * Indexed directly by the SHARE_TARGET_ codes, so the order of entries must match those
	 * values.
	 */
	static final String pkgNames[] = {
			"",
			"com.facebook.katana",
			"com.twitter.android",
			"com.instagram.android",
			"com.kakao.story",
			"com.google.android.apps.plus",
			"",
			"com.sina.weibo",
	};
	
	private static String buildTransaction(final String type) {
		// Appends the current time in milliseconds to type, or uses the time alone when type is
		// null. For example, "img" at 1000 ms gives "img1000".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	public static boolean checkShareTarget(int shareTarget) {
		String pkg = pkgNames[shareTarget];
		Activity activity = mActivity.get();
		boolean installed = false;
		if (activity != null) {
			List<ResolveInfo> resInfoList;
			// Asks the package manager for activities in the target package that accept
			// ACTION_SEND with image/png. Any match counts as installed.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(pkg);
			intent.setType("image/png");
			resInfoList = activity.getPackageManager().queryIntentActivities(intent, 0);
			if (resInfoList != null && !resInfoList.isEmpty()) {
				installed = true;
			}
		}
		return installed;
	}
}
