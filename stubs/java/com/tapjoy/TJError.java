// Stand-in for Tapjoy SDK (com.tapjoy): a plain replacement so the app's code runs; not the real SDK.
package com.tapjoy;

public final class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
