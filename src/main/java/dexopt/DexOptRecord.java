/*
 * Holds per-app data on how an app's code was optimized over its cold starts, and flattens that
 * data for upload. addCompileInfo increments recordCount and uses it as the round number. It then
 * asks the package manager for the app's base APK and instruction sets, queries the runtime's
 * optimization status for each set, and appends one '#'-joined entry per set to compileInfos, with
 * ';' between entries. toUploadMap and toString expose every field as short-keyed strings or as
 * one '*'-joined line. The constructor starts all string fields empty and both counters at zero.
 */
package dexopt;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArraySet;

import app.util2.Logger;

import dalvik.system.DexFile;
import dalvik.system.VMRuntime;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 记录一个启动过的App的关键转换信息。
 *
 * 这里每个启动过的App都有一条记录，一个App有过多次启动和转换记录：在App没有被转换前，我们持续记录一些转换信息。
 */
public class DexOptRecord {
    /** 被启动过的App的包名 */
    public String packageName;
    /** 被启动过的App的版本名 */
    public String versionName;
    /** 被启动过的App的版本号 */
    public int versionCode;

    /** 最近一次冷启动的原因 */
    public String lastStartReason;
    /** 合计记录次数 */
    public int recordCount;
    /** 转换完成原因 */
    public String status;

    /**
     * Returns an empty list, never null, when the package or APK file is not found. All entries
     * built in one call share the same round and timestamp, so entries from one launch can be
     * matched up later.
     */
    private List<CompileInfo> collectCompileInfos(Context context, int round) {
        List<CompileInfo> compileInfos = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(this.packageName, 0);
            if (appInfo != null) {
                String[] primaryCpuInsts = distinctInstructionSets(getAbiInstructionSets(appInfo));
                String apkName = appInfo.getBaseCodePath();
                if (primaryCpuInsts != null) {
                    long timestamp = System.currentTimeMillis();
                    for (String isa : primaryCpuInsts) {
                        DexFile.OptimizationInfo optInfo = DexFile.getDexFileOptimizationInfo(apkName, isa);
                        CompileInfo info = new CompileInfo();

                        info.round = round;
                        info.instructionSet = isa;
                        // Only the last path segment is kept, e.g. "/data/app/x/base.apk" becomes
                        // "base.apk".
                        info.apkName = getFileName(apkName);
                        info.timestamp = timestamp;
                        info.status = optInfo.getStatus();
                        info.reason = optInfo.getReason();

                        compileInfos.add(info);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.infoAssert("DexOptRecordManager", "getCurrentDexOptCompileInfo NameNotFoundException: " + e);
        } catch (FileNotFoundException e) {
            Logger.infoAssert("DexOptRecordManager", "getCurrentDexOptCompileInfo FileNotFoundException: " + e);
        }
        return compileInfos;
    }

    /**
     * 获取指令集
     */
    public static String[] getAbiInstructionSets(ApplicationInfo info) {
        if (info.primaryCpuAbi != null) {
            if (info.secondaryCpuAbi != null) {
                return new String[] {
                        VMRuntime.getInstructionSet(info.primaryCpuAbi),
                        VMRuntime.getInstructionSet(info.secondaryCpuAbi) };
            } else {
                return new String[] {
                        VMRuntime.getInstructionSet(info.primaryCpuAbi) };
            }
        }
        String[] supportModel = Build.SUPPORTED_ABIS;
        return new String[] { VMRuntime.getInstructionSet(supportModel[0]) };
    }

    /**
     * Reads the system property "ro.dalvik.vm.isa.<isa>" and uses its value when it is non-empty;
     * otherwise the given name is returned unchanged.
     */
    public static String toInstructionSet(String isa) {
        String realName = "ro.dalvik.vm.isa." + isa;
        String sisaName = SystemProperties.get(realName);
        if (!TextUtils.isEmpty(sisaName)) {
            return sisaName;
        }
        return isa;
    }

    /**
     * Passes each name through toInstructionSet and collects the results in a set, so two ABIs
     * that resolve to the same instruction set give one entry. The result order may differ from
     * the input order.
     */
    public static String[] distinctInstructionSets(String[] isas) {
        ArraySet<String> r = new ArraySet<>(isas.length);
        for (String s : isas) {
            r.add(toInstructionSet(s));
        }
        String[] rs = new String[r.size()];
        return r.toArray(rs);
    }

    /**
     * One sample for one instruction set. It is an inner class, so each instance is tied to a
     * DexOptRecord. toString joins round, instruction set, status, reason, APK name and timestamp
     * with '#', e.g. "1#arm64#<status>#<reason>#base.apk#<millis>".
     */
    class CompileInfo {
        /** 所属记录的轮次 */
        public int round;
        /** 转换指令集 */
        public String instructionSet;
        /** 转换状态 */
        public String status;
        /** 转换原因 */
        public String reason;
        /** 采集时间戳 */
        public long timestamp;
        /** APK的文件名 */
        public String apkName;

        public String toString() {
            return round + "#" + instructionSet + "#" + status + "#" + reason + "#" + apkName + "#" + timestamp;
        }
    }

    /** 成功转换的详细信息 */
    public String compileInfos;

    public DexOptRecord() {
        packageName = "";
        versionName = "";
        versionCode = 0;
        lastStartReason = "";
        status = "";
        compileInfos = "";
        recordCount = 0;
    }

    /**
     * Cuts everything up to and including the last '/', e.g. "/a/b/base.apk" gives "base.apk".
     * Null, empty or slash-free input is returned unchanged, and a path ending in '/' gives "/".
     */
    private String getFileName(String fullName) {
        String fileName = fullName;
        if (!TextUtils.isEmpty(fullName) && fullName.contains("/")) {
            fileName = fullName.substring(fullName.lastIndexOf("/"));
            if (fileName.startsWith("/") && fileName.length() > 1) {
                fileName = fileName.substring(1);
            }
        }
        return fileName;
    }

    /**
     * The count is raised before collecting, so the first call records round 1. The raised count
     * stays even when nothing is collected and the method returns early.
     */
    public void addCompileInfo(Context context) {
        // record count会增加
        recordCount++;

        List<CompileInfo> compileInfoList = collectCompileInfos(context, recordCount);
        if (compileInfoList == null || compileInfoList.isEmpty()) {
            String maskPkg = StringMasker.mask(packageName);
            Logger.infoAssert("DexOptRecordManager", "getCurrentDexOptCompileInfo for " + maskPkg + " empty");
            return;
        }

        for (CompileInfo compileInfo : compileInfoList) {
            String strRecords = "";
            // The separator is added only when text already exists, so the first entry has no
            // leading ';' while later entries, including others from the same round, do.
            if (!TextUtils.isEmpty(compileInfos)) {
                strRecords = ";";
            }
            strRecords += compileInfo.toString();
            compileInfos += strRecords;
            Logger.infoAssert("DexOptRecordManager", "addCompileInfoForRecord " + compileInfo.toString());
        }
    }

    /**
     * 将DexOptRecord对象转换为上传用的HashMap对象
     */
    public HashMap<String, String> toUploadMap() {
        HashMap<String, String> uploadMap = new HashMap<>();
        uploadMap.put("pkg", packageName);
        uploadMap.put("vN", versionName);
        uploadMap.put("vC", String.valueOf(versionCode));
        uploadMap.put("sE", lastStartReason);
        uploadMap.put("eE", status);
        uploadMap.put("rN", String.valueOf(recordCount));
        uploadMap.put("cI", compileInfos);
        // Every map carries the fixed "version" value "1"; the numeric fields are sent as decimal
        // strings.
        uploadMap.put("version", String.valueOf(1));
        return uploadMap;
    }

    public String toString() {
        return packageName + "*" + versionName + "*" + versionCode
                + "*" + lastStartReason + "*" + status + "*" + recordCount
                + "*" + compileInfos;
    }
}
