/*
 * Exchanges data with the ad and settings server for one AppContext. PHP requests load title ads,
 * server values and player data, while AsyncTask downloads fetch the ad CSV and icon images.
 * Before each request, taskTag receives a tag, and the completion callbacks dispatch on that tag,
 * so one instance serves one request at a time. For that reason parseAdData starts a fresh loader
 * for each icon. Results land in shared AppContext state: adEntries, assetConfigs, the title view,
 * dialogs and game parameters. pickAd later chooses an ad from assetConfigs by weight and slot
 * type.
 */
package jp.obdeTia;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import common.AdSettings;
import common.Logger;

public class ServerDataLoader {
    private AppContext app;

    public ServerDataLoader(AppContext appContext) {
        this.app = appContext;
    }

    /**
     * params are alternating name/value pairs, and an odd count makes params[i + 1] run past the
     * end. taskTag is set before sending so the callbacks can route the response.
     */
    private void sendRequest(String tag, String phpUrl, String... params) {
        taskTag = tag;
        GameScene.PhpRequest request = GameScene.attachPhpRequest(this.app, new GameScene.PhpRequest(phpUrl) {
            @Override
            public void onFail() {
                onRequestFailed(self);
            }

            @Override
            public void onSuccess() {
                onRequestCompleted(self);
            }
        });
        for (int i = 0; i < params.length; i += 2) {
            Logger.debug(taskTag, params[i] + "=" + params[i + 1]);
            request.addParam(params[i], params[i + 1]);
        }
        request.send();
    }

    public void loadTitleAd() {
        sendRequest("initWithGetTitleAdData", AdSettings.apiUrl + "newApp/getTitleAd.php");
    }

    /**
     * Only three tags are handled; a reply to postPlayerDataUpdate matches none of them and is
     * only logged.
     */
    private void onRequestCompleted(GameScene.PhpRequest request) {
        Logger.debug("onPostCompleted " + taskTag, " res=" + request.response);
        if (isTask("initWithGetTitleAdData")) {
            parseAdData(request);
        } else if (isTask("initWithGetOtherValue")) {
            applyOtherValues(request);
        } else if (isTask("initWithPostPlayerDataMake")) {
            handlePlayerDataResult(request);
        }
    }

    /**
     * A failed request is only logged.
     */
    private void onRequestFailed(GameScene.PhpRequest request) {
        Logger.debug("onPostFailed " + taskTag, "MISS=" + request.response);
        isTask("getNetworkData_adAllApp");
    }

    //  Данные рекламы
    // -----------------------------------------------------------------------

    private void parseAdData(GameScene.PhpRequest request) {
        // Fields split on ~ form blocks made of a header, key/value pairs and an end marker. For
        // example, with [ad, ID, 7, URL, u, end, ad2, ...], key 0 opens a block, pairs are read at
        // 1-2 and 3-4, end sits at 5, and the next header at 6. Pairs are read until end or a
        // missing field.
        int key = 0;
        ArrayList<HashMap<String, String>> rows = new ArrayList();

        // Блоки вида: заголовок~ключ~значение~...~end
        while (request.getField("~", key) != null) {
            HashMap<String, String> row = new HashMap();
            key++;

            String token;
            while ((token = request.getField("~", key)) != null &&
                    !token.equals("end")) {
                row.put(token, request.getField("~", ++key));
                key++;
            }
            key++;
            rows.add(row);
            Logger.debug("map", row.toString());
        }

        Iterator iter = rows.iterator();
        while (iter.hasNext()) {
            HashMap<String, String> row = (HashMap) iter.next();
            // aPow overrides pow, and aURL overrides URL unless it is -1.
            if (row.get("aPow") != null) {
                row.put("pow", row.get("aPow"));
            }
            if (row.get("aURL") != null) {
                if (!(row.get("aURL")).equals("-1")) {
                    row.put("URL", row.get("aURL"));
                }
            }
            AdEntry adEntry = new AdEntry(row.get("ID"), row.get("URL"), row.get("imgName"), row.get("pow"));
            // An entry with the same title is replaced, but its loaded view carries over so its
            // icon is not fetched again; breaking right after remove keeps the iterator from
            // touching the changed list.
            Iterator iter2 = this.app.adEntries.iterator();
            while (iter2.hasNext()) {
                AdEntry adEntry2 = (AdEntry) iter2.next();
                if (adEntry2.title.equals(adEntry.title)) {
                    adEntry.view = adEntry2.view;
                    this.app.adEntries.remove(adEntry2);
                    break;
                }
            }
            this.app.adEntries.add(adEntry);
            // A separate loader per icon keeps its own taskTag and iconName, so several downloads
            // can be in flight without overwriting each other's routing.
            if (adEntry.order != 0 && !adEntry.imageName.equals("-1") && adEntry.view == null) {
                new ServerDataLoader(this.app).loadIcon(adEntry.imageName);
            }
        }
        // Runs once all rows are merged, which can be before the icon downloads started above have
        // finished.
        this.app.titleView.load();
    }
    /**
     * True only for a non-null map whose value under key equals expected; e.g. isNew=1 gives true,
     * while isNew=0 or a missing column gives false.
     */
    private boolean getFlag(HashMap<String, String> map, String key, String expected) {
        if (map == null) {
            return false;
        }
        String value = map.get(key);
        if (value == null) {
            return false;
        }
        return value.equals(expected);
    }

    private void loadIcon(String imageName) {
        // iconName must be set before the download, because assignIcons matches entries against it
        // when the image arrives.
        iconName = imageName;
        loadAsync("initWithGetTitleIconImage", AdSettings.apiUrl + "newApp/icon/" + imageName + ".jpg");
    }

    private void parseAdCsv(ArrayList<String> lines) {
        // Разбираем CSV-строки в двумерный массив
        ArrayList<String[]> rows = this.app.systemHelper.splitToArrays(lines, ";");
        for (int rowIndex = 1; rows != null && rowIndex < rows.size(); rowIndex++) {
            String[] rowData = rows.get(rowIndex);
            if (rowData == null || rowData.length == 0) {
                continue;
            }
            // Rows with more cells than the header are skipped; null cells become empty strings,
            // and columns whose header is null are dropped.
            if (rows.get(0) == null || rows.get(0).length < rowData.length) {
                continue;
            }
            HashMap<String, String> fields = new HashMap();
            for (int colIndex = 0; colIndex < rowData.length; colIndex++) {
                String value = rowData[colIndex] == null ? "" : rowData[colIndex];
                if (rows.get(0)[colIndex] != null) {
                    fields.put(rows.get(0)[colIndex], value);
                }
            }
            if (fields.size() > 0) {
                AssetConfig assetConfig = new AssetConfig(
                        fields.get("appName"),
                        fields.get("packageName"),
                        fields.get("url"),
                        fields.get("viewNum"),
                        getFlag(fields, "isNew", "1"),
                        getFlag(fields, "isForce", "1"),
                        fields.get("bannerNum"),
                        fields.get("bannerVersion"),
                        fields.get("bannerImgType"),
                        fields.get("rectNum"),
                        fields.get("rectVersion"),
                        fields.get("rectImgType"),
                        fields.get("iconNum"),
                        fields.get("iconVersion"),
                        fields.get("iconImgType"),
                        fields.get("iconInterval"),
                        fields.get("descriptionIconJP0"),
                        fields.get("descriptionIconJP1"),
                        fields.get("descriptionIconJP2"),
                        fields.get("descriptionIconEN0"),
                        fields.get("descriptionIconEN1"),
                        fields.get("descriptionIconEN2")
                );
                // Marked installed when listUserApps finds the package; debugMode then forces
                // false, so pickAd's installed-app check never drops it.
                if (this.app.systemHelper.listUserApps(fields.get("packageName"), true).size() > 0) {
                    assetConfig.isInstalled = true;
                }
                System.out.println("packageName " + fields.get("packageName") + " " + assetConfig.isInstalled);
                if (AdSettings.debugMode) {
                    assetConfig.isInstalled = false;
                }
                // Each parsed row is appended; entries already in the list are kept.
                this.app.assetConfigs.add(assetConfig);
            }
        }
    }

    private void loadAsync(String tag, String url) {
        taskTag = tag;
        // A null url fails at once on the calling thread, without starting a task.
        if (url == null) {
            onLoadFailed();
            return;
        }
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                InputStream inputStream = null;
                Object res = null;
                try {
                    Logger.info("doInBackground ", taskTag, url);
                    inputStream = new URL(url).openStream();
                    // The URL suffix picks the path: image extensions decode to a Drawable, and
                    // anything else is read as text lines.
                    boolean isImage = url.endsWith("gif")
                            || url.endsWith("jpg")
                            || url.endsWith("png")
                            || url.endsWith("jpeg");

                    if (!isImage) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        ArrayList<String> lines = new ArrayList();
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            lines.add(line);
                        }
                        reader.close();
                        res = processCsvLines(lines);
                    } else {
                        Drawable drawable = Drawable.createFromStream(inputStream, "");
                        res = processIconDrawable(drawable);
                    }
                    inputStream.close();

                } catch (MalformedURLException error) {
                    // Any error leaves res null, which onPostExecute reports through onLoadFailed.
                    error.printStackTrace();
                } catch (IOException error) {
                    error.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException error) {
                            error.printStackTrace();
                        }
                    }
                }
                return res;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs on the UI thread and dispatches on the result's type: null fails, a
                // Drawable is an image, and a list is CSV text.
                if (result == null) {
                    onLoadFailed();
                } else if (result instanceof Drawable) {
                    onIconLoaded((Drawable) result);
                } else if (result instanceof ArrayList) {
                    onCsvLoaded((ArrayList<String>) result);
                }
            }
        }.execute(this);
    }

    /**
     * Every entry whose imageName equals iconName gets its own AdImageView for the drawable, so
     * entries that share an image each get a view.
     */
    private void assignIcons(Drawable drawable) {
        Iterator iter = this.app.adEntries.iterator();
        while (iter.hasNext()) {
            AdEntry adEntry = (AdEntry) iter.next();
            if (adEntry.imageName.equals(iconName)) {
                AdImageView view = new AdImageView(this.app.activity, drawable, adEntry.url);
                view.appContext = this.app;
                view.adId = adEntry.title;
                view.slotType = "icon";
                adEntry.view = view;
            }
        }
    }

    public void loadAdCsv() {
        // Platform flags are checked in this order and the first match wins; with none set, the
        // default CSV is used.
        if (this.app.config.isApPlatform) {
            loadAsync("initWithGetAdCSVData", AdSettings.apiUrl + "newApp/adData_a_ap.csv");
        } else if (this.app.config.isSpPlatform) {
            loadAsync("initWithGetAdCSVData", AdSettings.apiUrl + "newApp/adData_a_sp.csv");
        } else if (this.app.config.isKindle) {
            loadAsync("initWithGetAdCSVData", AdSettings.apiUrl + "newApp/adData_kindle.csv");
        } else {
            loadAsync("initWithGetAdCSVData", AdSettings.apiUrl + "newApp/adData_a.csv");
        }
    }

    private void onCsvLoaded(ArrayList<String> strings) {
        // Parsing already happened in the background, so only logging is left here.
        Logger.debug(taskTag, "onPostExecuteArray");
    }

    private void onIconLoaded(Drawable drawable) {
        Logger.debug(taskTag, "onPostExecuteDrawable");
        // The three tags differ, so at most one branch runs.
        if (isTask("initWithGetTitleUpperIcon")) {
            setUpperIcon(drawable);
        }
        if (isTask("initWithGetTitleIconImage")) {
            assignIcons(drawable);
        }
        if (isTask("initWithLoadImage")) {
            onImageLoaded(drawable);
        }
    }

    private Object processIconDrawable(Drawable drawable) {
        Logger.debug(taskTag, "doInBackgroundDrawable");
        if (drawable == null) {
            return null;
        }
        return drawable;
    }

    public void loadOtherValues() {
        String appName = this.app.config.appName;
        // Platform is k when config.isKindle is set and a otherwise; locale is jp, else kr, else
        // en, with the Japanese flag checked first; version is the version code as a string.
        String platform = this.app.config.isKindle ? "k" : "a";
        String local = AppContext.isJapanese ? "jp" : AppContext.isKorean ? "kr" : "en";
        String version = "" + this.app.versionCode;
        sendRequest("initWithGetOtherValue", AdSettings.apiUrl + "otherValueSet.php", new String[]{
                "appName", appName,
                "platform", platform,
                "local", local,
                "version", version
        });
    }

    public void loadUpperIcon(String imageName) {
        // Like loadIcon, but the image goes to setUpperIcon, and a failure resets the title view.
        iconName = imageName;
        loadAsync("initWithGetTitleUpperIcon", AdSettings.apiUrl + "newApp/icon/" + imageName + ".jpg");
    }

    private Object processCsvLines(ArrayList<String> lines) {
        Logger.debug(taskTag, "doInBackgroundArray");
        // A null list counts as failure; otherwise the list is returned even when no parsing
        // applies, so onPostExecute sees an ArrayList.
        if (lines == null) {
            return null;
        }
        if (isTask("initWithGetAdCSVData")) {
            parseAdCsv(lines);
        }
        return lines;
    }

    private void applyOtherValues(GameScene.PhpRequest request) {
        Logger.print("setOtherValue");
        HashMap<String, String> map = new HashMap();

        // Собираем пары ключ~значение из ответа сервера
        String key;
        // Pair i is read from fields 2i and 2i+1, e.g. i=1 reads key 2 and value 3; the loop stops
        // at the first missing key.
        for (int i = 0; (key = request.getField("~", i * 2)) != null; i++) {
            map.put(
                    key,
                    request.getField("~", (i * 2) + 1)
            );
        }

        Logger.debug("serverDataMap", map.toString());

        if (map.containsKey("versionNumber")) {
            try {
                // If the package lookup throws NameNotFoundException, the update check is dropped
                // and the rest of the method still runs.
                PackageInfo info = this.app.activity.getPackageManager().getPackageInfo(this.app.packageName, PackageManager.GET_META_DATA);
                // Integer.parseInt needs versionNumber to be a plain integer; the dialog appears
                // only when the installed versionCode is lower.
                if (info.versionCode < Integer.parseInt(map.get("versionNumber"))) {
                    String jp;
                    if (AppContext.isJapanese) {
                        jp = "最新アップデートがあります";
                    } else {
                        jp = "Updata version available";
                    }
                    String btn2;
                    if (AppContext.isJapanese) {
                        btn2 = "アップデートする";
                    } else {
                        btn2 = "Updata new version";
                    }
                    String jp2;
                    if (AppContext.isJapanese) {
                        jp2 = "とじる";
                    } else {
                        jp2 = "close";
                    }
                    String disc = map.get("versionDisc");
                    if (disc == null) {
                        disc = "";
                    }
                    String descStr = disc;
                    String message = GameScene.replaceNonNull(descStr, "@n", "\n");

                    // Кнопка обновления ведёт на страницу приложения в магазине
                    this.app.systemHelper.showDialog(new SystemHelper.MessageDialog(jp, message, jp2, btn2, null) {
                        @Override
                        public void onNegative() {
                            String link = "";
                            // The link falls back in order: the asset config path for this
                            // package, then the package name when not on the sp platform, then a
                            // fixed id for the listed sp packages, else empty. The result is
                            // appended to storeUrlPrefix.
                            AssetConfig config = AssetConfig.findByPackageName(app.assetConfigs, app.packageName);
                            if (config != null) {
                                link = config.path;
                            } else if (!app.config.isSpPlatform) {
                                link = app.packageName;
                            } else if (GameScene.equalsNonNull(app.packageName, "selvevik.app.KonohoshiwokesuSP")) {
                                link = "1088900000006";
                            } else if (GameScene.equalsNonNull(app.packageName, "selvevik.app.YoketeHeroSP")) {
                                link = "1088900000002";
                            } else if (GameScene.equalsNonNull(app.packageName, "selvevik.app.IaigiriHeroSP")) {
                                link = "1088900000001";
                            } else if (GameScene.equalsNonNull(app.packageName, "selvevik.app.TobeHeroSP")) {
                                link = "1088900000003";
                            }
                            app.systemHelper.openUrl(app.storeUrlPrefix + link);
                        }
                    });
                }
            } catch (PackageManager.NameNotFoundException error) {
            }
        }
        // The server notice is shown in a dialog whose single handler, onPositive, does nothing.
        if (map.containsKey("serverInformation")) {
            String msg = map.get("serverInformation");
            if (msg == null) {
                msg = "";
            }
            String message2 = GameScene.replaceNonNull(msg, "@n", "\n");
            String jp3;
            if (AppContext.isJapanese) {
                jp3 = "とじる";
            } else {
                jp3 = "close";
            }
            this.app.systemHelper.showDialog(new SystemHelper.MessageDialog(null, message2, jp3, null, null) {
                @Override
                public void onPositive() {
                }
            });
        }
        // The whole map, including the keys used above, is passed to the game scene.
        this.app.gameScene.setParams(map);
    }

    private void onLoadFailed() {
        // Only an upper-icon failure resets the title view; other failures are just logged.
        Logger.info(taskTag, "onPostExecuteFailed", iconName);
        if (isTask("initWithGetTitleUpperIcon")) {
            this.app.titleView.reset();
        }
    }

    private String[] buildParams(String... params) {
        // Appends UUID and appName pairs to the caller's pairs; e.g. (score, 10) becomes [score,
        // 10, UUID, uuid, appName, name].
        String[] result = new String[params.length + 4];
        for (int i = 0; i < params.length; i++) {
            result[i] = params[i];
        }
        result[params.length + 0] = "UUID";
        result[params.length + 1] = this.app.uuid;
        result[params.length + 2] = "appName";
        result[params.length + 3] = this.app.config.appName;
        return result;
    }

    private void handlePlayerDataResult(GameScene.PhpRequest request) {
        String res = request.getField("~", 0);
        Logger.debug("res", res);
        // Only a first field of exactly 1 writes the flag file; any other reply is ignored.
        if (res != null && res.equals("1")) {
            Logger.debug("php ??????shokika????????????", this.app.uuid);
            this.app.systemHelper.writeIntFile("testdaze", 1);
        }
    }

    private boolean isTask(String tag) {
        // The empty taskTag set before any request matches none of the tags used here.
        if (this.taskTag == null || tag == null) {
            return false;
        }
        return this.taskTag.equals(tag);
    }

    /**
     * Public hook called for the initWithLoadImage tag; it does nothing here.
     */
    public void onImageLoaded(Drawable drawable) {
        // Хук для подклассов
    }

    private void setUpperIcon(Drawable drawable) {
        // Looks up the asset by the iconName that loadUpperIcon stored.
        this.app.titleView.applyIcon(drawable, AssetConfig.findByName(this.app.assetConfigs, this.iconName));
    }

    // Поля для отслеживания текущей задачи
    private String iconName = "";
    /**
     * Both fields are shared by every request on this instance; taskTag is also read by
     * doInBackground on the worker thread.
     */
    private String taskTag = "";

    public void postPlayerDataUpdate(String... params) {
        sendRequest("initWithPostPlayerDataUPDATE", AdSettings.apiUrl + "playerDataUPDATE.php", buildParams(params));
    }

    public void postPlayerDataMake(String... params) {
        sendRequest("initWithPostPlayerDataMake", AdSettings.apiUrl + "playerDataMake.php", buildParams(params));
    }

    /**
     * Weighted, position-based choice: each eligible asset appears viewNum times, and an ad is
     * returned only when x is a multiple of y. A y of 0 returns null before x % y could divide by
     * zero.
     */
    public static AssetConfig pickAd(AppContext context, ArrayList<AssetConfig> assets, int x, int y, String slotType, String category) {
        Logger.trace("getAdAppData", x, y, slotType);
        if (y == 0) {
            return null;
        }
        ArrayList<AssetConfig> eligible = new ArrayList();
        // Iterates a copy, so changes to the caller's list during the scan do not disturb it.
        ArrayList<AssetConfig> assetsCopy = new ArrayList(assets);

        Iterator iterator = assetsCopy.iterator();
        while (iterator.hasNext()) {
            AssetConfig asset = (AssetConfig) iterator.next();
            Logger.dump("getAdAppData", asset.name, asset.isInstalled, asset.getImageNumber(50), asset.getImageNumber(250), eligible.size());

            // A non-null category excludes assets whose name contains it, and an empty category
            // excludes every asset. Each slot type needs a non-zero banner image number or icon
            // interval. Installed, non-forced assets are dropped when isBootCurrent holds.
            boolean skip = (category != null && (category.equals("") || asset.name.indexOf(category) >= 0))
                    || (slotType.equals("banner50") && asset.getImageNumber(50) == 0)
                    || (slotType.equals("icon") && asset.iconInterval == 0)
                    || ((slotType.equals("banner250") || slotType.equals("banner300")) && asset.getImageNumber(250) == 0)
                    || (asset.isInstalled && !asset.isForce && DataBroadcastReceiver.isBootCurrent(context.activity, asset.packageName));

            if (!skip) {
                System.out.println("選択に追加 " + asset.name + "  " + x + "  " + y);
                // viewNum acts as the weight; a viewNum of 0 never adds the asset.
                for (int i = 0; i < asset.viewNum; i++) {
                    eligible.add(asset);
                }
            }
        }

        if (eligible.size() == 0) {
            return null;
        }

        // E.g. y=3 with 4 entries: x=6 gives step 0 and index 2; x=7 returns null; x=15 wraps to
        // index 5 % 4 = 1.
        int step   = x % y;
        int index  = (x / y) % eligible.size();

        if (step == 0) {
            System.out.println("これ " + eligible.get(index).name);
        }
        return step == 0 ? eligible.get(index) : null;
    }
}
