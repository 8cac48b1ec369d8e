/*
 * Handles refusal of the agreement by finishing the activity held by the runnable's helper, so
 * nothing is saved.
 */
package jp.obdeTia;

import android.content.DialogInterface;

class DisagreeClickListener implements DialogInterface.OnClickListener {
    final AgreementDialogRunnable runnable;
    DisagreeClickListener(AgreementDialogRunnable runnable) {
        this.runnable = runnable;
    }

    // 規約に同意しない場合
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 同意しません、で終了
        runnable.helper.global.activity.finish();
    }
}
