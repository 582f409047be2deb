/*
 * Lists packages that are currently downloading by reflectively calling getDownloadingList on the
 * activity-manager class supplied by NativeMethodWrapper. It passes a threshold read from
 * ClearConfigHelper, 10 by default. The returned freeze-data records are mapped to AppCareInfo by
 * package name and uid; records with no package are dropped and duplicates removed. Method lookups
 * are cached by name in procMethodCache, and a caught reflection failure is logged and yields an
 * empty list.
 */
package traffic.monitor;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.android.internal.util.ArrayUtils;
import com.oplus.util.OplusPackageFreezeData;

import app.helper.NativeMethodWrapper;

import process.info.AppCareInfo;

import app.clear.ClearConfigHelper;

import app.process.ProcessInfoTracker;

import app.util2.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 获取正在下载的应用的工具类
 */
public class TrafficMonitor {

    /**
     * 反射方法信息缓存
     */
    private final Map<String, Method> procMethodCache = new ArrayMap<>();

    // 单例
    public static TrafficMonitor getInstance() {
        // The nested Holder class is initialized on the first call, so the single instance is
        // created lazily and only once, relying on JVM class-initialization rules.
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final TrafficMonitor INSTANCE = new TrafficMonitor();
    }

    private TrafficMonitor() {
    }

    /**
     * 通过反射调用指定方法获取应用的状态数据
     */
    private List<OplusPackageFreezeData> queryFreezeData(String methodName, int key, boolean matchAll) {
        List<OplusPackageFreezeData> result = new ArrayList<>();
        if (TextUtils.isEmpty(methodName)) {
            return result;
        }
        try {
            Class<?> oplusActivityManagerCls = NativeMethodWrapper.getActivityManagerClass();
            if (oplusActivityManagerCls == null) {
                return result;
            }
            // The cache is keyed by method name only, so every name cached here must resolve to a
            // method taking (int, boolean).
            Method proc = procMethodCache.get(methodName);
            if (proc == null) {
                proc = oplusActivityManagerCls.getMethod(methodName, int.class, boolean.class);
                procMethodCache.put(methodName, proc);
            }
            // A new manager object is built through its no-arg constructor on every query; only
            // the Method is reused.
            Object oplusActivityManagerObj = oplusActivityManagerCls.getDeclaredConstructor().newInstance();
            if (proc != null && oplusActivityManagerObj != null) {
                List<OplusPackageFreezeData> procList = (List<OplusPackageFreezeData>) proc.invoke(oplusActivityManagerObj, key, matchAll);
                if (!ArrayUtils.isEmpty(procList)) {
                    result.addAll(procList);
                }
            }
        } catch (NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException ex) {
            Logger.errorThrowable("TrafficMonitor", "getMethod failed, methodName\uff1a" + methodName, ex);
        }

        return result;
    }

    /**
     * Returns null when ProcessInfoTracker finds no package for the record; toTrafficInfos filters
     * those nulls out.
     */
    private static AppCareInfo toPackageInfo(OplusPackageFreezeData data) {
        String pkg = ProcessInfoTracker.getFreezePackage(data);
        if (pkg == null) {
            return null;
        }

        return AppCareInfo.of(pkg, data.getUid());
    }

    private List<AppCareInfo> toTrafficInfos(List<OplusPackageFreezeData> procList) {
        ArrayList<AppCareInfo> infoList = new ArrayList<>();
        if (ArrayUtils.isEmpty(procList)) {
            return infoList;
        }
        // distinct() relies on AppCareInfo's equals, so two records for the same package and uid
        // collapse into one entry only if equals compares those values.
        return procList.stream()
                .map(TrafficMonitor::toPackageInfo)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 获取正在下载中的应用程序
     */
    public List<AppCareInfo> getDownloadingTrafficList() {
        return getDownloadingList(getDownloadingThreshold());
    }

    /**
     * 获取正在下载中的应用程序
     */
    public List<AppCareInfo> getDownloadingList(int defMinRxThreshold) {
        List<OplusPackageFreezeData> procList = queryFreezeData("getDownloadingList", defMinRxThreshold, false);
        return toTrafficInfos(procList);
    }

    public int getDownloadingThreshold() {
        // Falls back to 10 when the min_traffic_threshold_in_downloading preference is not set.
        return ClearConfigHelper.getInstance().getPrefInt("min_traffic_threshold_in_downloading", 10);
    }

}
