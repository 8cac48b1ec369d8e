/*
 * Wraps the Play Billing client to load product details, launch in-app purchases, check each
 * receipt against a PHP server, grant items to the game and consume consumables. The constructor
 * builds one ItemData per configured SKU and posts BillingConnectTask to the UI thread. Once
 * connected, querySkuDetails fills in prices and sets billingReady, then queryPurchaseHistory
 * reloads owned purchases into purchaseHistory. New purchases arrive through onPurchasesUpdated
 * and are parsed into PurchaseData. They go through validatePurchase to onPurchaseResult, which
 * either grants the item as a frame task or shows an error dialog. purchaseHistory is shared by
 * purchase, consumePurchase and restore, and those methods return early until billingReady is
 * true.
 */
package play_billing.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obdeTia.AppContext;
import jp.obdeTia.FrameRenderer;
import jp.obdeTia.GameScene;
import jp.obdeTia.SystemHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's listener in BillingConnectTask, so the result of every launched
 * purchase flow comes back through onPurchasesUpdated.
 */
public class PurchaseUtil implements PurchasesUpdatedListener {

    /**
     * Keyed by the SKU string the details query returns; purchase() looks entries up with
     * makeItemId, so launches find details only for products whose SKU has the "id" plus two-digit
     * form.
     */
    private Map<String, SkuDetails> skuDetails = new HashMap<>();
    private ArrayList<String> skuDetailJsons = new ArrayList<>();

    /**
     * Item of the most recent purchase() call; onPurchasesUpdated reads it to title error dialogs,
     * because the billing callback does not say which item a failure belongs to.
     */
    private int currentItemNo = 0;
    /**
     * Purchases parsed by parsePurchase. queryPurchaseHistory and restore replace the whole list,
     * onPurchasesUpdated appends to it, and a finished consume removes one entry. purchase()
     * treats any entry for the requested product as still unprocessed.
     */
    ArrayList<PurchaseData> purchaseHistory = new ArrayList<>();
    AppContext app;


    /**
     * Becomes true only after a details query answers OK with at least one product, and false
     * again when the service disconnects.
     */
    public boolean billingReady = false;

    public boolean busy = false;

    /**
     * Index-aligned with config.itemSkus; the value at an item's index is written to its "tmp"
     * file when the item is granted.
     */
    public int[] itemValues;
    /**
     * Set to true at an item's index when a purchase or restore grants that item.
     */
    public boolean[] itemFlags;
    /**
     * SKUs with every "id" turned into "ID", for example "id03" becomes "ID03"; used as the keys
     * of prices and in the "tmp" file names.
     */
    public String itemIds[];


    public static class ItemPrice {
        public String price;//価格文字列
    }

    /**
     * Has an entry for every configured item from the constructor on; the price string stays null
     * until querySkuDetails fills it with the localized price.
     */
    public HashMap<String, PurchaseUtil.ItemPrice> prices = new HashMap<>();


    public boolean initialized = false;

    /**
     * When true, a successful purchase ends with a thank-you dialog.
     */
    private boolean showThanks = true;//ありがとう etc
    /**
     * Chooses between two error texts: true advises the restore button, false advises pressing
     * purchase again and shows a short token digest.
     */
    private boolean showErrorDialog = true;
    /**
     * Handle from beginProgress for the main purchase or restore progress; -1 means none is
     * tracked.
     */
    private int loadingId = -1;

    /**
     * Same order as itemIds and itemValues; findItem searches it linearly by productId.
     */
    private ItemData[] items;

    BillingClient billingClient;


    /**
     * Needs config.itemConsumables and config.itemValues to be at least as long as
     * config.itemSkus, since both are read by the SKU index.
     */
    public PurchaseUtil(AppContext app) {
        this.app = app;
        String[] skus = app.config.itemSkus;
        items = new ItemData[skus.length];
        itemIds = new String[skus.length];
        itemValues = app.config.itemValues;
        itemFlags = new boolean[skus.length];
        for (int i = 0; i < skus.length; i++) {
            items[i] = new ItemData();
            items[i].productId = skus[i];
            items[i].consumable = app.config.itemConsumables[i];
            items[i].itemLoadingId = -1;
            // Uses the same "id" to "ID" mapping as onPurchaseResult and querySkuDetails, so
            // prices lookups line up across them.
            itemIds[i] = skus[i].replace("id", "ID");
            prices.put(itemIds[i], new ItemPrice());
        }
        // Only posts the connection, so initialized becomes true before the client exists;
        // initialized does not imply billingReady.
        app.activity.runOnUiThread(new BillingConnectTask(this, skus));
        initialized = true;
    }

    /**
     * 購入
     */
    public void purchase(int itemNo) {
        // itemNo is turned into a product id by makeItemId, so 3 is looked up as "id03".
        Logger.log("billing", "purchase itemNo:", itemNo);
        if (!billingReady) return;
        currentItemNo = itemNo;
        // An entry still in purchaseHistory was never consumed or processed; instead of starting a
        // second purchase, a dialog offers to validate that stored purchase again.
        for (PurchaseData purchase : purchaseHistory) {
            if (purchase.productId.equals(makeItemId(itemNo))) {
                //処理が済んでいない購入はもう一度処理する
                PendingPurchaseDialog dialog = new PendingPurchaseDialog();
                dialog.owner = this;
                dialog.item = findItemByNo(itemNo);
                dialog.purchase = purchase;
                dialog.message = AppContext.isJapanese ? "購入の処理が済んでいません\n購入の処理をします" : "This purchase is not processed yet.\nProcess it now.";
                dialog.choices[0] = "OK";
                app.systemHelper.showDialog(dialog);
                return;
            }
        }
        // The progress opened here is closed by dismissLoading in onPurchaseResult or
        // showBillingError, whichever the flow reaches.
        startLoading();
        billingClient.launchBillingFlow(app.activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(makeItemId(itemNo))).build());
    }

    /**
     * Strips "id" before parsing, so "id12" is parsed from "12"; used to turn product ids back
     * into item numbers for the game and the server.
     */
    final int toItemNo(String id) {
        return GameScene.parseIntOrZero(id.replace("id", ""));
    }


    /**
     * Filled only by parsePurchase from a purchase JSON; non-static so getTokenDigest can reach
     * app's helper and verify key.
     */
    class PurchaseData {



        String productId; //商品ID
        String purchaseToken; //トークン
        String developerPayload; //開発者情報
        String originalJson; //JSON文字列
        String signature; //署名
        long purchaseTime; //購入時刻
        int purchaseState; //決済状態
        String packageName;



        private PurchaseData() {
            productId = null;
        }


        /**
         * Keys the purchase token with config.verifyKey through systemHelper.hmacSha256; this
         * digest, not the raw token, is the ID sent with every log request.
         */
        String getTokenDigest()  {
            return app.systemHelper.hmacSha256(purchaseToken, app.config.verifyKey);
        }
    }

    /**
     * Catalog data per configured product; the price, title and description fields stay unset
     * until a details response names this productId.
     */
    class ItemData {
        String productId;
        boolean consumable;
        /** 価格 "100円" */
        String localizedPrice;
        long priceMicros;
        String currencyCode;
        String title;
        String description;

        /**
         * Progress handle for a revalidation started by restore or PendingPurchaseDialog; -1 when
         * none is open.
         */
        int itemLoadingId;

        String skuJson;
    }


    final void dismissLoading() {
        app.systemHelper.removePending(loadingId);
        loadingId = -1;
    }

    /**
     * Expects the productId to be configured, because findItem's result is dereferenced without a
     * check.
     */
    final void dismissItemLoading(PurchaseData purchaseData) {
        app.systemHelper.removePending(findItem(purchaseData.productId).itemLoadingId);
        findItem(purchaseData.productId).itemLoadingId = -1;
    }

    /**
     * Counts all pending progress in systemHelper, including progress opened outside billing.
     */
    final boolean isLoading() {
        return app.systemHelper.pendingCount() > 0;
    }


    /**
     * レシートチェック
     */
    final void validatePurchase(final PurchaseData purchase, final boolean restore) {
        Logger.log("billing", "purchaseCheck", restore);

        if (app.config.verifyKey.equals(""))  {
            //KEYがないときは検証しない
            if (restore) dismissItemLoading(purchase);
            onPurchaseResult(purchase, 0, null);
            return;
        }

        if (purchase == null) {
            onPurchaseResult(purchase, -103, "CLEINT not Available P");
            return;
        }
        if (findItem(purchase.productId) == null) {
            onPurchaseResult(purchase, -102, "CLEINT not Available item " + purchase.productId);
            return;
        }
        //レシートの有意性検証
        if (!app.packageName.equals(purchase.packageName)) {
            onPurchaseResult(purchase, -2, "CLEINT packageName validate");
            return;
        }
        //1000万までの乱数
        final String nonce = "" + app.systemHelper.randomBelow(10000000);

        app.gameScene.attachRequest(new GameScene.PhpRequest("purchaseLogSetV2.php") {
            @Override
            public void onFail() {
                if (restore) dismissItemLoading(purchase);
                onPurchaseResult(purchase, -5, "CLEINT server down");

                app.gameScene.sendTrackerEvent("purchaseServerFail", purchase.productId, app.uuid);
            }

            @Override
            public void onSuccess() {
                Logger.log("billing", "SUCCESS", response);
                try {
                    if (restore) dismissItemLoading(purchase);
                    // Reads field 1 of the response as the server's result code and field 0 as its
                    // signature, with "~" given to both reads.
                    int errorCode = getIntField("~", 1);
                    String val = getField("~", 0);
                    // Rebuilds the expected signature from uuid, package, product, token digest,
                    // nonce and the server's code, keyed by verifyKey, so changing any of them in
                    // transit breaks the match.
                    String signature = app.systemHelper.hmacSha256(app.uuid +
                            purchase.packageName + purchase.productId + purchase.getTokenDigest() + nonce + errorCode, app.config.verifyKey);

                    if (signature == null) {
                        onPurchaseResult(purchase, -101, "CLEINT Exception2");
                    } else if (val.equals("0")) {
                        if (errorCode == -1) {
                            onPurchaseResult(purchase, -1, null);
                        } else {
                            onPurchaseResult(purchase, -101, "CLIENT equals 0  errorCode:" + errorCode);
                        }
                    } else {
                        if (!signature.equals(val)) {
                            //整合性がおかしい
                            onPurchaseResult(purchase, -101, "CLEINT validate2");
                        } else {
                            //正常
                            onPurchaseResult(purchase, errorCode, null);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while parsing or comparing the response is reported as -100.
                    onPurchaseResult(purchase, -100, "CLEINT Exception");
                }
            }
        }).addParam("ID", purchase.getTokenDigest())
                .addParam("UUID", app.uuid)
                .addParam("os", "a")
                .addParam("itemNo", toItemNo(purchase.productId))
                .addParam("itemID", purchase.productId)
                .addParam("packageName", purchase.packageName)
                .addParam("appName", app.config.appName)
                .addParam("isConsumable", findItem(purchase.productId).consumable ? "true" : "false")
                .addParam("purchaseToken", purchase.purchaseToken)
                .addParam("nonce", nonce)
                .addParam("local", app.activity.getResources().getConfiguration().locale.getLanguage())
                .addParam("currency", findItem(purchase.productId).currencyCode)
                .addParam("price", findItem(purchase.productId).priceMicros)
                .send();
    }


    /**
     * @param purchase 商品
     * @param errorCode 0は成功
     */
    private void onPurchaseResult(final PurchaseData purchase, int errorCode, String reason) {
        Logger.log("billing", "purchaseCheckResult", errorCode, reason);

        dismissLoading();

        final String itemName = getItemTitle(toItemNo(purchase.productId));
        String addStrJp = "";
        String addStrEn = "";
        if (errorCode != 0) {
            if (reason != null) {
                app.gameScene.attachRequest(new GameScene.PhpRequest("purchaseLogSetV2.php") {
                    @Override
                    public void onFail() {
                    }

                    @Override
                    public void onSuccess() {

                    }
                })
                        .addParam("ID", purchase.getTokenDigest())
                        .addParam("os", "a")
                        .addParam("itemNo", toItemNo(purchase.productId))
                        .addParam("error", reason)
                        .addParam("local", app.activity.getResources().getConfiguration().locale.getLanguage())
                        .send();
            }
            // The two -5 texts differ only by whether a reason was attached; validatePurchase's
            // server-failure path always supplies one.
            if (errorCode == -5 && reason == null) {
                addStrJp = "\nGooglePlayのサーバーがダウンしています。\nしばらく時間をおき";
                addStrEn = "\nGoogle-Play-Server is down\nWait for a while";
            }
            if (errorCode == -5 && reason != null) {
                addStrJp = "\nサーバーがダウンしています。\nしばらく時間をおき";
                addStrEn = "\nserver is down\nWait for a while";
            }
            if (showErrorDialog) {

                if (AppContext.isJapanese) {
                    app.systemHelper.showError(itemName, "申し訳ございません。\n購入処理中にエラーが発生しました。" + addStrJp + "\n【リストア】ボタンから\n購入情報の復元をお試しください。\n\nエラーコード:" + errorCode);
                } else {
                    app.systemHelper.showError(itemName, "sorry." + "Purchase fail error." + addStrEn + "\nPlease try push [RESTORE] button\n\nerrorCode:" + errorCode);
                }

            } else {
                // The short ID is the first 8 characters of the token digest, so the digest must
                // have at least 8 characters; a null digest shows "---".
                String strTokenDigest = purchase.getTokenDigest();
                if (strTokenDigest != null) {
                    strTokenDigest = strTokenDigest.substring(0, 8);
                } else {
                    strTokenDigest = "---";
                }
                if (AppContext.isJapanese) {
                    app.systemHelper.showError(itemName, "申し訳ございません。\n購入処理中にエラーが発生しました。" + addStrJp + "\nもう一度購入ボタンを押していただくと\n購入情報が復元される場合がございます。\n\nエラーコード：" + errorCode + "\nＩＤ：" + strTokenDigest);
                } else {
                    app.systemHelper.showError(itemName, "sorry." + "Purchase fail error." + addStrEn + "\nPlease try one more push purchase button\nmay be able to restore the purchase information\n\nerrorCode:" + errorCode + "\nID:" + strTokenDigest);
                }
            }
            // For codes -4 and -3 a consumable is consumed even though it was not granted, so a
            // later purchase() no longer finds it pending.
            if (errorCode == -4 || errorCode == -3) {
                if (findItem(purchase.productId).consumable) {
                    consumePurchase(toItemNo(purchase.productId));
                }
            }

            app.gameScene.sendTrackerEvent("purchaseError", app.uuid, purchase.productId + ":" + errorCode + ":" + reason);
        } else {
            //なにもなかった場合は成功
            app.frameRenderer.addTask(new FrameRenderer.FrameTask() {
                @Override
                public void run() {
                    app.gameScene.onItemPurchased(toItemNo(purchase.productId), 0);

                    // Maps the product id back to its index, for example "id02" to "ID02" at index
                    // 2, then writes itemValues[2] to "tmpID02" and sets its flag.
                    if (prices.containsKey(purchase.productId.replace("id", "ID"))) {
                        int itemNo = 0;
                        for (itemNo = 0; itemNo < itemIds.length; itemNo++) {
                            if (itemIds[itemNo].equals(purchase.productId.replace("id", "ID"))) {
                                break;
                            }
                        }
                        app.systemHelper.writeIntFile( "tmp" + itemIds[itemNo], itemValues[itemNo]);
                        itemFlags[itemNo] = true;//商品保持状態
                        app.gameScene.notifyItemOwned( itemIds[itemNo], itemNo);
                    }
                }
            });
            // The confirmation log goes out only when server validation is active, matching the
            // request validatePurchase sent earlier.
            if (!app.config.verifyKey.equals(""))  {
                //現在購入システムがPHP検証でないときは送らない
                app.gameScene.attachRequest(new GameScene.PhpRequest("purchaseLogSetV2.php") {
                    @Override
                    public void onFail() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                })
                        .addParam("ID", purchase.getTokenDigest())
                        .addParam("isConfirm", "0")
                        .send();
            }

            // Consuming removes the purchase from purchaseHistory, so the next purchase() of the
            // item starts a new flow instead of the pending dialog.
            if (findItem(purchase.productId).consumable) {
                consumePurchase(toItemNo(purchase.productId));
            }
            if (showThanks) {
                 String dialogText;
                // A title such as "Pack (100)" becomes "Pack \n(100)" so the amount gets its own
                // line.
                if (itemName != null) {
                    dialogText = itemName.replace("(", "\n(");
                } else {
                    dialogText = itemName;
                }
                if (AppContext.isJapanese) {
                    app.systemHelper.showError("ありがとうございます!", dialogText + "の\n購入手続きが完了しました。");
                } else {
                    app.systemHelper.showError("Thank you!", dialogText + "\n Purchase has been completed");
                }
            }

            app.gameScene.sendTrackerEvent("purchase", purchase.productId, app.uuid);

        }

    }


    /**
     * JSONから購入データを作る
     */
    final PurchaseData parsePurchase(String purs, String sig) {

        try {
            PurchaseData purchase;
            purchase = new PurchaseData();
            JSONObject pp = new JSONObject(purs);
            purchase.productId = pp.optString("productId");
            purchase.packageName = pp.optString("packageName");
            purchase.purchaseTime = pp.optLong("purchaseTime");
            purchase.purchaseToken = pp.optString("token", pp.optString("purchaseToken"));
            purchase.developerPayload = pp.optString("developerPayload");
            purchase.purchaseState = pp.optInt("purchaseState");

            purchase.signature = sig;
            purchase.originalJson = purs;
            purchaseHistory.add(purchase);
            Logger.log("billing", "addPurchaseHistory", purchase.productId, purchase.packageName, purchase.purchaseTime, purchase.purchaseState);

            return purchase;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cancelled flows show nothing. An item that is already owned gets a dialog whose OK calls
     * restore for that item. Any other code is shown as a numbered error. The main progress is
     * closed in every case.
     */
    final void showBillingError(String title, int responseCode, final int itemNo) {
        switch (responseCode) {

            case BillingClient.BillingResponseCode.USER_CANCELED: {
                //キャンセルとき
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                //アドレス購入済みの時
                Logger.log("billing", "billingServiceError itemNo:" + itemNo, " result:" +  responseCode);
                String message = title;
                if (message != null) {
                    message = title.replace("(", "\n(") + "\n\n";
                }
                app.systemHelper.showDialog(new SystemHelper.MessageDialog(null, message +
                        (AppContext.isJapanese ? "こちらの商品はすでに購入済みです\n購入の処理をします（無料）" : "This item already owned.\nRestore for FREE."), GameScene.identity("OK"), null, null){
                    @Override
                    public void onPositive() {
                        //OK
                        restore(itemNo);
                    }

                });
                break;
            }

            default: {
                String errorMessageEn =
                        "sorry...\nAn error has occurred.\n\nerror code:"
                        + responseCode;
                String strErrorMessageJp = "申し訳ございません\n不明なエラーが発生しました\n\nエラーコード:" + responseCode;

                if (AppContext.isJapanese) {
                    app.systemHelper.showError(title, strErrorMessageJp);
                } else {
                    app.systemHelper.showError(title, errorMessageEn);
                }
                break;
            }
        }
        dismissLoading();
    }


    /**
     * 消費アイテムの購入処理
     **/
    private void consumePurchase(int itemNo) {

        Logger.log("billing", "consume消費処理 itemNo:", itemNo);


        if (!billingReady) return;

        for (final PurchaseData purchase : purchaseHistory) {

            if (!makeItemId(itemNo).equals(purchase.productId)) {
                continue;
            }

            ConsumeParams consumeparam = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build();
            billingClient.consumeAsync(consumeparam, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                    // The entry leaves purchaseHistory whenever any result arrives, whatever its
                    // response code.
                    if (billingResult == null) return;


                    //purchaseHistory からも削除
                    purchaseHistory.remove(purchase);

                    Logger.log("billing", " onConsumeResponse", billingResult.getResponseCode());

                }
            });

            break;
        }
    }




    /**
     * Opens a new progress only when none is tracked or nothing is pending, so repeated calls do
     * not stack indicators.
     */
    private void startLoading() {
        if (loadingId == -1 || !isLoading()) {
            loadingId = app.systemHelper.beginProgress();
        }
    }

    /**
     * Queries in-app product details and records every returned SKU. It fills the matching
     * ItemData and price string from each detail's JSON and skips products not in the config. Only
     * an OK answer with at least one product sets billingReady and goes on to load current
     * purchases, so an empty OK list leaves billing unavailable.
     */
    final void querySkuDetails(final String[] skus) {

        List<String> skuList = new ArrayList<>();
        Collections.addAll(skuList, skus);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        Logger.info("getAllItem", billingReady, billingClient, params.build());

        billingClient.querySkuDetailsAsync(
                params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult == null) {
                            Logger.log("billing", "onSkuDetailsResponse: billingResult null");
                            return;
                        }
                        final int response = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        Logger.log("billing", "onSkuDetailsResponse: " + "responseCode=", response, debugMessage, "size:", skuDetailsList != null ? skuDetailsList.size() : "null");

                        if (response == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                            for (SkuDetails details : skuDetailsList) {
                                JSONObject detailJson = null;
                                try {
                                    String json = details.getOriginalJson();
                                    skuDetailJsons.add(json);
                                    skuDetails.put(details.getSku(), details);
                                    Logger.log("billing", "item", details.getSku(), json);
                                    detailJson = new JSONObject(json);
                                    ItemData itemData = findItem(detailJson.optString("productId"));
                                    if (itemData != null) {
                                        itemData.skuJson = json;
                                        itemData.localizedPrice = detailJson.optString("price");
                                        itemData.priceMicros = detailJson.optLong("price_amount_micros");
                                        itemData.currencyCode = detailJson.optString("price_currency_code");
                                        itemData.title = detailJson.optString("title");
                                        itemData.description = detailJson.optString("description");
                                    } else {
                                        // Unconfigured products skip the price update below; their
                                        // details still stay in skuDetails.
                                        continue;
                                    }

                                    if (prices.containsKey(itemData.productId.replace("id", "ID"))) {
                                        prices.get(itemData.productId.replace("id", "ID")).price = itemData.localizedPrice;
                                    }



                                    Logger.log("billing", "productId:" + itemData.productId, " description:" +itemData.description, "price:" + itemData.localizedPrice);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            // Set after the loop, so the purchase and restore checks on
                            // billingReady see prices already filled.
                            billingReady = true;

                            Logger.log("billing", "onServiceConnected OK");

                            queryPurchaseHistory();

                        } else if (response != BillingClient.BillingResponseCode.OK) {
                            Logger.log("billing", "onServiceConnected NG", response);
                        }
                    }
                }
        );
    }

    /**
     * 個別取得
     *
     */
    private ItemData findItemByNo(int itemNo) {

        return findItem(makeItemId(itemNo));
    }

    /**
     * Returns null for ids that are not configured; itemId itself must not be null.
     */
    final ItemData findItem(String itemId) {
        for (ItemData item : items) {
            if (itemId.equals(item.productId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Pads single digits, so 5 becomes "id05" and 12 becomes "id12", matching the configured SKU
     * form.
     */
    private String makeItemId(int itemNo) {
        return itemNo < 10 ? "id0" + itemNo: "id" + itemNo;
    }


    /**
     * Returns null for an unknown item, and also before the item's details have been loaded.
     */
    public String getItemTitle(int itemNo) {
        return findItemByNo(itemNo) != null ? findItemByNo(itemNo).title : null;
    }

    /**
     * A null result is reported with the fixed code -777. On OK, only purchases whose state equals
     * 1 are parsed and validated, and others are ignored. Every other code goes to
     * showBillingError under the current item's title.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Logger.log("billing", "onPurchasesUpdated: null BillingResult");
            showBillingError(getItemTitle(currentItemNo), -777, currentItemNo);
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logger.log("billing", "onPurchasesUpdated:", responseCode, debugMessage);

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    Logger.log("billing", "     >>>> purchases null");
                    return;
                }
                for (Purchase purchase: purchases) {
                    if (purchase.getPurchaseState() == 1) {
                        validatePurchase(parsePurchase(purchase.getOriginalJson(), purchase.getSignature()), false);
                    }
                }
                break;
            default:
                showBillingError(getItemTitle(currentItemNo), responseCode, currentItemNo);
                break;

        }
    }

    /**
     * Asks for the purchases the client currently reports, not the full history. On OK it rebuilds
     * purchaseHistory from entries whose state equals 1, so a failed query keeps the old list.
     */
    public void queryPurchaseHistory() {
        Logger.log("billing", "getAllPurchaseHistory");
        if (!billingReady) return;

            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                    int responseCode = billingResult.getResponseCode();
                    Logger.log("billing", " onQueryPurchasesResponse INAPP", responseCode);
                    if (responseCode == BillingClient.BillingResponseCode.OK) {

                        purchaseHistory.clear();

                        Logger.log("billing", "getAllPurchaseHistory OK   res.getPurchasesList().size():", purchasesList.size());

                        for (Purchase purchase: purchasesList) {
                            if (purchase.getPurchaseState() == 1) {
                                parsePurchase(purchase.getOriginalJson(), purchase.getSignature());
                            }
                        }
                    }
                }

            });

    }


    /**
     * onlyItemNo -1 restores every item and ends with a completion message or an error dialog,
     * while a value of 0 or more limits the work to that item silently. The history query is
     * started from a new thread.
     */
    public void restore(final int onlyItemNo) {

        Logger.log("billing", "reStore onlyItemNo:", onlyItemNo);


        if (!billingReady) return;

        startLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            onQueryPurchases(list);
                        }
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            if (onlyItemNo == -1) {
                                showBillingError("RESTORE", billingResult.getResponseCode(), -1);
                            }
                        }
                    }

                    /**
                     * 履歴を取得してレシートデータを解析する
                     */
                    void onQueryPurchases(final List<PurchaseHistoryRecord> purchases) {
                        // Every history record is parsed, without a state filter, so all of them
                        // replace the previous purchaseHistory.
                        purchaseHistory.clear();


                        if (purchases != null) {
                            Logger.log("billing", "getAllPurchaseHistory OK   res.getPurchasesList().size():", purchases.size());
                            for (final PurchaseHistoryRecord purchase : purchases) {
                                parsePurchase(purchase.getOriginalJson(), purchase.getSignature());
                            }
                        } else {
                            Logger.log("billing", "getAllPurchaseHistory OK   res.getPurchasesList().size():", null);
                        }


                        for (final PurchaseData purchase : purchaseHistory) {

                            final ItemData item = findItem(purchase.productId);
                            if (item == null) {
                                continue;
                            }

                            Logger.log("billing", "BILLING_RESPONSE_RESULT_OK productId:" + purchase.productId, "itemNo:" + toItemNo(purchase.productId), " onlyItemNo:" +  onlyItemNo, " isConsumable:" +  item.consumable);
                            if (onlyItemNo >= 0) {
                                if (toItemNo(purchase.productId) != onlyItemNo) {
                                    continue;
                                }
                            }

                            // Consumables are validated again with their own progress, and
                            // dismissItemLoading runs first so an earlier handle for the same item
                            // is not left open.
                            if (item.consumable) {
                                dismissItemLoading(purchase);
                                item.itemLoadingId = app.systemHelper.beginProgress();
                                validatePurchase(purchase, true);

                            } else {
                                //非消費型アイテムの購入状態を反映
                                app.frameRenderer.addTask(new FrameRenderer.FrameTask() {
                                    @Override
                                    public void run() {
                                        app.gameScene.onItemPurchased(toItemNo(item.productId), 1);
                                        Logger.log("billing", "reStore purchaseEnd" + " productId:" + item.productId, toItemNo(item.productId), itemFlags != null ? itemFlags.length : -1);
                                        if (prices.containsKey(item.productId.replace("id", "ID"))) {
                                            int itemNo = 0;
                                            for (itemNo = 0; itemNo < itemIds.length; itemNo++) {
                                                if (itemIds[itemNo].equals(item.productId.replace("id", "ID"))) {
                                                    break;
                                                }
                                            }
                                            app.systemHelper.writeIntFile("tmp" + itemIds[itemNo], itemValues[itemNo]);
                                            itemFlags[itemNo] = true;//商品保持状態
                                            app.gameScene.notifyItemOwned(null, -1);
                                            return;
                                        }
                                    }
                                });
                            }


                        }

                        // The completion message needs no pending progress at all, so it is
                        // skipped while any consumable validation still holds its item progress.
                        dismissLoading();

                        if (!isLoading()) {
                            //復元
                            if (onlyItemNo == -1) {
                                if (AppContext.isJapanese) {
                                    app.systemHelper.showError(null, "リストアが完了しました");
                                } else {
                                    app.systemHelper.showError(null, "Restore is complete.");
                                }
                            }
                        }
                    }
                });
            }
        }).start();

    }


    /**
     * Runs on the UI thread and builds the client with pending purchases enabled and the owner as
     * listener. The details query starts when setup finishes, whatever the setup's response code.
     */
    static class BillingConnectTask implements Runnable {
        String[] skus;
        PurchaseUtil owner;

        BillingConnectTask(PurchaseUtil owner, String[] skus) {
            this.owner = owner;
            this.skus = skus;
        }

        @Override
        public void run() {

            owner.billingClient = BillingClient.newBuilder(owner.app.activity).enablePendingPurchases().setListener(owner).build();
            // Random tag that ties the setup and disconnect log lines of one connection together.
            final int connectionTag = owner.app.systemHelper.randomBelow(100000);
            Logger.debug("PurchaseUtil test", connectionTag);
            //接続が確立した場合の処理
            owner.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Logger.debug("PurchaseUtil onBillingSetupFinished", connectionTag);

                    owner.querySkuDetails(skus);
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Logger.debug("PurchaseUtil onBillingServiceDisconnected", connectionTag);
                    owner.billingReady = false;
                }


            });
        }

    }

    /**
     * Shown by purchase() for a purchase still in purchaseHistory; OK opens item progress and
     * validates that stored purchase with restore set, so the progress is closed when the result
     * arrives.
     */
    static class PendingPurchaseDialog extends SystemHelper.MessageDialog {
        PurchaseUtil.ItemData item;
        PurchaseUtil.PurchaseData purchase;
        PurchaseUtil owner;
        protected PendingPurchaseDialog() {
            super(null, null, null, null, null);
        }

        @Override
        public void onPositive() {
            item.itemLoadingId = owner.app.systemHelper.beginProgress();
            owner.validatePurchase(purchase, true);
        }


    }
}
