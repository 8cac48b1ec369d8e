/*
 * Shares one user ID and each app's boot month among installed sibling apps. initialize loads the
 * stored user name and the UUID record, stores the current month, and lists other apps with the
 * "selvevik." prefix. It then queries them one at a time with ordered broadcasts. ChainReceiver
 * handles each reply: it adopts a sibling's id if this app has none yet, records that sibling's
 * boot month, and sends the next query. onReceive answers queries from other apps with this app's
 * stored id and month, and generateUuid stores an id and turns it into the numeric userId.
 */
package jp.obdeTia;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import common.AdSettings;
import common.Logger;

// 関連アプリ同士でIDと起動月をやりとりするレシーバー
public class DataBroadcastReceiver extends BroadcastReceiver {

    /**
     * The queue of packages still to query; sendNextBroadcast takes them from the front, and
     * ChainReceiver checks for an empty queue to decide when to fall back to a random id.
     */
    static ArrayList<String> pendingPackages;
    /**
     * Set by initialize and read by ChainReceiver and generateUuid, so initialize must run before
     * any reply arrives.
     */
    static AppContext activeSession;

    /**
     * Returns true for this app itself; for another package, it compares the current month with
     * the month ChainReceiver stored in prefs named after that package, and a missing record reads
     * as -1.
     */
    public static boolean isBootCurrent(Context ctx, String pkg) {
        if (ctx.getPackageName().equals(pkg)) {
            return true;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(pkg, Context.MODE_PRIVATE);
        System.out.println("isBoot " + pkg + "  " + GameScene.getMonth() + "  " + prefs.getInt("BootM", -1));
        return GameScene.getMonth() == prefs.getInt("BootM", -1);
    }

    private static void generateUuid(AppContext session, String siblingUuid) {
        // Reusing a sibling's id gives related apps the same id; otherwise a new random UUID is
        // made.
        String id = (siblingUuid != null) ? siblingUuid : UUID.randomUUID().toString();

        SharedPreferences.Editor ed = session.context.getSharedPreferences(session.packageName + ".id", Context.MODE_PRIVATE).edit();
        ed.putString("id", id);
        ed.commit();

        Logger.debug("setUUID_inSharedPreferences", session.packageName + ".id");

        SystemHelper.RecordWriter rec = session.systemHelper.openWriter("UUID");
        String userId = "";
        for (int i = 0; i < id.length(); i = i + 1) {
            String ch = id.substring(i, i + 1);
            if (!ch.equals("-")) {
                // Subtracting 65 makes digits negative, so they parse as themselves, while letters
                // become n + 10: '7' (55) gives 7, and 'a' (97) gives 32 + 10 = 42.
                int n = ch.toCharArray()[0] - 65;
                int value;
                if (n < 0) {
                    value = Integer.valueOf(ch);
                } else {
                    value = n + 10;
                }
                // Each value is written as its own number record; initialize later reads them back
                // in order and joins them.
                session.systemHelper.writeNumber(value, rec);
                userId = userId + value;
            }
        }
        session.systemHelper.closeWriter(rec);

        // A debug user gets the fixed id "999999" instead of the derived digits.
        session.userId = AdSettings.isDebugUser ? "999999" : userId;
        session.hasUserId = true;

        session.onUserIdReady();

        System.out.println("UUIDMAKE  " + siblingUuid + " , " + session.userId);
    }

    private static void sendNextBroadcast(Context ctx) {
        // An empty queue ends the chain of queries.
        if (pendingPackages.size() == 0) {
            return;
        }

        String pkg = pendingPackages.get(0);
        pendingPackages.remove(0);

        Intent req = new Intent();
        // The query is addressed to this same receiver class inside the target package, and the
        // "-1" extras stand for "no value".
        req.setComponent(new ComponentName(pkg, "jp.obdeTia.DataBroadcastReceiver"));
        req.putExtra("id", "-1");
        req.putExtra("ID", "-1");
        req.putExtra("BootM", -1);

        // ChainReceiver is the final receiver, so it runs after the target's onReceive has set the
        // result extras.
        ctx.sendOrderedBroadcast(req, null, new ChainReceiver(), null, 0, null, null);
    }

    public static void initialize(AppContext session) {
        activeSession = session;

        SystemHelper helper = session.systemHelper;

        if (AdSettings.isDebugUser) {
            Toast.makeText(activeSession.context, "DEBUG USER", Toast.LENGTH_LONG).show();
        }

        activeSession.userName = helper.readStringRecord("userName");
        if (activeSession.userName == null) {
            activeSession.userName = "";
        }

        activeSession.userId = "";
        // No UUID record means this is the first boot, which is tracked as an event; the id is
        // then made later from a sibling's id or at random.
        SystemHelper.RecordReader reader = helper.openReader("UUID");
        if (reader != null) {
            Number token;
            // The stored values are joined as decimal text: records 4, 42 and 7 give "4427".
            while ((token = helper.readNumberRecord(reader)) != null) {
                activeSession.userId = activeSession.userId + token.intValue();
            }
            helper.closeReader(reader);
            activeSession.hasUserId = true;
        } else {
            AppContext.trackEvent(activeSession.context, activeSession.appInfo.tid, "system", "firstBoot", "android");
        }

        SharedPreferences.Editor ed = activeSession.context.getSharedPreferences(activeSession.packageName + ".id", Context.MODE_PRIVATE).edit();
        // The month is stored under this app's ".id" prefs so that siblings querying it receive
        // it.
        ed.putInt("BootM", GameScene.getMonth());
        ed.commit();

        pendingPackages = activeSession.systemHelper.listUserApps("selvevik.", false);
        // Removing this app's own package keeps it from querying itself.
        pendingPackages.remove(activeSession.packageName);

        // With no siblings and no stored id, an id is made at once; otherwise making the id waits
        // for ChainReceiver.
        if (pendingPackages.size() > 0) {
            sendNextBroadcast(activeSession.context);
        } else if (!activeSession.hasUserId) {
            generateUuid(activeSession, null);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Bundle result = new Bundle();
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName() + ".id", Context.MODE_PRIVATE);
        // Both "id" and "ID" carry the same stored value, and "-1" means none has been saved.
        result.putString("id", prefs.getString("id", "-1"));
        result.putString("ID", prefs.getString("id", "-1"));
        result.putInt("BootM", prefs.getInt("BootM", -1));
        result.putString("PackageName", ctx.getPackageName());
        setResultExtras(result);
    }

    private static class ChainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The target's result extras come first; if none arrived, the intent's "-1"
            // placeholders are used, and failing that an empty bundle.
            Bundle extras = getResultExtras(false);
            if (extras == null) {
                extras = intent.getExtras();
            }
            if (extras == null) {
                extras = new Bundle();
            }

            if (!activeSession.hasUserId) {
                String id = extras.getString("id");
                if (id == null) {
                    id = extras.getString("ID");
                }
                // The first sibling that has a real id supplies it; if the queue is already empty
                // and no id was found, a random one is made, and after either case hasUserId is
                // true, so later replies skip this block.
                if (id != null && !id.equals("-1")) {
                    generateUuid(activeSession, id);
                } else if (pendingPackages.size() == 0) {
                    generateUuid(activeSession, null);
                }
            }

            // Bundle.getInt returns 0 when the key is missing; the month is stored only if the
            // reply named its package.
            int month = extras.getInt("BootM");
            String pkg = extras.getString("PackageName");
            if (pkg != null) {
                SharedPreferences.Editor ed = activeSession.context.getSharedPreferences(pkg, Context.MODE_PRIVATE).edit();
                ed.putInt("BootM", month);
                ed.commit();
            }

            System.out.println("起動月  " + pkg + "  " + month);

            // The next package is queried whatever this reply held.
            sendNextBroadcast(ctx);
        }
    }
}
