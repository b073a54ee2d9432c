/*
 * Bridges app-launch requests to AppLauncher. Package resolution and the install check run at once
 * on the caller's thread, while installApp and runApp wrap their work in a Runnable handed to the
 * shared queue message. setApplication and setQueueMessage must be called first, because both
 * queued methods dereference mQueueMessage.
 */
package kr.co.sysavan;

import android.app.Application;
import android.text.TextUtils;

import kr.co.sysavan.device.AppContext;
import kr.co.sysavan.device.AppLauncher;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.StoreLauncher;

public class SSGameAppLaunch {
	public interface SSGameAppLaunchQueueMessage extends CommonGLQueueMessage {
	}
	
	static CommonGLQueueMessage mQueueMessage = null;
	
	public static String getProperPkgName(String packageName, String uri) {
		return AppLauncher.resolvePackage(packageName, uri);
	}
	
	/**
	 * Returns true as soon as the work is queued, so the caller never learns whether
	 * launchWithPatch succeeded.
	 */
	public static boolean installApp(final String packageName, final String uri, final String medium, final String campaign) {
		mQueueMessage.run(new Runnable() {
			@Override
			public void run() {
				StoreLauncher.CampaignInfo campaignInfo = new StoreLauncher.CampaignInfo();
				campaignInfo.medium = medium;
				campaignInfo.campaign = campaign;
				AppLauncher.launchWithPatch(packageName, uri, campaignInfo);
			}
		});
		return true;
	}
	
	public static boolean isInstalled(String packageName, String uri) {
		return AppLauncher.canResolve(packageName, uri);
	}
	
	public static boolean runApp(final String packageName, final String uri) {
		mQueueMessage.run(new Runnable() {
			@Override
			public void run() {
				boolean result = false;
				if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(packageName)) {
					result = AppLauncher.openUrlInPackage(uri, packageName);
				}
				// Fall back to opening the URL alone, then to launching the package
				if ((!result && !TextUtils.isEmpty(uri)) ? !AppLauncher.openUrl(uri) : !result) {
					if (!TextUtils.isEmpty(packageName)) {
						AppLauncher.launchApp(packageName);
					}
				}
			}
		});
		return true;
	}
	
	public static void setApplication(Application app) {
		AppContext.setApplication(app);
		AppLauncher.setRunImmediately(true);
	}
	
	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		mQueueMessage = queueMessage;
	}
}
