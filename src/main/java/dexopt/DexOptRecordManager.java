/*
 * Tracks, per launchable app, how its code optimization changes across cold starts, keeping one
 * DexOptRecord per package in a database and reporting finished records through a tracking call.
 * recordAppLaunch creates a record on first sight and adds a round on each later cold start, until
 * five rounds mark it "thresh" and upload it. Install, uninstall, OTA and mainline events close
 * out unfinished records by setting their status to the event name, uploading them and deleting
 * them; records already at "thresh" are only deleted. The last system-update kind is kept in
 * shared preferences and copied into new records as their start reason. The public entry points
 * are synchronized on the singleton, so their database read-modify-write steps don't interleave
 * with each other.
 */
package dexopt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import app.util2.Logger;

import com.oplus.statistics.OplusTrack;

import dexoptdb.DexOptRecordDb;

import java.util.HashMap;
import java.util.List;

public class DexOptRecordManager {
    private static DexOptRecordManager instance;

    /**
     * Creates the single manager lazily under the class lock.
     */
    public static synchronized DexOptRecordManager getInstance() {
        if (instance == null) {
            instance = new DexOptRecordManager();
        }
        return instance;
    }

    /**
     * 获取VersionCode
     */
    private int getVersionCode(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(pkgName, 0x80);
        } catch (PackageManager.NameNotFoundException ignore) {
            // ignore;
        }
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }
        return -1;
    }

    /**
     * 获取VersionName
     */
    private String getVersionName(Context context, String pkgName) {
        String result = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(pkgName, 0x80);
        } catch (PackageManager.NameNotFoundException ignore) {
            // ignore;
        }
        if (packageInfo != null) {
            result = packageInfo.versionName;
        }

        return result;
    }

    /**
     * An app counts only if it has an activity that resolves for ACTION_MAIN with
     * CATEGORY_LAUNCHER. Apps without a launcher entry are never tracked by recordAppLaunch or
     * onPackageInstalled.
     */
    private boolean isLauncherApp(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        PackageManager pkgManager = context.getPackageManager();
        Intent launchIntent = new Intent();
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setPackage(packageName);
        ResolveInfo resolveInfo = pkgManager.resolveActivity(launchIntent, 0);
        return resolveInfo != null && resolveInfo.activityInfo != null;
    }

    /** Check data validation of the long-saved dexopt record */
    private boolean isValidRecord(DexOptRecord record) {
        // A null record or one with an empty package name is treated as absent, so callers take
        // their create or skip path.
        return record != null && !TextUtils.isEmpty(record.packageName);
    }

    /**
     * Failures are logged, not thrown, so an update event still goes on to process the stored
     * records.
     */
    private void saveLastStartReason(Context context, String reason) {
        try {
            // Persist the last start reason in shared preferences
            context.getSharedPreferences("dexopt_record", Context.MODE_PRIVATE).edit()
                    .putString("last_start_reason", reason).apply();
        } catch (Exception e) {
            Logger.error("DexoptRecordManager", "saveLastStartReason " + e.getMessage());
        }
    }

    /**
     * Skips records with no package name and records that never finished a round. For example, a
     * record created at install and never launched has recordCount 0 and is dropped without
     * upload.
     */
    private void uploadRecord(Context context, DexOptRecord record) {
        if (!isValidRecord(record)) {
            return;
        }
        // 如果一次都没记录过，就不要上传了
        if (record.recordCount == 0) {
            return;
        }
        HashMap<String, String> map = record.toUploadMap();
        Logger.infoAssert("DexoptRecordManager", "DexOptRecordManager upload " + map);
        OplusTrack.onCommon(context.getApplicationContext(), "DexOptRecord", "DX_coldstart_record", map);
    }

    public String getLastStartReason(Context context) {
        SharedPreferences dexRecord = context.getSharedPreferences("dexopt_record", Context.MODE_PRIVATE);
        // Falls back to "ota" when no reason has been saved yet.
        return dexRecord.getString("last_start_reason", "ota");
    }

    /**
     * 记录一个App的启动
     */
    public synchronized void recordAppLaunch(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        if (!isLauncherApp(context, packageName)) {
            // 只记录有icon的App
            return;
        }

        DexOptRecord record = DexOptRecordDb.getRecord(context, packageName);
        if (isValidRecord(record)) {
            if ("thresh".equals(record.status)) {
                return;
            }
            record.addCompileInfo(context);
            // Worked through: the first launch creates the record at round 1, and launches two to
            // five raise recordCount. On the fifth, 5 >= 5 sets "thresh" and uploads. For a record
            // created at install, which starts at 0, the fifth launch after install does the same.
            int maxThreshold = 5;
            if (record.recordCount >= maxThreshold) {
                record.status = "thresh";
                uploadRecord(context, record);
            }
            // Saved after the status change, so the stored record is at "thresh" and later
            // launches stop at the check above.
            DexOptRecordDb.updateRecord(context, record);
        } else {
            String maskPkg = StringMasker.mask(packageName);
            Logger.infoAssert("DexoptRecordManager", "no record for " + maskPkg + " yet, start addCompileInfoForRecord");
            // The version lookups can leave versionCode at -1 and versionName null if the package
            // vanished. The start reason comes from the last saved update kind.
            DexOptRecord newRecord = new DexOptRecord();
            newRecord.packageName = packageName;
            newRecord.versionName = getVersionName(context, packageName);
            newRecord.versionCode = getVersionCode(context, packageName);
            newRecord.lastStartReason = getLastStartReason(context);
            newRecord.addCompileInfo(context);
            DexOptRecordDb.insertRecord(context, newRecord);
        }
    }

    /** Mainline更新后 */
    public synchronized void onMainlineUpdate(Context context) {
        // Saved first, so records created after this event take "mainline" as their start reason.
        saveLastStartReason(context, "mainline");
        List<DexOptRecord> allRecords = DexOptRecordDb.getAllRecords(context);
        Logger.infoAssert("DexoptRecordManager", "After mainline update, check items in db, cnt:" + allRecords.size());
        for (DexOptRecord record : allRecords) {
            if (!isValidRecord(record)) {
                continue;
            }
            // Either way the record is deleted, so after this loop no valid record remains in the
            // database.
            if ("thresh".equals(record.status)) {
                // 如果已经达到阈值，可以直接删掉了。
                DexOptRecordDb.deleteRecord(context, record.packageName);
            } else {
                // 如果还没达到阈值，就上传一下，顺手删了。
                String maskPkg = StringMasker.mask(record.packageName);
                Logger.infoAssert("DexoptRecordManager", "mainline update happened for " + maskPkg + " which is not thresh yet");
                // 标记为mainline upgrade的状态
                record.status = "mainline";
                // 上传这个记录
                uploadRecord(context, record);
                // 删除这个记录
                DexOptRecordDb.deleteRecord(context, record.packageName);
            }
        }
    }

    public synchronized void onOtaUpdate(Context context) {
        // Same sequence as the mainline case, with "ota" saved as the start reason and set as the
        // closing status.
        saveLastStartReason(context, "ota");
        List<DexOptRecord> allRecords = DexOptRecordDb.getAllRecords(context);
        Logger.infoAssert("DexoptRecordManager", "After OTA, check items in db, cnt:" + allRecords.size());
        for (DexOptRecord record : allRecords) {
            if (!isValidRecord(record)) {
                continue;
            }
            if ("thresh".equals(record.status)) {
                // 如果已经达到阈值，可以直接删掉了。
                DexOptRecordDb.deleteRecord(context, record.packageName);
            } else {
                // 如果还没达到阈值，就上传一下，顺手删了。
                String maskPkg = StringMasker.mask(record.packageName);
                Logger.infoAssert("DexoptRecordManager", "OTA happened for " + maskPkg + " which is not thresh yet");
                // 标记为OTA upgrade的状态
                record.status = "ota";
                // 上传这个记录
                uploadRecord(context, record);
                // 删除这个记录
                DexOptRecordDb.deleteRecord(context, record.packageName);
            }
        }
    }

    /**
     * 安装完毕
     */
    public synchronized void onPackageInstalled(Context context, String packageName) {
        // Masking runs before the empty check, so an empty name still logs a line.
        String maskPkg = StringMasker.mask(packageName);
        Logger.infoAssert("DexoptRecordManager", "handlePackageInstallEvent for " + maskPkg);
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        if (!isLauncherApp(context, packageName)) {
            // 记录只记录有icon的App
            String maskPkgName = StringMasker.mask(packageName);
            Logger.infoAssert("DexoptRecordManager", "skip no-icon app install event for " + maskPkgName);
            return;
        }
        DexOptRecord oldRecord = DexOptRecordDb.getRecord(context, packageName);
        // A record left from an earlier install is closed out with status "install": it is
        // uploaded only if it finished a round, and it is deleted in both cases.
        if (isValidRecord(oldRecord)) {
            if ("thresh".equals(oldRecord.status)) {
                // 如果已经达到阈值，可以直接删掉了。
                String maskPkgName = StringMasker.mask(packageName);
                Logger.infoAssert("DexoptRecordManager", "install happened for " + maskPkgName + " which is still here for thresh");
                DexOptRecordDb.deleteRecord(context, packageName);
            } else {
                // 如果还没达到阈值，就上传一下，顺手删了。
                String maskPkgName = StringMasker.mask(packageName);
                Logger.infoAssert("DexoptRecordManager", "install happened for " + maskPkgName + " which is not thresh yet");
                // 标记为install的状态
                oldRecord.status = "install";
                // 上传这个记录
                uploadRecord(context, oldRecord);
                // 删除这个记录
                DexOptRecordDb.deleteRecord(context, packageName);
            }
        }
        // 新建一条记录。这里不立即创建compile infos，下次冷启动后再做处理
        DexOptRecord newRecord = new DexOptRecord();
        newRecord.packageName = packageName;
        newRecord.versionName = getVersionName(context, packageName);
        newRecord.versionCode = getVersionCode(context, packageName);
        newRecord.lastStartReason = "install";
        // The fresh record starts with recordCount 0 and empty compileInfos, so the next cold
        // start through recordAppLaunch records round 1.
        DexOptRecordDb.insertRecord(context, newRecord);
    }

    /**
     * 卸载完毕
     */
    public synchronized void onPackageRemoved(Context context, String packageName) {
        String maskPkgRemove = StringMasker.mask(packageName);
        Logger.infoAssert("DexoptRecordManager", "handlePackageRemoveEvent for " + maskPkgRemove);
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        // Unlike install, no new record is inserted, so a later reinstall or launch starts from
        // scratch.
        DexOptRecord record = DexOptRecordDb.getRecord(context, packageName);
        if (isValidRecord(record)) {
            if ("thresh".equals(record.status)) {
                // 如果已经达到阈值，可以直接删掉了。
                String maskPkgName = StringMasker.mask(packageName);
                Logger.infoAssert("DexoptRecordManager", "uninstall happened for " + maskPkgName + " which is still here for thresh");
                DexOptRecordDb.deleteRecord(context, packageName);
            } else {
                // 如果还没达到阈值，就上传一下，顺手删了。
                String maskPkgName = StringMasker.mask(packageName);
                Logger.infoAssert("DexoptRecordManager", "uninstall happened for " + maskPkgName + " which is not thresh yet");
                // 标记为uninstall的状态
                record.status = "uninstall";
                // 上传这个记录
                uploadRecord(context, record);
                // 删除这个记录
                DexOptRecordDb.deleteRecord(context, packageName);
            }
        }
    }
}
