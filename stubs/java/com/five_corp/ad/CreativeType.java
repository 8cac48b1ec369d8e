// Stand-in for the Five ad SDK (com.five_corp.ad): a plain replacement so the app's code runs; not the real SDK.
package com.five_corp.ad;

/** Kind of the loaded creative; stand-in ads are images. */
public enum CreativeType { NOT_LOADED, IMAGE }
