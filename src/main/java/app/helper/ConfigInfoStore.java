/*
 * Reads and writes per-user configuration entries through OplusCommonConfig. Each entry is a
 * Bundle stored under a config name and a field key inside it. Readers fetch the Bundle for one
 * user id and pull a Bundle or String list out of the field; getConfigListForUsers turns those
 * package-name lists into AppCareInfo objects. Writers wrap one value in a fresh Bundle under the
 * field key and store it as that user. Calls with an empty name or field read as an empty list and
 * write nothing.
 */
package app.helper;

import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;

import com.android.internal.util.ArrayUtils;
import com.oplus.athena.systemservice.state.SystemStateManager;
import com.oplus.util.OplusCommonConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.boot.ProcessCacheManager;
import app.process.ProcessInfoTracker;
import athena.core.AthenaContext;

import process.info.AppCareInfo;

public class ConfigInfoStore{
    
    /**
     * Same as getConfigListForUsers, with the user ids taken from CommonUtils.listRunningUsers().
     */
    public static List<AppCareInfo> getConfigList(String name, String field){
        return getConfigListForUsers(name, field, CommonUtils.listRunningUsers());
    }

    /**
     * Returns a new mutable list that is empty when either key is empty, when no Bundle exists for
     * user i, or when the field holds no parcelables. Otherwise it holds the stored Bundles in
     * stored order.
     */
    public static List<Bundle> getConfigBundleList(String s,String s1,int i){
        List arraylist=new ArrayList();
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s1)){
            Bundle configInfoAsUser=OplusCommonConfig.getInstance().getConfigInfoAsUser(s,1,i);
            if (configInfoAsUser==null){
                return arraylist;
            }
            ArrayList<Bundle> arrayParcelableList=configInfoAsUser.getParcelableArrayList(s1);
            if (!ArrayUtils.isEmpty(arrayParcelableList)){
                arraylist.addAll(arrayParcelableList);
            }
        }
        return arraylist;
    }

    /**
     * Uses the cached id from NativeMethodWrapper.getMyUserId(), so it covers only the user this
     * process runs as.
     */
    public static List<AppCareInfo> getConfigListForCurrentUser(String name, String field) {
        List<Integer> userIds = new ArrayList<>();
        userIds.add(NativeMethodWrapper.getMyUserId());
        return getConfigListForUsers(name, field, userIds);
    }

    /**
     * Reads the package names stored under field s1 of config s for each user, resolves each name
     * to an AppCareInfo, and returns them with duplicates removed.
     */
    public static List<AppCareInfo> getConfigListForUsers(String s, String s1, List<Integer> list) {
        List<AppCareInfo> arrayList = new ArrayList();
        // A null or empty user list returns at once and reads no config.
        if (CollectionUtils.isEmpty(list)) {
            return arrayList;
        }
        // Other processes resolve entries from the system state, the main process from the cache.
        if (ProcessInfoTracker.isNotMainProcess(AthenaContext.peekInstance().getContext())) {
            SystemStateManager instance = SystemStateManager.getInstance();
            for (Integer num : list) {
                // Each user id is queried separately, so the same package name can come back once
                // per user.
                for (String str : getConfigStringList(s, s1, num.intValue())) {
                    AppCareInfo appByPkgAndUid = instance.getAppByPkgAndUid(str, num);
                    if (appByPkgAndUid != null) {
                        arrayList.add(appByPkgAndUid);
                    }
                }
            }
        } else {
            ProcessCacheManager instance2 = ProcessCacheManager.getInstance();
            for (Integer num2 : list) {
                for (String str2 : getConfigStringList(s, s1, num2.intValue())) {
                    // Unlike the other branch, every name is added even if the cache has no value
                    // for it, so this branch never drops a package.
                    arrayList.add(AppCareInfo.of(str2, instance2.getProcessValue(str2, num2.intValue())));
                }
            }
        }
        // distinct() uses AppCareInfo.equals, keeping the first occurrence. For example, users [0,
        // 10] each listing ["a", "b"] give up to four entries; any that compare equal collapse to
        // one.
        return arrayList.stream().distinct().collect(Collectors.toList());
    }

    public static List<String> getConfigStringListForCurrentUser(String s,String s1){
        return getConfigStringList(s,s1,NativeMethodWrapper.getMyUserId());
    }

    /**
     * Returns a new mutable list: empty for an empty key, a missing Bundle, or a field that has no
     * String list. Otherwise it holds a copy of the stored names.
     */
    public static List<String> getConfigStringList(String s,String s1,int i){
        List arraylist=new ArrayList();
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s1)){
            Bundle configInfoAsUser=OplusCommonConfig.getInstance().getConfigInfoAsUser(s,1,i);
            if (configInfoAsUser==null){
                return arraylist;
            }
            ArrayList<String> arrayStringList=configInfoAsUser.getStringArrayList(s1);
            if (arrayStringList!=null){
                arraylist.addAll(arrayStringList);
            }
        }
        return arraylist;
    }

    public static void putConfigBoolean(boolean z,String s,String s1){
        putConfigBooleanForUser(z,s,s1,NativeMethodWrapper.getMyUserId());
    }

    /**
     * The Bundle holds only this one boolean. Whether it replaces or merges with what is already
     * stored under s is decided by putConfigInfoAsUser.
     */
    public static void putConfigBooleanForUser(boolean z,String s,String s1,int i){
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s1)){
            Bundle arg0=new Bundle();
            arg0.putBoolean(s1,z);
            OplusCommonConfig.getInstance().putConfigInfoAsUser(s,arg0,1,i);
        }
    }

    /**
     * Takes the user from UserHandle.myUserId() directly instead of the cached
     * NativeMethodWrapper.getMyUserId(); both name the calling process's user.
     */
    public static void putConfigBundle(Bundle b,String s){
        putConfigBundleForUser(b,s,UserHandle.myUserId());
    }

    public static void putNestedConfigBundle(Bundle b,String s,String s1){
        putNestedConfigBundleForUser(b,s,s1,UserHandle.myUserId());
    }

    /**
     * Only the config name is checked; the Bundle b is handed over as given, so its keys become
     * the stored fields directly.
     */
    public static void putConfigBundleForUser(Bundle b,String s,int i){
        if (TextUtils.isEmpty(s)){
            return;
        }
        OplusCommonConfig.getInstance().putConfigInfoAsUser(s,b,1,i);
    }

    /**
     * Stores bundle as a nested Bundle under key s1, so readers must use getBundle(s1) on the
     * result rather than the list getters above.
     */
    public static void putNestedConfigBundleForUser(Bundle bundle,String s,String s1,int i){
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s1)){
            Bundle arg0=new Bundle();
            arg0.putBundle(s1,bundle);
            OplusCommonConfig.getInstance().putConfigInfoAsUser(s,arg0,1,i);
        }
    }

    public static void putConfigBundleList(List<Bundle> list,String s,String s1){
        putConfigBundleListForUser(list,s,s1,NativeMethodWrapper.getMyUserId());
    }

    /**
     * An empty list writes nothing, so this call cannot replace a stored list with an empty one.
     */
    public static void putConfigBundleListForUser(List<Bundle> list,String s,String s1,int i){
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s1) && !CollectionUtils.isEmpty(list)){
            Bundle arg0=new Bundle();
            // The list is copied into an ArrayList because putParcelableArrayList accepts only
            // that type.
            arg0.putParcelableArrayList(s1,new ArrayList<>(list));
            OplusCommonConfig.getInstance().putConfigInfoAsUser(s,arg0,1,i);
        }
    }

    public static void putConfigLong(long j,String s,String s1){
        putConfigLongForUser(j,s,s1,UserHandle.myUserId());
    }

    public static void putConfigLongForUser(long j,String s,String s1,int i){
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s1)){
            Bundle arg0=new Bundle();
            arg0.putLong(s1,j);
            OplusCommonConfig.getInstance().putConfigInfoAsUser(s,arg0,1,i);
        }
    }

    public static void putConfigStringList(List<String> list,String s,String s1){
        putConfigStringListForUser(list,s,s1,NativeMethodWrapper.getMyUserId());
    }

    public static void putConfigStringListForUser(List<String> list,String s,String s1,int i){
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s1) && !CollectionUtils.isEmpty(list)){
            Bundle arg0=new Bundle();
            // Copied into an ArrayList for the same reason; getConfigStringList reads it back with
            // getStringArrayList.
            arg0.putStringArrayList(s1,new ArrayList<>(list));
            OplusCommonConfig.getInstance().putConfigInfoAsUser(s,arg0,1,i);
        }
    }
}
