/*
 * Forwards native game calls to the SSApiClient singleton for account registration, player
 * metadata, counters, payments and events, and returns each reply to native code by queuing a
 * Runnable on the CommonGLQueueMessage set through setQueueMessage. setActivity must run first
 * because it gives SSApiClient the Application. Metadata received from the server is also cached
 * encrypted in two static tables: mInfo for the player's own keys, read back by
 * playerGetLocalMetaByKey, and mKakaoInfo for lookups of other players by cache key. Each cache
 * write happens on the queue and only after a successful reply.
 */
package kr.co.sysavan;

import android.app.Activity;

import java.util.Hashtable;

import kr.co.sysavan.device.AppContext;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.Crypto;
import kr.co.sysavan.sspatcher.SSApiClient;

import org.json.JSONObject;

public class SSGameIServiceAPI {
	private static Activity mAct;
	/**
	 * Used as the seed by both setEncryptVal and getDecryptVal.
	 */
	private static String mDefaultSeed = "SEED_PLACEHOLDER";
	/**
	 * Encrypted cache of the player's own metadata, keyed by meta key or refVal; emptied by
	 * clearLocalMeta.
	 */
	private static Hashtable<String, Object> mInfo = new Hashtable<String, Object>();
	private static CommonGLQueueMessage mQueueMessage;
	/**
	 * Encrypted cache filled by playerGetMetaByKakaoId and playerGetMetaByFacebookId under the
	 * caller's cacheKey.
	 */
	private static Hashtable<String, Object> mKakaoInfo = new Hashtable<String, Object>();

	/**
	 * Each native method below is only called from a Runnable run by mQueueMessage, never directly
	 * from an SSApiClient callback.
	 */
	public static native void onPlayerRegisterToKakao(boolean success ,boolean createNew);
	public static native void onPlayerRegisterToFacebook(boolean success, boolean createNew);
	public static native void onPlayerRegisterToRealm(boolean success, boolean createNew);
	public static native void onPlayerSetMetaByKey(boolean success);
	public static native void onPlayerSetMetaExtensionByKey(boolean success, String pKey, String pValue);
	public static native void onPlayerClearMetaByKey(boolean success, String pKey);
	public static native void onPlayerGetMetaByKey(boolean success, String pValue);
	public static native void onPlayerGetMetaByKakaoId(boolean success, String pValue, String pTag);
	public static native void onPlayerGetMetaByFacebookId(boolean success, String pValue, String pTag);
	public static native void onCounter(boolean isSuccess, String pKey, int pValue);
	public static native void onSendPaymentToKakao(final boolean success);
	public static native void onEventList(final boolean success, String events);
	public static native void onEventApply(final boolean success, int eventId, int applyCount);

	/**
	 * activity must not be null, because its Application is handed to SSApiClient right away.
	 */
	public static void setActivity (Activity activity) {
		mAct = activity;
		SSApiClient.getInstance().setApplication(mAct.getApplication());
	}
	
	/**
	 * Must be set before any reply arrives, since every reply is posted through it.
	 */
	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		mQueueMessage = queueMessage;
	}
	
	/**
	 * A null name becomes "" so native code never receives null.
	 */
	public static String getPlayerName() {
		String name = SSApiClient.getInstance().getPlayerName();
		if( name == null )
			return "";
		return name;
	}
	
	/**
	 * Logged in means SSApiClient holds a private key that AppContext.isBlank does not treat as
	 * blank; playerLogout clears it.
	 */
	public static boolean isLoggedIn() {
		String privateKey = SSApiClient.getInstance().getPrivateKey();
		return !AppContext.isBlank(privateKey);
	}
	
	public static void playerLogout() {
		SSApiClient.getInstance().clearCredentials();
	}
	
	public static void playerRegisterToKakao(String pKey, String pId, String pName, String pPicUrl, String pRef) {
		SSApiClient.getInstance().registerKakao(pKey, pId, pName, pPicUrl, pRef, new SSApiClient.RegisterCallback() {
			
			@Override
			public void onRegistered(final boolean success, final boolean createNew) {
				mQueueMessage.run(new Runnable() {
					
					@Override
					public void run() {
						SSGameIServiceAPI.onPlayerRegisterToKakao(success, createNew);
					}
				});
			}
		});
	}
	
	/**
	 * On success the reply text is cached under refVal, not pKey, so
	 * playerGetLocalMetaByKey(refVal) returns it; a null reply is treated as "{}". Native code
	 * receives the reply text and the tag from the reply.
	 */
	public static void playerSetMetaExtensionByKey(String pKakaoId, String pKey, String pValue, final String refVal, final String tag) {
		SSApiClient.getInstance().setPlayerMeta(pKakaoId, pKey, pValue, refVal, tag, new SSApiClient.MetaCallback() {

			@Override
			public void onMetaValue(final boolean success, Object value, final String tag) {
				final String vString = (value != null ? value.toString() : "{}");
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						if (success)
							setEncryptVal(refVal, vString, mInfo);
						SSGameIServiceAPI.onPlayerSetMetaExtensionByKey(success, vString, tag);
					}
				});
			}
		});
	}
	
	/**
	 * Only the success flag is passed back; nothing is cached, so playerGetLocalMetaByKey keeps
	 * returning the earlier value for key.
	 */
	public static void playerSetMetaByKey(final String key, String pValue) {
        SSApiClient.getInstance().setMetaSimple(key, pValue, new SSApiClient.SimpleCallback() {
            @Override
            public void onSimpleResult(final boolean success) {
                mQueueMessage.run(new Runnable() {

                    @Override
                    public void run() {
                        SSGameIServiceAPI.onPlayerSetMetaByKey(success);
                    }});
            }
        });
    }
	
	/**
	 * The local caches are left as they are; the reference from the reply is handed to native code
	 * as the key.
	 */
	public static void playerClearMetaByKey(String pType, final String pKey) {
        SSApiClient.getInstance().clearMeta(pType, pKey, new SSApiClient.ClearCallback() {
            @Override
            public void onClear(final boolean success, final String reference) {
                mQueueMessage.run(new Runnable() {

                    @Override
                    public void run() {
                        SSGameIServiceAPI.onPlayerClearMetaByKey(success, reference);
                    }});
            }
        });
    }
	
	/**
	 * A successful read replaces the cached copy under key; a failed read keeps the old copy and
	 * still reports the reply text, or "{}" when the reply is null.
	 */
	public static void playerGetMetaByKey(final String key) {
		SSApiClient.getInstance().getPlayerMeta(key, new SSApiClient.MetaValueCallback() {
		    @Override
		    public void onMeta(final boolean success, Object json) {
		        final String extensionValue = json != null ? json.toString() : "{}";
		        mQueueMessage.run(new Runnable() {

		            @Override
		            public void run() {
		            	if (success)
		            		setEncryptVal(key, extensionValue, mInfo);
		                SSGameIServiceAPI.onPlayerGetMetaByKey(success, extensionValue.toString());
		            }});
		    }
		});
	}

	/**
	 * Returns "" when nothing is cached for pKey, for example before playerGetMetaByKey succeeds
	 * or after clearLocalMeta.
	 */
	public static String playerGetLocalMetaByKey(String pKey) {
		return getDecryptVal(pKey, mInfo);
	}

	/**
	 * Cached under cacheKey in mKakaoInfo; the tag from the reply is passed through unchanged.
	 */
	public static void playerGetMetaByKakaoId(final String pKey, String pId, final String cacheKey, String pRef) {
		SSApiClient.getInstance().getKakaoMeta(pKey, pId, cacheKey, pRef, new SSApiClient.MetaTaggedCallback() {
			
			@Override
			public void onMetaResult(final boolean success, Object json, final String tag) {
				final String extensionValue = json != null ? json.toString() : "{}";
				mQueueMessage.run(new Runnable() {
					
					@Override
					public void run() {
						if (success)
							setEncryptVal(cacheKey, extensionValue, mKakaoInfo);
						SSGameIServiceAPI.onPlayerGetMetaByKakaoId(success, extensionValue, tag);
					}
				});
			}
		});
	}
	
	/**
	 * Writes into the same mKakaoInfo table as playerGetMetaByKakaoId, keyed by cacheKey.
	 */
	public static void playerGetMetaByFacebookId(final String pKey, String pId, final String cacheKey, String pRef) {
		SSApiClient.getInstance().getFacebookMeta(pKey, pId, cacheKey, pRef, new SSApiClient.MetaTaggedCallback() {

			@Override
			public void onMetaResult(final boolean success, Object json, final String tag) {
				final String extensionValue = json != null ? json.toString() : "{}";
				mQueueMessage.run(new Runnable() {

					@Override
					public void run() {
						if (success)
							setEncryptVal(cacheKey, extensionValue, mKakaoInfo);
						SSGameIServiceAPI.onPlayerGetMetaByFacebookId(success, extensionValue, tag);
					}
				});
			}
		});
	}
	
	public static void playerRegisterToFacebook(String pKey, String pId, String pName, String pPicUrl) {
		SSApiClient.getInstance().registerFacebook(pKey, pId, pName, pPicUrl, new SSApiClient.RegisterCallback() {

			@Override
			public void onRegistered(final boolean success, final boolean createNew) {
				mQueueMessage.run(new Runnable() {

					@Override
					public void run() {
						SSGameIServiceAPI.onPlayerRegisterToFacebook(success, createNew);
					}
				});
			}
		});
	}
	
	/**
	 * Registers by key alone, with no account name or picture; the reply is reported through
	 * onPlayerRegisterToRealm.
	 */
	public static void playerRegisterToRealm(String pKey) { 
		SSApiClient.getInstance().registerDevice(pKey, new SSApiClient.RegisterCallback() {

			@Override
			public void onRegistered(final boolean success, final boolean createNew) {
				mQueueMessage.run(new Runnable() {

					@Override
					public void run() {
						SSGameIServiceAPI.onPlayerRegisterToRealm(success, createNew);
					}
				});
			}
		});
	}
	
	/**
	 * A failed request reports ok=false. A missing "value" field yields 0, and a parse failure
	 * yields ok=false with 0.
	 */
	private static void processCounter(final boolean isSuccess, final String pKey, Object json) {
		final String extensionValue = json != null ? json.toString() : "{}";
		
		mQueueMessage.run(new Runnable() {

			@Override
			public void run() {
				int value = 0;
				boolean ok = isSuccess;
				try {
					// For example {"value":5} gives 5; {} or a null reply gives 0 and keeps the
					// request's success flag; text that is not a JSON object gives ok=false.
					value = new JSONObject(extensionValue.toString()).optInt("value", 0);
				} catch (Exception e) {
					ok = false;
				}
				SSGameIServiceAPI.onCounter(ok, pKey, value);
			}
		});
	}
	
	/**
	 * true adds 1 through updateCounter; false only reads through getCounter. Both end in
	 * processCounter, which reports the key from the reply rather than the argument.
	 */
	public static void counter(final String key, boolean increment) {
		if(increment) {
			SSApiClient.getInstance().updateCounter(key, 1, null, null, new SSApiClient.CounterUpdateCallback() {
				@Override
				public void onCounterUpdate(final boolean success, final String key, final Object counters) {
					processCounter(success, key, counters);
				}
			});
			} else {
			SSApiClient.getInstance().getCounter(key, new SSApiClient.CounterGetCallback() {

				@Override
				public void onCounterGet(final boolean success, final String key, final Object counters) {
					processCounter(success, key, counters);
					
				}

			});
		}
	}
	
	/**
	 * Only the success flag comes back to native code.
	 */
	public static void sendPaymentToKakao(String paymentId, String productId, String txId, String productName, String value, String currencyCode, String userID) {
		SSApiClient.getInstance().requestKakaoPayment(paymentId, productId, txId, productName, value, currencyCode, userID, new SSApiClient.PaymentCallback() {

			@Override
			public void onPayment(final boolean success) {
				mQueueMessage.run(new Runnable() {

					@Override
					public void run() {
						SSGameIServiceAPI.onSendPaymentToKakao(success);
					}
				});
			}
		});
	}
	
	public static void eventList(boolean showAll) {
		// The reply, or "{}" when it is null, is passed to native code as text.
		SSApiClient.getInstance().listEvents(showAll, new SSApiClient.ObjectCallback() {
			
			@Override
			public void onResult(final boolean ret, Object result) {
				final String response = (result != null ? result.toString() : "{}");
				mQueueMessage.run(new Runnable() {
					
					@Override
					public void run() {
						SSGameIServiceAPI.onEventList(ret, response);
					}
				});
			}
		});
	}
	
	/**
	 * The event id passed in is echoed back with the count from the reply.
	 */
	public static void eventApply(final int id) {
		SSApiClient.getInstance().applyForEvent(id, new SSApiClient.CountCallback() {
			
			@Override
			public void onCount(final boolean ret, final int count) {
				mQueueMessage.run(new Runnable() {
					
					@Override
					public void run() {
						SSGameIServiceAPI.onEventApply(ret, id, count);
					}
				});
			}
		});
	}
	
	/**
	 * Returns "" when the key is absent, decryption throws or gives nothing. The exception is only
	 * printed.
	 */
	public static String getDecryptVal(String pKey, Hashtable<String, Object> ht) {
		String decrypted = "";
		Object stored = ht.get(pKey);
		if(stored != null) {
			String result = stored.toString();
			try {
				decrypted = Crypto.AesCipher.decryptString(mDefaultSeed, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return decrypted != null ? decrypted : "";
	}

	/**
	 * Overwrites any earlier entry for pKey with the encrypted text of pValue; getDecryptVal reads
	 * it back with the same seed.
	 */
	public static void setEncryptVal(String pKey, String pValue, Hashtable<String, Object> ht) {
		String result = "";
		try {
			// If encryption fails or gives nothing (an empty text), "" is stored, which later
			// reads back as "".
			result = Crypto.AesCipher.encryptString(mDefaultSeed, pValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ht.put(pKey, result != null ? result : "");
	}

	/**
	 * Only mInfo is emptied; entries in mKakaoInfo remain.
	 */
	public static void clearLocalMeta() {
		mInfo.clear();
	}

	/**
	 * Adds nothing to CommonGLQueueMessage, so any implementation of it can be passed to
	 * setQueueMessage.
	 */
	public interface SSGameIServiceAPIQueueMessage extends CommonGLQueueMessage {}
}
