// Stand-in for Tapjoy SDK (com.tapjoy): a plain replacement so the app's code runs; not the real SDK.
package com.tapjoy;

public interface TJActionRequest {
}
