/*
 * Relays events between Java and native code in both directions. Ad-close events, reward events
 * and outgoing key/value messages are wrapped in runnables and handed to the shared queue object.
 * Incoming key/value messages are posted to the main thread and passed to the registered listener.
 * setQueueMessage must be called before any outbound method.
 */
package kr.co.sysavan.anicommon;

import android.os.Handler;
import android.os.Looper;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public class HostClientProxy {
	
	/**
	 * Used by every outbound method without a null check, so a call made before setQueueMessage
	 * throws NullPointerException.
	 */
	private static CommonGLQueueMessage mQueueMessage = null;
	private static OnMessageFromClientListener mListener = null;
	static Handler gHandler = new Handler(Looper.getMainLooper());
	
	private static native void nativeCloseInterstitialAd();
	private static native void nativeCloseRewardedAd();
	private static native void nativeEndRewardedAd(String rewardName,int rewardAmount);
	private static native void nativeSendMessageToClient(String key,String value);
	
	public static void onCloseInterstitialAd()
	{
		mQueueMessage.run(new Runnable() {
			public void run() {
				nativeCloseInterstitialAd();
			}
		});
	}

	public static void onCloseRewardedAd()
	{
		mQueueMessage.run(new Runnable() {
			public void run() {
				nativeCloseRewardedAd();
			}
		});
	}
	public static void onEndRewardedAd(final String rewardName,final int rewardAmount)
	{
		mQueueMessage.run(new Runnable() {
			public void run() {
				nativeEndRewardedAd(rewardName,rewardAmount);
			}
		});
	}

	private static void onMessageFromClient(final String key,final String value)
	{
		// The listener is read inside the posted runnable, so the message goes to whichever
		// listener is set when the main thread runs it, or to none if it has been cleared.
		gHandler.post(new Runnable() {
			public void run() {
				if (mListener != null)
				{
					mListener.onMessageFromClient(key,value);
				}
			}
		});
	}
	
	public static void sendMessageToClient(final String key,final String value)
	{
		mQueueMessage.run(new Runnable() {
			public void run() {
				nativeSendMessageToClient(key,value);
			}
		});
	}
	
	
	public static void setListener(OnMessageFromClientListener listener)
	{
		mListener = listener;
	}
	
	public static interface OnMessageFromClientListener
	{
		void onMessageFromClient(String key,String value);
	}

	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		mQueueMessage = queueMessage;
	}
}
