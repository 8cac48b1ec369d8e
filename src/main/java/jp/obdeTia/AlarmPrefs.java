/*
 * A base for objects that write values into a named SharedPreferences file; the constructor also
 * sets the global language flags from the device locale. Each put opens a fresh editor and commits
 * at once. The static saveBootInfo uses an anonymous subclass on the "BaseAlarmUtility" file to
 * store the app's tid and today's year, month and day.
 */
package jp.obdeTia;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AlarmPrefs {
    protected Context context;
    protected Class<?> activityClass;
    protected Class<?> receiverClass;
    protected String prefsName;

    protected AlarmPrefs(Context context, Class<?> activityClass, Class<?> receiverClass, String prefsName) {
        // Both flags are cleared first, so at most one ends true: "ja" sets isJapanese, "ko" sets
        // isKorean, and any other language leaves both false.
        AppContext.isJapanese = false;
        AppContext.isKorean = false;

        String lang = context.getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("ja")) {
            AppContext.isJapanese = true;
        } else if (lang.equals("ko")) {
            AppContext.isKorean = true;
        }

        this.context = context;
        this.activityClass = activityClass;
        this.receiverClass = receiverClass;
        this.prefsName = prefsName;
    }

    private SharedPreferences prefs() {
        return prefsNamed(prefsName);
    }

    private SharedPreferences prefsNamed(String name) {
        // The file is opened through the application context, so it does not depend on the
        // lifetime of the passed-in context.
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor ed = prefs().edit();
        ed.putInt(key, value);
        // commit() writes synchronously and returns only once the value is stored.
        ed.commit();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor ed = prefs().edit();
        ed.putString(key, value);
        ed.commit();
    }

    static void saveBootInfo(AppContext session) {
        // The class arguments are null here because only the put methods are used.
        AlarmPrefs prefs = new AlarmPrefs(session.context, null, null, "BaseAlarmUtility") {};
        prefs.putString("TID", session.appInfo.tid);
        prefs.putInt("BOOT_Y", GameScene.getYear());
        prefs.putInt("BOOT_M", GameScene.getMonth());
        prefs.putInt("BOOT_D", GameScene.getDayOfMonth());
    }
}
