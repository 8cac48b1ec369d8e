/*
 * Reads agreement text from a stream and shows it in a scrollable dialog that cannot be cancelled.
 * With needsAgreement, agree and disagree buttons reach back through this runnable for its helper
 * and key. Otherwise only an OK button closes it.
 */
package jp.obdeTia;

import android.app.AlertDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import common.Logger;

class AgreementDialogRunnable implements Runnable {
    final SystemHelper helper;
    final InputStream stream;
    final String title;
    final boolean needsAgreement;
    final String key;

    AgreementDialogRunnable(SystemHelper helper,
                            InputStream stream,
                            String title,
                            boolean needsAgreement,
                            String key) {
        this.helper = helper;
        this.stream = stream;
        this.title = title;
        this.needsAgreement = needsAgreement;
        this.key = key;
    }

    @Override
    public void run() {
        BufferedReader reader = null;
        String agreementText = "";
        // 読み込みか後片付けに失敗したらダイアログは出さない
        try {
            // Any read or close error is logged and no dialog is shown. This includes a null
            // stream, which fails in the reader constructor.
            try {
                // ask agreement
                String line;
                reader = new BufferedReader(
                        new InputStreamReader(stream));
                while ((line = reader.readLine()) != null) {
                    // Every line, the last included, gets a trailing newline. An empty stream
                    // yields empty text.
                    agreementText += line + "\n";
                }
            } finally {
                if(stream != null) {
                    stream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception e) {
            Logger.exception(e);
            return;
        }
        // Builds views and shows a dialog on the activity, so Android requires this to run on the
        // UI thread.
        TextView text = new TextView(helper.global.activity);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                12);
        text.setText(agreementText);
        ScrollView scroll = new ScrollView(helper.global.activity);
        scroll.addView(text);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                helper.global.activity)
                .setTitle(title)
                .setView(scroll)
                .setCancelable(false);
        // Since the dialog cannot be cancelled, the user must press a button to close it.
        if (needsAgreement) {
            builder.setPositiveButton(
                    AppContext.isJapanese ? "同意する"
                            : "Agree",
                    new AgreeClickListener(this));
            builder.setNegativeButton(
                    AppContext.isJapanese ? "同意しない"
                            : "Disagree",
                    new DisagreeClickListener(this));
        } else {
            // A null listener still dismisses the dialog, and nothing is stored.
            builder.setPositiveButton("ＯＫ",
                    null);
        }
        builder.create().show();
    }
}
