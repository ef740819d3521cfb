/*
 * Sends app usage events to Amplitude and, for purchases, to Branch. initTracker configures the
 * shared Amplitude.getInstance() client that every other method logs through. Screens and actions
 * are logged by passing one of the kPHAnalytics constants to hit, chapters go through hitChapter,
 * and the purchase state is stored as a user property. Completed purchases go through
 * trackPurchase, which also reads price data from PurchaseController.
 */
package fr.calravex.phallaina.utils;

import android.app.Activity;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.android.billingclient.api.SkuDetails;

import fr.calravex.phallaina.core.PurchaseController;

import io.branch.referral.Branch;
import io.branch.referral.util.CommerceEvent;
import io.branch.referral.util.CurrencyType;

import org.json.JSONObject;

public class PHAnalytics {

    public static final String kPHAnalyticsSplashScreen = "splashscreen";
    public static final String kPHAnalyticsStartMenu = "menu_start";
    public static final String kPHAnalyticsTimeline = "menu_timeline";
    public static final String kPHAnalyticsBookmarkList = "bookmarks_list";
    /**
     * Prefix only: hitChapter appends the chapter number, while hit maps this exact value to the
     * plain event "chapter".
     */
    public static final String kPHAnalyticsChapitre = "chapter_";

    public static final String kPHAnalyticsBookmarkCreate = "bookmarks_create";
    public static final String kPHAnalyticsBookmarkEdit = "bookmarks_edit";
    public static final String kPHAnalyticsSharing = "share";
    public static final String kPHAnalyticsInfos = "infos";

    public static final String kPHAnalyticsPaywall = "paywall";
    public static final String kPHAnalyticsPaywallTapPurchase = "paywall_tap_purchase";
    public static final String kPHAnalyticsPaywallTapRestore = "paywall_tap_restore";
    public static final String kPHAnalyticsInAppPurchaseSuccess = "inapp_purchase_success";


    public static void initTracker(Activity activity) {
        // Foreground tracking is registered on the Application rather than the Activity, so
        // sessions span every screen of the app.
        Amplitude.getInstance().initialize(activity, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(activity.getApplication());
    }

    public static void hit(String hitType) {
        // Each known constant is logged under its own value, except the chapter prefix; any other
        // string matches no case and nothing is sent.
        switch (hitType) {
            case kPHAnalyticsSplashScreen:
                Amplitude.getInstance().logEvent(kPHAnalyticsSplashScreen);
                break;
            case kPHAnalyticsStartMenu:
                Amplitude.getInstance().logEvent(kPHAnalyticsStartMenu);
                break;
            case kPHAnalyticsTimeline:
                Amplitude.getInstance().logEvent(kPHAnalyticsTimeline);
                break;
            case kPHAnalyticsBookmarkList:
                Amplitude.getInstance().logEvent(kPHAnalyticsBookmarkList);
                break;
            case kPHAnalyticsChapitre:
                Amplitude.getInstance().logEvent("chapter");
                break;
            case kPHAnalyticsBookmarkCreate:
                Amplitude.getInstance().logEvent(kPHAnalyticsBookmarkCreate);
                break;
            case kPHAnalyticsBookmarkEdit:
                Amplitude.getInstance().logEvent(kPHAnalyticsBookmarkEdit);
                break;
            case kPHAnalyticsSharing:
                Amplitude.getInstance().logEvent(kPHAnalyticsSharing);
                break;
            case kPHAnalyticsInfos:
                Amplitude.getInstance().logEvent(kPHAnalyticsInfos);
                break;
            case kPHAnalyticsPaywall:
                Amplitude.getInstance().logEvent(kPHAnalyticsPaywall);
                break;
            case kPHAnalyticsPaywallTapPurchase:
                Amplitude.getInstance().logEvent(kPHAnalyticsPaywallTapPurchase);
                break;
            case kPHAnalyticsPaywallTapRestore:
                Amplitude.getInstance().logEvent(kPHAnalyticsPaywallTapRestore);
                break;
            case kPHAnalyticsInAppPurchaseSuccess:
                Amplitude.getInstance().logEvent(kPHAnalyticsInAppPurchaseSuccess);
                // Purchase success is also reported to Branch as a completed action. trackPurchase
                // makes the same two calls, so using both for one purchase logs it twice.
                Branch.getInstance().userCompletedAction(kPHAnalyticsInAppPurchaseSuccess);
                break;
        }
    }

    public static void hitChapter(int chapterNum) {
        // Example: chapter 3 gives the event name "chapter_3", so each chapter is counted as a
        // distinct event.
        String screenName = kPHAnalyticsChapitre + chapterNum;
        Amplitude.getInstance().logEvent(screenName);
    }

    public static void setPurchasedApp(Boolean purchased) {
        Identify identified = new Identify();
        // purchased is unboxed, so a null Boolean throws NullPointerException; the property is
        // stored as the string "true" or "false", not as a boolean.
        if (purchased) {
            identified.set("purchased", "true");
        } else {
            identified.set("purchased", "false");
        }
        Amplitude.getInstance().identify(identified);
    }

    public static void trackPurchase(String productIdentifier) {
        Amplitude.getInstance().logEvent(kPHAnalyticsInAppPurchaseSuccess);
        Branch.getInstance().userCompletedAction(kPHAnalyticsInAppPurchaseSuccess);

        // Revenue is only sent when PurchaseController already holds the product's SkuDetails;
        // otherwise only the two success events go out.
        SkuDetails prod = PurchaseController.get().getProductInfos();
        if (prod != null) {
            CommerceEvent commerceEvent = new CommerceEvent();
            // Store prices come in micros, so 2990000 becomes a revenue of 2.99.
            commerceEvent.setRevenue(prod.getPriceAmountMicros() / 1000000.0);
            // The store's ISO currency code must match a CurrencyType constant name, because
            // Enum.valueOf throws IllegalArgumentException otherwise.
            commerceEvent.setCurrencyType(CurrencyType.valueOf(prod.getPriceCurrencyCode()));

            JSONObject metadata = new JSONObject();
            // The metadata is empty and no callback is passed, so the result of the send is not
            // observed here.
            Branch.getInstance().sendCommerceEvent(commerceEvent, metadata, null);
        }
    }

}
