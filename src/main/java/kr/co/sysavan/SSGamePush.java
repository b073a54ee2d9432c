/*
 * Passes push settings for the game to PushManager, always together with the stored Application.
 * setApplication must therefore run before any other call.
 */
package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.sspush.PushManager;

public class SSGamePush {
	
	static Application mApp;
	
	public static void setApplication(Application app) {
        mApp = app;
    }
	
	public static void setBadgeCnt(int cnt) {
		PushManager.setBadgeCount(mApp, cnt);
	}
	
	@Deprecated
	public static void initPushOld(String appId, String appSecret, int pushType, String senderId) {
        PushManager.setAppId(mApp, appId);
        PushManager.setAppSecret(mApp, appSecret);
        PushManager.setPushMode(mApp, pushType);
		// The sender id is stored as a named PushManager setting rather than through its own
		// setter.
		PushManager.putSetting(mApp, "__default__sender__id__", senderId);
	}

    @Deprecated
    public static void initPushOld(String appId, String appSecret, int pushType, String senderId, int limit) {
        PushManager.setAppId(mApp, appId);
        PushManager.setAppSecret(mApp, appSecret);
        PushManager.setPushMode(mApp, pushType);
        PushManager.setPushLimit(mApp,limit);
        PushManager.putSetting(mApp, "__default__sender__id__", senderId);

        // Only this overload, the one with a limit, turns on auto-registration.
        PushManager.setAutoRegister(mApp, true);
    }
	
	public static void registerPush() {
        // Registering only clears PushManager's unregistered flag; unregisterPush sets it.
        PushManager.setUnregistered(mApp, false);
	}
	
	public static void unregisterPush() {
        PushManager.setUnregistered(mApp, true);
	}
	
	public static void setPushConnectWithPlayer(String type, String value) {
        PushManager.setConnectWithPlayer(mApp, type, value);
	}
}
