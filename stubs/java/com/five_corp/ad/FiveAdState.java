// Stand-in for the Five ad SDK (com.five_corp.ad): a plain replacement so the app's code runs; not the real SDK.
package com.five_corp.ad;

/** Load state of a Five ad. */
public enum FiveAdState { NOT_LOADED, LOADING, LOADED }
