/*
 * A delayed retry that, while the app is running, uses up one step of the controller's ad mode and
 * asks for server ad data again only while the mode is still zero or above.
 */
package jp.obdeTia;

class AdRetryTask implements Runnable {

    final AdLoader loader;

    AdRetryTask(AdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.app.running) {
            // Example: from mode 1 this gives 0 and triggers a request, and a second failure gives
            // -1, so no further request is made.
            loader.controller.adMode = loader.controller.adMode - 1;
            if (loader.controller.adMode >= 0) {
                loader.controller.requestServerAdData();
            }
        }
    }
}
