// Stand-in for the Five ad SDK (com.five_corp.ad): a plain replacement so the app's code runs; not the real SDK.
package com.five_corp.ad;

/** What every Five ad exposes to its listener. */
public interface FiveAdInterface {
    String getSlotId();
}
