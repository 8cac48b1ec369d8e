/*
 * Records acceptance by storing 1 under the runnable's key in the alertAgreement preference group.
 */
package jp.obdeTia;

import android.content.DialogInterface;

class AgreeClickListener implements DialogInterface.OnClickListener{
    final AgreementDialogRunnable runnable;
    AgreeClickListener(AgreementDialogRunnable runnable) {
        this.runnable = runnable;
    }
    // 規約に同意する場合
    @Override
    public void onClick(DialogInterface dialog,
                        int which) {
        // 同意済みをセット
        runnable.helper.putPrefInt("alertAgreement", runnable.key, 1);
    }
}
