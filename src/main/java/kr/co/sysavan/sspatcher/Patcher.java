/*
 * Runs an app-start patch check and shows server-configured popup events. The app calls
 * setApplication, then start or startWithCms, then retryCheck; retryCheck calls changeState, which
 * posts each step to a main-thread Handler. The steps are: show an optional progress dialog, check
 * the network, fetch and cache the version JSON, fetch the list JSON, let a handler or callback
 * fill a DownloadPlan, download and checksum-verify the planned files, and finish in StateEnd.
 * StateEnd shows a retry/exit dialog on failure, or an update notice and the StartListener on
 * success. Popup events parsed from the same version JSON are shown later by showPopup, which
 * records each exposure in an SQLite table so later calls can limit repeats.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.popup.DefaultImagePopupView;

/**
 * Process-wide singleton from getInstance; the version data, list configs, download plan and popup
 * overlay are kept in its fields and shared between the state steps and the popup methods.
 */
public class Patcher {
	public enum DialogType {
		Alert,
		Image
	};
	public enum ProgressStyle {
		ProgressBarType,	// 프로그레스 바 
		SpinType			// 빙글빙글 도는 화면
	};	
	public enum NetworkType {
		None,
		Airplane,
		Wifi,
		ThreeG
	};
	/**
	 * Each type stores a different value in the _data column: Times stores the number of showings
	 * left, Period stores the next allowed time as yyyyMMddHHmmss digits, and UntilOk stores "0"
	 * when shown and "1" once OK is pressed.
	 */
	enum ExposeType {
		Times,
		Period,
		UntilOk
	};
	/**
	 * The normal order runs from StateBegin through StateCheckAirplainMode, StateCheckNetwork,
	 * StateDownloadVersion, StateDownloadList, StateDiffList and StateCheckFileAndDownload to
	 * StateEnd; most steps jump straight to StateEnd when they fail.
	 */
	enum PatchState {
		StateNone,
        StateBegin,
        StateCheckAirplainMode,
        StateCheckNetwork,
		StateDownloadVersion,
		StateDownloadList,
		StateDiffList,
		StateCheckFileAndDownload,
		StateEnd
	};


	static String appendReferrer(Context context, String url, PopupEvent event) {
		if (!url.contains("referrer=")) {
			if (url.startsWith("market://details?id=")) {
				StoreLauncher.CampaignInfo info = new StoreLauncher.CampaignInfo();
				info.defaultSource = StoreLauncher.CampaignInfo.defaultSourceName(context);
				info.medium = "evtpopup";
				info.campaign = event.eventId;
				url += "&referrer=" + Uri.encode(StoreLauncher.CampaignInfo.buildUtmParams(context, info));
			}
		}
		return url;
	}

	/**
	 * Copy of a server event found through the linked-popup preferences; showPopup shows it as
	 * forced and does not record its exposure.
	 */
	private static class LinkedEvent extends PopupEvent {
		LinkedEvent(PopupEvent event) {
			super(event);
		}
		
		/**
		 * Emptying the prefix makes findLinkedPopup return null right away, so a link is used at
		 * most once.
		 */
		static void clearLinkedPopupPrefs() {
			Application app = Patcher.getInstance().app;
			PrefUtil.setAppProperty(app, "sspatcher_linked_popup_event_id_prefix", "");
			PrefUtil.setAppProperty(app, "sspatcher_linked_popup_expired_time", "0");
		}
	}
	
	/**
	 * Returns a copy of the first loaded event whose id starts with the stored prefix, as long as
	 * the stored expiry has not passed. Both preferences are cleared on a match and on expiry, so
	 * a second call returns null. It reads versionInfo.events directly, so the caller must make
	 * sure that list is non-null, as showPopup does.
	 */
	private PopupEvent findLinkedPopup(long logClickTime) {
		String prefix = PrefUtil.getAppPropertyOrDefault(app, "sspatcher_linked_popup_event_id_prefix", "").trim();
		if (TextUtils.isEmpty(prefix)) {
			return null;
		}

		String expiredTimeStr = PrefUtil.getAppPropertyOrDefault(app, "sspatcher_linked_popup_expired_time", "0").trim();

		// Stays at Long.MAX_VALUE when the stored text is not a number, so an unreadable expiry is
		// treated as never expiring.
		long expiredTime = Long.MAX_VALUE;
		try {
			expiredTime = Long.parseLong(expiredTimeStr); 
		} catch (NumberFormatException e) {
			Logger.errorWithThrowable(LOG_TAG, "", e);
		}
		
		// The comparison is strict: a click at exactly the expiry time still finds the linked
		// event.
		if (logClickTime > expiredTime) {
			LinkedEvent.clearLinkedPopupPrefs();
			return null;
		}
		
		ArrayList<PopupEvent> events = this.versionInfo.events;
		for (int i = 0, count = events.size(); i < count; ++i) {
			PopupEvent e = events.get(i); 
			if (e != null && e.eventId != null && e.eventId.startsWith(prefix)) {
				LinkedEvent.clearLinkedPopupPrefs();
				return new LinkedEvent(e);
			}
		}
		return null;
	}
	
	
	/**
	 * Filled by parseVersionJson from the server or the cached version.json; a version of -1 means
	 * the JSON had no "version" key.
	 */
	public class VersionInfo {
		public int version = -1;									// 리소스에 대한 버전
		public String notice = "";									// 리소스에 대한 공지사항
		public String listUrl = "";									// 최신의 리스트 파일URL
		public String listChecksum = "";							// 리스트에 대한 체크섬(체크섬 파일이 될수도 있다?)
		public String listLocalPath = "";							// 저장할 파일명
		/**
		 * Compared with the installed app version after both are multiplied by 1000 and cut to
		 * int, so 1.25 becomes 1250.
		 */
		public double latestAppVersion = -1f;						// 최신의 패키지 버전
		public String appUpdateUrl = "";							// 업데이트할 스토어 주소
		public Boolean forceUpdate = false;							// 강제 업데이트 할 것인지 체크 합니다.
		public String appNotice = "";								// 업데이트 관련 공지 사항
		public int actionLogCountPerOnce = 0;
		/**
		 * Null when the JSON has no "event" array; otherwise it holds only the events whose
		 * timezone and language filters match this device.
		 */
		public ArrayList<PopupEvent> events;						// 실시간 이벤트 리스트
		public String variant = "";									// 앱 variant (version JSON 의 "variant")


	};

	/**
	 * Parsed from the list JSON; version stays -1 when the key is missing, and data is the string
	 * passed to the list handlers as the latest or previous data.
	 */
	public class ListConfig {
		public int version = -1;									// 리스트에 대한 버전
		public String data = "";									// 리스트 JSON 정보들
	}
	
	// 다운로드 복사해야 하는 아이템의 정보를 가지고 있다.
	public class DownloadItem {
		public String url = "";										// 다운로드할 URL	
		public String checksum = "";								// 다운로드할 파일에 대한 체크섬
		public String localPath = "";								// 로컬에 저장할 패스
		/**
		 * When true and a local file exists with a different hash, that file is deleted before the
		 * new download starts.
		 */
		public Boolean deleteOld = true;
	}
	
	/**
	 * Reset at the start of StateDiffList and then filled by the list handler or callback and by
	 * image popup events. completedCount goes up once for each item that is already current or
	 * whose download has finished, successfully or not; reaching the item count moves the state to
	 * StateEnd.
	 */
	public class DownloadPlan {
		public int completedCount = 0;						                // 다운로드된 아이템 카운트
		public ArrayList<DownloadItem> downloadItems = new ArrayList<DownloadItem>(); 	// 다운로드할 아이템 목록
		public ArrayList<String> removedFiles = new ArrayList<String>();	                // 제거해야 하는 파일들
		
		/**
		 * Holds url + localPath for every queued item, so the same pair added again from a list
		 * handler and from an image event is queued only once.
		 */
		public HashSet<String> queuedKeys = new HashSet<String>();
		
		/**
		 * An empty localPath falls back to the URL. For example, addItem("u", "c", "", true)
		 * called twice queues one item with localPath "u"; the second call finds key "uu" already
		 * present and returns.
		 */
		public void addItem(String url, String checksum, String localPath, Boolean deleteOld) {
			if (TextUtils.isEmpty(localPath)) {
				localPath = url;
			}
			String key = url + localPath;
			if (queuedKeys.contains(key)) {
				return;
			}
			queuedKeys.add(key);
			DownloadItem item = new DownloadItem();
			item.url = url;
			item.checksum = checksum;
			item.localPath = localPath;
			item.deleteOld = deleteOld;
			this.downloadItems.add(item);
		}		
	}		
	
	/**
	 * Only the fields for its type are filled: title, message and button texts for Alert; image
	 * path, URL, checksum and click rectangles for Image.
	 */
	public class DialogContent {
		public DialogType type;
		public String title;											// 다이얼로 타입인 경우에만 사용		
		public String message;											// 다이얼로 타입인 경우에만 사용
		public String okButtonText;										// 다이얼로 타입인 경우에만 사용
		public String closeButtonText;									// 다이얼로 타입인 경우에만 사용
		public String imageLocalPath;									// 이미지 타입인 경우에만 사용 
		public String imageUrl;											// 이미지 타입인 경우에만 사용
		public String imageChecksum;									// 이미지 타입인 경우에만 사용
		/**
		 * Built from a JSON array [x, y, width, height] as left x, top y, right x+width, bottom
		 * y+height; okRect may be null, while closeRect is required for image dialogs.
		 */
		public Rect okRect;												// 이미지 타입인 경우에만 사용
		public Rect closeRect;											// 이미지 타입인 경우에만 사용
	}

	public static class PopupEvent {
		public String eventId;											// 이벤트 Id
		/**
		 * Dates are yyyyMMddHHmmss digit strings; shouldShow parses them as longs and compares
		 * them with the current local time in the same format, with both ends included.
		 */
		public String startDate;										// 시작일
		public String endDate;											// 종료일
		public String url;												// 소비자가 버튼을 눌렀을때 연결 URL, 다이얼로그의 경우 is_image 태그가 없었다면 url이 0 Byte일수 있다.
		public ExposeType exposeType;									// Times, Period, UntilOk
		/**
		 * For Times this is the number of showings; for Period it is the number of hours to wait
		 * before showing again.
		 */
		public int exposeValue;											// 반복노출이라면 횟수로 1시간 단위
		public Boolean openInApp;											// URL을 인앱으로 띄울지 결정
		public DialogContent dialog;
		/**
		 * URI used to test whether some app can handle it; installedCondition ("installed", "not"
		 * or "both") decides whether that result allows the event.
		 */
		public String scheme;
		public String installedCondition;
		public String paidCondition;
		/**
		 * When true and the scheme resolves, shouldShow replaces url with the scheme, so OK opens
		 * the installed app.
		 */
		public boolean runInstalledApp;

		PopupEvent() {
		}

		/**
		 * Field-by-field copy; the DialogContent object is shared with the source event, not
		 * duplicated.
		 */
		PopupEvent(PopupEvent event) {
			this.eventId = event.eventId;
			this.startDate = event.startDate;
			this.endDate = event.endDate;
			this.url = event.url;
			this.exposeType = event.exposeType;
			this.exposeValue = event.exposeValue;
			this.openInApp = event.openInApp;
			this.dialog = event.dialog;
			this.scheme = event.scheme;
			this.installedCondition = event.installedCondition;
			this.paidCondition = event.paidCondition;
			this.runInstalledApp = event.runInstalledApp;
		}
		
		/**
		 * Writes one row per event id: updates _data and _attime when a row exists, otherwise
		 * inserts one. _attime is the current epoch milliseconds as a string, which shouldShow
		 * later reads for its one-hour gap. A writable database is opened and closed on each call.
		 */
		private void saveExposure(String exposeData) {
			long currentTime = System.currentTimeMillis();
			String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?",
					EventDbHelper.getTableName());

			SQLiteDatabase db = Patcher.getInstance().getDatabase(false);

			boolean exist = false;
			Cursor c = db.rawQuery(query, new String[] { this.eventId });
			exist = c.getCount() != 0;
			c.close();

			if (exist) {
				String updateQuery = String.format(Locale.US, "UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?",
						EventDbHelper.getTableName());
				db.execSQL(updateQuery, new Object[] { exposeData, String.valueOf(currentTime), this.eventId });
			}
			else {
				String insertQuery = String.format(Locale.US, "INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)",
						EventDbHelper.getTableName());
				db.execSQL(insertQuery, new Object[] { this.eventId, exposeData, String.valueOf(currentTime) });
			}
			db.close();
		}
		
		/**
		 * Restricts the VIEW intent to this app's package, so the result is true only when one of
		 * this app's own activities resolves the URL; any exception gives false.
		 */
		private static boolean canHandleUrl(String text) {
			try {
				Context context = AppContextHolder.getInstance();
				String ourPackageName = context.getPackageName();
				
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
				
				// 현재 앱일 경우 에만 체크하도록..
				it.setPackage(ourPackageName);

				PackageManager pm = context.getPackageManager();
				List<ResolveInfo> lsInfo = pm.queryIntentActivities(it, 0);
				for (ResolveInfo info : lsInfo) {
					if (ourPackageName.equals(info.activityInfo.packageName)) {
						return true;
					}
				}
			} catch (Exception e) {
				Logger.errorWithThrowable(LOG_TAG, "", e);
			}

			return false;
		}
		
		/**
		 * For UntilOk, storing "1" makes later shouldShow calls fail, because that type needs a
		 * stored count of 0. The log type is "scheme" when url equals the scheme, which happens
		 * after shouldShow swapped in the installed app's scheme, and "url" otherwise.
		 */
		public void onOk() {
			if (this.exposeType == ExposeType.UntilOk) {
				saveExposure("1");
			}

			WebLogger.getInstance().logEventPair("patcher_event", "event_id", eventId, "button", "ok");

			if (this.url.equalsIgnoreCase(this.scheme)) {
				WebLogger.getInstance().logEventPair("patcher_event_ok", "event_id", eventId, "type", "scheme");
			} else {
				WebLogger.getInstance().logEventPair("patcher_event_ok", "event_id", eventId, "type", "url");
			}
		}

		public void onClose() {
			WebLogger.getInstance().logEventPair("patcher_event", "event_id", eventId, "button", "close");
		}
		
		/**
		 * With log false (linked events) nothing is stored. For Times the stored count is read and
		 * lowered by one, starting from exposeValue - 1 when no row exists: with exposeValue 3,
		 * successive showings store 2, 1 and 0, and after 0 shouldShow refuses. For Period the
		 * stored value is now plus exposeValue hours, e.g. 24 stores the same clock time one day
		 * later.
		 */
		void recordExposure(boolean log) {
			if (!log) {
				return;
			}
			
			String exposeData = null;
			switch (this.exposeType) {
			case UntilOk:
				exposeData = "0";
				break;
			case Times:
				String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?",
						EventDbHelper.getTableName());
				SQLiteDatabase db = Patcher.getInstance().getDatabase(true /*readonly*/);
				Cursor c = db.rawQuery(query, new String[] { this.eventId });
				if (c.getCount() != 0) {
					c.moveToFirst();
					exposeData = c.getString(1);
				}
				c.close();
				db.close();

				if (exposeData == null) {
					exposeData = String.valueOf(this.exposeValue - 1);
				}
				else {
					long count = Long.parseLong(exposeData);
					exposeData = String.valueOf(--count);
				}
				break;
			case Period:
				Calendar now = Calendar.getInstance();
				// Calendar.add carries into the day, month and year, so adding hours past midnight
				// gives a correct later date.
				now.add(Calendar.HOUR_OF_DAY, this.exposeValue); // 실제노출이 true인 경우에만 노출 시간을 저장한다. success는 save하지 않는다.
				exposeData = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
				break;
			}
			saveExposure(exposeData);
		}

		/**
		 * Checks in this order: app-installed condition, paid-user condition, date window, the
		 * forced shortcut, the airplane-mode hold, then stored exposure with a one-hour gap and
		 * the per-type rule. Any stage can return false. The installed check may overwrite url
		 * with the scheme as a side effect, even when the event is later rejected.
		 */
		public boolean shouldShow(long logClickTime, boolean forced) {
			
			// 이벤트는 바로 실행시킬지 확인 해서 바로 실행시켜야 한다.
			Context context = AppContextHolder.getInstance();
			if (!TextUtils.isEmpty(this.scheme) && context != null) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(this.scheme));
					PackageManager pm = context.getPackageManager();
					List<ResolveInfo> lsInfo = pm.queryIntentActivities(intent, 0);
					boolean installed = !lsInfo.isEmpty();
					Logger.debug(LOG_TAG, "CheckUrlScheme : " + this.scheme + " -> installed : " + installed);

					// Any installedCondition other than "both" or "installed" acts like "not". For
					// example, with "not" and the scheme installed, wantsInstalled false differs
					// from installed true, so the event is hidden.
					boolean anyInstallState = "both".equalsIgnoreCase(this.installedCondition);
					boolean wantsInstalled = "installed".equalsIgnoreCase(this.installedCondition);
					if (!anyInstallState && (wantsInstalled != installed)) {
						return false;
					}
					if (installed && this.runInstalledApp) {
						this.url = this.scheme;
					}
				} catch (Exception e) {
					Logger.errorWithThrowable(LOG_TAG, "CheckUrlScheme Exception", e);
				}
			}

			// 결제유저인지 판단해서 보여주는 설정 통과하지 못하면 false
			if (!TextUtils.isEmpty(this.paidCondition)
				&& !"both".equalsIgnoreCase(this.paidCondition)
				&& ("paid".equalsIgnoreCase(this.paidCondition) != (PrefUtil.isPaidUser(context)))) {
				return false;
			}
			
			// 날짜를 먼저 체크해야 한다.
			Calendar now = Calendar.getInstance();
			// Builds the current local time as a 14-digit yyyyMMddHHmmss number so that it can be
			// compared with startDate, endDate and stored Period values as plain longs.
			long nowTime = Long.parseLong(String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
			boolean appearDate = nowTime >= Long.parseLong(this.startDate) && Long.parseLong(this.endDate) >= nowTime; 
			if (!appearDate) {
				return false;
			}
			// Forced showing skips the airplane-mode hold and all exposure history, but the
			// conditions and date window above still apply.
			if (forced) {
				return true;
			}
			
			// While the airplane flag is set, events whose URL this app cannot open itself are
			// held back until six hours (21600000 ms) after the recorded first launch.
			if (Patcher.getInstance().isAirplaneModeOn()) {
				long launchedDuration = System.currentTimeMillis() - Patcher.getInstance().getFirstLaunchTime();
				if (!TextUtils.isEmpty(this.url) && !canHandleUrl(this.url)) {
					// 첫 실행 후 6시간 이내
					if (launchedDuration < 21600000L) {
						return false;
					}
				}
			}

			String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?",
					EventDbHelper.getTableName());
			
			String exposeData = null;
			String exposeTime = null;
			
			SQLiteDatabase db = Patcher.getInstance().getDatabase(true /*readonly*/);
			Cursor c = db.rawQuery(query, new String[] { this.eventId });
			if (c.getCount() != 0) {
				c.moveToFirst();
				exposeData = c.getString(1);
				exposeTime = c.getString(2);
			}
			c.close();
			db.close();
			
			long savedExposeTime = 0;
			long exposeCount = 0;
			
			// A missing row leaves exposeData null, so parseLong throws and both values stay 0. If
			// only the time fails to parse, the count is kept and the time stays 0.
			try {
				exposeCount = Long.parseLong(exposeData);
				savedExposeTime = Long.parseLong(exposeTime);
			} catch (NumberFormatException e) {
				exposeCount = 0;
			}
			
			boolean success = true;
			
			// No stored row means the event has never been shown, so it is allowed.
			if (exposeData == null && exposeTime == null) {
				return success;
			}
			
			// 마지막 노출 후 1시간이 지나야 한다.
			boolean hourFlag = false;
			// The last write time plus one hour must be strictly earlier than logClickTime, so any
			// event type waits at least an hour between showings.
			if (savedExposeTime + DateUtils.HOUR_IN_MILLIS < logClickTime) {
				hourFlag = true;
			}
			if (!hourFlag) {
				return false;
			}
			
			switch (this.exposeType) {
			case UntilOk:
				if (exposeCount == 0) {
					success = true;
				}
				else {
					success = false;
				}
				break;
			case Times:
				if (exposeCount > 0) {
					success = true;
				}
				else {
					success = false;
				}
				break;
			case Period:
				// exposeCount holds the stored yyyyMMddHHmmss value here, not a count, so the
				// event shows again once the current time has passed the stored next-allowed time.
				if (nowTime > exposeCount) {
					success = true;
				} else {
					success = false;
				}
				break;
			}
			
			return success;
		}
	}


	/**
	 * Read-only view of a JSONObject that prefers a language-specific key: with locale "ko", a
	 * lookup of "notice" returns "notice.ko" when present and plain "notice" otherwise. Nested
	 * objects keep the same locale.
	 */
	class LocalizedJson {
		private String locale;
		private JSONObject json;
		
		public LocalizedJson(JSONObject json, String locale) {
			this.json = json;
			this.locale = locale;
		}
		
		public double optDouble(String name, double defaultValue) {
			String localizedKey = String.format("%s.%s", name, locale);
			if (this.json.has(localizedKey)) {
				return this.json.optDouble(localizedKey, defaultValue);
			}
			else {
				return this.json.optDouble(name, defaultValue);
			}
		}

		public int getInt(String name) throws JSONException  {
			String localizedKey = String.format("%s.%s", name, locale);
			if (this.json.has(localizedKey)) {
				return this.json.getInt(localizedKey);	
			}
			else {
				return this.json.getInt(name);	
			}
		}
		
		public int optInt(String name, int defaultValue) {
			String localizedKey = String.format("%s.%s", name, locale);
			if (this.json.has(localizedKey)) {
				return this.json.optInt(localizedKey, defaultValue);	
			}
			else {
				return this.json.optInt(name, defaultValue);
			}
		}
		
		public String optString(String name, String defaultValue) {
			String localizedKey = String.format("%s.%s", name, locale);
			if (this.json.has(localizedKey)) {
				return this.json.optString(localizedKey, defaultValue);	
			}
			else {
				return this.json.optString(name, defaultValue);	
			}
		}
		
		public boolean optBoolean(String name, boolean defaultValue) {
			String localizedKey = String.format("%s.%s", name, locale);
			if (this.json.has(localizedKey)) {
				return this.json.optBoolean(localizedKey, defaultValue);
			}
			else {
				return this.json.optBoolean(name, defaultValue);
			}
		}
		
		public JSONArray getJsonArray(String name) throws JSONException {
			String localizedKey = String.format("%s.%s", name, locale);
			if (this.json.has(localizedKey)) {
				return this.json.getJSONArray(localizedKey);
			}
			else {
				return this.json.getJSONArray(name);
			}
		}
		
		public LocalizedJson getObject(String name) throws JSONException {
			String localizedKey = String.format("%s.%s", name, locale);
			if (this.json.has(localizedKey)) {
				return new LocalizedJson(this.json.getJSONObject(localizedKey), locale);
			}
			else {
				return new LocalizedJson(this.json.getJSONObject(name), locale);
			}	
		}


		public String getString(String name) throws JSONException {
			String localizedKey = String.format("%s.%s", name, locale);
			if (this.json.has(localizedKey)) {
				return this.json.getString(localizedKey);
			}
			else {
				return this.json.getString(name);
			}
		}

		public JSONArray optJsonArray(String name) {
			String localizedKey = String.format("%s.%s", name, locale);
			if (this.json.has(localizedKey)) {
				return this.json.optJSONArray(localizedKey);
			}
			else {
				return this.json.optJSONArray(name);
			}
		}

		/**
		 * Unlike getObject, this returns null instead of throwing when neither the localized key
		 * nor the plain key exists.
		 */
		public LocalizedJson getObjectOrNull(String name) {
			String localizedKey = String.format("%s.%s", name, locale);
			if (this.json.has(localizedKey)) {
				return new LocalizedJson(this.json.optJSONObject(localizedKey), locale);
			}
			else if (this.json.has(name)) {
				return new LocalizedJson(this.json.optJSONObject(name), locale);
			}	
			else {
				return null;
			}
		}
	};
	
	/**
	 * Any JSONException, for example a missing "app_info" object or an event without a required
	 * field, makes the whole result null, not just the bad part. Events are filtered here because
	 * the device's timezone and language are known at parse time.
	 */
	private VersionInfo parseVersionJson(String versionText) {
		VersionInfo info = new VersionInfo();
		String locale = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
		// Raw offset in seconds, without daylight saving: a UTC+9 zone gives 32400, which must
		// match an entry in an event's "timezone" array.
		int currentTimezone = TimeZone.getDefault().getRawOffset() / 1000;
		
		try {
			JSONObject json = new JSONObject(versionText);
			LocalizedJson localizedJson = new LocalizedJson(json, locale); 
			
			info.version = localizedJson.optInt("version", -1);
			info.notice = localizedJson.optString("notice", "");
			info.variant = localizedJson.optString("variant", "");
			
			LocalizedJson listDataObj = localizedJson.getObjectOrNull("listdata");
			if (listDataObj != null) {
				info.listUrl = listDataObj.optString("url", "");
				info.listChecksum = listDataObj.optString("checksum", "");
				info.listLocalPath = listDataObj.optString("localpath", "");
			}
			
			// getObject throws when "app_info" is absent, so the whole parse fails.
			LocalizedJson appInfoObj = localizedJson.getObject("app_info");
			info.appNotice = appInfoObj.optString("notice", "");
			info.latestAppVersion = appInfoObj.optDouble("version", -1.0f);
			// Only the integer 1 turns forced update on; 0, a missing key or any other number
			// leave it off.
			info.forceUpdate = appInfoObj.optInt("force_update", 0) == 1;
			info.appUpdateUrl = appInfoObj.optString("update_url", "");
			info.actionLogCountPerOnce = appInfoObj.optInt("action_log_cnt_per_once", 0);
			
			// app_info 를 먼저 parsing 하고 이벤트 필터링에 app_info 를 사용해야 하기 때문에 
			// 이벤트는 여기에서 필터링 한다.

			info.events = null;
			JSONArray eventsArray = localizedJson.optJsonArray("event");
			if (eventsArray != null) {
				ArrayList<PopupEvent> events = new ArrayList<PopupEvent>();
				for (int i = 0; i < eventsArray.length(); ++i) {
					LocalizedJson eventObj = new LocalizedJson(eventsArray.getJSONObject(i), locale);
					
					PopupEvent event = new PopupEvent();

					// 없으면 만족
					// 있으면 만족? -> 1

					int count = 0;

					// timezone 조건
					JSONArray timezoneArray = eventObj.optJsonArray("timezone");
					boolean fitTimezone = true;
					// A missing array means no restriction; a present array must contain the
					// device's offset exactly.
					if (timezoneArray != null) {
						fitTimezone = false;
						for (int j = 0; j < timezoneArray.length(); ++j) {
							int timezone = timezoneArray.getInt(j);
							if (timezone == currentTimezone) {
								fitTimezone = true;
								break;
							}
						}
					}
					count += fitTimezone ? 1 : 0;

					// language 조건
					JSONArray localeArray = eventObj.optJsonArray("language");
					boolean fitLocale = true;
					if (localeArray != null) {
						fitLocale = false;
						for (int j = 0; j < localeArray.length(); ++j) {
							String lang = localeArray.getString(j);
							// Compared ignoring case against the device language, so "KO" matches
							// locale "ko".
							if (lang.compareToIgnoreCase(locale) == 0) {
								fitLocale = true;
								break;
							}
						}
					}
					count += fitLocale ? 1 : 0;
					
					if (count != 2) {
						continue;
					}

					// A fresh event replaces the one made before filtering, so every kept event
					// starts with empty fields.
					event = new PopupEvent();
					event.eventId = eventObj.getString("event_id");
					event.startDate = eventObj.getString("start_date");
					event.endDate = eventObj.getString("end_date");
					event.url = eventObj.optString("url", "");
					event.openInApp = eventObj.optBoolean("url_in_app", false /*기본값은 외부 앱으로 가게*/);
					
					// Defaults used when "condition" is absent: no scheme, so the install check is
					// skipped, and both paid and free users see the event.
					event.scheme = null;
					event.installedCondition = "not";
					event.runInstalledApp = false;
					event.paidCondition = "both";
					
					LocalizedJson conditionObj = eventObj.getObjectOrNull("condition");
					if (conditionObj != null) {
						event.scheme = conditionObj.optString("check_scheme", null);
						event.installedCondition = conditionObj.optString("installed", "not");
						event.runInstalledApp = conditionObj.optBoolean("run_installed_app", false);
						event.paidCondition = conditionObj.optString("paid", "both");
					}
					
					LocalizedJson dialogObj = eventObj.getObject("dialog");
					String dtype = dialogObj.getString("type");
					event.dialog = new DialogContent();
					// Any type other than "image", compared ignoring case, builds a text alert
					// dialog.
					if (dtype.compareToIgnoreCase("image") == 0) {
						event.dialog.type = DialogType.Image;
						
						LocalizedJson imageObj = dialogObj.getObject("image");
						event.dialog.imageLocalPath = imageObj.getString("localpath");
						event.dialog.imageChecksum = imageObj.getString("checksum");
						event.dialog.imageUrl = imageObj.getString("url");
						
						JSONArray okRect = dialogObj.optJsonArray("ok_rect");
						JSONArray closeRect = dialogObj.getJsonArray("close_rect");
						
						if (okRect != null) {
							// For example, [10, 20, 100, 50] becomes Rect(10, 20, 110, 70), with
							// the width and height added to the left and top.
							event.dialog.okRect = new Rect(okRect.getInt(0), okRect.getInt(1), okRect.getInt(0) + okRect.getInt(2), okRect.getInt(1) + okRect.getInt(3));
						}
						event.dialog.closeRect = new Rect(closeRect.getInt(0), closeRect.getInt(1), closeRect.getInt(0) + closeRect.getInt(2), closeRect.getInt(1) + closeRect.getInt(3));
					} else {
						event.dialog.type = DialogType.Alert;
						event.dialog.title = dialogObj.getString("title");
						event.dialog.message = dialogObj.getString("message");
						// ok_btn is optional and close_btn required; createAlertDialog leaves out
						// the positive button when ok_btn is empty.
						event.dialog.okButtonText = dialogObj.optString("ok_btn", "");
						event.dialog.closeButtonText = dialogObj.getString("close_btn");
					}
					
					LocalizedJson exposeObj = eventObj.getObject("expose");
					String etype = exposeObj.getString("type");
					
					// Matched ignoring case; a type that matches none of the three leaves
					// exposeType null.
					if (etype.compareToIgnoreCase("period") == 0) {
						event.exposeType = ExposeType.Period;
					}
					else if (etype.compareToIgnoreCase("times") == 0) {
						event.exposeType = ExposeType.Times;
					}
					else if (etype.compareToIgnoreCase("until_ok") == 0) {
						event.exposeType = ExposeType.UntilOk;
					}
					event.exposeValue = exposeObj.getInt("value");
					
					events.add(event);
					
				}
				info.events = events; 
			}
		} catch (JSONException e) {
			info = null;
		}
		
		return info;
	}	

	/**
	 * Creates the instance on the first call and returns the same one on every later call.
	 */
	public static Patcher getInstance() {
		if (instance == null) {
			instance = new Patcher();
		}
		return instance;
	}
	 
	/**
	 * Gets the first chance at showing a popup; setting handled to true makes showPopup return
	 * result without showing any server event.
	 */
	public interface PopupHandler {
		void onShowPopup(PopupContext context);
	}

	public static class PopupContext {
		public Activity activity;
		public ViewGroup container;
		public boolean handled = false;
		public boolean result = true;
	}

	public interface FallbackListener {
		void onFallback();
	}
	
	public interface StartListener {
		void onStart();
	}

	/**
	 * Called from StateDiffList with the latest and previous list data strings; it may add items
	 * to the plan and removed files to delete. Afterwards this path queues image events and moves
	 * on to downloading.
	 */
	public interface ListCallback {
		Boolean onList(String latestData, String prevData, DownloadPlan plan);
	}
	
	/**
	 * Used instead of ListCallback when set. StateDiffList posts no next state after it, so the
	 * app has to advance, for example by calling queueImageDownloads.
	 */
	public interface ListHandler {
		boolean handle(String latestData, String prevData, DownloadPlan plan);
	}

	/**
	 * Used when setUseCustomListHandler(true) is set; it gets no plan, and the state machine stays
	 * in StateDiffList unless the app moves it on.
	 */
	public interface CustomListHandler {
		boolean handle(String latestData, String prevData);
	}

	public interface ProgressListener {
		void onProgress(int completed, int max);
	}

	public interface ClickListener {
		void onClicked(boolean ok);
	};

	/**
	 * With null data the cached list file at versionInfo.listLocalPath is read instead. A leading
	 * U+FEFF byte-order mark (char 65279) is removed so that the JSON parser sees "{" first.
	 */
	public String decodeListText(byte[] data) {
		String listText = null;
		 
		if (data != null) {
			listText = new String(data);
		}
		else {
			listText = FileUtil.readUtf8Text(FileUtil.getInternalFile(versionInfo.listLocalPath));
		}
		
		if (!TextUtils.isEmpty(listText)) {
			if (listText.charAt(0) == 65279) {	// BOM을 제거한다.
				listText = listText.substring(1);
			}		
		}
		return listText;
	}
	
	private static final String LOG_TAG = "sspatcher";
	private static final String versionFileName = "version.json";
	
	private static Patcher instance = null;
	private String updateUrl = null;
	/**
	 * Set after the matching runnable is posted, so it records the last requested state, not the
	 * last finished one.
	 */
	private PatchState state = PatchState.StateNone;
	private Application app = null;
	private Activity activity = null;
	private String cmsId = null;
	private String marketTarget = null;
	/**
	 * Every state step and the download-finish shutdown run on the main thread through this
	 * handler.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private VersionInfo versionInfo = null;
	private ListConfig prevListConfig = null;
	private ListConfig latestListConfig = null;
	private StartListener startListener = null;
	private ListCallback listCallback = null;
	private FallbackListener fallbackListener = null;
	private PopupHandler popupHandler = null;
	private ClickListener clickListener = null;
	private ListHandler listHandler = null;
	private DownloadPlan downloadPlan = null;
	private ProgressListener progressListener = null;
	/**
	 * When false, an existing local list file is reused without comparing its hash.
	 */
	private boolean checksumEnabled = true;
	private boolean showProgressDialog = true;
	private ProgressDialog progressDialog = null;
	/**
	 * Installed version as a double from startWithCms, e.g. "1.2.3" becomes 1.23; compared after
	 * multiplying by 1000.
	 */
	private double appVersion = 0.0f;
	private EventDbHelper dbHelper = null;
	private boolean suppressErrorDialog = false;
	private boolean checkNoticeOnStart = true;
	private boolean noticeShown = false;

	private ProgressStyle progressStyle = ProgressStyle.ProgressBarType;
	private boolean useThreadPool = true;
	
	private CustomListHandler customListHandler = null;
	private boolean useCustomListHandler = false;
	
	/**
	 * Epoch milliseconds of the first launch, kept in preferences by initFirstLaunchTime and used
	 * for the six-hour airplane-mode hold.
	 */
	private long firstLaunchTime = 0L;
	private boolean airplaneModeOn = false;
	private long startTime = System.currentTimeMillis();
	
	/**
	 * The dimmed overlay holding the current image popup, or null when none is shown;
	 * removePopupView clears it.
	 */
	private RelativeLayout popupLayout = null;

	private Patcher() {
	}
	
	/**
	 * Only the horizontal bar style shows counts; the spinner keeps its "check update" message.
	 */
	private void updateProgress(int current, int max) {
		if (this.progressDialog != null && this.progressStyle == ProgressStyle.ProgressBarType) {
			progressDialog.setMessage(app.getString(ResourceIds.StringIds.sspatcher_patcher_updating_now));
			progressDialog.setMax(max);
			progressDialog.setProgress(current);
		}
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null) {
			return false;
		}
		return netInfo.isConnected();
	}
	
	/**
	 * Wi-Fi maps to Wifi, and any mobile connection with a known subtype maps to ThreeG regardless
	 * of generation. Other connection types, or a mobile connection with an unknown subtype, give
	 * None.
	 */
	public static NetworkType getNetworkType(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return NetworkType.None;
		}
		
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			return NetworkType.None;
		}
		
		int type = activeNetInfo.getType();
		int subType = activeNetInfo.getSubtype();
		
		if (type == ConnectivityManager.TYPE_WIFI) {
			return NetworkType.Wifi;
		}
		else if (type == ConnectivityManager.TYPE_MOBILE && subType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			return NetworkType.ThreeG;
		}
		
		return NetworkType.None;
	}

	/**
	 * The first launch time is written only once. When the skipped-first-check flag already
	 * exists, the time is set one day earlier, so the six-hour airplane-mode hold in shouldShow
	 * has already passed.
	 */
	private void initFirstLaunchTime() {
		SharedPreferences prefs = this.getPrefs();
		if (!prefs.contains("info_first_launched_time_millis")) {
			firstLaunchTime = System.currentTimeMillis();
			if (prefs.contains("flag_skipped_first_check_event")) {
				// 첫 이벤트 체크를 건너뛴 적이 있으면 하루 앞당긴다.
				firstLaunchTime -= DateUtils.DAY_IN_MILLIS;
			}
			SharedPreferences.Editor e = prefs.edit();
			e.putLong("info_first_launched_time_millis", firstLaunchTime);
			e.apply();
		}
		else {
			firstLaunchTime = prefs.getLong("info_first_launched_time_millis", System.currentTimeMillis());
		}
	}
	
	private SharedPreferences getPrefs() {
		return this.app.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
	}

	/**
	 * The positive button exists only when OK text was given. OK calls event.onOk, tells the click
	 * listener true and opens the URL with a referrer added. Because the intent is started from
	 * the application context, FLAG_ACTIVITY_NEW_TASK is set. Close and back-cancel both call
	 * onClose and report false.
	 */
	public Dialog createAlertDialog(PopupEvent event) {
		final String url = event.url;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this.activity);
		dlg.setMessage(event.dialog.message);

		dlg.setTitle(event.dialog.title);
		if (!TextUtils.isEmpty(event.dialog.okButtonText)) {
			dlg.setPositiveButton(event.dialog.okButtonText, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					event.onOk();
					if (Patcher.this.clickListener != null) {
						Patcher.this.clickListener.onClicked(true);
					}
					if (!TextUtils.isEmpty(url)) {
						String targetUrl = appendReferrer(app, url, event);
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(targetUrl));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						app.startActivity(intent);
					}
				}
			});
		}
		if (!TextUtils.isEmpty(event.dialog.closeButtonText)) {
			dlg.setNegativeButton(event.dialog.closeButtonText, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.debug(LOG_TAG, "close");
					event.onClose();
					if (Patcher.this.clickListener != null) {
						Patcher.this.clickListener.onClicked(false);
					}
				}
			});
		}
		dlg.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Logger.debug(LOG_TAG, "cancel");
				event.onClose();
				if (Patcher.this.clickListener != null) {
					Patcher.this.clickListener.onClicked(false);
				}
			}
		});
		return dlg.create();
	}
	
	public final VersionInfo getVersionInfo() {
		return this.versionInfo;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Must run before start and retryCheck: it gives the app context to the context holder and
	 * creates the database helper used by getDatabase.
	 */
	public void setApplication(Application app) {
		this.app = app;
		AppContextHolder.init(this.app);
		dbHelper = new EventDbHelper(this.app);
	}

	/**
	 * Moves focus back to the view saved in the overlay's tag, then hides, empties and detaches
	 * the overlay. It uses its real parent when it has one and the given container otherwise. With
	 * no overlay this only sets the field to null.
	 */
	public void removePopupView(ViewGroup container) {
		if (popupLayout != null) {
			Object tag = popupLayout.getTag();
			if (tag != null && tag instanceof View) {
				try {
					((View) tag).requestFocus();
				} catch (Throwable e) {
					Log.e(LOG_TAG, "", e);
				}
			}
			popupLayout.setVisibility(View.GONE);
			popupLayout.removeAllViews();
			
			ViewGroup parent = (ViewGroup)popupLayout.getParent();
			if (parent != null) {
				parent.removeView(popupLayout);
			} else {
				container.removeView(popupLayout);
			}
		}
		
		popupLayout = null;
	}
	
	public void setShowProgressDialog(Boolean enable) {
		showProgressDialog = enable;
	}
	
	public void start(String cmsId, String marketTarget) {
		this.startWithCms(cmsId, marketTarget, null);
	}

	/**
	 * Sets up logging, parses the installed version name and builds the version-file URL from the
	 * CMS id and the resolved variant; the check itself starts only when retryCheck is called.
	 */
	public void startWithCms(String cmsId, String marketTarget, String versionIdsString) {
		Logger.debug(LOG_TAG, String.format("CMSID:%s", cmsId));
		this.cmsId = cmsId;
		this.marketTarget = marketTarget;
		
		WebLogger.getInstance().initialize(this.app, cmsId, marketTarget, versionIdsString);
		
		// app version check
		String versionName = "0.0";
		try {
			PackageInfo packageInfo = this.app.getPackageManager().getPackageInfo(this.app.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(LOG_TAG, e.getMessage());
		}

		try {
			this.appVersion = Double.valueOf(versionName);
		} catch (NumberFormatException e) {
			this.appVersion = 0.0;
		}
		// A name like "1.2.3" fails Double.valueOf. Here pos1 is 1 and pos2 is 3, so "1" and "23"
		// join into 1.23. A name with only one separator after the comma swap, such as "1,5", has
		// pos1 equal to pos2 and stays 0.0.
		if (this.appVersion == 0.0) {
			try {
				versionName = versionName.replace(",", ".");
				int pos1 = versionName.indexOf(".");
				int pos2 = versionName.lastIndexOf(".");
				if (pos1>0 && pos2>0 && pos1!=pos2) {
					String version1 = versionName.substring(0, pos1);
					String version2 = versionName.substring(pos1).replace(".", "");
					this.appVersion = Double.valueOf(version1 + "." + version2);
				}
			} catch (Exception e) {
			}
		}
		
		this.updateUrl = String.format("http://fs.cdn.example/app/version/%s_%s",
				cmsId,
				WebLogger.getInstance().resolveVariant("unknown"));
	}

	public void setListHandler(ListHandler handler) {
		this.listHandler = handler;
	}
	
	public void setCustomListHandler(CustomListHandler handler) {
		this.customListHandler = handler;
	}
	
	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}
	
	public void setClickListener(ClickListener listener) {
		this.clickListener = listener;
	}

	public void setFallbackListener(FallbackListener listener) {
		this.fallbackListener = listener;
	}

	public void setStartListener(StartListener listener) {
		this.startListener = listener;
	}
	
	/**
	 * Each case posts its work to the main-thread handler instead of running it now, so a step
	 * that calls changeState returns first and the next step runs on a later turn of the message
	 * loop.
	 */
	void changeState(PatchState newState) {
		switch (newState) {
		case StateBegin:
			handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog needs the activity from setActivity; the bar style
                    // starts at 0 of 1, and StateDiffList sets it to 1.
                    if(showProgressDialog) {
						if (progressStyle == ProgressStyle.SpinType) {
							progressDialog = new ProgressDialog(activity);
							progressDialog.setMessage(app.getString(ResourceIds.StringIds.sspatcher_check_update));
						}
						else if(progressStyle == ProgressStyle.ProgressBarType) {
							progressDialog = new ProgressDialog(activity);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressDialog.setMax(1);
							progressDialog.setProgress(0);
							progressDialog.setMessage(app.getString(ResourceIds.StringIds.sspatcher_check_update));
						}
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
					}
					changeState(PatchState.StateCheckAirplainMode);
                }
            });

			break;
        // This step performs no check; it only passes control on to the network check.
        case StateCheckAirplainMode:
            handler.post(new Runnable() {
                @Override
                public void run() {
                    changeState(PatchState.StateCheckNetwork);
                }
            });

            break;
		case StateCheckNetwork:
			handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isNetworkAvailable()) {
                        changeState(PatchState.StateEnd);
                    }
                    else {
                        changeState(PatchState.StateDownloadVersion);
                    }
                }
            });

			break;
		case StateDownloadVersion:
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The cached version.json is loaded first so that versionInfo holds the last
					// known data; with no cache the fallback listener is told, which happens on a
					// first run.
					String versionText = FileUtil.readUtf8Text(FileUtil.getInternalFile(versionFileName));
					
					VersionInfo info = null;
					if (!TextUtils.isEmpty(versionText)) {
						info = parseVersionJson(versionText);
					} else {
						if (Patcher.this.fallbackListener != null) {
							fallbackListener.onFallback();
						}
					}
					
					versionInfo = info;

					DownloadTask task = new DownloadTask(updateUrl);
					Logger.debug(LOG_TAG, String.format("StateDownLoadVersion:%s", updateUrl));
					task.setListener(new DownloadTask.ResultCallback() {

						@Override
						public void onResult(int resultCode, Boolean success, Boolean shouldRetry) {
							// On a failed or retry-needed download the cached data is dropped too;
							// StateEnd reloads it from the version.json file.
							if (shouldRetry || !success) {
								versionInfo = null;
								changeState(PatchState.StateEnd);
								return;
							}
							
							if (success && (resultCode == HttpURLConnection.HTTP_OK)) {
								final String versionText = task.getText();
								VersionInfo info = parseVersionJson(versionText);
								
								if (info == null) {
									changeState(PatchState.StateEnd);
									return;
								}
								
								// A server file without "version" is not cached and ends the
								// check; otherwise the raw text replaces the cache.
								if (info.version != -1) {
									versionInfo = info;
									FileUtil.writeText(FileUtil.getInternalFile(versionFileName), versionText);
									
									// The list step runs only when the version is non-zero and the
									// installed app is at least the latest version. For example,
									// app 1.23 (1230) against latest 1.3 (1300) skips to StateEnd,
									// where the update notice is offered.
									if (info.version != 0 && ((int)(appVersion * 1000) >= (int)(info.latestAppVersion * 1000))) {
										changeState(PatchState.StateDownloadList);
									} else {
										changeState(PatchState.StateEnd);
									}
								}
								else {
									changeState(PatchState.StateEnd);
								}
							}
						}
					});
					task.execute(ExecutorPool.getExecutor());
				}
				
			});
			break;
		case StateDownloadList:
			handler.post(new Runnable() {

				@Override
				public void run() {
                    if(versionInfo == null) {
                        return;
                    }

					// The server checksum is trimmed and lowercased and then compared ignoring
					// case with the hash of the cached list file.
					String path = versionInfo.listLocalPath;
					String serverCS = versionInfo.listChecksum.trim().toLowerCase(Locale.US);
					File f = FileUtil.getInternalFile(path);
					
					Boolean skip = false;
					if (f.exists()) {
						if (!checksumEnabled) {
							skip= true;
						} else {
							String localCS = FileUtil.computeFileHash(f);
							skip = serverCS.equalsIgnoreCase(localCS);
						}
					}
					
					Boolean hasError = false;
					ListConfig localListConfig = new ListConfig();
					
					if (skip) {
						String listText = decodeListText(null);
						if (!TextUtils.isEmpty(listText)) {
							try {
								JSONObject json = new JSONObject(listText);
								localListConfig.version = json.optInt("version", -1);
								localListConfig.data = json.optString("data", "");
							} catch (JSONException e) {
								Logger.debug(LOG_TAG, e.toString());
								hasError = true;
							}
						} else {
							hasError = true;
						}
					}
					// The previous config holds the cached list only when the download is skipped;
					// when a new list is downloaded it is an empty config with version -1 and data
					// "".
					prevListConfig = localListConfig;
                    
					// With no list URL the local config, which may be empty, is used as the latest
					// one and nothing is downloaded.
					if ((skip && !hasError) || TextUtils.isEmpty(versionInfo.listUrl)) {
						latestListConfig = localListConfig;
						changeState(PatchState.StateDiffList);
					}
					else {
						DownloadTask task = new DownloadTask(versionInfo.listUrl);
                    	task.setMaxRetries(3);
						task.setListener(new DownloadTask.ResultCallback() {
    
							@Override
							public void onResult(int resultCode, Boolean success, Boolean shouldRetry) {
								if (shouldRetry || !success) {
									changeState(PatchState.StateEnd);
									return;
								}
								
								if (success && resultCode == HttpURLConnection.HTTP_OK) {
									String listText = decodeListText(task.getData());
									
									Boolean hasError = false;
									ListConfig listConfig = new ListConfig();
									
									try {
										JSONObject json = new JSONObject(listText);
										listConfig.version = json.optInt("version", -1);
										listConfig.data = json.optString("data", "");
									} catch (JSONException e) {
										Logger.debug(LOG_TAG, e.toString());
										hasError = true;
									}

									if(hasError) {
									    Log.d(LOG_TAG, "Update files are not found.");
									    changeState(PatchState.StateEnd);
									    return;
                                    }

									
									// A list without "version" is neither saved nor used; the
									// check ends.
									if (listConfig.version != -1) {
										latestListConfig = listConfig;
										FileUtil.writeText(FileUtil.getInternalFile(versionInfo.listLocalPath), listText);
										changeState(PatchState.StateDiffList);
									}
									else {
										changeState(PatchState.StateEnd);
									}
								}
							}
						});
						task.execute(ExecutorPool.getExecutor());
					}
				}
				
			});
			
			
			break;
		case StateDiffList:	
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The plan is cleared here so that a retry does not repeat or miscount items
					// from an earlier run.
					downloadPlan.completedCount = 0;
					downloadPlan.downloadItems.clear();
					downloadPlan.removedFiles.clear();

					if(useCustomListHandler) {
						if(customListHandler != null) {
							if(progressDialog != null && progressStyle == ProgressStyle.ProgressBarType) {
								// Fills the progress bar, whose maximum is 1 since StateBegin,
								// before the handler runs.
								progressDialog.setProgress(1);
							}
							customListHandler.handle(latestListConfig.data, prevListConfig.data);
						}
					} else {
						if (listHandler != null) {
							if(progressDialog != null && progressStyle == ProgressStyle.ProgressBarType) {
								progressDialog.setProgress(1);
							}
							listHandler.handle(
									latestListConfig.data,
									prevListConfig.data,
									downloadPlan);
						}
						else {
							// Only this default path adds image-event downloads and advances to
							// the download step by itself.
							if (listCallback != null
									&& latestListConfig != null
									&& prevListConfig != null) {
								Logger.debug(LOG_TAG, "mLatestListConfig != null && mPrevListConfig != null");
								if (progressDialog != null && progressStyle == ProgressStyle.ProgressBarType) {
									progressDialog.setProgress(1);
								}
								listCallback.onList(latestListConfig.data, prevListConfig.data, downloadPlan);
							}

							// 여가까지 리스트 처리
							// 이후에 이벤트 처리

							if (versionInfo != null) {
								if (versionInfo.events != null) {
									for (PopupEvent event : versionInfo.events) {
										if (event.dialog.type == DialogType.Image) {
											if (event.dialog.imageUrl != null && event.dialog.imageLocalPath != null && event.dialog.imageChecksum != null) {
												downloadPlan.addItem(event.dialog.imageUrl, event.dialog.imageChecksum, event.dialog.imageLocalPath, true);
											}
										}
									}
								}
							}

							changeState(PatchState.StateCheckFileAndDownload);
						}
					}
				}
				
			});

			break;
		case StateCheckFileAndDownload:
			handler.post(new Runnable() {

				@Override
				public void run() {
					Logger.debug(LOG_TAG, String.format(Locale.US, "download list cnt(%d)", downloadPlan.downloadItems.size()));
					
					// Files named by the list callback are deleted before any download starts.
					for(String removeFile : downloadPlan.removedFiles) {
						Logger.debug(LOG_TAG, String.format("remove file(%s)", removeFile));
						FileUtil.getInternalFile(removeFile).delete();
					}
					
					updateProgress(0, downloadPlan.downloadItems.size());
					if (progressListener != null) {
						progressListener.onProgress(0, downloadPlan.downloadItems.size());
					}
					
					
					// On API 14 and above with useThreadPool set, a dedicated pool is created and
					// shut down once the last download finishes; otherwise the shared executor is
					// used and left running.
					boolean shouldShutdown = false; 
					if (useThreadPool && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						shouldShutdown = true;
					}
					
					ThreadPoolExecutor ex = null;
					if (shouldShutdown) {
						ex = new NamedThreadPoolExecutor();
					} else {
						ex = ExecutorPool.getExecutor();
					}
					
					final boolean shutdownWhenDone = shouldShutdown;
					final ThreadPoolExecutor pool = ex;
					for(final DownloadItem item : downloadPlan.downloadItems) {
						Boolean needToDownload = true;
                        final String path = item.localPath;
                        // A file whose hash matches the item checksum, ignoring case, counts as
                        // done without a download; an empty hash, such as for a missing file,
                        // leads to a download.
                        String cs = FileUtil.computeFileHash(FileUtil.getInternalFile(path));
                        if(!TextUtils.isEmpty(cs)) {
                            if(cs.toLowerCase(Locale.US).equals(item.checksum.toLowerCase(Locale.US))) {
                                Logger.debug(LOG_TAG, String.format("already downloaded(%s,%s,%s)", item.url, item.localPath, item.checksum));
                                needToDownload = false;
                                downloadPlan.completedCount++;
                                updateProgress(downloadPlan.completedCount, downloadPlan.downloadItems.size());
                                if (progressListener != null) {
                                    progressListener.onProgress(downloadPlan.completedCount, downloadPlan.downloadItems.size());
                                }
                            }
                            else {
                                if (item.deleteOld) {
                                    Logger.debug(LOG_TAG, String.format("old file. delete(%s,%s,%s)", item.url, item.localPath, item.checksum));
                                    FileUtil.getInternalFile(path).delete();
                                }
                            }
                        }
                        
                        if (needToDownload) {
                            DownloadTask task = new DownloadTask(item.url);
                            task.setListener(new DownloadTask.ResultCallback() {

                                @Override
                                public void onResult(int resultCode, Boolean success, Boolean shouldRetry) {
                                    Logger.debug(LOG_TAG, "Result: " + resultCode + " " + success + " " + shouldRetry + " " + String.format("download file (%s,%s,%s)", item.url, item.localPath, item.checksum));
                                    // The bytes are written and then hashed again; a file whose
                                    // hash does not match is deleted. A failed download still
                                    // counts as completed, so the plan can finish.
                                    if (success && resultCode == HttpURLConnection.HTTP_OK) {
                                        File f = FileUtil.getInternalFile(path);
                                        FileUtil.writeBytes(f, task.getData());
                                        
                                        String cs = FileUtil.computeFileHash(f);
                                        if(cs==null || !cs.equalsIgnoreCase(item.checksum)) {
                                            Logger.debug(LOG_TAG, String.format("download file but old. delete it (%s,%s,%s)", item.url, item.localPath, item.checksum));
                                            f.delete();
                                        }
                                    }
                                    downloadPlan.completedCount++;
                                    updateProgress(downloadPlan.completedCount, downloadPlan.downloadItems.size());
                                    if (progressListener != null) {
                                        progressListener.onProgress(downloadPlan.completedCount, downloadPlan.downloadItems.size());
                                    }
                                    // The callback that brings completedCount to the item count
                                    // ends the check; the pool shutdown is posted to the main
                                    // thread.
                                    if(downloadPlan.completedCount >= downloadPlan.downloadItems.size()) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (shutdownWhenDone) {
													pool.shutdown();
                                                }
                                            }
                                        });
                                        Logger.debug(LOG_TAG, "download finish");
                                        changeState(PatchState.StateEnd);
                                    }
                                }
                            });
                            task.execute(ex);
                        }
					}
					
					// Handles a plan with no items, or with every item already current: no task
					// was started, so the end is triggered here.
					if(downloadPlan.completedCount >= downloadPlan.downloadItems.size()) {
						Logger.debug(LOG_TAG, "download finish");
						changeState(PatchState.StateEnd);
					}
				}
				
			});
			
			break;
		case StateEnd:
			handler.post(new Runnable() {

				@Override
				public void run() {
					// After a failed download versionInfo was cleared, so the cached version.json
					// is loaded again; a list config missing at this point is also read from the
					// cached list file.
					if (versionInfo == null) {
						String versionText = FileUtil.readUtf8Text(FileUtil.getInternalFile(versionFileName));
						if (!TextUtils.isEmpty(versionText)) {
							VersionInfo info = parseVersionJson(versionText);
							if (info != null) {
								versionInfo = info;
							}
						}
					}

					if (versionInfo != null) {
						if (latestListConfig == null) {
							latestListConfig = new ListConfig();

							String listText = FileUtil.readUtf8Text(FileUtil.getInternalFile(versionInfo.listLocalPath));
							if (!TextUtils.isEmpty(listText)) {
								try {
									JSONObject json = new JSONObject(listText);
									latestListConfig.version = json.optInt("version", -1);
									latestListConfig.data = json.optString("data", "");

								} catch(JSONException e) {
									Logger.debug(LOG_TAG, e.toString());
								}
							}
						}
					}

					if (progressDialog != null) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
							Logger.errorWithThrowable(LOG_TAG, "", e);
						}
						progressDialog = null;
					}

					// The retry button restarts the whole check through retryCheck; exit and
					// back-cancel both end the process through exitApp.
					if (!suppressErrorDialog && (versionInfo == null || !TextUtils.isEmpty(versionInfo.listUrl) && latestListConfig == null)) {
						// 실패했습니다.
						AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
						dlg.setMessage(ResourceIds.StringIds.sspatcher_fatal_failed_to_connect_to_server);
						dlg.setTitle(ResourceIds.StringIds.sspatcher_fatal_dlg_title);
						dlg.setPositiveButton(ResourceIds.StringIds.sspatcher_dlg_retry, new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								retryCheck();
							}
						});
						dlg.setNegativeButton(ResourceIds.StringIds.sspatcher_dlg_exit, new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								exitApp(activity);
							}
						});
						dlg.setOnCancelListener(new OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								exitApp(activity);
							}
						});

						WebLogger.getInstance().logEvent("patcher_error", "msg", "first_connection_failed");
						dlg.show();
					}
					else if (versionInfo != null) {
						// On success the start is logged. A forced update notice returns false
						// from showUpdateNotice, which keeps the StartListener from being called.
						boolean paid = PrefUtil.isPaidUser(app);
						WebLogger.getInstance().logEvent("start_app", "pu", paid?"y":"n");
						WebLogger.getInstance().reportUbidOnce();
						WebLogger.getInstance().setSendThreshold(1);

						boolean shouldContinue = true;
						if (checkNoticeOnStart) {
							shouldContinue = showUpdateNotice(activity);
						}

						if (startListener != null && shouldContinue) {
							startListener.onStart();
						}
					}
				}

			});

			break;
        case StateNone:
            break;
		}
		this.state = newState;
	}
	
	public void setSuppressErrorDialog(boolean suppress) {
		suppressErrorDialog = suppress;
	}

	/**
	 * Shows at most one popup: the first event, in list order, that passes shouldShow. Alerts are
	 * shown as dialogs; image events become a dimmed overlay added to the parent. Returns true
	 * when something was shown, or the popup handler's result when it handled the call.
	 */
	public boolean showPopup(ViewGroup parent, boolean forced) {
		if (versionInfo == null) {
			return false;
		}
		
		if (versionInfo.events == null) {
			return false;
		}
		
		if (parent == null) {
			// With no parent given, the overlay goes into the activity window's root view.
			parent = (ViewGroup) this.activity.getWindow().getDecorView().getRootView();
		}
		
		// Any earlier overlay is removed first, so only one image popup is attached at a time.
		removePopupView(parent);
		
		if (popupHandler != null) {
			try {
				PopupContext context = new PopupContext();
				context.activity = activity;
				context.container = parent;
				this.popupHandler.onShowPopup(context);
				if (context.handled) {
					return context.result;
				}
			}
			catch (Throwable e) {
				Logger.errorWithThrowable(LOG_TAG, "", e);
			}
		}
		
		ArrayList<PopupEvent> events = versionInfo.events;

		PopupEvent linkedEvent = findLinkedPopup(System.currentTimeMillis());
		if (linkedEvent != null) {
			// A linked event replaces the whole list and is shown forced, skipping the airplane
			// hold and exposure history but not the date and condition checks.
			events = new ArrayList<PopupEvent>(1);
			events.add(linkedEvent);
			forced = true;
		}
		
		// 이벤트가 성공적으로 발생시
		boolean recordExposure = linkedEvent == null;
		boolean showed = false;
		
		long logClickTime = System.currentTimeMillis();
		
		// 여기에서 이벤트를 로그하자.
		for (PopupEvent event : events) {
			if (event.shouldShow(logClickTime, forced)) {
				if (event.dialog.type == DialogType.Alert) {
					Dialog dialog = createAlertDialog(event);
					dialog.show();
				} else {
					DefaultImagePopupView view = createPopupView(event);
					// When the image file is missing or cannot be decoded, the next event is
					// tried.
					if (view == null) {
						continue;
					}
					
					final ViewGroup container = parent;
					if (event.dialog.okRect != null) {
						final String url = event.url;
						view.addClickArea(event.dialog.okRect, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								event.onOk();
								removePopupView(container);
								if (Patcher.this.clickListener != null) {
									Patcher.this.clickListener.onClicked(true);
								}

								if (!TextUtils.isEmpty(url)) {
									String targetUrl = appendReferrer(app, url, event);
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									app.startActivity(intent);
								}
							}
						});
					}
					if (event.dialog.closeRect != null) {
						view.addClickArea(event.dialog.closeRect, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								event.onClose();
								removePopupView(container);
								if (Patcher.this.clickListener != null) {
									Patcher.this.clickListener.onClicked(false);
								}
							}
						});
					}

                    View prevFocused = activity.getCurrentFocus();

					popupLayout = new RelativeLayout(activity);
					// Alpha 175 out of 255 darkens the screen behind the centred image.
					popupLayout.setBackgroundColor(Color.argb(175, 0, 0, 0));
					
					RelativeLayout.LayoutParams plp = (RelativeLayout.LayoutParams) view.getLayoutParams();
					plp.addRule(RelativeLayout.CENTER_IN_PARENT);

					popupLayout.addView(view, plp);
					parent.addView(popupLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							
					
					popupLayout.setFocusableInTouchMode(true);
					popupLayout.setFocusable(true);
					popupLayout.requestFocus();

					// The view that had focus before the overlay is saved in the tag so that
					// removePopupView can give focus back to it.
					popupLayout.setTag(prevFocused);
					
					// An empty click listener makes the overlay clickable, so taps on the dimmed
					// area do not reach the views behind it.
					popupLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
						}
					});
					
					popupLayout.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
							// Back is consumed on both key-down and key-up so it never reaches the
							// activity; only key-up closes the popup.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
									event.onClose();
									removePopupView(container);
									if (Patcher.this.clickListener != null) {
										Patcher.this.clickListener.onClicked(false);
									}
								}
								return true;
							} else {
								return false;
							}
						}
					});
				}
				// 결과 트랙킹
				event.recordExposure(recordExposure);
				showed = true;
				break;
			}
		}

		return showed;
	}
	
	/**
	 * Returns null when the cached image file does not exist or decoding throws; the bitmap is
	 * loaded at full size from internal storage.
	 */
	public DefaultImagePopupView createPopupView(PopupEvent event) {
		File imageFile = FileUtil.getInternalFile(event.dialog.imageLocalPath);
		if (!imageFile.exists()) {
			return null;
		}
		
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		} catch (Throwable e) {
			Logger.errorWithThrowable(LOG_TAG, "", e);
			return null;
		}
		
		return new DefaultImagePopupView(this.activity, bitmap);
	}
	
	public final ListConfig getLatestListConfig() {
		return this.latestListConfig;
	}

	public void setUseCustomListHandler(boolean use) {
		this.useCustomListHandler = use;
	}
	
	/**
	 * Compares the installed version with the server's latest, both multiplied by 1000. When the
	 * app is older and the update is forced, or a list URL exists with no list config, an
	 * update-only dialog is shown; dismissing it exits the app and the method returns false. When
	 * it is older and not forced, an update/cancel dialog is shown. Any general notice is then
	 * shown as well. Otherwise the result is true.
	 */
	public boolean showUpdateNotice(Activity activity) {
		if (versionInfo != null) {
			String versionName = "0.0";
			try {
	        	PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (Exception e) {
			}

			// For a name like "1.2.3" Double.valueOf fails and the value converted in startWithCms
			// (1.23) is used.
			double version = appVersion;
			try {
				version = Double.valueOf(versionName);
			} catch (NumberFormatException e) {
				// "1.2.3" 형태는 startWithCms에서 변환한 값을 사용한다.
			}
			int appVersionCode = (int)(version * 1000);
			int serverVersionCode = (int)(versionInfo.latestAppVersion * 1000);
			if (appVersionCode < serverVersionCode) {
				if (versionInfo.forceUpdate || (!TextUtils.isEmpty(versionInfo.listUrl) && latestListConfig == null)) {
					AlertDialog dlg = new AlertDialog.Builder(activity)
					.setTitle(ResourceIds.StringIds.sspatcher_notice_dlg_title)
					.setMessage(versionInfo.appNotice)
					.setPositiveButton(ResourceIds.StringIds.sspatcher_dlg_update, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							WebLogger.getInstance().logEvent("patcher_update", "button", "ok");
							moveToStore();
						}
					})
					.setCancelable(true)
					.setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							WebLogger.getInstance().logEvent("patcher_update", "button", "cancel");
						}
					})
					.create();
					dlg.setOnDismissListener(new OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							exitApp(activity);
						}
					});
					dlg.show();	
					
					this.noticeShown = true;
					
					return false;
					
				} else if (!versionInfo.forceUpdate){
					AlertDialog dlg = new AlertDialog.Builder(activity)
					.setTitle(ResourceIds.StringIds.sspatcher_notice_dlg_title)
					.setMessage(versionInfo.appNotice)
					.setPositiveButton(ResourceIds.StringIds.sspatcher_dlg_update, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							WebLogger.getInstance().logEvent("patcher_update", "button", "ok");
							moveToStore();
						}
					})
					.setNegativeButton(ResourceIds.StringIds.sspatcher_dlg_cancel, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							WebLogger.getInstance().logEvent("patcher_update", "button", "cancel");
						}
					})
					.setCancelable(true)
					.show();
					
					this.noticeShown = false;
				}
			}
			if (!TextUtils.isEmpty(versionInfo.notice)) {
				AlertDialog dlg = new AlertDialog.Builder(activity)
				.setTitle(ResourceIds.StringIds.sspatcher_notice_dlg_title)
				.setMessage(versionInfo.notice)
				.setPositiveButton(ResourceIds.StringIds.sspatcher_dlg_confirm, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
				
				this.noticeShown = true;
			}
		}

		return true;
	}
	
	public boolean isNetworkAvailable() {
		return isNetworkConnected(this.app);
	}
	
	public NetworkType getNetworkState() {
		return getNetworkType(this.app);
	}

	public boolean showPopups(final ViewGroup parent) {
		return showPopup(parent, false);
	}
	
	/**
	 * The store id comes from the CMS id. Ids 2 to 5 pass the package name, any other nonzero id
	 * passes marketTarget, and 0 only logs an error. When no store could be opened, an error event
	 * is logged.
	 */
	public void moveToStore() {
		String packageName = this.app.getPackageName();
		
		boolean success = false;
		int storeId = StoreLauncher.detectStoreId(this.cmsId);
		
		if (storeId != 0) {
			switch (storeId) {
			case 2:
			case 3:
			case 4:
			case 5:
				success = StoreLauncher.launchStore(this.app, storeId, packageName, true, false);
				break;
			default:
				success = StoreLauncher.launchStore(this.app, storeId, this.marketTarget, true, false);
				break;
			}
		}
		else {
			Log.e(LOG_TAG, "moveToAppStore findMarketFromCMSID return NONE");
		}
		
		if (!success) {
			WebLogger.getInstance().logEvent("patcher_error", "msg", "update_method_unsupported");
		}
	}
	
	public void setCheckNoticeOnStart(boolean enabled) {
		this.checkNoticeOnStart = enabled;
	}

	/**
	 * Sends the task to the back and finishes the activity before killing the process, so the
	 * activity closes first.
	 */
	public void exitApp(Context context) {
		if (activity != null) {
			activity.moveTaskToBack(true);
			activity.finish();
			activity = null;	
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Requires setApplication and startWithCms, because it needs app and updateUrl. It resets the
	 * plan and launch-time data and then runs the whole check from StateBegin; it is also the
	 * retry action of the failure dialog.
	 */
	public void retryCheck() {
		if (this.app == null) {
			Logger.debug(LOG_TAG, "application not set");
			return;
		}
		
		if (this.updateUrl == null) {
			Logger.debug(LOG_TAG, "url not set");
			return;
		}

		
		this.noticeShown = false;
		this.downloadPlan = new DownloadPlan();
		this.startTime = System.currentTimeMillis();

		initFirstLaunchTime();		
		changeState(PatchState.StateBegin);
	}
	
	public DownloadPlan getDownloadPlan() {
		return this.downloadPlan;
	}
	
	/**
	 * Opens a database through the helper; the callers close it after each query.
	 */
	SQLiteDatabase getDatabase(boolean readonly) {
		if (readonly) {
			return this.dbHelper.getReadableDatabase();
		} else {
			return this.dbHelper.getWritableDatabase();
		}
	}
	
	/**
	 * Lets an app that used ListHandler or CustomListHandler move on: it queues the image-event
	 * downloads and starts the download step. versionInfo must be non-null when this is called.
	 */
	public void queueImageDownloads() {
		if (this.versionInfo.events != null) {
			for (PopupEvent event : versionInfo.events) {
				if (event.dialog.type == DialogType.Image) {
					if (event.dialog.imageUrl != null && event.dialog.imageLocalPath != null && event.dialog.imageChecksum != null) {
						this.downloadPlan.addItem(event.dialog.imageUrl, event.dialog.imageChecksum, event.dialog.imageLocalPath, true);
					}
				}

			}
		}
		changeState(PatchState.StateCheckFileAndDownload);
	}
	
	
	/**
	 * Read by shouldShow to measure the time since first launch for the airplane-mode hold.
	 */
	long getFirstLaunchTime() {
		return firstLaunchTime;
	}
	
	public boolean isAirplaneModeOn() {
		return airplaneModeOn;
	}
	
}
