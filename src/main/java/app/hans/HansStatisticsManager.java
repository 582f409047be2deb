/*
 * Handles two kinds of config bundles. Statistic records are reported as one tracking event per
 * record, with the package name optionally encoded by a shared LdpEncoder. History snapshots are
 * zipped from the history directory into a backup directory, which is then trimmed. dispatchConfig
 * is the entry point and picks the path by configName. getInstance creates the singleton with a
 * Context and registers an observer that rereads the persist log property; when that property is
 * off, the observer creates the backup directory. History and zip files are recognized by the
 * hansHistory prefix, and names ending in tmp.zip are handled apart from the rest.
 */
package app.hans;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import app.helper.NativeMethodWrapper;
import app.util2.Logger;
import com.oplus.statistics.OplusTrack;

import ldp.encode.LdpEncoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HansStatisticsManager {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built
     * instance.
     */
    private static volatile HansStatisticsManager instance = null;

    private static final String TAG = "HansStatisticsManager";

    /**
     * Static and built once in initialize, then shared by every report.
     */
    private static LdpEncoder statsModel = null;

    private Context context = null;

    private static final String ABNORMAL_PATH = "/data/oplus/os/bpm/history/";

    private static final String PERSIST_LOG_ASSERT = "persist.sys.assert.panic";

    private static final String BACK_UP = "/data/persist_log/backup/hans/";

    /**
     * The number of final zips kept in the backup directory; a tmp snapshot keeps one fewer so
     * that its tmp zip sits beside them.
     */
    private int maxHistoryCount = 5;

    private LogSwitchObserver observer;
    //是否开启持久化
    private boolean persistLogEnabled = NativeMethodWrapper.getBooleanSystemProperty(PERSIST_LOG_ASSERT, false);

    //是否正在处理
    private boolean processing = false;

    private HansStatisticsManager(Context ctx) {
        initialize(ctx);
    }

    //删除超出保留数量的最早文件
    private void deleteOldFiles(File[] files, int limit) {
        // Files must already be ordered oldest first, since the earliest entries are the ones
        // removed.
        if (files == null || files.length <= limit) {
            return;
        }
        // With 7 files and limit 4, i runs 0, 1 and 2 and stops when 4 files remain; limit 0
        // deletes every file. A failed delete is logged and the loop goes on.
        for (int i = 0; i < files.length && (files.length - i) > limit; i++) {
            if (!files[i].delete()) {
                Logger.warn(TAG, "delete history file failed:  " + files[i].getAbsoluteFile());
            } else {
                Logger.warn(TAG, "delete history file succeed: " + files[i].getAbsoluteFile());
            }
        }
    }

    /**
     * 删除冗余文件
     */
    private void trimOldFiles(File dir, int maxCount) {
        // Only files matching isHistoryFile are counted, so tmp zips never count toward maxCount
        // and are never removed here.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        //现存历史文件
        File[] files = listHistoryFiles(dir);
        //升序文件
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        //删除历史文件
        deleteOldFiles(files, maxCount);
    }

    /**
     * 排除内容不做删除
     */
    private void deleteExcludingFiles(File dir, String exclude) {
        if (dir == null || !dir.isDirectory()) return;
        // A null exclude becomes empty, and then every tmp zip in dir is deleted.
        final String finalExclude = exclude == null ? "" : exclude;
        // exclude may be a full path. A tmp zip survives when exclude ends with its name, so
        // BACK_UP + hansHistory_X_tmp.zip keeps hansHistory_X_tmp.zip.
        File[] excludeFiles = dir.listFiles((d1, name) -> isUnexcludedTmpZip(finalExclude, d1, name));
        deleteOldFiles(excludeFiles, 0);
        Logger.warn(TAG, "delete history file excluded:" + exclude);
    }

    /**
     * 列出hansHistory开头且非tmp.zip的历史文件
     */
    private File[] listHistoryFiles(File dir) {
        File[] files = dir.listFiles((d1, name) -> isHistoryFile(d1, name));
        // listFiles returns null for a non-directory or on an I/O error; the empty array lets
        // callers sort and count without checks.
        if (files == null) {
            files = new File[0];
        }
        return files;
    }

    private static boolean isHistoryFile(File d1, String name) {
        return name.startsWith("hansHistory") && !name.endsWith("tmp.zip");
    }

    private static boolean isUnexcludedTmpZip(String finalExclude, File d1, String name) {
        return name.endsWith("tmp.zip") && !finalExclude.endsWith(name);
    }

    /**
     * Double-checked locking; once the instance exists, ctx is ignored here.
     */
    public static HansStatisticsManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (HansStatisticsManager.class) {
                if (instance == null) {
                    instance = new HansStatisticsManager(ctx);
                }
            }
        }
        return instance;
    }

    public static String timestamp() {
        // Formats the current local time as yyyy-MM-dd_HH-mm-ss, with a new formatter made on each
        // call.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTime());
    }

    /**
     * 注册日志开关监听并初始化ldp编码类
     */
    private void initialize(final Context ctx) {
        this.context = ctx;
        observer = new LogSwitchObserver();
        // Because notifyForDescendants is false, only changes to this exact setting reach
        // onChange.
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor("log_switch_type"), false, observer);

        // The static encoder is created and initialized only once.
        if (statsModel == null) {
            statsModel = new LdpEncoder(context, 5.00, 0.002);
            statsModel.init();
        }
    }

    /**
     * 接收统计数据
     */
    private void reportRecords(Bundle bundle, Context ctx) {
        // A call that arrives while processing is set is skipped, and its records are not
        // reported. ctx replaces the stored context, which isFeatureEnabled and the tracking call
        // then use.
        if (!processing && bundle != null) {
            processing = true;
            this.context = ctx;
            ArrayList<Bundle> recordList = bundle.getParcelableArrayList("record");
            Map<String, String> dataMap = new ArrayMap<>();
            // processing is cleared on this early return so that later reports are not blocked.
            if (recordList == null) {
                processing = false;
                return;
            }
            for (Bundle record : recordList) {
                // The LDP flag is checked for each record. When it is on, the encoder's pair
                // supplies the reported packageName (first) and useLdp (second).
                if (isFeatureEnabled()) {
                    String appName = record.getString("packageName");
                    Pair pairResult = statsModel.encode(appName);
                    dataMap.put("useLdp", String.valueOf(pairResult.second));
                    dataMap.put("packageName", (String) pairResult.first);
                } else {
                    dataMap.put("packageName", record.getString("packageName"));
                }
                dataMap.put("liveTime", String.valueOf(record.getLong("liveTime")));
                dataMap.put("freezeTime", String.valueOf(record.getLong("freezeTime")));
                // Each list keeps only its three highest-count entries, as a JSON array string.
                dataMap.put("reasonList", getTopRecordsJson(record.getStringArrayList("reasonList"), 3));
                dataMap.put("importantList", getTopRecordsJson(record.getStringArrayList("importantList"), 3));
                dataMap.put("ver", record.getString("ver"));
                OplusTrack.onCommon(this.context, "unifiedCleaning", "unifiedFreeze", dataMap);
            }
            processing = false;
        }
    }

    private void storeHistoryFile(Bundle bundle) {
        // historyFileTime names the snapshot, and hansHistory_<time>.txt must already exist in the
        // history directory before anything is zipped.
        String fileTime = bundle.getString("historyFileTime");
        //判空
        if (TextUtils.isEmpty(fileTime)) {
            Logger.error(TAG, "storeHistoryFile fileTime: is empty.");
            return;
        }
        String fileName = ABNORMAL_PATH + "hansHistory_" + fileTime + ".txt";
        Logger.warn(TAG, "start storeHistoryFile file: " + fileName);
        //判断目录是否存在
        File dir = new File(ABNORMAL_PATH);
        if (!dir.exists()) {
            Logger.error(TAG, "storeHistoryFile dir: " + ABNORMAL_PATH + " is not existed.");
            return;
        }
        //判断文件是否存在
        File file = new File(fileName);
        if (!file.exists()) {
            Logger.error(TAG, "storeHistoryFile file: " + fileName + " is not existed.");
            return;
        }
        // Fewer than 10 history files in the source directory makes a tmp snapshot that leaves the
        // sources in place. At 10 or more, a final zip is made and the sources are deleted.
        zipAndPersistHistory(listHistoryFiles(dir).length < 10, fileTime);
    }

    /**
     * 压缩并持久化历史文件
     */
    private void zipAndPersistHistory(boolean isTmp, String fileTime) {
        File dir = new File(ABNORMAL_PATH);
        if (!dir.exists()) {
            Logger.error(TAG, "zipAndPersistHistoryFiles src dir not exists");
            return;
        }
        File zipDir = new File(BACK_UP);
        // mkdir creates only the last path level, so the parent directory must already exist.
        if (!zipDir.exists() && !zipDir.mkdir()) {
            Logger.error(TAG, "zipAndPersistHistoryFiles make zip dir failed");
            return;
        }
        try {
            String excludedFile;
            // The tmp zip's full path is kept as excludedFile so that deleteExcludingFiles below
            // spares it while removing other tmp zips.
            if (isTmp) {
                excludedFile = BACK_UP + "hansHistory_" + fileTime + "_tmp.zip";
                ZipUtils.zipPath(ABNORMAL_PATH, excludedFile);
            } else {
                ZipUtils.zipPath(ABNORMAL_PATH, BACK_UP + "hansHistory_" + fileTime + ".zip");
                // Limit 0 deletes every history file in the source directory once it has been
                // zipped.
                trimOldFiles(dir, 0);
                // With an empty exclude, every tmp zip in the backup directory is removed below.
                excludedFile = "";
            }
            //清理多余的压缩文件和其他tmp压缩文件
            File[] zipFiles = listHistoryFiles(zipDir);
            // With the default maxHistoryCount of 5, a tmp snapshot keeps 4 final zips plus its
            // tmp zip, and a final snapshot keeps 5. Tmp zips are not counted because
            // listHistoryFiles skips them.
            int zipLimit = isTmp ? maxHistoryCount - 1 : maxHistoryCount;
            if (zipFiles.length > zipLimit) {
                trimOldFiles(zipDir, zipLimit);
            }
            deleteExcludingFiles(zipDir, excludedFile);
        } catch (IOException e) {
            Logger.error(TAG, "zipAndPersistHistoryFiles zip err: " + e);
        }
    }

    private static class ZipUtils {
        /**
         * 转文件
         */
        public static File toFile(String path) {
            // A null, empty or whitespace-only path gives null, and zipDirectory then returns
            // false.
            return isBlank(path) ? null : new File(path);
        }

        /**
         * 字符串是否为空
         */
        public static boolean isBlank(String str) {
            if (str == null) return true;
            int length = str.length();
            for (int i = 0; i < length; i++) {
                if (!Character.isWhitespace(str.charAt(i))) return false;
            }
            return true;
        }

        /**
         * 压缩文件夹
         */
        public static boolean zipDirectory(File sourceFile, File zipFile) throws IOException {
            // The stream is closed in finally whether or not adding entries throws.
            if (sourceFile == null || zipFile == null) return false;
            ZipOutputStream zipStream = null;
            try {
                zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
                String basePath = "";
                return addToZip(sourceFile, basePath, zipStream);
            } finally {
                if (zipStream != null) zipStream.close();
            }
        }

        private static boolean addToZip(File sourceFile, String basePath, ZipOutputStream zipStream) throws IOException {
            // Entry names start at the source's own name, so zipping the history directory gives
            // entries such as history/hansHistory_X.txt, with File.separator between levels.
            String fileName = basePath + (isBlank(basePath) ? "" : File.separator) + sourceFile.getName();
            if (sourceFile.isDirectory()) {
                File[] files = sourceFile.listFiles();
                // An empty or unlistable directory is still recorded, as an entry ending in /.
                if (files == null || files.length <= 0) {
                    zipStream.putNextEntry(new ZipEntry(fileName + "/"));
                    zipStream.closeEntry();
                } else {
                    for (int i = 0; i < files.length; i++) {
                        if (!addToZip(files[i], fileName, zipStream)) {
                            return false;
                        }
                    }
                }
            } else {
                InputStream in = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(sourceFile));
                    zipStream.putNextEntry(new ZipEntry(fileName));
                    int readL;
                    // Copies the file through an 8192-byte buffer, writing only the bytes each
                    // read returned.
                    byte[] bytes = new byte[8192];
                    while ((readL = in.read(bytes, 0, bytes.length)) != -1) {
                        zipStream.write(bytes, 0, readL);
                    }
                    zipStream.closeEntry();
                } finally {
                    if (in != null) in.close();
                }
            }
            return true;
        }

        /**
         * 压缩文件夹
         */
        public static boolean zipPath(String srcPath, String zipPath) throws IOException {
            return zipDirectory(toFile(srcPath), toFile(zipPath));
        }
    }

    private String getTopRecordsJson(ArrayList<String> records, int limit) {
        if (records == null) {
            // A missing list is reported as a single space rather than as an empty JSON array.
            return " ";
        }
        List<JSONObject> list = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();
        try {
            for (String record : records) {
                JSONObject jsonObject = new JSONObject();
                // Records are split on #. For example, a#b#5 gives scene a, reason b and count 5,
                // and a#b#c#5 also adds info c. Any other number of parts still adds an empty
                // object.
                String[] str = record.split("#");
                if (str.length == 3) {
                    jsonObject.put("scene", str[0]);
                    jsonObject.put("reason", str[1]);
                    jsonObject.put("count", str[2]);
                } else if (str.length == 4) {
                    jsonObject.put("scene", str[0]);
                    jsonObject.put("reason", str[1]);
                    jsonObject.put("info", str[2]);
                    jsonObject.put("count", str[3]);
                }
                list.add(jsonObject);
            }
            // Sorts by count, highest first, then keeps up to limit entries; counts 7, 12 and 3
            // with limit 2 give 12 then 7.
            list.sort((JSONObject o1, JSONObject o2) -> compareByCount(o1, o2));
            for (int i = 0; i < limit && i < list.size(); i++) {
                jsonArray.put(list.get(i));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSON parse fail");
        }
        return jsonArray.toString();
    }

    private static int compareByCount(JSONObject o1, JSONObject o2) {
        try {
            // getInt converts the stored count string to a number. If either side lacks a usable
            // count, the pair compares as equal.
            return o2.getInt("count") - o1.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getHistoryLimit() {
        return maxHistoryCount;
    }

    /**
     * 决定上报的包名是否经ldp编码
     */
    public boolean isFeatureEnabled() {
        // Reads the LDP flag from HansController's current config on each call, using the context
        // most recently set.
        return HansController.getInstance(context).getConfigParser().isLdpEnabled();
    }

    /**
     * The new limit is used by the next snapshot's zip trimming; the value is not checked.
     */
    public void setHistoryLimit(int limit) {
        this.maxHistoryCount = limit;
    }

    /**
     * 统计信息,历史文件
     */
    public void dispatchConfig(Bundle bundle, Context context) {
        String configName = bundle.getString("configName");
        // Only record and historyList are handled; any other name does nothing.
        switch (configName) {
            case "record":
                reportRecords(bundle, context);
                break;
            case "historyList":
                storeHistoryFile(bundle);
                break;
        }
    }

    private class LogSwitchObserver extends ContentObserver {
        private LogSwitchObserver() {
            // With a null handler, onChange is called directly on the thread that delivers the
            // notification.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Rereads the system property rather than the setting whose change triggered this
            // call.
            persistLogEnabled = NativeMethodWrapper.getBooleanSystemProperty(PERSIST_LOG_ASSERT, false);
            if (persistLogEnabled) {
                Logger.verbose(TAG, "persist log start");
            } else {
                Logger.verbose(TAG, "persist log end");
                // When persist logging is off, the backup directory is created if it is missing.
                File dir = new File(BACK_UP);
                if (!dir.exists() && !dir.mkdir()) {
                    Logger.error(TAG, "make persist log dir failed");
                }
            }
        }
    }
}
