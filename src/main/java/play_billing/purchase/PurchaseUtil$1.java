package play_billing.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import common.Logger;

class PurchaseUtil$1 implements Runnable {
    String[] skus;
    PurchaseUtil owner;

    PurchaseUtil$1(PurchaseUtil owner, String[] skus) {
        this.owner = owner;
        this.skus = skus;
    }

    @Override
    public void run() {

        owner.billingClient = BillingClient.newBuilder(owner.app.activity).enablePendingPurchases().setListener(owner).build();
        final int t = owner.app.systemHelper.randomBelow(100000);
        Logger.debug("PurchaseUtil test", t);
        //接続が確立した場合の処理
        owner.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.debug("PurchaseUtil onBillingSetupFinished", t);

                owner.querySkuDetails(skus);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.debug("PurchaseUtil onBillingServiceDisconnected", t);
                owner.billingReady = false;
            }


        });
    }

}
