// Stand-in for Adfurikun SDK (jp.tjkapp.adfurikunsdk): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk;

public interface OnAdfurikunIntersAdFinishListener {
    void onAdfurikunIntersAdClose(int index);

    void onAdfurikunIntersAdCustomClose(int index);

    void onAdfurikunIntersAdError(int index, int errorCode);

    void onAdfurikunIntersAdSkip(int index);

    void onAdfurikunIntersAdMaxEnd(int index);
}
