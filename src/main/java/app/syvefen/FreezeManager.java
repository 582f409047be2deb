/*
 * Loads the app-freezing configuration and applies it across system settings, shared preferences
 * and the package manager's freeze state. updateFilterList fetches the configuration XML from the
 * update-list content provider and falls back to a bundled asset when that yields no no-freeze
 * packages. It parses the XML into a FrozenConfig held by the singleton. It then publishes the
 * lists through WhiteListHelper and stores switches and timings per user in Settings.Secure or in
 * the rom_update preferences. It unfreezes packages when a switch turns freezing off, when the
 * freeze time changes, or when a package is listed as not to be frozen. The remaining public
 * methods read those same stores back.
 */
package app.syvefen;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.OplusPackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Settings;

import com.oplus.athena.client.action.syvefen.services.SyveFenService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.filter.CommonFilterList;
import app.frozen.PackageNameUtils;
import app.frozen.WhiteListHelper;
import app.util2.Logger;
import daldelia.SyveFenManager;
import athena.core.AthenaContext;

public class FreezeManager {
    /**
     * Preference key in rom_update, whereas the time key below lives in Settings.Secure.
     */
    private static final String AUTO_FROZEN_PERIOD = "auto_frozen_period";
    private static final String AUTO_FROZEN_TIME = "auto_frozen_time";
    private static final String AUTO_SWITCH = "auto_switch";
    private static final String AI_SWITCH = "ai_switch";
    private static final String APP_DISABLE_SWITCH = "app_disable_switch";
    private static final String FROZEN_DLG = "frozen_dlg";
    private static final String LOG_TAG_SETTINGS = "SyveFen.Settings";
    /**
     * Provider table from which queryProviderXml reads the configuration XML by filter name.
     */
    private static final Uri updateListUri = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    private static FreezeManager instance = null;
    /**
     * Last parsed configuration; each updateFilterList call replaces it.
     */
    private FrozenConfig config = new FrozenConfig();

    private FreezeManager() {
    }

    public static long getAutoFrozenPeriod(Context context) {
        // Defaults to 1440 when never saved; saveAutoFrozenPeriod writes it.
        return context.getSharedPreferences("rom_update", 0).getLong(AUTO_FROZEN_PERIOD, 1440L);
    }

    public static long getAutoFrozenTime(Context context) {
        // Read for the context's user, defaulting to 10080; saveAutoFrozenTime compares against
        // this before writing.
        return Settings.Secure.getLongForUser(context.getContentResolver(), AUTO_FROZEN_TIME, 10080L, context.getUserId());
    }

    /**
     * Returns the bundled config asset as one string, or null when there is no context or the read
     * fails. Lines are joined without separators, so line breaks inside element text are lost. The
     * finally block closes the stream however the read ends.
     */
    private String readLocalConfig() {
        Context context = AthenaContext.peekInstance().getContext();
        String data = null;
        if (context == null) {
            return null;
        }
        AssetManager asset = context.getAssets();
        InputStream in = null;
        try {
            in = asset.open("sys_syvefen_config_list.xml");
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuffer sb = new StringBuffer();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                data = sb.toString();
            }
        } catch (IOException ex) {
            Logger.error(LOG_TAG_SETTINGS, "getDataFromLocal error");
            ex.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error(LOG_TAG_SETTINGS, "getDataFromLocal :" + e);
                }
            }
        }
        Logger.info("SyveFen.Config", "get data from local: " + data);
        return data;
    }

    private String queryProviderXml(Context context, String filterName) {
        String[] projection = {"xml"};
        Cursor cursor = null;
        try {
            // The filter name is embedded in double quotes in the selection, and only the xml
            // column of the first matching row is read.
            cursor = context.getContentResolver().query(updateListUri, projection, "filtername=\"" + filterName + "\"", null, null);
            String data;
            // No cursor or no rows yields null, which updateFilterList treats as a missing
            // configuration.
            if (cursor == null || cursor.getCount() <= 0) {
                Logger.info(LOG_TAG_SETTINGS, "The Filtrate app cursor is null !!!");
                data = null;
            } else {
                int index = cursor.getColumnIndex("xml");
                cursor.moveToNext();
                data = cursor.getString(index);
            }
            if (cursor != null) {
                cursor.close();
            }
            return data;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            Logger.info(LOG_TAG_SETTINGS, "We can not get Filtrate app data from provider,because of " + e);
            return null;
        }
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls share one
     * object.
     */
    public static synchronized FreezeManager getInstance() {
        FreezeManager freezeManager;
        synchronized (FreezeManager.class) {
            if (instance == null) {
                instance = new FreezeManager();
            }
            freezeManager = instance;
        }
        return freezeManager;
    }

    /**
     * Returns a fresh FrozenConfig filled from the XML; on any exception it returns what had been
     * parsed up to that point.
     */
    private FrozenConfig parseConfig(Context context, String xml) {
        FrozenConfig loadConfig = new FrozenConfig();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            // Moves to the root element; the loop below then scans its descendants.
            parser.nextTag();
            while (true) {
                int eventType = parser.next();
                switch (eventType) {
                    // 2 is XmlPullParser.START_TAG; unrecognised tags are skipped while the loop
                    // goes on to their children.
                    case 2:
                        String name = parser.getName();
                        String text = null;
                        // List tags may repeat, and each occurrence is appended. Integer tags are
                        // trimmed and parsed, and later occurrences overwrite earlier ones, e.g.
                        // <auto_switch> 0 </auto_switch> sets autoSwitch to 0.
                        if ("frozen_dlg".equals(name)) {
                            text = parser.nextText();
                            if (text != null) {
                                loadConfig.frozenDlgList.add(text);
                            }
                        } else {
                            if ("no_frozen".equals(name)) {
                                text = parser.nextText();
                                if (text != null) {
                                    loadConfig.noFrozenList.add(text);
                                }
                            } else if ("auto_switch".equals(name)) {
                                loadConfig.autoSwitch = Integer.parseInt(parser.nextText().trim());
                            } else if ("auto_frozen_time".equals(name)) {
                                loadConfig.autoFrozenTime = Integer.parseInt(parser.nextText().trim());
                            } else {
                                if ("app_disable_switch".equals(name)) {
                                    String nextText = parser.nextText();
                                    text = nextText;
                                    if (nextText != null) {
                                        loadConfig.appDisableList.add(text);
                                    }
                                } else if ("auto_frozen_period".equals(name)) {
                                    loadConfig.autoFrozenPeriod = Integer.parseInt(parser.nextText().trim());
                                } else if ("ai_switch".equals(name)) {
                                    loadConfig.aiSwitch = Integer.parseInt(parser.nextText().trim());
                                }
                            }
                        }
                        continue;
                }
                // 1 is XmlPullParser.END_DOCUMENT, the only way out of the loop other than an
                // exception.
                if (eventType == 1) {
                    break;
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric integer tag ends parsing here, dropping every tag after it.
            Logger.info(LOG_TAG_SETTINGS, "failed parsing " + e);
        } catch (XmlPullParserException e2) {
            Logger.info(LOG_TAG_SETTINGS, "failed parsing " + e2);
        } catch (IOException e3) {
            Logger.info(LOG_TAG_SETTINGS, "failed parsing " + e3);
        } catch (Exception e4) {
            Logger.info(LOG_TAG_SETTINGS, "failed parsing " + e4);
        }
        return loadConfig;
    }

    /**
     * Stored in the app's preferences rather than per user; write failures are only logged.
     */
    private void saveAiSwitch(Context context, int switchInt) {
        try {
            context.getSharedPreferences("rom_update", 0).edit().putInt(AI_SWITCH, switchInt).apply();
        } catch (Exception ex) {
            Logger.error(LOG_TAG_SETTINGS, "saveAiSwitch " + ex.getMessage());
        }
    }

    private static void saveAutoFrozenPeriod(Context context, long days) {
        try {
            context.getSharedPreferences("rom_update", 0).edit().putLong(AUTO_FROZEN_PERIOD, days).apply();
        } catch (Exception ex) {
            Logger.error(LOG_TAG_SETTINGS, "saveAutoFrozenPeriod " + ex.getMessage());
        }
        // Rescheduling runs even when the write threw.
        SyveFenService.scheduleFrozenTasks(context, false);
    }

    /**
     * Writes the switch for the context's user. Turning it off (0) while the freeze feature is
     * enabled unfreezes each listed package whose freeze flag is 2 and leaves the others.
     */
    private void saveAutoFrozenSwitch(Context context, int switchInt) {
        OplusPackageManager oplusPm = new OplusPackageManager(context);
        Settings.Secure.putIntForUser(context.getContentResolver(), AUTO_SWITCH, switchInt, context.getUserId());
        if (switchInt == 0) {
            if (!SyveFenManager.frozenFeatureEnabled) {
                return;
            }
            try {
                ArrayList<String> syveFenList = (ArrayList<String>) oplusPm.getOplusFreezedPackageList(0);
                if (syveFenList != null && syveFenList.size() > 0) {
                    // Each package is tried on its own, so one failure does not stop the rest.
                    for (String packageName : syveFenList) {
                        try {
                            int ret = oplusPm.getOplusPackageFreezeFlag(packageName, context.getUserId());
                            if (2 == ret) {
                                Logger.info("SyveFen.Config", "saveAutoFrozenSwitch oplusUnFreezePackage packageName:" + PackageNameUtils.maskPackageName(packageName));
                                oplusPm.oplusUnFreezePackage(packageName, context.getUserId(), 1, 0, "com.oplus.athena");
                            }
                        } catch (Exception e) {
                            Logger.error("SyveFen.Config", "saveAutoFrozenSwitch :" + e);
                        }
                    }
                }
            } catch (RemoteException e2) {
                Logger.error("SyveFen.Config", "saveAutoFrozenSwitch :" + e2);
            }
        }
    }

    private static void saveAutoFrozenTime(final Context context, final long time) {
        // Read before writing, so an unchanged value skips the background unfreeze.
        long oldTime = getAutoFrozenTime(context);
        Settings.Secure.putLongForUser(context.getContentResolver(), AUTO_FROZEN_TIME, time, context.getUserId());
        if (oldTime != time) {
            // The unfreeze pass runs off the calling thread because it sleeps 10 s after each
            // package; 6 frozen packages keep it busy for about a minute.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OplusPackageManager oplusPm = new OplusPackageManager(context);
                    if (!SyveFenManager.frozenFeatureEnabled) {
                        return;
                    }
                    try {
                        ArrayList<String> syveFenList = (ArrayList<String>) oplusPm.getOplusFreezedPackageList(0);
                        if (syveFenList != null && syveFenList.size() > 0) {
                            for (String packageName : syveFenList) {
                                Logger.info("SyveFen.Config", "saveAutoFrozenTime oplusUnFreezePackage packageName:" + PackageNameUtils.maskPackageName(packageName) + ",frozenTime:" + time);
                                oplusPm.oplusUnFreezePackage(packageName, context.getUserId(), 1, 0, "com.oplus.athena");
                                try {
                                    Thread.sleep(10000L);
                                } catch (Exception e) {
                                    Logger.error("SyveFen.Config", "saveAutoFrozenTime :" + e);
                                }
                            }
                        }
                    } catch (Exception e2) {
                        Logger.error("SyveFen.Config", "saveAutoFrozenTime :" + e2);
                    }
                    // The service is started after the pass even when listing or unfreezing threw,
                    // but not when the feature is disabled.
                    Intent freezeIntent = new Intent();
                    freezeIntent.setClass(context, SyveFenService.class);
                    context.startService(freezeIntent);
                }
            }, "save_auto_frozen_time").start();
        }
    }

    private void saveFrozenSwitchList(Context context, List<String> list) {
        OplusPackageManager oplusPm = new OplusPackageManager(context);
        boolean isOpen = SyveFenManager.frozenAllowed;
        // Defaults to 1 when freezing is allowed and is overridden by the first list entry; a
        // non-numeric first entry throws NumberFormatException out of this method.
        int switchVal = isOpen ? 1 : 0;
        if (list != null && list.size() > 0) {
            switchVal = Integer.parseInt(list.get(0));
        }
        Settings.Secure.putIntForUser(context.getContentResolver(), APP_DISABLE_SWITCH, switchVal, context.getUserId());
        // Switching off unfreezes every listed package without checking its freeze flag.
        if (SyveFenManager.frozenFeatureEnabled && switchVal == 0) {
            ArrayList<String> syveFenList = new ArrayList<>();
            try {
                syveFenList = (ArrayList<String>) oplusPm.getOplusFreezedPackageList(0);
                if (syveFenList != null && syveFenList.size() > 0) {
                    for (String packageName : syveFenList) {
                        Logger.info("SyveFen.Config", "saveFrozenSwitchList packageName:" + PackageNameUtils.maskPackageName(packageName));
                        oplusPm.oplusUnFreezePackage(packageName, context.getUserId(), 1, 0, "com.oplus.athena");
                    }
                }
            } catch (Exception e) {
                Logger.error("SyveFen.Config", "saveFrozenSwitchList :" + e);
            }
        }
    }

    private void saveFrozenDlgList(Context context, List<String> list) {
        PackageNameUtils.putSettingsList(context, FROZEN_DLG, list);
    }

    public List<String> getFrozenDlgList(Context context) {
        // Same settings list that saveFrozenDlgList writes and isFrozenDlg checks.
        List<String> whiteList = PackageNameUtils.getSettingsList(context, FROZEN_DLG);
        return whiteList;
    }

    /**
     * True when the package is in the stage-two filter list or in the saved no_frozen list.
     */
    public boolean isNotFrozen(Context context, String packageName) {
        List<String> stageTwoList = CommonFilterList.loadStageTwoList(context);
        if (stageTwoList.contains(packageName)) {
            return true;
        }
        List<String> notFrozenList = PackageNameUtils.getSettingsList(context, "no_frozen");
        return notFrozenList.contains(packageName);
    }

    /**
     * The packages of the context's user that the package manager reports frozen; empty when the
     * query fails.
     */
    public List<String> getFrozenPackages(Context context) {
        try {
            List<String> frozen = new OplusPackageManager(context).getOplusFreezedPackageList(context.getUserId());
            return frozen != null ? frozen : new ArrayList<>();
        } catch (RemoteException e) {
            Logger.error("SyveFen.Config", "getFrozenPackages :" + e);
            return new ArrayList<>();
        }
    }

    public boolean isFrozenDlg(Context context, String packageName) {
        List<String> frozenDlgList = PackageNameUtils.getSettingsList(context, FROZEN_DLG);
        return frozenDlgList.contains(packageName);
    }

    public boolean isAiSwitchOn(Context context) {
        // A missing preference reads as on.
        return 1 == context.getSharedPreferences("rom_update", 0).getInt(AI_SWITCH, 1);
    }

    public boolean isAutoSwitchOn(Context context) {
        // A missing setting reads as on for the context's user.
        return 1 == Settings.Secure.getIntForUser(context.getContentResolver(), AUTO_SWITCH, 1, context.getUserId());
    }

    public boolean isAppDisableSwitchOn(Context context) {
        int switchVal = SyveFenManager.frozenAllowed ? 1 : 0;
        // The default follows frozenAllowed, and the result is false whenever the freeze feature
        // is disabled, whatever value is stored.
        return 1 == Settings.Secure.getIntForUser(context.getContentResolver(), APP_DISABLE_SWITCH, switchVal, context.getUserId()) && SyveFenManager.frozenFeatureEnabled;
    }

    public void saveNoFrozenList(Context context, List<String> list) {
        PackageNameUtils.putSettingsList(context, "no_frozen", list);
    }

    @TargetApi(4)
    public void updateFilterList(Context context) {
        OplusPackageManager oplusPm = new OplusPackageManager(context);
        // Provider first; no XML means an empty config, which the check below then sends to the
        // asset fallback.
        String xml = queryProviderXml(context, "sys_syvefen_config_list");
        if (xml != null) {
            this.config = parseConfig(context, xml);
        } else {
            this.config = new FrozenConfig();
        }
        FrozenConfig frozenConfig = this.config;
        // An empty no_frozen list triggers the fallback even when the provider supplied other
        // settings, and the asset replaces the whole config only if it could be read.
        if (frozenConfig != null && (frozenConfig.noFrozenList == null || this.config.noFrozenList.isEmpty())) {
            String xml2 = readLocalConfig();
            if (xml2 != null) {
                this.config = parseConfig(context, xml2);
            }
        }
        if (this.config == null) {
            return;
        }
        WhiteListHelper.setWhiteListViaProvider(context, FROZEN_DLG, this.config.frozenDlgList);
        WhiteListHelper.setWhiteListViaProvider(context, "no_frozen", this.config.noFrozenList);
        // A default is filled in before publishing, so the published list and the value
        // saveFrozenSwitchList applies agree.
        if (this.config.appDisableList.isEmpty()) {
            if (SyveFenManager.frozenAllowed) {
                this.config.appDisableList.add("1");
            } else {
                this.config.appDisableList.add("0");
            }
        }
        WhiteListHelper.setWhiteListViaProvider(context, APP_DISABLE_SWITCH, this.config.appDisableList);
        context.getPackageManager();
        if (SyveFenManager.frozenFeatureEnabled) {
            // Packages listed as not to be frozen are unfrozen if they are currently frozen.
            for (String packageName : this.config.noFrozenList) {
                try {
                    if (oplusPm.inOplusFreezePackageList(packageName, context.getUserId())) {
                        Logger.info("SyveFen.Config", "updateSyveFenFilterList unfreeze mNotFrozenList packageName:" + packageName);
                        oplusPm.oplusUnFreezePackage(packageName, context.getUserId(), 1, 0, "com.oplus.athena");
                    }
                } catch (Exception ex) {
                    Logger.info("SyveFen.Config", "updateSyveFenFilterList :" + ex);
                }
            }
        }
        // -1 means the tag was absent, so only settings present in the XML are applied.
        if (this.config.autoSwitch != -1) {
            saveAutoFrozenSwitch(context, this.config.autoSwitch);
        }
        if (this.config.autoFrozenTime != -1) {
            saveAutoFrozenTime(context, this.config.autoFrozenTime);
        }
        if (this.config.autoFrozenPeriod != -1) {
            saveAutoFrozenPeriod(context, this.config.autoFrozenPeriod);
        }
        if (this.config.noFrozenList != null) {
            saveNoFrozenList(context, this.config.noFrozenList);
        }
        if (this.config.frozenDlgList != null) {
            saveFrozenDlgList(context, this.config.frozenDlgList);
        }
        if (this.config.appDisableList != null) {
            saveFrozenSwitchList(context, this.config.appDisableList);
        }
        // aiSwitch starts at 1, not -1, so without an ai_switch tag this still saves 1.
        if (this.config.aiSwitch != -1) {
            saveAiSwitch(context, this.config.aiSwitch);
        }
    }

    /**
     * Parsed configuration: lists gather repeated tags, and integer fields keep their initial
     * value when their tag is missing.
     */
    private static final class FrozenConfig {
        public ArrayList<String> noFrozenList = new ArrayList<>();
        public ArrayList<String> frozenDlgList = new ArrayList<>();
        public ArrayList<String> appDisableList = new ArrayList<>();
        public int autoSwitch = -1;
        public int autoFrozenTime = -1;
        public int autoFrozenPeriod = -1;
        public int aiSwitch = 1;

        FrozenConfig() {
        }
    }

}
