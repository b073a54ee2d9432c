/*
 * Bridges native game code to the in-app purchase library: native code calls the static methods
 * here, which drive PurchaseManager, and each store answer goes back through one of the three
 * native result methods, wrapped in a Runnable and passed to the CommonGLQueueMessage set by
 * setQueueMessage. setApplication and setActivity must be called before initializeSSGameIAP,
 * because initIAP hands mApp and mAct to PurchaseManager. The chosen store is kept in
 * mPublishingStore; while it is null, purchases and restores report failure and product queries do
 * nothing. On StoreType.GoogleStoreV3 and StoreType.AmazonStore, owned products are consumed
 * before a purchase starts and again before a success is reported.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.resources.PurchaseManager;
import kr.co.sysavan.resources.PurchaseManager.QueryCallback;
import kr.co.sysavan.resources.PurchaseManager.ResultCode;
import kr.co.sysavan.resources.PurchaseManager.ResultListener;
import kr.co.sysavan.resources.PurchaseManager.StoreItem;
import kr.co.sysavan.resources.PurchaseManager.StoreItemInfo;
import kr.co.sysavan.resources.PurchaseManager.StoreType;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSGameIAP {
	static Application mApp;
	static CommonGLQueueMessage mQueueMessage;

	/**
	 * Listener 
	 ************************************************************************************/
	public static native void SSGameIAP_ProductInfoResult(String productID, String title, String localizedPrice, String price,String currency, String localeIdentifier);
	/**
	 * resultType is a PurchaseType ordinal, from 0 (PurchaseTypeNone) to 4
	 * (PurchaseTypeFailedByHack).
	 */
	public static native void SSGameIAP_PurchaseProductResult(String productID, int resultType);
	/**
	 * productIDs is the text of a JSON array of product identifiers, "[]" when the restore failed.
	 */
	public static native void SSGameIAP_RestoreProductResult(String productIDs, int resultType);

	public static void setQueueMessage(CommonGLQueueMessage aQueueMessage) {
		mQueueMessage = aQueueMessage;
	}
	public static void setApplication (Application app) {
		mApp = app;
	}

	/**
	 * variables and definitions
	 ************************************************************************************/
	static Activity mAct;
	/**
	 * Handed to purchaseItem2 on each purchase and read back by getPurchaseValidationJson; the
	 * same object is reused for every purchase.
	 */
	static JSONObject	mExtraData	= new JSONObject();	// extra data.
	/**
	 * Stays null until initIAP receives a store type; null turns purchases and restores into
	 * reported failures and makes requestProducts return at once.
	 */
	static StoreType mPublishingStore;
	/**
	 * Bound to the main looper, so doAfterConsumeAll always runs its work on the main thread,
	 * whatever thread called it.
	 */
	static Handler mHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Methods to use SSGameIAP 
	 ************************************************************************************/
	enum ItemType {
		/**
		 * Native code passes these as ordinals: 1 for consumable, 2 for non-consumable; 0 is
		 * rejected by purchaseItemInternal.
		 */
		SSGameIAPItemTypeNone,
		SSGameIAPItemTypeConsumable,
		SSGameIAPItemTypeNonConsumable
	};
	
	enum PurchaseType {
		/**
		 * Sent to native code by ordinal, so the order fixes the values: None 0, Purchased 1,
		 * Restored 2, Failed 3, FailedByHack 4.
		 */
		PurchaseTypeNone,
		PurchaseTypePurchased,
		PurchaseTypeRestored,
		PurchaseTypeFailed,
		PurchaseTypeFailedByHack
	};
	
	/**
	 * Each factory writes its store keys straight into the static PurchaseManager.Config, so those
	 * settings take effect when the Config is created, not when it is passed to
	 * initializeSSGameIAP.
	 */
	public static class Config {
		private StoreType iapLibrary = null;
		
		public static Config createForGoogle(String activeKeyUser) { 
			Config c = new Config(StoreType.GoogleStoreV3);
			
			PurchaseManager.Config.userIdKey = activeKeyUser;
			return c;
		}
		
		public static Config createForAlipay() {
			return new Config(StoreType.Alipay);
		}

		public static Config createForXiaomi(String storeNameKey, String storeUrlKey) {
			Config c = new Config(StoreType.Xiaomi);
			
			PurchaseManager.Config.storeNameKey = storeNameKey;
			PurchaseManager.Config.storeUrlKey = storeUrlKey;
			return c;
		}

		public static Config createForAmazon() {
			return new Config(StoreType.AmazonStore);
		}
		
		private Config(StoreType library) {
			iapLibrary = library;
		}
	}
	
	@Deprecated
	public static void initIAP (String pIdentifier) {
		initIAP (pIdentifier, StoreType.GoogleStoreV3);
	}
	
	@Deprecated
	public static void initIAP (String pIdentifier, StoreType pType) {
		// Turns off the confirm popup and restore-on-purchase on every call, overriding anything
		// set earlier.
		PurchaseManager.Config.showConfirmPopup = false;
		PurchaseManager.Config.restoreOnPurchase = false;
		// A null or empty identifier keeps the current userIdKey, so initializeSSGameIAP, which
		// passes null, keeps the key set by Config.createForGoogle.
		if( !TextUtils.isEmpty(pIdentifier) )
			PurchaseManager.Config.userIdKey = pIdentifier;

		mPublishingStore = pType;
		// With a null store nothing is initialized and the items are not reset.
		if( mPublishingStore != null ) {
			PurchaseManager.initialize(mApp, mPublishingStore);
			PurchaseManager.getInstance().setActivity(mAct);

			// clear items
			PurchaseManager.getInstance().resetItems();
		}
	}

	/**
	 * A null config leaves mPublishingStore null, so every later purchase is reported as
	 * PurchaseTypeFailed.
	 */
	public static void initializeSSGameIAP(Config pConfig) {
		if( pConfig == null ) {
			// create default configuration.
			initIAP(null, null);
		} else {
			// create customized configuration.
			initIAP(null, pConfig.iapLibrary);
		}
	}
	
	public static void setActivity (Activity activity) {
		mAct = activity;
	}
	
	public static void consumePrevItems (String pProdIdentifier, String pName, String pInfo, int pItemType) {
		// no-op.
	}
	
	/**
	 * Posts to the main thread and, for StoreType.GoogleStoreV3 or StoreType.AmazonStore, consumes
	 * every product from getStoreProducts before running action; action runs when the consume
	 * callback fires, whether or not consuming succeeded. Other stores, or an empty product list,
	 * run action at once.
	 */
	private static void doAfterConsumeAll(final Runnable action) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mPublishingStore == StoreType.GoogleStoreV3 || mPublishingStore == StoreType.AmazonStore) {
					ArrayList<Object> items = PurchaseManager.getInstance().getStoreProducts();
					if (!items.isEmpty())
						PurchaseManager.getInstance().consumeItems(items, new PurchaseManager.ConsumeCallback() {

							@Override
							public boolean onConsumeResult(boolean success,
									Collection<Object> consumed,
									Collection<Object> failure) {
								action.run();
								return true;
							}
						});
					else
						action.run();
				} else
					action.run();
			}
		});
	}

	/**
	 * Always returns true, because the real purchase starts later on the main thread; a missing
	 * store or an unknown item type is only detected by purchaseItemInternal.
	 */
	public static boolean purchaseItem (final String pProdIdentifier, final String pName, final String pInfo, final int pItemType) {
		doAfterConsumeAll(new Runnable() {
			@Override
			public void run() {
				purchaseItemInternal(pProdIdentifier, pName, pInfo, pItemType);
			}
		});
		
		return true;
	}

	public static boolean purchaseItemInternal (final String pProdIdentifier, final String pName, final String pInfo, final int pItemType) {
		// Without a store the failure is still queued to native code, so the game gets an answer.
		if( mPublishingStore == null ) {
			// no store to be published.
			Runnable r = new Runnable() {

				@Override
				public void run() {
	    			SSGameIAP.SSGameIAP_PurchaseProductResult(pProdIdentifier, PurchaseType.PurchaseTypeFailed.ordinal());	    			
				}
			};
			
			mQueueMessage.run(r);
			
			return false;
		}
		
		Hashtable<Integer, PurchaseManager.ItemType> typeDic = new Hashtable<Integer, PurchaseManager.ItemType>();
		typeDic.put(ItemType.SSGameIAPItemTypeConsumable.ordinal(), PurchaseManager.ItemType.COUNTABLE_ITEM);
		typeDic.put(ItemType.SSGameIAPItemTypeNonConsumable.ordinal(), PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM);		
		// Maps the ordinal to a library type: 1 gives COUNTABLE_ITEM, 2 gives
		// SINGLE_PERMANENCY_ITEM, and 0 or any other value gives null.
		PurchaseManager.ItemType type = typeDic.get(pItemType);
		
		// An unknown type returns false without calling SSGameIAP_PurchaseProductResult.
		if( type == null )
			return false;

		StoreItem item = new StoreItem(pProdIdentifier, pProdIdentifier, pName, pInfo, type);
		PurchaseManager.getInstance().registerItem(item);
		PurchaseManager.getInstance().purchaseItem2(pProdIdentifier, new ResultListener() {
			
			@Override
			public boolean onResult(final ResultCode result) {
				// The store UI is closed before the result is queued.
				PurchaseManager.getInstance().finishUi();
				
				Runnable r = new Runnable() {

					@Override
					public void run() {
						// A non-consumable the store reports as ERROR_PURCHASED_ALREADY counts as
						// purchased; success is reported only after doAfterConsumeAll, so owned
						// products are consumed first.
						if (result == ResultCode.SUCCESS ||
								(pItemType == ItemType.SSGameIAPItemTypeNonConsumable.ordinal() && result == ResultCode.ERROR_PURCHASED_ALREADY)) {

							doAfterConsumeAll(new Runnable() {

								@Override
								public void run() {
							    	SSGameIAP.SSGameIAP_PurchaseProductResult(pProdIdentifier, PurchaseType.PurchaseTypePurchased.ordinal());									
								}
							});
						} else {
							int purchaseType = PurchaseType.PurchaseTypeFailed.ordinal();
							// A cancel gives PurchaseTypeNone (0) instead of PurchaseTypeFailed
							// (3), letting the game tell a user cancel from an error.
							if (result == ResultCode.ERROR_PURCHASE_CANCEL)
								purchaseType = PurchaseType.PurchaseTypeNone.ordinal();
					    	SSGameIAP.SSGameIAP_PurchaseProductResult(pProdIdentifier, purchaseType);
				    	}					
					}
				};
				
				mQueueMessage.run(r);
				
				return false;
			}
		}, null, mExtraData);
		
		return true;
	}

	/**
	 * pIdentifiers must be the text of a JSON array such as ["gem_10","gem_50"]; a parse error is
	 * only logged. A failed query or a null map sends no callback, so native code gets one
	 * SSGameIAP_ProductInfoResult per returned product or nothing.
	 */
	public static void requestProducts(String pIdentifiers) {
		if( mPublishingStore == null )
			return;
		
		try {
			JSONArray prodArr;
			prodArr = new JSONArray(pIdentifiers);
			
			final ArrayList<String> items = new ArrayList<String>();
			for (int i = 0; i < prodArr.length(); i++)
				items.add(prodArr.getString(i));
			
			PurchaseManager.getInstance().queryItemInfos(items, new QueryCallback() {
				
				@Override
				public void onQueryResult(final boolean success, final Map<String, StoreItemInfo> itemInfos) {
					Runnable r = new Runnable() {

						@Override
						public void run() {
							if (success && itemInfos != null) {
								Set<String> keys = itemInfos.keySet();
								for (String key : keys) {
									StoreItemInfo info = itemInfos.get(key);
									
									String price = "";
									String locale = "";
									
									if (!TextUtils.isEmpty(info.priceMicros)) {
										try {
											// priceMicros counts millionths: "1990000" gives 1.99,
											// formatted as "1.99"; Locale.US keeps the decimal
											// separator a dot on any device. An empty or
											// unparsable value leaves price as "".
											double priceValue = Double.parseDouble(info.priceMicros) / 1000000f;
											price = String.format(Locale.US, "%.2f", priceValue);
										} catch (NumberFormatException e) {
											Log.e("SSGameIAP", "", e);
										}
									}

									String priceStr = "";
									if (!TextUtils.isEmpty(price))
										priceStr = price;
									
									String currencyCodeStr = "";
									if (!TextUtils.isEmpty(info.currencyCode))
										currencyCodeStr = info.currencyCode;
									
									// The locale argument is the device's default country code,
									// not a value from the store.
									locale = Locale.getDefault().getCountry();
									SSGameIAP.SSGameIAP_ProductInfoResult(key, info.itemName, info.displayPrice, priceStr, currencyCodeStr, locale);
								}
							}								
						}
					};
					
					mQueueMessage.run(r);					
				}
			});
		} catch (Exception e) {
			Log.e("SSGameIAP", "", e);
		}	
	}
	
	/**
	 * Without a store, failure is reported with an empty array "[]".
	 */
	public static void restoreNonConsumableItems() {
		if( mPublishingStore == null ) {
			// invoke callback that restore process is failed.
			Runnable r = new Runnable() {

				@Override
				public void run() {
					SSGameIAP.SSGameIAP_RestoreProductResult("[]", PurchaseType.PurchaseTypeFailed.ordinal());
					
				};
			};
			
			mQueueMessage.run(r);
			return;
		}
		
		PurchaseManager.getInstance().restorePurchases(new ResultListener() {
			
			@Override
			public boolean onResult(final ResultCode result) {
				PurchaseManager.getInstance().finishUi();
				
				final JSONArray prodArr = new JSONArray();
				// SUCCESS_BUT_NO_PURCHASED_ITEM is treated like SUCCESS, so a restore still
				// reports PurchaseTypeRestored with whatever getActiveItemIds returns, for example
				// ["premium"] or [].
				if (result == ResultCode.SUCCESS ||
						result == ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM) {
					// Ids are read in the listener, before the Runnable is queued, so the array
					// reflects the state when the store answered.
					Set<String> keys = PurchaseManager.getInstance().getActiveItemIds();
					for (String key : keys)
						prodArr.put(key);
				}
				
				Runnable r = new Runnable() {

					@Override
					public void run() {
						int purchaseType = PurchaseType.PurchaseTypeFailed.ordinal();
						String prodValue = "[]";
						if (result == ResultCode.SUCCESS || result == ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM) {
							purchaseType = PurchaseType.PurchaseTypeRestored.ordinal();
							prodValue = prodArr.toString();
						}
						
				    	SSGameIAP.SSGameIAP_RestoreProductResult(prodValue, purchaseType);
					}
				};
				
				mQueueMessage.run(r);
				
				return false;
			}
		});
	}
	
	/**
	 * get Purchase Validation Json.
	 ************************************************************************************/
	public static String getPurchaseValidationJson() {
		// An empty object gives "" instead of "{}".
		if (mExtraData != null)
			return (mExtraData.length() == 0) ? "" : mExtraData.toString();
		return "";
	}
}
