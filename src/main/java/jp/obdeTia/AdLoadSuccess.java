/*
 * Runs after an ad-data request succeeds: it passes the response to the controller's weight
 * parser, resets each banner's failure count and restarts its ads, then sets ad mode to 1 and
 * clears the fetching flag.
 */
package jp.obdeTia;

import common.Logger;

class AdLoadSuccess implements Runnable {

    final AdLoader loader;

    AdLoadSuccess(AdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        Logger.log("adTrace", "アドデータ取得 成功 " + loader.self.response);
        loader.controller.parseAdWeights(loader.self.response);

        // 失敗回数リセット
        for (BannerAd banner : loader.controller.banners.values()) {
            banner.failCount = 0;
            banner.startAds();
        }

        // Setting 1 here gives AdRetryTask one retry at mode 0 after a later failure before it
        // stops at -1.
        loader.controller.adMode = 1;
        loader.controller.fetchingServerData = false;
    }
}
