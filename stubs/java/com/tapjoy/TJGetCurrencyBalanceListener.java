// Stand-in for Tapjoy SDK (com.tapjoy): a plain replacement so the app's code runs; not the real SDK.
package com.tapjoy;

public interface TJGetCurrencyBalanceListener {
    void onGetCurrencyBalanceResponse(String currencyName, int balance);

    void onGetCurrencyBalanceResponseFailure(String error);
}
