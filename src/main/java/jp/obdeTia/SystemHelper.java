/*
 * Collects the platform-facing services of the game around one AppContext: an in-game dialog queue
 * whose head the game screen draws, a native progress dialog driven by counted tags, integer
 * SharedPreferences, private-file records, sharing through send intents, URL opening and
 * raw-resource unzipping. Dialogs are added with showDialog, and setDialogResult, markDialogDone
 * and addDialogLink act on the queue head only. Numbers are stored by writeNumberRecord as
 * seven-int groups that readNumberRecord checks and decodes with the same cipherOffset and
 * cipherMask. Both of those methods do nothing when cipherOffset and cipherMask both equal -1. A
 * caller of beginProgress keeps the returned tag and hands it to removePending, and the dialog
 * closes once no tag is left.
 */
package jp.obdeTia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import common.AdSettings;
import common.Logger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SystemHelper
{
    AppContext global;
    /**
     * Taken from global.config once in the constructor; several methods still read global.config
     * directly, so the two agree only while that field keeps the same object.
     */
    AdSettings settings;

    /**
     * Created only inside the UI-thread task posted by beginProgress, and cleared by removePending
     * or dismissProgressDialog; isBusy reports whether it is set.
     */
    private ProgressDialog progressDialog;

    /**
     * Rows are picked by index, as the trailing index comments mark; rows 0 to 2 are empty and
     * every other row holds exactly four ints.
     */
    public int[][] rects =
        {
            new int[]{}, // 0
            new int[]{},
            new int[]{},  // 2
            new int[]{20,10,10,10},  // 3
            new int[]{286,310,188,100},  // 4
            new int[]{1,209,241,100}, // 5
            new int[]{1,310,284,100}, // 6
            new int[]{286,411,188,100},  // 7
            new int[]{243,209,241,100}, // 8
            new int[]{1,411,284,100}, // 9
            new int[]{290,1,52,14},
            new int[]{1,1,100,36},  // 11
            new int[]{101,1,50,36},
            new int[]{101,1,187,36},
            new int[]{1,37,100,10}, // 14
            new int[]{101,37,50,10},
            new int[]{101,37,187,10},
            new int[]{1,47,100,36},
            new int[]{101,47,50,36},
            new int[]{101,47,187,36}
        };


    /**
     * Dialogs waiting to be shown, with head as the one on screen; hasDialog is true while head is
     * set, including a head that is already closing.
     */
    public AppContext.Queue<MessageDialog> dialogQueue = new AppContext.Queue<MessageDialog>();
    /**
     * Holds one in-game dialog, and callers subclass it anonymously to override onPositive,
     * onNegative or onNeutral. Counters use -1 as "not set": closeFrames stays -1 until
     * markDialogDone, and pendingSelect stays -1 until setDialogResult.
     */
    public abstract static class MessageDialog extends AppContext.Item<MessageDialog>{
        public String title,message;
        /**
         * Slot 0 is the positive label, 1 the negative and 2 the neutral; a null slot is a missing
         * button, and setup counts buttons from these slots.
         */
        public String[] choices = new String[3];
        public boolean solid = false;
        public boolean large = false;
        public int[] cardIds = new int[3];
        public int frames = 0;
        /**
         * Stays -1 while the dialog is open; once markDialogDone sets it, setDialogResult and any
         * later markDialogDone calls leave the dialog alone.
         */
        public int closeFrames = -1;
        public int selected = -1;
        public int topPad = 0,labelOffset = 0;
        /**
         * selected and countdown are reset to -1 by showDialog when a newer dialog is queued while
         * this one is the head.
         */
        public int textOffsetY = 0,baseAlpha = 125,countdown = -1,pendingSelect = -1;
        public float[] slotX = new float[3],slotY = new float[3],posZ = new float[3];
        public float easing = 1,gapY = 0,offsetX = 0;
        public String typeface = null;
        /**
         * Extra choices attached by addDialogLink while this dialog is the queue head.
         */
        public AppContext.Queue<ChoiceItem> links = new AppContext.Queue<ChoiceItem>();

        /**
         * A labelled extra choice; activate only sets done, and subclasses can override it to add
         * an action.
         */
        public abstract static class ChoiceItem extends AppContext.Item<ChoiceItem>{
            protected float widthScale = 1,heightScale = 1;
            public boolean done = false;
            public String label;

            public ChoiceItem(String v1) {
                this.label = v1;
            }

            public void activate(){
                done = true;
            }
        }

        /**
         * Any label may be null to leave that button out; setup runs last so it sees the final
         * choices.
         */
        public MessageDialog(String title,String message,String positive,String negative,String neutral){
            this.title = title;
            this.message = message;
            this.choices[0] = positive;
            this.choices[1] = negative;
            this.choices[2] = neutral;
            setup();
        }

        public void onPositive(){}
        public void onNegative(){}
        public void onNeutral(){}

        /**
         * Picks the highest filled slot, checking neutral first: a neutral label gives 2,
         * otherwise a negative label gives 1, otherwise 0, so a dialog with a neutral but no
         * negative label still counts as 2. Every cardIds entry becomes 6 minus that index.
         * Positive and negative only give index 1 and each entry 5, and a single OK button gives
         * 6. With all three on a portrait screen (width below height) the entry is set to 4.
         */
        void setup(){
            this.textOffsetY = -1;
            this.gapY = 3.5f;
            int index = choices[2] != null ? 2 : choices[1] != null ? 1 : 0;
            for(int i=0; i< 3; ++i) {
                cardIds[i] = 6 - index;
                if(AppContext.screenWidth < AppContext.screenHeight  && index ==2){
                    cardIds[i] = 4;
                }
            }
        }
    }

    public SystemHelper(AppContext globalClass){
        this.global = globalClass;
        this.settings = global.config;
    }

    /**
     * Rotates the point in place about (cx, cy): atan2 gives its current direction, angle is added
     * to it, and the same distance is laid off along the new direction. Because angle is added to
     * an atan2 result it is in radians; for example, (1, 0) about the origin by π/2 ends near (0,
     * 1).
     */
    public void rotate2Point(AppContext.Point posData,float cx, float cy,float angle){
        double thr = Math.atan2(posData.y - cy,posData.x - cx);
        float dir = (float) (angle + thr);
        float dist = GameScene.sqrtF((posData.x -cx) * (posData.x -cx) + (posData.y -cy) * (posData.y -cy));
        posData.x= cx + GameScene.cosF(dir) * dist;
        posData.y = cy + GameScene.sinF(dir) * dist;
    }
    /**
     * Applies the same rotation to four x,y pairs packed as x0,y0,...,x3,y3, so posData needs at
     * least eight entries; each vertex is rotated on its own and entries past index 7 are
     * untouched.
     */
    public void rotateVertices(float[] posData,float cx, float cy,float angle){
        for(int i=0;i<4;i++){
            double thr = Math.atan2(posData[i*2+1] - cy,posData[i*2] - cx);
            float dir = (float) (angle + thr);
            float dist = GameScene.sqrtF((posData[i*2] -cx) * (posData[i*2] -cx) + (posData[i*2+1] -cy) * (posData[i*2+1] -cy));
            posData[i*2]= cx + GameScene.cosF(dir) * dist;
            posData[i*2+1] = cy + GameScene.sinF(dir) * dist;
        }
    }
    ArrayList<String> shareTexts = new ArrayList<String>(),shareTags = new ArrayList<String>();
    /**
     * Tags of progress operations still running. They are kept as strings so that removePending's
     * remove call matches by value, where an int argument would pick the ArrayList index overload.
     */
    private ArrayList<String> pendingTags = new ArrayList<String>();

    /**
     * Only ever incremented, so each beginProgress call gets a new tag.
     */
    private int tagCounter = 0;
    public boolean enabled = true;
    Toast toast = null;
    private String pendingUrl = null;
    private int pendingId = -1;
    /**
     * Returns name unchanged; the file methods append it straight to getFilesDir() with no
     * separator, so a name without a leading "/" yields a path next to the files directory rather
     * than inside it.
     */
    private String recordPath(String name){return name;}

    public boolean hasDialog() {
        return dialogQueue.head != null;
    }

    /**
     * Rebuilds gameScene.text from encodedPrefix, encodedMiddle and encodedSuffix in that order,
     * then rebuilds decodedKey from encodedKey. Each string is read as three-digit decimal groups
     * from the last group back to the first, and each group is parsed as a char code; groups 065
     * then 066 append code 66 first and 65 after. Digits beyond the last full group are ignored,
     * and a group that is not a number throws NumberFormatException out of the method.
     */
    public void decodeConfigStrings(){
        // Cleared first so repeated calls do not append a second copy.
        global.gameScene.text = "";
        for(int i = 0;i<3;i++){
            String[] texts = {settings.encodedPrefix,settings.encodedMiddle,settings.encodedSuffix};
            for(int j = texts[i].length()/3-1;j >= 0;j--){
                char chr = (char) Integer.parseInt(texts[i].substring(j*3,(j+1)*3));
                global.gameScene.text += String.valueOf(chr);
            }
        }
        settings.decodedKey = "";
        for(int i = settings.encodedKey.length()/3-1;i >= 0;i--){
            char chr = (char) Integer.parseInt(settings.encodedKey.substring(i*3,(i+1)*3));
            settings.decodedKey += String.valueOf(chr);
        }
    }

    public String hmacSha256(String message, String key) {
        return hmacHex("HmacSHA256", message, key);
    }

    /**
     * Builds the MAC over the default-charset bytes of key and message, and writes two lowercase
     * hex digits per MAC byte, which gives 64 characters for HmacSHA256. Any failure, such as an
     * unknown algorithm name, is printed and yields null.
     */
    public String hmacHex(String algorithm, String message, String key) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), algorithm);
            mac.init(secretKeySpec);
            byte[] rawHmac = mac.doFinal(message.getBytes());

            StringBuilder sb = new StringBuilder(rawHmac.length * 2);
            for (byte b : rawHmac) {
                // Masking with 0xff keeps a negative byte to two digits: byte -1 prints as "ff",
                // not as a sign-extended int.
                sb.append(String.format("%02x", b & 0xff));
            }
            return new String(sb);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Output side of the record files; recordFlag is fixed at construction from saveVersion and is
     * true for 0 or above.
     */
    public class RecordWriter extends DataOutputStream{
        public boolean recordFlag = false;
        public RecordWriter(OutputStream v1) {
            super(v1);
            if(global.config.saveVersion >= 0) {
                recordFlag = true;
            }
        }
    }

    /**
     * Input side of the record files; readNumberRecord sets corrupted when a group fails its
     * checks, so callers can test it after reading.
     */
    public class RecordReader extends DataInputStream{
        public boolean recordFlag = false;
        public boolean corrupted = false;
        public RecordReader(InputStream v1) {
            super(v1);
            if(global.config.saveVersion >= 0) {
                recordFlag = true;
            }
        }
    }

    /**
     * Creates or truncates the file under the files directory. On any failure it logs and returns
     * null, which every write helper below and closeWriter accept without throwing.
     */
    public RecordWriter openWriter(String name){
        String path = recordPath(name);
        RecordWriter result;
        try{
            result = new RecordWriter(new DataOutputStream(new FileOutputStream(global.activity.getApplicationContext().getFilesDir()+path)));
        }catch(Exception ex){
            Logger.debug("Exception",ex);
            result = null;
        }
        return result;
    }

    /**
     * Posts the launch to the UI thread, so it returns before the target opens;
     * FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
     */
    public void openUrl(final String url){
        global.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = global.activity.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                global.activity.startActivity(intent);
            }
        });

    }

    /**
     * Does nothing while offline. Branches are checked in the order appPass, smartPass, Japanese,
     * Korean, other, and only the last three use sitePrefix, so altSite false with Korean gives
     * the page ending "ak.html". In the appPass case the page opens only after the player
     * confirms, yet the tracking event below is sent at once.
     */
    public void openWebSite(){
        String sitePrefix;
        if(settings.altSite){
            sitePrefix = "k";
        }else{
            sitePrefix = "a";
        }
        if(!global.offline){
            if(global.config.appPass){
                showDialog(new MessageDialog("Examplesoft webサイト\nにアクセスしますか？","＊ここから先は\nApp Pass外です","はい","いいえ",null){
                    @Override
                    public void onPositive() {
                        global.systemHelper.openUrl("https://examplesoft.example/aj.html");
                    }
                });
            }else if(global.config.smartPass){
                global.systemHelper.openUrl("https://examplesoft.example/sp.html");
            }else if(AppContext.isJapanese){
                global.systemHelper.openUrl("https://examplesoft.example/"+sitePrefix+"j.html");
            }else if(AppContext.isKorean){
                global.systemHelper.openUrl("https://examplesoft.example/"+sitePrefix+"k.html");
            }else{
                global.systemHelper.openUrl("https://examplesoft.example/"+sitePrefix+"e.html");
            }
            AppContext.trackEvent(global.activity, global.config.trackingId, "system", "examplesoft_web");
        }
    }

    /**
     * Skipped when offline or when events are disabled in config; each call builds its own
     * ServerDataLoader.
     */
    public void sendEvents(String... params){

        if(!global.offline && !global.config.eventsDisabled) {
            ServerDataLoader serverDataLoader = new ServerDataLoader(global);
            serverDataLoader.postPlayerDataUpdate(params);
        }
    }

    /**
     * No active network counts as unavailable; otherwise the result is that network's connected
     * state.
     */
    public boolean isNetworkAvailable() {
        boolean result;
        ConnectivityManager man = (ConnectivityManager)global.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(man.getActiveNetworkInfo() != null){
            result = man.getActiveNetworkInfo().isConnected();
        }else{
            result = false;
        }
        return result;
    }
    /**
     * Queues the network error dialog and returns false whenever isNetworkAvailable is false.
     */
    public boolean checkNetwork(boolean shouldAlert){
        boolean noError = true;
        if(isNetworkAvailable()){

        }else{
            noError = false;
            showNetworkError();
        }
        return noError;
    }
    /**
     * Reads from the private preferences file named "pref_" plus prefName; a missing tag gives
     * defaultNumber.
     */
    public int getPrefIntOrDefault(String prefName,String tag,int defaultNumber){
        int result;
        Context appContext = global.activity.getApplicationContext();
        SharedPreferences pref = appContext.getSharedPreferences("pref_"+prefName, Context.MODE_PRIVATE);
        result = pref.getInt(tag,defaultNumber);
        return result;
    }
    /**
     * Missing tags give -1, so a stored -1 cannot be told apart from no value.
     */
    public int getPrefInt(String prefName,String tag){
        return getPrefIntOrDefault(prefName,tag,-1);
    }

    /**
     * commit writes synchronously and blocks the calling thread until the value is saved.
     */
    public void putPrefInt(String prefName, String tag, int number){
        Context appContext = global.activity.getApplicationContext();
        SharedPreferences pref = appContext.getSharedPreferences("pref_"+prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(tag,number);
        editor.commit();
    }

    public void onResumeHook(){
    }

    public void onPauseHook(){
    }

    /**
     * Splits each entry on divider, which is a regular expression, with limit -1 so trailing empty
     * fields are kept: "a,b,," split on "," gives a, b, "", "". Null input returns null and null
     * entries are skipped. Every other entry, even "", adds one list, so output indexes shift when
     * the input holds nulls.
     */
    public ArrayList<GameScene.StringList> splitToLists(ArrayList<String> sourceTexts,String divider){
        ArrayList<GameScene.StringList> result;
        if(sourceTexts == null){
            result = null;
        }else{
            result = new ArrayList<GameScene.StringList>();
            for(int j=0;j<sourceTexts.size();j++) {
                String sourceText = sourceTexts.get(j);
                if(sourceText != null) {
                    String[] splits = sourceText.split(divider, -1);
                    if (splits != null && splits.length > 0) {
                        GameScene.StringList sl = new GameScene.StringList(Arrays.asList(splits));
                        result.add(sl);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same split, returned as arrays; unlike splitToLists, null input yields an empty list rather
     * than null.
     */
    public ArrayList<String[]> splitToArrays(ArrayList<String> sourceTexts,String divider){
        ArrayList<GameScene.StringList> temp = splitToLists(sourceTexts,divider);
        ArrayList<String[]> result = new ArrayList<String[]>();
        for(int j=0;temp != null && j<temp.size();j++){
            result.add(temp.get(j).toArray(new String[0]));
        }
        return result;
    }

    /**
     * Truncates range toward zero, and ranges that truncate to 0 (from -1 to 1 exclusive) return
     * 0. Otherwise a positive n gives 0 up to n-1 (5.7 gives 0 to 4), and a negative n gives
     * values from n+1 up to 0.
     */
    public int randomInt(float range){
        int result;
        result = (int)range;
        if(result == 0){
            result = 0;
        }else{
            result = (int) (Math.random() * result% (int)range);
        }
        return result;
    }

    /**
     * Picks from 0 to v1-1 for a positive v1 and returns 0 for v1 equal to 0; the writer draws its
     * sign markers with it.
     */
    public int randomBelow(int v1){
        int result;
        if(v1 == 0){
            result = 0;
        }else {
            result = (int) (Math.random() * v1 % v1);
        }
        return result;
    }
    /**
     * Returns the next raw float boxed, or null when the stream ends or fails, so a short file is
     * never mistaken for a value.
     */
    public Number readFloatSafe(RecordReader in){
        Number result;
        try{
            result = in.readFloat();
        }catch(Exception ex){
            result = null;
        }
        return result;
    }
    /**
     * Position of the fixed substring in v1, or -1; initBuffers tests for the -1 case.
     */
    public int indexOfAppName(String v1){
        return v1.indexOf("selvevik");
    }

    /**
     * Reads one value written by writeNumberRecord: a group of seven ints (keta, sign marker,
     * checksum and four check numbers), followed by further groups while keta is not 0. Returns
     * null when the cipher is off, on any read error, or when a check fails, and a failed check
     * also sets corrupted on the reader. The high part, read first, is combined as high * 1000000
     * + lower, so 123 followed by 456789 gives 123456789.
     */
    public Number readNumberRecord(RecordReader in){
        Number result;
        if(settings.cipherOffset == -1 && settings.cipherMask == -1){
            result = null;
        }else {
            try {
                int keta = in.readInt();
                int signFlag = in.readInt();
                int hash1 = in.readInt();
                int temp1 = in.readInt();
                int temp2 = in.readInt();
                int temp3 = in.readInt();
                int temp4 = in.readInt();
                // temp1 to temp4 are the writer's checkNumbers[0] to [3]: the original digit
                // count, the masked digit count, masked + temp4, and the mixed value. The checksum
                // covers their decimal strings joined together.
                String intString = "" + temp1 + temp2 + temp3 + temp4;
                int sum = 0;
                int intStringLength = intString.length();
                // Weights the digits from the right by 3, 1, 3, 1 and so on: "1234" gives 4*3 + 3
                // + 2*3 + 1 = 22. A minus sign fails to parse and is skipped, so it adds nothing.
                for(int i=0;i<intStringLength;i++) {
                    try {
                        int j = intStringLength - i;
                        sum += i % 2 == 0 ? Integer.valueOf(intString.substring(j - 1, j)) * 3 : Integer.valueOf(intString.substring(j - 1, j));
                    } catch (NumberFormatException ex) {
                    }
                }
                // The writer always stores digit counts of at least 1, so a zero count is treated
                // as damage, just like a checksum mismatch.
                if(hash1 != sum || temp2 == 0 || temp1 == 0){
                    in.corrupted = true;
                    Logger.warn("in.isFileBreaked",hash1,sum,temp2,temp1);
                    result = null;
                }else {
                    // temp3 - temp4 is the masked value, so base equals the mixed number the
                    // writer built; for example, temp4 6768 and temp3 8002 give masked 1234 and
                    // base 5534.
                    int base = temp4 - (temp3 - temp4);
                    int multiplier1 = base, multiplier2 = 1;
                    for(int i = 0;i < temp2 - 1;i++){
                        multiplier2 *= 10;
                    }
                    int multiplier3 = 0;
                    // Recovers the upper half of the masked digits. Each upper digit of base is
                    // the sum mod 10 of a lower and an upper masked digit, so subtracting the
                    // lower digit undoes it. With base 5534, (10-4+5)%10 = 1 and (10-3+5)%10 = 2;
                    // then the low half, 34, is added back, giving 1234.
                    for (int i = 0; i < temp2 / 2; i++) {
                        multiplier3 += (10 - multiplier1 % 10 + base / multiplier2 % 10) % 10 * multiplier2;
                        multiplier1 /= 10;
                        multiplier2 /= 10;
                    }
                    multiplier2 *= 10;
                    multiplier3 += base % multiplier2;
                    // XOR with the same mask undoes the writer's mask and leaves the offset
                    // digits.
                    multiplier1 = settings.cipherMask ^ multiplier3;
                    multiplier3 = 0;
                    multiplier2 = 1;
                    // Subtracts cipherOffset from each digit mod 10 for temp1 digits, the original
                    // length. That count matters because an offset can turn a leading digit into
                    // 0: offset 3 writes 7 as 0, and only the stored length brings the 7 back.
                    for (int i = 0; i < temp1; i++) {
                        multiplier3 += (multiplier1 % 10 + (10 - settings.cipherOffset)) % 10 * multiplier2;
                        multiplier1 /= 10;
                        multiplier2 *= 10;
                    }
                    // sign marker of 10000 or more means a negative value
                    if (signFlag >= 10000) {
                        multiplier3 *= -1;
                    }
                    // A nonzero keta means this group is a high part, and the next group in the
                    // stream holds the lower six digits.
                    if (keta != 0) {
                        Number num = readNumberRecord(in);
                        if(num == null){
                            result = null;
                        }else{
                            multiplier3 = multiplier3 * 1000000 + num.intValue();
                            result = multiplier3;
                        }
                    } else {
                        result = multiplier3;
                    }
                }
            } catch (Exception ex) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Writes inputNumber as one or more seven-int groups: keta, sign marker, checksum, then
     * checkNumbers[0] to [3]. Each decimal digit is shifted by cipherOffset, the result is XORed
     * with cipherMask, and the masked value is spread over two derived numbers that
     * readNumberRecord reverses. Writes nothing while both settings are -1, and drops any
     * exception, so a failed write can leave a partial group.
     */
    public void writeNumberRecord(int inputNumber,int keta,RecordWriter out){
        if (settings.cipherOffset == -1 && settings.cipherMask == -1) {
        } else {
            try {
                int multiplier1 = inputNumber;
                // Values of eight or more digits are split: the part above six digits is written
                // first, recursively with keta + 1, and the remainder, which keeps the sign,
                // follows. 123456789 becomes a group for 123 with keta 1 and a group for 456789
                // with keta 0.
                if (multiplier1 >= 10000000 || multiplier1 <= -10000000) {
                    writeNumberRecord(multiplier1/1000000,keta+1,out);
                    multiplier1 = multiplier1 % 1000000;
                }
                out.writeInt(keta);
                int[] checkNumbers = new int[4];
                // The sign is carried by a random marker, 10000 to 19999 for negatives and 0 to
                // 9999 otherwise, matching the reader's test against 10000; the digits that follow
                // are the magnitude.
                if (multiplier1 < 0) {
                    checkNumbers[2] = randomBelow(10000)+10000;
                    multiplier1 = multiplier1 * (-1);
                } else {
                    checkNumbers[2] = randomBelow(10000);
                }
                // Written now because checkNumbers[2] is reused for another value further down.
                out.writeInt(checkNumbers[2]);
                String intString = Integer.toString(multiplier1);
                int multiplier2 = 1, j = 0;
                int length = intString.length();
                // Kept so the reader knows how many digits to restore, including digits the offset
                // turns into leading zeros.
                checkNumbers[0] = length;
                // Shifts each digit up by cipherOffset mod 10; offset 3 turns 47 into 70.
                for (int i = 0; i < length; i++) {
                    j += (multiplier1 % 10 + settings.cipherOffset) % 10 * multiplier2;
                    multiplier1 = multiplier1 / 10;
                    multiplier2 = multiplier2 * 10;
                }
                multiplier1 = j ^ settings.cipherMask;
                intString = "" + multiplier1;
                checkNumbers[1] = intString.length();
                multiplier2 = 1;
                // multiplier2 becomes the place value of the masked number's highest digit, for
                // example 1000 for 1234.
                for (int i = 0; i < checkNumbers[1] - 1; i++) {
                    multiplier2 *= 10;
                }
                j = multiplier1;
                int product = 0;
                // For the upper half of the positions, places the sum mod 10 of a low digit and
                // its mirrored high digit: 1234 gives 5 at the thousands (4+1) and 5 at the
                // hundreds (3+2), so product is 5500.
                for (int i = 0; i < checkNumbers[1] / 2; i++) {
                    product += (j % 10 + multiplier1 / multiplier2 % 10) % 10 * multiplier2;
                    j /= 10;
                    multiplier2 /= 10;
                }
                // multiplier2 is now 10 raised to the number of lower-half digits, so the modulo
                // keeps those digits. With 1234 that is 1234 % 100 = 34, then checkNumbers[3] =
                // 5500 + 34 + 1234 = 6768 and checkNumbers[2] = 1234 + 6768 = 8002.
                multiplier2 *= 10;
                checkNumbers[3] =  product + multiplier1 % multiplier2 + multiplier1;
                checkNumbers[2] =  multiplier1 + checkNumbers[3];
                // The same weighted digit sum that the reader recomputes, taken over the four
                // values joined as decimal strings.
                intString = "" + checkNumbers[0] + checkNumbers[1] + checkNumbers[2] + checkNumbers[3];
                int sum = 0;
                int intStringLength = intString.length();
                for(int i=0;i<intStringLength;i++){
                    try {
                        j = intStringLength - i;
                        sum += i % 2 == 0 ? Integer.valueOf(intString.substring(j-1, j)) * 3 : Integer.valueOf(intString.substring(j - 1, j));
                    }catch (NumberFormatException ex){}
                }

                // After keta and sign, the checksum comes next and then the four check numbers, in
                // the order readNumberRecord reads them.
                out.writeInt(sum);
                for (int i = 0; i < 4; i++) {
                    out.writeInt(checkNumbers[i]);
                }

            } catch (Exception ex) {

            }
        }
    }



    /**
     * Starts at keta 0, so the last group of every value carries keta 0 and ends the reader's
     * chain.
     */
    public void writeNumber(int number,RecordWriter out){
        writeNumberRecord(number,0,out);
    }

    /**
     * Writes the length, or -1 for null, then each char as two bytes; readStringRecord reads the
     * same layout. Exceptions, including one from a null stream, are dropped.
     */
    public void writeStringRecord(String inputString,RecordWriter out){
        try{
            if(inputString == null){
                out.writeInt(-1);
            }else{
                out.writeInt(inputString.length());
                out.writeChars(inputString);
            }
        }catch(Exception ex){

        }
    }

    /**
     * Opens, writes one string record and closes; if the file cannot be opened, nothing is written
     * and no error reaches the caller.
     */
    public void writeStringFile(String fileName,String string){
        RecordWriter out = openWriter(fileName);
        writeStringRecord(string,out);
        closeWriter(out);
    }
    /**
     * Same for one encoded number, so nothing is written while the cipher settings are both -1.
     */
    public void writeIntFile(String fileName,int number){
        RecordWriter out = openWriter(fileName);
        writeNumber(number,out);
        closeWriter(out);
    }

    /**
     * Writes the float as four raw bytes with no check data; readFloatSafe reads it back.
     */
    public void writeFloatRecord(float value,RecordWriter out){
        try{
            out.writeFloat(value);
        }catch(Exception ex){

        }
    }

    /**
     * Accepts null, so it can follow a failed openWriter; close also flushes the stream.
     */
    public void closeWriter(RecordWriter out){
        if(out == null){
        }else {
            try {
                out.close();
            }catch(Exception ex){

            }
        }

    }

    /**
     * Returns null when the file is missing or cannot be opened.
     */
    public RecordReader openReader(String name){
        RecordReader result;
        String path = recordPath(name);
        try{
            result = new RecordReader(new DataInputStream(new FileInputStream(global.activity.getApplicationContext().getFilesDir()+path)));
        }catch(Exception ex){
            result = null;
        }
        return result;
    }
    /**
     * Returns null for the -1 marker or when the stream ends mid-string, never a partial string;
     * any other negative count gives "".
     */
    public String readStringRecord(RecordReader in){
        String result;
        try{
            int count = in.readInt();
            if(count == -1) {
                result = null;
            }else {
                result = "";
                for(int i=0;i<count;i++){
                    result += in.readChar();
                }
            }
        }catch(Exception ex){
            result = null;
        }
        return result;
    }

    /**
     * Accepts null and ignores close errors.
     */
    public void closeReader(RecordReader in){
        if(in == null){
        }else {
            try {
                in.close();
            }catch(Exception ex){

            }
        }
    }

    /**
     * Opens a plain stream in the same files directory and returns null when the file is missing;
     * the caller owns the stream and must close it.
     */
    public InputStream openInputStream(String name){
        String path = recordPath(name);
        FileInputStream result = null;
        try{
            Logger.debug("openFileForReadingInputStream OK?", path);
            result = new FileInputStream(global.activity.getApplicationContext().getFilesDir()+path);
        }catch(FileNotFoundException ex){

            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, and closes both streams on success. On an
     * IOException it closes them and deletes the partly written file. When the output cannot be
     * opened, the FileNotFoundException branch only prints the trace.
     */
    public void copyStreamToFile(String name,InputStream is){
        String path = recordPath(name);
        FileOutputStream os = null;
        try{
            os = new FileOutputStream(global.activity.getApplicationContext().getFilesDir()+path);
            byte[] buf = new byte[4096];
            while (true) {
                int len = is.read(buf);
                if (-1 == len) {
                    break;
                }
                os.write(buf, 0, len);
            }
            is.close();
            os.close();
            Logger.debug("openFileForWritingInputStream OK",path);
        }catch(FileNotFoundException ex){

            ex.printStackTrace();
        }catch(IOException ex){
            try{
                if(os != null) os.close();
                is.close();
            }catch(IOException ex2){
            }
            new File(global.activity.getApplicationContext().getFilesDir()+path).delete();
            ex.printStackTrace();
        }
    }
    /**
     * Opens, reads one string record and closes; returns null when the file cannot be opened.
     */
    public String readStringRecord(String path){
        String result;
        RecordReader in = openReader(path);
        if(in != null) {
            result = readStringRecord(in);
            closeReader(in);
        }else{
            result = null;
        }
        return result;
    }
    /**
     * Reads one number record; returns null when the file is missing, the cipher is off or the
     * record fails its checks.
     */
    public Number readNumberRecord(String path){
        Number result;
        RecordReader in = openReader(path);
        if(in != null){
            result = readNumberRecord(in);
            closeReader(in);
        }else{
            result = null;
        }
        return result;
    }

    /**
     * Collects the package names of apps without FLAG_SYSTEM. isFull asks for an exact package
     * match; otherwise any package containing pattern counts. GET_UNINSTALLED_PACKAGES also lists
     * packages that were removed but kept their data. An exception ends the scan and returns what
     * was found so far.
     */
    public ArrayList<String> listUserApps(String pattern,boolean isFull) {
        ArrayList<String> apps = new ArrayList<String>();
        final PackageManager packageManager = global.activity.getPackageManager();
        try {
            final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (ApplicationInfo appInfo : installedApplications) {
                if (appInfo != null) {
                    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                        if(isFull ? appInfo.packageName.equals(pattern) :appInfo.packageName.indexOf(pattern) != -1){
                            Logger.log(appInfo.packageName);
                            apps.add(appInfo.packageName);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return apps;
    }

    /**
     * Writes bitmap to one fixed cache file, so each call replaces the previous image, and returns
     * a content URI from FileProvider with authority package name plus ".fileprovider". PNG
     * ignores the quality value 90. Returns null when saving fails.
     */
    private Uri saveBitmapToCache(Bitmap bitmap) {
        Uri url = null;
        File mediaStorageDir = new File(global.activity.getCacheDir(), "images");

        try {
            mediaStorageDir.mkdirs();

            File sharingFile = new File(mediaStorageDir,  "shared_image.png");
            FileOutputStream out = new FileOutputStream(sharingFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();

            url  = FileProvider.getUriForFile(global.activity, global.activity.getPackageName() +".fileprovider",sharingFile);


        } catch (IOException e) {
            //端末内ストレージへの保存に失敗した場合
        }

        return url ;
    }
    /**
     * Shares baseText, addText, hashTag and an optional image through installed send targets
     * chosen by provider, a string tested with contains for "twitter", "facebook", "line" or
     * "all". Matching activities become explicit intents offered through a system chooser; with
     * none, it falls back to a web page, an install prompt or an error dialog. Returns false when
     * the network check fails or when no target or fallback page is opened, otherwise true. It
     * also sets global.shareMode.
     */
    public boolean shareToApps(String provider,String baseText,String addText,String hashTag,Bitmap image,int maxLength){
        Logger.info("addSNS", provider, baseText, addText, hashTag, image, maxLength);
        if(!checkNetwork(true)){
            return false;
        }
        // Nulls become "" so the length checks and concatenation below never produce "null".
        if(hashTag == null){
            hashTag = "";
        }
        if(addText == null){
            addText = "";
        }
        Uri imageUrl = null;
        if(image != null) {
            imageUrl = saveBitmapToCache(image);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Only activities that accept text/plain sends are listed, sorted by display label so the
        // chooser order is predictable.
        List<ResolveInfo> resInfoList = global.activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        List<Intent> shareIntentList = new ArrayList<Intent>();
        List<LabeledIntent> labeledIntentList = new ArrayList<LabeledIntent>();
        Collections.sort(resInfoList, new ResolveInfo.DisplayNameComparator(global.activity.getPackageManager()));
        for(ResolveInfo resInfo:resInfoList){
            // Uses a new intent per candidate, so the extras and type set for one app never carry
            // into the next.
            shareIntent = new Intent(Intent.ACTION_SEND);
            String packageName = resInfo.activityInfo.packageName;
            Logger.warn("packageName addSNS",packageName,resInfo.activityInfo.name,resInfo.activityInfo.parentActivityName,resInfo.activityInfo.targetActivity);
            String[] facebookSharePackages = {"com.facebook.katana","com.facebook.lite","com.hootsuite.droid.full","io.friendly"};
            String[] twitterSharePackages = {"com.twitter.android","net.sinproject.android.tweecha","com.twitpane","net.wakamesoba98.sobacha","net.wakamesoba98.matecha","jp.yoshika.twitcle","com.softama.twitama","org.mariotaku.twidere","jp.r246.twicca","net.janesoft.janetter.android","com.klinker.android.twitter_l","com.handmark.tweetcaster","com.levelup.touiteur","com.twidroid","com.echofon","jp.jig.jigtwi.android","com.hootsuite.droid.full","jp.hamsoft.hamoooooon","jp.gifu.abs104a.twitterproject","com.ABS104a.biyontterpro","com.discord"};
            String[] lineSharePackages = {"jp.naver.line.android","com.discord"};
            String[] searchAppPackages = {};
            // Later checks override earlier ones, so a provider of "twitter,line" searches the
            // line list only. With "all", each app matches its own package, except those whose
            // package starts with com.google, com.android or com.dropbox.
            if(provider.contains("twitter")) {
                searchAppPackages = twitterSharePackages;
            }
            if(provider.contains("facebook")) {
                searchAppPackages = facebookSharePackages;
            }
            if(provider.contains("line")) {
                searchAppPackages = lineSharePackages;
            }
            if(provider.contains("all")){
                searchAppPackages = new String[]{packageName};
                if(packageName.startsWith("com.google")||packageName.startsWith("com.android")||packageName.startsWith("com.dropbox")){
                    continue;
                }
            }
            // The keep-memo activity of jp.naver.line.android is never offered.
            if(packageName.equals("jp.naver.line.android") && resInfo.activityInfo.name.contains("keepmemo")){
                continue;
            }
            // Prefix match: the first list entry that matches decides, and the break below keeps
            // one intent per activity.
            for(String searchAppPackage:searchAppPackages) {
                if (packageName.startsWith(searchAppPackage)) {
                    String message = "" + baseText;
                    boolean shareWithImage = false;
                    if(imageUrl != null){
                        shareWithImage = true;
                    }
                    // The message style follows the list that holds the matched entry, with the
                    // facebook list checked first. com.hootsuite.droid.full is in both the
                    // facebook and twitter lists and gets the facebook style; com.discord is in
                    // the twitter and line lists and gets the twitter style. Facebook-list targets
                    // receive only addText and never the image.
                    if (Arrays.asList(facebookSharePackages).contains(searchAppPackage)) {
                        message = addText;
                        shareWithImage = false;
                    } else if (Arrays.asList(twitterSharePackages).contains(searchAppPackage)) {
                        // Direct-message activities of twitter-list apps are left out, since break
                        // exits before the intent is added.
                        if(resInfo.activityInfo.name.indexOf("DMActivity") >= 0){
                            break;
                        }
                        // Parts are joined with "\n" only between non-empty pieces: base "Score
                        // 10", hashTag "#x" and addText "url" give "Score 10\n#x\nurl", and an
                        // empty hashTag gives "Score 10\nurl".
                        if (message.length() > 0 && hashTag.length() > 0) {
                            message += "\n";
                        }
                        message += hashTag;
                        if (message.length() >  0 && addText.length() > 0) {
                            message += "\n";
                        }
                        message += addText;
                    } else {
                        if (message.length() > 0 && addText.length() > 0) {
                            message += "\n";
                        }
                        message += addText;
                    }
                    // With an image, the type becomes image/png and the cached file travels as
                    // EXTRA_STREAM with read permission granted; the text still goes in
                    // EXTRA_TEXT.
                    if (shareWithImage) {
                        shareIntent.setType("image/png");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUrl);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    shareIntent.setClassName(packageName, resInfo.activityInfo.name);
                    shareIntentList.add(shareIntent);
                    labeledIntentList.add(new LabeledIntent(shareIntent, packageName, resInfo.loadLabel(global.activity.getPackageManager()), resInfo.icon));
                    Logger.trace("shareIntentList add ",packageName,shareWithImage,  message);
                    break;
                }
            }
        }
        // shareMode is set before launching: 1 for a text post to twitter-list apps, maxLength + 2
        // when an image is attached. The failure branches below set it to -1.
        if(provider.contains("twitter")) {
            global.shareMode = 1;
            if(imageUrl != null){
                global.shareMode = maxLength + 2;
            }
        }
        Logger.debug("shareIntentList.size", labeledIntentList.size());
        if(labeledIntentList.isEmpty()){
            if(provider.contains("twitter")) {
                if(imageUrl == null) {
                    Logger.trace("baseText", baseText, hashTag, addText);
                    // Web fallback for text: baseText and hashTag are joined with no separator as
                    // the text parameter, addText goes in the url parameter, and both are
                    // form-encoded.
                    String urlEncodedMessage = baseText + hashTag;

                    urlEncodedMessage = encodeUrl(urlEncodedMessage);

                    String urlPrefix = "https://twitter.com/intent/tweet?text=";
                    urlPrefix += urlEncodedMessage;

                    String addTextUrl = encodeUrl(addText);

                    String tweetUrl = urlPrefix + "&url=" + addTextUrl;
                    openUrl(tweetUrl);
                    return true;
                }else{
                    // With an image and no twitter-list app there is no web route, so the player
                    // is offered the store page and the method returns false.
                    global.shareMode = -1;
                    String message = "To post an image\nyou must have the official X app";
                    String postBtn = "download";
                    String cancelBtn = "cancel";
                    if(AppContext.isJapanese) {
                        message = "画像をポストするには\n公式Xアプリが必要です";
                        postBtn = "ＤＬする";
                        cancelBtn = "キャンセル";
                    }
                    showDialog(new SystemHelper.MessageDialog(null,message,postBtn,cancelBtn,null) {
                        @Override
                        public void onPositive() {
                            openUrl("https://play.google.com/store/apps/details?id=com.twitter.android");
                        }
                    });
                }
            }else if(provider.contains("facebook")){
                openUrl("https://www.facebook.com/");
                return true;
            }else if(provider.contains("line")){
                openUrl("https://line.me/");
                return true;
            }else{
                // No fallback exists for "all" or an unknown provider.
                global.shareMode = -1;
                global.systemHelper.showError(null,"シェア用のアプリを見つけられませんでした\nX,facebook,lineなどを\nインストールしてください");
            }
            return false;
        }else{
            // Create a chooser from the main  Intent
            Intent openInChooser;
            // From API level 35 the plain intents are used; older levels use the LabeledIntent
            // copies. Both branches make the com.twitter.android intent, if present, the chooser's
            // main intent, otherwise the last one in sorted order. Each removal inside a for-each
            // is followed by break, so a loop never continues over the changed list.
            if(Build.VERSION.SDK_INT >= 35){
                for(Intent intent: shareIntentList){
                    Logger.debug("shareIntentList_simple add addSNSaddSNSaddSNS", intent.getComponent().getPackageName());
                }
                Intent chooserIntent =null;
                for(Intent intent: shareIntentList){
                    if(intent.getComponent().getPackageName().indexOf("com.twitter.android")>=0){
                        chooserIntent = intent;
                        shareIntentList.remove(chooserIntent);
                        break;
                    }
                }
                if(chooserIntent == null){
                    chooserIntent = shareIntentList.remove(shareIntentList.size()-1);
                }
                ArrayList<Intent> extraIntents = new ArrayList<Intent>();
                // For "all", the initial intents are ordered com.discord, then
                // jp.naver.line.android for a Japanese locale or com.kakao.talk for Korean, then
                // com.whatsapp, then the rest in label order. The main intent was already removed,
                // so it is not listed twice.
                if(provider.contains("all")) {
                    for(Intent intent: shareIntentList){
                        if(intent.getComponent().getPackageName().equals("com.discord")){
                            extraIntents.add(intent);
                            shareIntentList.remove(intent);
                            break;
                        }
                    }
                    if(Locale.getDefault().getLanguage().equals("ja")) {
                        for(Intent intent: shareIntentList){
                            if(intent.getComponent().getPackageName().equals("jp.naver.line.android")){
                                extraIntents.add(intent);
                                shareIntentList.remove(intent);
                                break;
                            }
                        }
                    }
                    if(Locale.getDefault().getLanguage().equals("ko")) {
                        for(Intent intent: shareIntentList){
                            if(intent.getComponent().getPackageName().equals("com.kakao.talk")){
                                extraIntents.add(intent);
                                shareIntentList.remove(intent);
                                break;
                            }
                        }
                    }
                    for(Intent intent: shareIntentList){
                        if(intent.getComponent().getPackageName().equals("com.whatsapp")){
                            extraIntents.add(intent);
                            shareIntentList.remove(intent);
                            break;
                        }
                    }
                }
                extraIntents.addAll(shareIntentList);
                openInChooser = Intent.createChooser(chooserIntent, "シェア");
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Intent[extraIntents.size()]));
                global.activity.startActivity(openInChooser);
            }else{
                // Same selection as above on the LabeledIntent list, matching by source package.
                LabeledIntent chooserIntent =null;
                for(LabeledIntent intent: labeledIntentList){
                    Logger.debug("shareIntentList add addSNSaddSNSaddSNS",  intent.getSourcePackage());
                    if(intent.getSourcePackage().indexOf("com.twitter.android")>=0){
                        chooserIntent = intent;
                        labeledIntentList.remove(chooserIntent);
                        break;
                    }
                }
                if(chooserIntent == null){
                    chooserIntent = labeledIntentList.remove(labeledIntentList.size()-1);
                }
                ArrayList<LabeledIntent> extraIntents = new ArrayList<LabeledIntent>();
                if(provider.contains("all")) {
                    for(LabeledIntent intent: labeledIntentList){
                        if(intent.getSourcePackage().equals("com.discord")){
                            extraIntents.add(intent);
                            labeledIntentList.remove(intent);
                            break;
                        }
                    }
                    if(Locale.getDefault().getLanguage().equals("ja")) {
                        for(LabeledIntent intent: labeledIntentList){
                            if(intent.getSourcePackage().equals("jp.naver.line.android")){
                                extraIntents.add(intent);
                                labeledIntentList.remove(intent);
                                break;
                            }
                        }
                    }
                    if(Locale.getDefault().getLanguage().equals("ko")) {
                        for (LabeledIntent intent : labeledIntentList) {
                            if (intent.getSourcePackage().equals("com.kakao.talk")) {
                                extraIntents.add(intent);
                                labeledIntentList.remove(intent);
                                break;
                            }
                        }
                    }
                    for(LabeledIntent intent: labeledIntentList){
                        if(intent.getSourcePackage().equals("com.whatsapp")){
                            extraIntents.add(intent);
                            labeledIntentList.remove(intent);
                            break;
                        }
                    }
                }
                extraIntents.addAll(labeledIntentList);
                openInChooser = Intent.createChooser(chooserIntent, "シェア");
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new LabeledIntent[extraIntents.size()]));
                global.activity.startActivity(openInChooser);
            }

        }
        return true;

    }

    /**
     * Text-only post of global.shareText, with no image and maxLength 0.
     */
    public void shareTwitter(){
        shareToApps("twitter",global.shareText,null,null,null,0);
    }
    public void shareFacebook(){
        shareToApps("facebook",global.shareText,null,null,null,0);
    }
    public void shareLine(String messagePrefix){
        String lineMessage = "";
        if(messagePrefix != null) {
            lineMessage = messagePrefix;
        }
        openUrl(AppContext.isJapanese ?
                "line://msg/text/?"+lineMessage+"Examplesoft%20%28%EF%BD%80%28%28%E3%82%A8%29%C2%B4%29%E3%82%9E%E3%81%8A%E3%82%82%E3%81%97%E3%82%8D%E3%82%B2%E3%83%BC%E3%83%A0%21%20iPhone%20%26%20Android%0Abit.ly%2FexamplesoftJ"
                :  "line://msg/text/?"+lineMessage+"EXAMPLESOFT%20%28%ef%bd%80%28%28%e3%82%a8%29%c2%b4%29%e3%82%9eFREE%20GAME%21%20iPhone%20%26%20Android%0d%0abit%2ely%2fexamplesoftE");
        AppContext.trackEvent(global.activity, global.config.trackingId, "system", "social", "line");
        AppContext.trackEvent(global.activity, "UA-00000000-0","social", "[a]" + global.config.appId, "line");
    }

    /**
     * Sets global.shareText to levelText, a blank line and a footer chosen in the order: appPass
     * with a package name containing the fixed substring, Japanese, Korean, other. Korean and
     * other use the same footer.
     */
    public void setShareText(String levelText){
        global.shareText = levelText + "\n\n";
        if(settings.appPass && global.packageName.indexOf("iaigiriheroap") != -1){
             global.shareText += "Examplesoft\nhttps://examplesoft.example/twitterPRiai.html";
        }else if(AppContext.isJapanese){
            global.shareText += "Examplesoft\nhttps://examplesoft.example/twitterPRj.html";
        }else if(AppContext.isKorean){
            global.shareText += "WebSite\nhttps://examplesoft.example/twitterPRe.html";
        }else{
            global.shareText += "WebSite\nhttps://examplesoft.example/twitterPRe.html";
        }

    }

    public void showNewAppIcon(){
        Logger.log("showNewAppIcon");
    }

    /**
     * Allocates two 32-byte direct float buffers (eight floats each, in native byte order) only
     * when gameScene.text contains the fixed substring. gameScene.text is filled by
     * decodeConfigStrings, so that must run first for the buffers to be made.
     */
    public void initBuffers(){
        System.out.println("global.game.packageName"+indexOfAppName(global.gameScene.text)+"  "+global.gameScene.text);
        if(indexOfAppName(global.gameScene.text) != -1) {
            global.renderer.positionBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            global.renderer.texcoordBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
    }

    /**
     * Synchronized so tags and the pending list stay consistent among threads that start work;
     * returns the new tag. Only the call that brings the list size to 1 posts a UI task. That task
     * re-checks the state when it runs, since removePending or further calls may have changed it,
     * and shows nothing if a dialog already exists or the count is no longer exactly 1.
     */
    public synchronized int beginProgress(){
        String tag;
        tag = ""+ (++tagCounter);
        pendingTags.add(tag);
        if(pendingTags.size() == 1){
            global.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null){
                        return;
                    }
                    if(pendingTags.size() != 1){
                        return;
                    }
                    progressDialog = new ProgressDialog(global.activity);
                    // removePending may have emptied the list while the dialog was being built; in
                    // that case the new dialog is dropped unshown.
                    if(pendingTags.size() == 0){
                        progressDialog = null;
                        return;
                    }
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    // Swallows the back key's release, while setCancelable(false) keeps back from
                    // dismissing the dialog.
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                            if (keyCode ==  KeyEvent.KEYCODE_BACK && event.getAction() ==  KeyEvent.ACTION_UP) {
                                return true;
                            }
                            return false;
                        }
                    });
                    progressDialog.show();
                }
            });
        }
        return tagCounter;
    }
    /**
     * Removes the tag by string value, so an unknown or already removed tag does nothing. When the
     * last tag goes, the dialog is dismissed and cleared; unlike the dialog's creation, this runs
     * on the caller's thread.
     */
    public void removePending(int tag){
        pendingTags.remove(""+tag);
        if(pendingTags.size() == 0){
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    public int pendingCount(){
        return pendingTags.size();
    }

    /**
     * True only while the dialog exists; hasPending can be true with no dialog, for example when
     * two operations started before the UI task ran.
     */
    public boolean isBusy(){
        return progressDialog != null;
    }

    public boolean hasPending(){
        return pendingCount() > 0;
    }

    // a message dialog is drawn on the game screen: take the progress dialog off so it can be answered
    public void dismissProgressDialog(){
        // Leaves pendingTags alone, so later removePending calls still count down normally and
        // find no dialog to dismiss.
        global.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Euclidean distance between the two points.
     */
    public float distanceBetween(AppContext.Point v1,AppContext.Point v2){
        return GameScene.sqrtF((v1.x-v2.x)*(v1.x-v2.x)+(v1.y-v2.y)*(v1.y-v2.y));
    }

    /**
     * Euclidean distance from (v1, v2) to (v3, v4).
     */
    public float distance(float v1,float v2,float v3,float v4){
        return GameScene.sqrtF((v1-v3)*(v1-v3)+(v2-v4)*(v2-v4));
    }

    /**
     * The link joins the head dialog's links; with no dialog queued, it is dropped.
     */
    public void addDialogLink(MessageDialog.ChoiceItem link) {
        if (dialogQueue.head != null) {
            AppContext.enqueue(link, dialogQueue.head.value.links);
        }
    }
    /**
     * Stored as pendingSelect on the head only while the head is not closing; results after
     * markDialogDone are ignored.
     */
    public void setDialogResult(int dialogResult){
        if(dialogQueue.head != null){
            if(dialogQueue.head.value.closeFrames == -1) {
                dialogQueue.head.value.pendingSelect = dialogResult;
            }
        }
    }

    /**
     * Starts closing the head by setting closeFrames to 6; only the first call per dialog takes
     * effect.
     */
    public void markDialogDone(){
        if(dialogQueue.head != null){
            if(dialogQueue.head.value.closeFrames == -1) {
                dialogQueue.head.value.closeFrames = 6;
            }
        }
    }

    /**
     * When a dialog is already showing, its selection and countdown are reset and the new dialog
     * is marked solid before AppContext.enqueue adds it. Returns the same dialog so callers can
     * keep a reference to it.
     */
    public MessageDialog showDialog(final MessageDialog dialog){
        if(dialogQueue.head != null){
            dialogQueue.head.value.selected = -1;
            dialogQueue.head.value.countdown = -1;
            dialog.solid = true;
        }
        AppContext.enqueue(dialog,dialogQueue);
        return dialog;
    }

    /**
     * A one-button dialog with a full-width "ＯＫ" label and no actions.
     */
    public MessageDialog showError(String title,String message){
        return showDialog(new MessageDialog(title,message,"ＯＫ",null,null){});
    }
    /**
     * The language is picked from the AppContext flags: Japanese first, then Korean, otherwise
     * English.
     */
    public void showNetworkError(){
        if(AppContext.isJapanese) {
            showError("エラー", "ネットワークに接続できませんでした");
        }else if(AppContext.isKorean) {
            showError("에러", "네트워크에 접속되지 않습니다");
        }else {
            showError("error", "Could not connect to the Network");
        }
    }

    /**
     * With showOnce, the "alertAgreement" preference for key is consulted, and a stored 1
     * suppresses the alert; without showOnce the alert is always shown. The stream and key pass to
     * AgreementDialogRunnable on the UI thread.
     */
    public void showAlertStream(String title,final String key,boolean showOnce,final InputStream inputStream){
        boolean shouldShow = true;
        if(showOnce) {
            shouldShow = !(getPrefIntOrDefault("alertAgreement",key,0) == 1);
        }
        if(shouldShow) {
            global.activity.runOnUiThread(new AgreementDialogRunnable(this,inputStream,title,showOnce,key));
        }
    }

    /**
     * Looks up the raw resource by name, which also serves as the preference key. A missing name
     * yields id 0, openRawResource throws NotFoundException, and nothing is shown.
     */
    public void showRawAlert(String title,String sourceName,boolean showOnce){
        int sourceId = global.activity.getResources().getIdentifier(sourceName, "raw", global.activity.getPackageName());
        try{
            showAlertStream(title,sourceName,showOnce,global.activity.getResources().openRawResource(sourceId));
        }catch(Resources.NotFoundException ex){
            ex.printStackTrace();
        }
    }
    /**
     * Extracts every entry of a raw zip resource into toDirectry and returns the written paths.
     * Names are appended to toDirectry directly, so it needs a trailing separator, and
     * File.getName drops folders, so entries with the same file name overwrite each other. An
     * unknown resource returns an empty list, and an I/O failure stops extraction and returns the
     * files written so far.
     */
    public ArrayList<String> unzipResource(String zipfileName,String zipfileType,String toDirectry) {
        File dir = new File(toDirectry);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        ArrayList<String> result = new ArrayList<String>(); // 解凍したファイルを格納するリスト

        // ZIP解凍処理
        Logger.debug("zipOpen zipfileName=" + zipfileName, "toDirectry=" + toDirectry);

        // アセット格納エンドリ
        ZipInputStream zis = null;
        // アセット格納ファイル
        BufferedOutputStream bos = null;
        try {
            int resourceId = global.activity.getResources().getIdentifier(zipfileName,zipfileType, global.activity.getPackageName());
            if(resourceId == 0) {
                return result;
            }
            zis = new ZipInputStream(global.activity.getResources().openRawResource(resourceId));

            ZipEntry ze = null;
            while((ze = zis.getNextEntry()) != null) {
                // Each entry needs twice its uncompressed size in free space; getSize is -1 when
                // the zip does not record a size, and that always passes. A failed check shows the
                // storage dialog and throws to stop extraction.
                if (ze.getSize() * 2 > dir.getFreeSpace()) {
                    showStorageFullDialog();
                    throw new IOException();
                }
                File resFile = new File(ze.getName());
                Logger.log("zipOpen name=" + ze.getName());
                // ZIPエンドリのファイル名 で、出力ストリーム生成
                bos = new BufferedOutputStream(new FileOutputStream(toDirectry + resFile.getName()));
                // ZIPエンドリの書庫解凍
                int size;
                byte[] buffer = new byte[1024];
                while ((size = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, size);
                }
                bos.close();
                zis.closeEntry();

                result.add(toDirectry + resFile.getName());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // IO系例外対応
        } finally {
            try {
                if (zis != null) zis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
        }
    /**
     * Runs on the UI thread: pauses the GL view, sets fatalError, and adds the dialog with
     * commitAllowingStateLoss so it can be shown even after the activity has saved its state.
     */
    private void showStorageFullDialog(){
        global.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(global.glView != null){
                    global.glView.onPause();
                }
                global.fatalError = true;
                DialogFragment dialogFragment = new StorageFullDialog();
                global.activity.getSupportFragmentManager().beginTransaction()
                        .add(dialogFragment, null)
                        .commitAllowingStateLoss();
            }
        });
    }
    // a fragment that is added must be a public static class
    public static class StorageFullDialog extends DialogFragment{
        /**
         * Both the single button and a cancel finish the activity, so the app cannot continue past
         * this dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage("アプリに使用するための\n空き容量が不足している可能性があります\n空き容量を増やし再度お試しください")
                    .setNeutralButton("終わる", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    })
                    .create();
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }
    }

    /**
     * Form-encodes message as UTF-8, so spaces become "+"; if encoding fails, message is returned
     * unchanged.
     */
    String encodeUrl(String message){
        String result;
        try {
            result = URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = message;
        }
        return result;
    }

}
