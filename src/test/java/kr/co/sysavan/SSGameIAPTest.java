/*
 * Robolectric tests for the in-app purchase bridge SSGameIAP, run against StoreImpl_Main, whose
 * behaviour each test sets through allowNextPurchase or setProductDetails. A bridge call posts
 * work, PurchaseManager starts StoreActivity screens, and drive runs each of those screens until
 * none is pending. Afterwards the test checks the native callbacks recorded by ShadowIAP and the
 * broadcasts the application sent. setUp resets the PurchaseManager singleton through reflection
 * and resets StoreImpl_Main, so no purchase state carries from one test to the next.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.sysavan.babysharkrun.AppActivity;
import kr.co.sysavan.resources.PurchaseManager;
import kr.co.sysavan.resources.StoreActivity;
import kr.co.sysavan.sspatcher.PrefUtil;
import kr.co.sysavan.ssiap.StoreImpl_Main;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameIAPTest.ShadowIAP.class)
public class SSGameIAPTest {
    /**
     * Item type codes for purchaseItem; unknownItemTypeReturnsFalse shows that 0 and 3 are
     * refused.
     */
    static final int CONSUMABLE = 1, NON_CONSUMABLE = 2;
    /**
     * Results are compared as enum ordinals because the native purchase and restore callbacks take
     * the type as an int.
     */
    static final int NONE = SSGameIAP.PurchaseType.PurchaseTypeNone.ordinal();
    static final int PURCHASED = SSGameIAP.PurchaseType.PurchaseTypePurchased.ordinal();
    static final int RESTORED = SSGameIAP.PurchaseType.PurchaseTypeRestored.ordinal();
    static final int FAILED = SSGameIAP.PurchaseType.PurchaseTypeFailed.ordinal();

    /** The native side: every callback the bridge makes, as "name:args". */
    @Implements(SSGameIAP.class)
    public static class ShadowIAP {
        /**
         * Each callback is appended as "name:args", so a test compares the whole ordered sequence
         * with a single List equality.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void SSGameIAP_ProductInfoResult(String id, String title, String localizedPrice, String price, String currency, String locale) {
            // The last field is the locale argument; requestProductsReportsPriceFromMicros expects
            // the default locale's country there.
            calls.add("info:" + id + "," + title + "," + localizedPrice + "," + price + "," + currency + "," + locale);
        }

        @Implementation
        protected static void SSGameIAP_PurchaseProductResult(String id, int type) {
            calls.add("purchase:" + id + "," + type);
        }

        @Implementation
        protected static void SSGameIAP_RestoreProductResult(String ids, int type) {
            calls.add("restore:" + ids + "," + type);
        }
    }

    /**
     * The Robolectric application, used to read started activities and sent broadcasts.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        // PurchaseManager is a process-wide singleton holding the previous test's application.
        Field instance = PurchaseManager.class.getDeclaredField("instance");
        // The field is private, so it is opened before it is nulled.
        instance.setAccessible(true);
        // Nulls the static instance so nothing held by the previous test stays referenced.
        instance.set(null, null);
        // Drops any allowNextPurchase or setProductDetails settings left by an earlier test.
        StoreImpl_Main.reset();
        ShadowIAP.calls.clear();

        // The game activity is started before the bridge is initialised.
        Robolectric.buildActivity(AppActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        // Every test starts with a Google store config; noStoreConfiguredFails re-initialises with
        // null to cover the no-store case.
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForGoogle("user_key"));
    }

    /** Runs posted work and every store screen PurchaseManager starts, until nothing is left. */
    void drive() {
        // Idles first so the work posted by the bridge call can start the first store screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Each started activity must be StoreActivity. It is built with its own intent and then
        // idled, so any results or further screens it posts are handled. The loop ends only when
        // no activity is left pending.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(StoreActivity.class, next).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Counts only broadcasts whose action matches and which are addressed to this app's package.
     * Ids are kept in send order, so a repeated broadcast appears twice.
     */
    List<String> broadcasts(String action) {
        List<String> ids = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()) && app.getPackageName().equals(i.getPackage()))
                ids.add(i.getStringExtra("store_item_id"));
        return ids;
    }

    /** The job: a consumable the test lets through is purchased, then consumed so it sells again. */
    @Test
    public void consumableIsBoughtThenConsumedAndCanBeBoughtAgain() {
        // Without this call the store cancels, as unpaidPurchaseEndsAsNone shows.
        StoreImpl_Main.allowNextPurchase();
        // The returned true only means the request was accepted; the result is checked after
        // drive.
        assertTrue(SSGameIAP.purchaseItem("gem", "Gems", "100 gems", CONSUMABLE));
        drive();
        assertEquals(List.of("purchase:gem," + PURCHASED), ShadowIAP.calls);
        // The store holds no products once the consumable has been consumed.
        assertTrue(PurchaseManager.getInstance().getStoreProducts().isEmpty());
        // The validation JSON carries the bought product's id.
        assertTrue(SSGameIAP.getPurchaseValidationJson().contains("\"productId\":\"gem\""));
        assertEquals(List.of("gem"), broadcasts("kr.co.sysavan.ssiap.intent.PURCHASE_SUCCESS"));

        // The same consumable is allowed and bought again; a second PURCHASED callback shows it
        // was sellable after consumption.
        StoreImpl_Main.allowNextPurchase();
        SSGameIAP.purchaseItem("gem", "Gems", "100 gems", CONSUMABLE);
        drive();
        assertEquals(List.of("purchase:gem," + PURCHASED, "purchase:gem," + PURCHASED), ShadowIAP.calls);
    }

    /** Unpaid by default: the store cancels, the game gets None, the app hears PURCHASE_CANCELED. */
    @Test
    public void unpaidPurchaseEndsAsNone() {
        SSGameIAP.purchaseItem("gem", "Gems", "100 gems", CONSUMABLE);
        drive();
        // A cancelled purchase reports NONE to the game, not FAILED.
        assertEquals(List.of("purchase:gem," + NONE), ShadowIAP.calls);
        assertEquals(List.of("gem"), broadcasts("kr.co.sysavan.ssiap.intent.PURCHASE_CANCELED"));
        assertTrue(broadcasts("kr.co.sysavan.ssiap.intent.PURCHASE_SUCCESS").isEmpty());
        // A cancel leaves the user unpaid.
        assertFalse(PrefUtil.isPaidUser(app));
    }

    /** An owned non-consumable counts as purchased again, is listed by restore and makes the user paid. */
    @Test
    public void ownedNonConsumableIsPurchasedAndRestored() {
        assertFalse(PrefUtil.isPaidUser(app));
        StoreImpl_Main.allowNextPurchase();
        SSGameIAP.purchaseItem("noads", "No ads", "", NON_CONSUMABLE);
        drive();
        assertTrue(PrefUtil.isPaidUser(app));

        // No allowNextPurchase here: the item is already owned, and the expected list below still
        // reports PURCHASED.
        SSGameIAP.purchaseItem("noads", "No ads", "", NON_CONSUMABLE);
        drive();
        // The restore reports the owned ids as a JSON array string, here ["noads"].
        SSGameIAP.restoreNonConsumableItems();
        drive();
        assertEquals(List.of("purchase:noads," + PURCHASED, "purchase:noads," + PURCHASED,
                "restore:[\"noads\"]," + RESTORED), ShadowIAP.calls);
    }

    /** Product details: the price from micros with two decimals; unknown ids are not reported. */
    @Test
    public void requestProductsReportsPriceFromMicros() {
        // 2500000 micros divided by 1,000,000 gives 2.5, which is reported with two decimals as
        // "2.50".
        StoreImpl_Main.setProductDetails("gem", "Gems", "$2.50", "2500000", "USD");
        // "unknown" has no details set, so only one info callback arrives.
        SSGameIAP.requestProducts("[\"gem\",\"unknown\"]");
        drive();
        assertEquals(List.of("info:gem,Gems,$2.50,2.50,USD," + Locale.getDefault().getCountry()), ShadowIAP.calls);
    }

    /** An item type other than consumable / non-consumable is refused without a callback. */
    @Test
    public void unknownItemTypeReturnsFalse() {
        // Calls purchaseItemInternal directly to see its return value; 0 and 3 fall outside 1
        // (consumable) and 2 (non-consumable).
        assertFalse(SSGameIAP.purchaseItemInternal("gem", "Gems", "", 0));
        assertFalse(SSGameIAP.purchaseItemInternal("gem", "Gems", "", 3));
        // drive makes sure no callback was posted for later either.
        drive();
        assertTrue(ShadowIAP.calls.isEmpty());
    }

    /** No store configured: a purchase fails and a restore reports "[]" failed. */
    @Test
    public void noStoreConfiguredFails() {
        // Re-initialising with null leaves no store configured.
        SSGameIAP.initializeSSGameIAP(null);
        SSGameIAP.purchaseItem("gem", "Gems", "", CONSUMABLE);
        SSGameIAP.restoreNonConsumableItems();
        drive();
        // The restore's failure is reported before the purchase's, even though the purchase was
        // called first.
        assertEquals(List.of("restore:[]," + FAILED, "purchase:gem," + FAILED), ShadowIAP.calls);
    }
}
