package jp.obdeTia;

import common.Logger;

/**
 * The player's side of the ads: what the ad manager reports back (videos watched, the Tapjoy balance, banner taps).
 */
public class Player {
    public boolean adRemoved = false;
    public boolean smallBannerOnly = false;
    public boolean adPlaying = false;
    public int rewardCount = 0;
    public int tapjoyBalance = 0;

    public void onAdStart() {
        adPlaying = true;
    }

    public void onAdFinished() {
        rewardCount++;
        Logger.log("adTrace", "reward", rewardCount);
    }

    public void onAdClosed() {
        adPlaying = false;
    }

    public void onEndAdCustomClose() {
        Logger.log("adTrace", "endAd closed the app");
    }

    public void setTapjoyBalance(int balance) {
        tapjoyBalance = balance;
    }

    public void onBannerClick(int bannerId) {
        Logger.log("adTrace", "banner clicked", bannerId);
    }
}
