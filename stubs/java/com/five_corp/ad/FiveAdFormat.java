// Stand-in for the Five ad SDK (com.five_corp.ad): a plain replacement so the app's code runs; not the real SDK.
package com.five_corp.ad;

/** Ad formats an app asks for in FiveAdConfig.formats. */
public enum FiveAdFormat { VIDEO_REWARD, W320_H180, CUSTOM_LAYOUT }
