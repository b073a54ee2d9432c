/*
 * Static helpers that connect the game layer to Android: formatting and arithmetic on time strings
 * in a fixed yyyyMMddHHmmss pattern, app and device queries, network state, app exit, and opening
 * a browser or an email app. The Activity and Application are kept in static fields set by
 * setActivity and setApplication, which must run before any method that uses them. Network status
 * comes from the Patcher singleton and device details from WebLogger. deviceInfoForEmail combines
 * both into the text that sendCSEmail can append to a support message.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.Patcher;
import kr.co.sysavan.sspatcher.WebLogger;

public class SSGameUtils {
    /**
     * Callers of getNetworkState receive the ordinal, not the constant, so the declaration order
     * is the int contract: None 0, Airplane 1, Wifi 2, 3G 3. Reordering these changes the returned
     * numbers.
     */
    public static enum SSGameNetworkState {
        SSGameNetworkStateNone,
        SSGameNetworkStateAirplane,
        SSGameNetworkStateWifi,
        SSGameNetworkState3G
    }

    /**
     * Both fields are null until setActivity and setApplication run. getAppVersion,
     * appNameForEmail and sendCSEmail catch the resulting exception; the other methods that use
     * these fields let it through.
     */
    static Activity mAct;
    static Application mApp;
    public static void setActivity(Activity act) {
        mAct = act;
    }
    public static void setApplication(Application app) {
        mApp = app;
    }

	/**
	 * Seconds are scaled to milliseconds and truncated, so 1.5 becomes 1500 ms. Formatting uses
	 * the default time zone and locale.
	 */
	public static String convertTimeFrom1970Time(double dTime) {
		long lTime = (long) (dTime * 1000.0);
		Date now = new Date(lTime);
		String strFormat = "yyyyMMddHHmmss";
		SimpleDateFormat formatter = new SimpleDateFormat(strFormat);
		return formatter.format(now);
	}

	public static String getAppVersion() {
		String version = "0.0";
		// Any failure, including a null mApp, leaves the "0.0" default.
		try {
		    PackageManager manager = mApp.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(mApp.getPackageName(), 0);
		    version = info.versionName;            
		}
        catch(Exception e) {}
		
		return version;
	}

	public static String getUniqueDeviceId() {
		return WebLogger.getUbid(mApp.getApplicationContext());
	}

	public static String getLocalTimeWithDelta(int iDeltaSec) {
		// The 1000L literal widens the product to long before multiplying, so large deltas don't
		// overflow int. A delta of -3600 gives the local time one hour earlier.
		long ms = System.currentTimeMillis() + (iDeltaSec * 1000L);
		String strFormat = "yyyyMMddHHmmss";
		SimpleDateFormat formatter = new SimpleDateFormat(strFormat);
		return formatter.format(new Date(ms));
	}

	public static String getTimeWithDelta(String strDate, int iDeltaSec) {
		String strFormat = "yyyyMMddHHmmss";
		SimpleDateFormat formatter = new SimpleDateFormat(strFormat);
		String strRet = "";
		// An unparseable strDate yields an empty string rather than an exception.
		try {
			long mstime = formatter.parse(strDate).getTime() + (iDeltaSec * 1000L);
			strRet = formatter.format(new Date(mstime));
		} catch (ParseException e) {
		}
		return strRet;
	}
	
	public static int getElapsedTimeInSec(String strFrom, String strTo) {
		String strFormat = "yyyyMMddHHmmss";
		SimpleDateFormat formatter = new SimpleDateFormat(strFormat);
		int elapseInSec = 0;
		try {
			long mstimeFrom = formatter.parse(strFrom).getTime();
			long mstimeTo = formatter.parse(strTo).getTime();
			// The millisecond difference is divided and then cast, truncating toward zero. Strings
			// one minute thirty seconds apart give 90, or a negative value if strTo is earlier. A
			// parse failure on either string returns 0.
			elapseInSec = (int)((mstimeTo - mstimeFrom) / 1000);
		} catch (ParseException e) {}
		return elapseInSec;
	}
	
	public static int getTimeZoneOffsetInSec() {
		TimeZone tz = TimeZone.getDefault();
		// The raw offset ignores daylight saving: a zone at UTC+9 returns 32400.
		return (tz.getRawOffset() / 1000);
	}

	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}
	
	public static boolean getIsTVMode() {
		return kr.co.sysavan.device.AppContext.isLeanbackDevice();
	}
	
	public static void terminateApp() {
        // Moves the task to the back and finishes the activity, then kills this process.
        mAct.moveTaskToBack(true);
        mAct.finish();    
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void openWebPage(String url) {
		// Nothing is caught here, so a failure to start the activity reaches the caller.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mAct.startActivity(intent);
	}
	
	public static int getNetworkState() {
		Patcher.NetworkType type = Patcher.getInstance().getNetworkState();
        SSGameNetworkState state;
        // Airplane is reported only while no network is available. Otherwise an Airplane type
        // falls through to the later checks, and any available network maps to Wifi even when the
        // type isn't Wifi.
        if(type == Patcher.NetworkType.Airplane && !(Patcher.getInstance().isNetworkAvailable())) {
            state = SSGameNetworkState.SSGameNetworkStateAirplane;
        }
        else if(type == Patcher.NetworkType.ThreeG) {
            state = SSGameNetworkState.SSGameNetworkState3G;
        }
        else if(type == Patcher.NetworkType.Wifi || Patcher.getInstance().isNetworkAvailable()) {
            state = SSGameNetworkState.SSGameNetworkStateWifi;
        }
        else {
            state = SSGameNetworkState.SSGameNetworkStateNone;
        }
        
		return state.ordinal();
	}

	/**
	 * Returns false only if building or starting the send intent throws, as when mAct is null or
	 * no app handles the intent.
	 */
	public static boolean sendCSEmail(String address, String subject, String body, boolean appendDevice) {
		if(address == null || address.length() == 0) {
			address = "support@mail.example";
		}
		
		if(subject == null || subject.length() == 0) {
			subject = appNameForEmail();
		}
		
		// Device info goes after a dashed separator. A null or empty body gets the separator
		// alone, with a leading newline.
		if(appendDevice) {
			if(body != null && body.length() != 0) {
				body = String.format("%s\n\n--------\n%s", body, deviceInfoForEmail());
			}
			else {
				body = String.format("\n--------\n%s", deviceInfoForEmail());
			}
		}
		
		
		boolean succ = true;

		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);
			mAct.startActivity(emailIntent);
		} catch (Exception e) {
			succ = false;
		}
		
		return succ;
	}
	
	public static String appNameForEmail() {
	    String appname = "Example Studio C/S";
	    try {
    	    // If the label lookup throws, the fixed default name is kept.
    	    int stringId = mApp.getApplicationInfo().labelRes;
    	    appname = mApp.getString(stringId);
	    } catch (Exception e) {};
	    return appname;
	}
	
	public static String deviceInfoForEmail() {
		String networkState = "";

		Patcher.NetworkType type = Patcher.getInstance().getNetworkState();
		// Any type other than the four checked leaves networkState empty.
		if (type == Patcher.NetworkType.Airplane || type == Patcher.NetworkType.None) {
			networkState = "NoNetwork";
		}
		else if (type == Patcher.NetworkType.ThreeG) {
			networkState = "3G/LTE";
		}
		else if (type == Patcher.NetworkType.Wifi) {
			networkState = "WiFi";
		}

		WebLogger.DeviceInfo devInfo = WebLogger.getInstance().getDeviceInfo();

		long availStorage = SSGameContentProxy.getFreeSpace();

		// Locale.US keeps the number format the same whatever the device locale.
		return String
				.format(Locale.US,
						"AppName: %s\nVersion: %s\nStore: %s\nDevice: %s\nOS: %s\nOS Version: %s\nCountry: %s\nNetworkState: %s\nAvailableStorage: %d",
                        appNameForEmail(), devInfo.appVersion, "googlemarket", devInfo.deviceName, devInfo.osName, devInfo.osVersion,
						devInfo.country, networkState, availStorage);
	}
	
	public static String getDevice() {
		return android.os.Build.DEVICE;
	}
	
	public static String getOSVersion() {
		return String.valueOf(android.os.Build.VERSION.RELEASE);
	}
	
	public static double timeFrom1970() {
	    // The division happens on longs before conversion to double, so the result is whole
	    // seconds: 1500 ms gives 1.0.
	    return System.currentTimeMillis() / 1000L;
	}
}
