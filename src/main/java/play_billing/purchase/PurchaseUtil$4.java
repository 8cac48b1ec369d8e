package play_billing.purchase;

import jp.obdeTia.SystemHelper;

class PurchaseUtil$4 extends SystemHelper.MessageDialog {
    PurchaseUtil.ItemData item;
    PurchaseUtil.PurchaseData purchase;
    PurchaseUtil owner;
    protected PurchaseUtil$4() {
        super(null, null, null, null, null);
    }

    @Override
    public void onPositive() {
        item.itemLoadingId = owner.app.systemHelper.beginProgress();
        owner.validatePurchase(purchase, true);
    }


}
