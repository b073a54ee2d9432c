/*
 * Connects the game to the Patcher library. initPatcher stores the ids and posts InitPatcher to
 * mHandler, whose handling configures Patcher's listeners and starts the version check. Every
 * Patcher callback is passed on through mQueueMessage: to the native methods, or, when mUnityMode
 * is set, to the registered SSGamePatcherUnityHandler. The file list is decided by the game.
 * Native onCheckToBeUpdatedFile returns it, or in Unity mode it comes back through
 * resumeCheckToBeUpdatedFile. Its JSON entries are added to the download plan, and a ResumePatcher
 * message then queues the downloads. The static setters are expected to run before initPatcher.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.FileUtil;
import kr.co.sysavan.sspatcher.Patcher;
import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSGamePatcher
{

	static Activity mAct;
	static Application mApp;
	/**
	 * Stored by initPatcher and read only when the handler runs initPatcherInternal.
	 */
	static String mCmsId = "";
	static String mAppId = "";

	static SSGamePatcherUnityHandler mUnityHandler = null;
	/**
	 * Chooses between the native callbacks and mUnityHandler, and also whether Patcher uses the
	 * custom list handler.
	 */
	static boolean mUnityMode = false;

	static final String WebLogUrl = "http://weblog.example/q.php";

	static CommonGLQueueMessage mQueueMessage;
	/** The listener initPatcher registers, which tells the game that an event popup closed. */
	static Patcher.ClickListener mPopupClosedListener;
	
	/**
	 * Unity-side mirror of the native callbacks. Each onUnity method below is a no-op while no
	 * handler is set.
	 */
	public interface SSGamePatcherUnityHandler{
		public void onUnityCheckToBeUpdatedFileUnity(String fileList);
		public void onUnityEventPopupClosed(boolean needUpdate);
		public void onUnityFirstTimeAppInstall();
		public void onUnityNotiDownloadStatus(int current, int total);
		public void onUnityPatchComplete();
	}

	public interface SSGamePatcherQueueMessage extends CommonGLQueueMessage{
    }
	
	public static void setUnityHandler(SSGamePatcherUnityHandler handler) {
		mUnityHandler = handler;
	}
	
	/**
	 * Returns right away; the Patcher setup happens later on mHandler's thread.
	 */
	public static void initPatcher(String cmsId, String appId)
	{
		mCmsId = cmsId;
		mAppId = appId;
		mHandler.sendEmptyMessage(PatcherCommand.InitPatcher.ordinal());
	}
	
	public static void showEvents() {
		mHandler.sendEmptyMessage(PatcherCommand.ShowEvents.ordinal());
	}
	
	/**
	 * Completes the Unity-mode list step. list is a JSON array of objects with url and checksum.
	 * ResumePatcher is posted even when the list is null, empty or not valid JSON, so downloading
	 * goes on with whatever the plan already holds.
	 */
	public static void resumeCheckToBeUpdatedFile(final String list){
		mQueueMessage.run(new Runnable(){
			public void run() {
				String fileList = list;
				
				if(fileList != null && fileList.length() > 0) {
					Patcher.DownloadPlan plan = Patcher.getInstance().getDownloadPlan();
					
					try 
					{
						JSONArray jsonArr = new JSONArray(fileList);
						for( int i = 0; i < jsonArr.length(); i++ ){
							JSONObject	jObj = jsonArr.getJSONObject(i);
							if( jObj != null ){
								String url = jObj.optString("url");
								String checksum = jObj.optString("checksum");
						    	String localPath = SSGamePatcher.convertUrlToLocalPath(url);
						    	// Each file is saved under the flattened name from
						    	// convertUrlToLocalPath.
						    	plan.addItem(url, checksum, localPath, true);
							}
						}
					}catch(JSONException e) {
						e.printStackTrace();
					}
				}
				// resume
				mHandler.sendEmptyMessage(PatcherCommand.ResumePatcher.ordinal());
			}
		});
	}
	
	public static void setActivity( Activity act )
	{
		mAct = act;
	}
	
	/**
	 * Also hands the application to Patcher right away, not only during initPatcherInternal.
	 */
	public static void setApplication( Application app )
	{
		mApp = app;
        Patcher.getInstance().setApplication(mApp);
	}
	
	public static void setQueueMessage( CommonGLQueueMessage queueMessage )
	{
		mQueueMessage = queueMessage;
	}
	
	/**
	 * A true value suppresses Patcher's error dialog.
	 */
	public static void setStartWithoutVersionInfo( boolean startWithoutInfo)
	{
		Patcher.getInstance().setSuppressErrorDialog(startWithoutInfo);
	}
	
	/**
	 * Must be called before initPatcher: it changes which list handler Patcher uses, and the
	 * listeners read the flag each time they fire.
	 */
	public static void setUnityMode(boolean unityMode)
	{
		mUnityMode = unityMode;
		Patcher.getInstance().setUseCustomListHandler(mUnityMode);

	}
	
	// patcher
	static Handler mHandler = new Handler()
	{
		// Decodes msg.what by ordinal, which is valid because only PatcherCommand ordinals are
		// posted to this handler.
		public void handleMessage( Message msg )
		{
			super.handleMessage(msg);
			PatcherCommand command = PatcherCommand.values()[msg.what];
			switch( command )
			{
			case InitPatcher:
				SSGamePatcher.initPatcherInternal();
				break;
			case ResumePatcher:
    			// Starts the files queued in the download plan; this message is posted once the
    			// game has answered the list step.
    			Patcher.getInstance().queueImageDownloads();
				break;
			case ShowEvents:
				SSGamePatcher.showEventsInternal();
			default:
				break;
			}
		}
	};
	
	/**
	 * Same local name as the download plan uses, so this points at where the file for that URL is
	 * kept.
	 */
	public static String getPatchFilePath(String url) {
        return FileUtil.getInternalFile(convertUrlToLocalPath(url)).getAbsolutePath();
    }
	
	public static boolean isPatchFileExist(String url) {
    	return FileUtil.getInternalFile(convertUrlToLocalPath(url)).exists();
	}
	
	public static String getListConfig() {
        return Patcher.getInstance().getLatestListConfig().data;
    }
	
    public static String convertUrlToLocalPath(String url) {
        if( url.length() > 0 ) {
            return Uri.parse(url).getPath().substring(1).replace("/", "_");
        }

        return "";
    }
    
    /**
     * Returns an empty string, never null, when the file is missing or cannot be read.
     */
    public static String getTextDataFromUrl(String url) {
        File file = FileUtil.getInternalFile(convertUrlToLocalPath(url));
        String resString = FileUtil.readUtf8Text(file);
        if(resString == null) {
            resString = "";
        }

        return resString;
    }
    
    /**
     * Returns the lowercase hex MD5 of the file, or an empty string if the path is not a readable
     * regular file or reading fails.
     */
    public static String calcMD5(String filepath){
        String checksum = "";
        File file = new File(filepath);

        if (file.exists() && file.canRead() && file.isFile() ) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(filepath);
                MessageDigest md = MessageDigest.getInstance("MD5");
                DigestInputStream dis = new DigestInputStream(is, md);
                byte[] buf = new byte[8192];

                // Reading through the DigestInputStream feeds every byte to md; the buffer
                // contents themselves are thrown away.
                while ((dis.read(buf)) != -1)
                    ;
                byte[] digest = md.digest();
                BigInteger b = new BigInteger(1, digest);
                // BigInteger drops leading zero bytes, so %032x pads back to the full 32 hex
                // digits.
                checksum = String.format("%032x", b);
            } catch (Exception e) {
                // file for some other issue
                checksum = "";
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return checksum;
    }
	
	/**
	 * Runs on mHandler's thread. It registers every Patcher listener and then calls retryCheck
	 * last.
	 */
	public static void initPatcherInternal()
	{
        WebLogger.getInstance().setServerUrl(WebLogUrl);

        Patcher patcher = Patcher.getInstance();
        patcher.setActivity( mAct );
		patcher.setApplication(mApp);
		patcher.start(mCmsId, mAppId);
		patcher.setShowProgressDialog(false);
		// In Unity mode the URL goes to Unity and the method returns at once. Unity answers later
		// through resumeCheckToBeUpdatedFile.
		patcher.setCustomListHandler(new Patcher.CustomListHandler() {
			@Override
			public boolean handle(final String url, final String mustInclude) {
				mQueueMessage.run( new Runnable()
				{
					public void run()
					{
						onUnityCheckToBeUpdatedFileUnity(url);
					}
				});
				return true;
			}
		});
		// Returns true at once; the plan is filled later on the queue, and ResumePatcher is posted
		// afterwards even if the native list is null, empty or malformed.
		patcher.setListHandler(new Patcher.ListHandler(){
			public boolean handle(final String list, final String mustInclude, final Patcher.DownloadPlan plan ) {
			    mQueueMessage.run( new Runnable()
                {
                    public void run()
                    {
                        // Native code gets Patcher's list and returns the JSON array of files it
                        // wants downloaded.
                        String fileList = onCheckToBeUpdatedFile(list);
                        
                        if(fileList != null && fileList.length() > 0) {
                            try 
                            {
                                JSONArray jsonArr = new JSONArray(fileList);
                                for( int i = 0; i < jsonArr.length(); i++ ){
                                    JSONObject	jObj = jsonArr.getJSONObject(i);
                                    if( jObj != null ){
                                        String url = jObj.optString("url");
                                        String checksum = jObj.optString("checksum");
                                        String localPath = SSGamePatcher.convertUrlToLocalPath(url);
                                        plan.addItem(url, checksum, localPath, true);
                                    }
                                }
                            }catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // resume
                        mHandler.sendEmptyMessage(PatcherCommand.ResumePatcher.ordinal());
                    }
                });
			    return true;
			}
		});
		
		// current and total are passed on unchanged to whichever side mUnityMode selects.
		patcher.setProgressListener(new Patcher.ProgressListener(){
			public void onProgress(final int current, final int total) {
				mQueueMessage.run(new Runnable(){
					public void run() {
						if(mUnityMode) {
							onUnityNotiDownloadStatus(current, total);
						} else {
							onNotiDownloadStatus(current, total);
						}
					}
				});
			}
		});
		
		// Kept in mPopupClosedListener so showEventsInternal can wrap it later.
		patcher.setClickListener(mPopupClosedListener = new Patcher.ClickListener(){
			public void onClicked(final boolean needUpdate) {
				mQueueMessage.run(new Runnable(){
					public void run() {
						if(mUnityMode) {
							onUnityEventPopupClosed(needUpdate);
						} else {
							onEventPopupClosed(needUpdate);
						}
					}
					
				});
			}
		});
		
		// On start, the logger is set up with the version info's variant, any pending logs are
		// sent, and then the game is told patching is complete.
		patcher.setStartListener(new Patcher.StartListener(){
			public void onStart() {
                WebLogger.getInstance().resolveVariant(Patcher.getInstance().getVersionInfo().variant);
                WebLogger.getInstance().sendLogs();
                mQueueMessage.run(new Runnable(){
					public void run() {
						if(mUnityMode) {
							onUnityPatchComplete();
						} else {
							onPatchComplete();
						}
					}
				});
			}
		});
		
		// Forwards Patcher's fallback to the game's first-install callback.
		patcher.setFallbackListener(new Patcher.FallbackListener() {
			public void onFallback() {
				mQueueMessage.run(new Runnable() {
					public void run() {
						if(mUnityMode) {
							onUnityFirstTimeAppInstall();
						} else {
							onFirstTimeAppInstall();
						}
					}
				});
			}
		});
		
		// Called after every listener above is set.
		patcher.retryCheck();
	}
	
	public native static void onNotiDownloadStatus(int current, int total);
	public static void onUnityNotiDownloadStatus(int current, int total) {
		if(mUnityHandler != null) mUnityHandler.onUnityNotiDownloadStatus(current, total);
	}
	
	public native static void onPatchComplete();
	public static void onUnityPatchComplete() {
		if(mUnityHandler != null) mUnityHandler.onUnityPatchComplete();
	}
	
	public native static void onEventPopupClosed(boolean needUpdate);
	public static void onUnityEventPopupClosed(boolean needUpdate) {
		if(mUnityHandler != null) mUnityHandler.onUnityEventPopupClosed(needUpdate);
	}
	
	public native static void onFirstTimeAppInstall();
	public static void onUnityFirstTimeAppInstall() {
		if(mUnityHandler != null) mUnityHandler.onUnityFirstTimeAppInstall();
	}
	
	/**
	 * Takes Patcher's list and returns a JSON array of objects with url and checksum fields; a
	 * null or empty result adds nothing to the plan.
	 */
	public native static String onCheckToBeUpdatedFile(String fileList);
	
	public static void onUnityCheckToBeUpdatedFileUnity(final String url) {
		if(mUnityHandler != null) mUnityHandler.onUnityCheckToBeUpdatedFileUnity(url);
	}
	enum PatcherCommand
	{
		InitPatcher,
		ResumePatcher,
		ShowEvents,
	}
	
	
	/**
	 * Needs initPatcher to have run first, since the click wrapper calls mPopupClosedListener.
	 */
	public static void showEventsInternal()
	{
		// Adds a full-screen layer for the event popups. It is removed on click, which is then
		// passed on to the game, or at once if there is nothing to show.
		final FrameLayout content = mAct.getWindow().getDecorView().findViewById(android.R.id.content);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		final RelativeLayout popupLayer = new RelativeLayout(mAct);
		popupLayer.setLayoutParams(layoutParams);
		// The layer is attached before showPopups gets it. As the last child of the content frame
		// it is drawn above the game's views.
		content.addView(popupLayer);
		
		if(Patcher.getInstance().showPopups(popupLayer)){

			// Replaces the listener set in initPatcherInternal. The wrapper removes the layer
			// first and then hands the result to the saved listener.
			Patcher.getInstance().setClickListener(
					new Patcher.ClickListener() {
						@Override
						public void onClicked(boolean updateMode) {

							content.removeView(popupLayer);
							mPopupClosedListener.onClicked(updateMode);
						}
					});
		}else{
			content.removeView(popupLayer);
		}
		
		
	}
	
}
