/*
 * A server request for ad data whose result drives the controller: success hands the work to a new
 * thread running AdLoadSuccess, and failure parses null, clears the fetching flag and schedules
 * AdRetryTask after 100000 ms.
 */
package jp.obdeTia;

import android.os.Handler;

import common.Logger;

class AdLoader extends GameScene.PhpRequest {

    final AdController controller;


    AdLoader(AdController controller, String script) {
        super(script);
        this.controller = controller;
    }

    @Override
    public void onFail() {
        Logger.log("adTrace", "アドデータ取得 敗 " + self.response);
        controller.parseAdWeights(null);

        // 取得中フラグを下げ、しばらく時間をおいて、もう一度試みる
        controller.fetchingServerData = false;
        // new Handler() binds to the calling thread's Looper, so onFail has to run on a thread
        // that has one.
        new Handler().postDelayed(new AdRetryTask(this), 100000);
    }

    @Override
    public void onSuccess() {
        new Thread(new AdLoadSuccess(this)).start();
    }
}
