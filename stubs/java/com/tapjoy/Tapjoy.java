// Stand-in for Tapjoy SDK (com.tapjoy): a plain replacement so the app's code runs; not the real SDK.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * connect() succeeds later. The currency balance is kept here (0 until setCurrencyBalance changes it)
 * and getCurrencyBalance answers it later.
 */
public final class Tapjoy {
    private static volatile int currencyBalance;
    private static volatile boolean debugEnabled;

    private Tapjoy() {
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectSuccess();
            }
        });
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        final int balance = currencyBalance;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGetCurrencyBalanceResponse("", balance);
            }
        });
    }

    /** Test hook: sets the balance that getCurrencyBalance answers. */
    public static void setCurrencyBalance(int balance) {
        currencyBalance = balance;
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
