/*
 * Calls a platform performance service through reflection and turns its reply objects into local
 * memory-statistics types. Each interface method hands a remote method name to one of the private
 * call helpers. The helpers share a lazily loaded service class, a lazily fetched service instance
 * and a Method cache keyed by name. A helper returns the remote result, or a fallback when the
 * class, instance or method is missing or the call throws a reflective exception. The interface
 * methods then check the result's type, mapping anything unexpected to -1 for int methods and null
 * for String methods. Structured replies are copied field by field into local types by the parse
 * methods.
 */
package app.memory4;

import android.text.TextUtils;

import app.util2.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vendor.oplus.hardware.performance.OsvelteVersionRet;
import vendor.oplus.hardware.performance.ProcMemStat;
import vendor.oplus.hardware.performance.ProcMemStatRet;

public class AidlServiceHelper implements ProcessActionCode {
    private static final String TAG = "AidlServiceHelper";
    /**
     * Keyed by method name alone, not by parameter types, so a remote name must always be reached
     * through the same helper. The first helper to look it up fixes which overload is cached, and
     * later calls through another helper would invoke that cached Method with the wrong arguments.
     */
    private static final Map<String, Method> methodCache = new ConcurrentHashMap<>();
    /**
     * Set on the first successful class lookup and then reused; it stays null after a failed
     * lookup, so the next call tries again.
     */
    private static volatile Class<?> performanceClass = null;
    /**
     * Holds the result of the static getService call; while it is null, every call through
     * getServiceInstance retries the lookup.
     */
    private static volatile Object serviceInstance = null;

    /**
     * Unlike the other helpers, returns a fresh plain Object rather than null on every failure
     * path, so callers must check the result's type instead of testing for null.
     * InvocationTargetException is caught, but unchecked exceptions such as
     * IllegalArgumentException from invoke reach the caller.
     */
    private static Object callNoArgMethod(final String methodName) {
        final Object defaultValue = new Object();
        if (TextUtils.isEmpty(methodName)) {
            return defaultValue;
        }
        try {
            final Class<?> serviceClass = loadPerformanceClass();
            if (serviceClass == null) {
                return defaultValue;
            }
            // Looked up with no parameter types, so the cache entry for this name is the
            // zero-argument overload.
            Method method = methodCache.get(methodName);
            if (method == null) {
                method = serviceClass.getMethod(methodName);
                methodCache.put(methodName, method);
            }
            // Fetched after the Method so that a missing method is reported through
            // NoSuchMethodException before any service lookup is attempted.
            final Object service = getServiceInstance();
            if (method != null && service != null) {
                return method.invoke(service);
            } else {
                Logger.debugAssert(TAG, "getMethod failed, methodName: " + methodName);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.errorThrowable(TAG, "getMethod error.", e);
        }
        return defaultValue;
    }

    /**
     * Same lookup, cache and invoke sequence as callNoArgMethod, but every failure returns null.
     * The int argument is boxed by invoke and unboxed to match the int parameter.
     */
    private static Object callIntArgMethod(final String methodName, int number) {
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }
        try {
            final Class<?> serviceClass = loadPerformanceClass();
            if (serviceClass == null) {
                return null;
            }
            Method method = methodCache.get(methodName);
            if (method == null) {
                method = serviceClass.getMethod(methodName, int.class);
                methodCache.put(methodName, method);
            }
            final Object service = getServiceInstance();
            if (method != null && service != null) {
                return method.invoke(service, number);
            } else {
                Logger.debugAssert(TAG, "getMethod failed, methodName: " + methodName);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.errorThrowable(TAG, "getMethod error.", e);
        }
        return null;
    }

    /**
     * Matches a remote method taking (int, String); the same signature is used by
     * callWriteIntStringMethod, which differs only in its log text.
     */
    private static Object callIntStringMethod(final String methodName, int number, String string) {
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }
        try {
            final Class<?> serviceClass = loadPerformanceClass();
            if (serviceClass == null) {
                return null;
            }
            Method method = methodCache.get(methodName);
            if (method == null) {
                method = serviceClass.getMethod(methodName, int.class, String.class);
                methodCache.put(methodName, method);
            }
            final Object service = getServiceInstance();
            if (method != null && service != null) {
                return method.invoke(service, number, string);
            } else {
                Logger.debugAssert(TAG, "getMethod failed, methodName: " + methodName);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.errorThrowable(TAG, "getMethod error.", e);
        }
        return null;
    }

    /**
     * Public, unlike the other call helpers. The remote method must declare exactly ArrayList and
     * int parameters, because getMethod matches declared types and does not accept a superclass or
     * interface such as List.
     */
    public static Object callListIntMethod(final String methodName, ArrayList<Integer> arrayList, int number) {
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }
        try {
            final Class<?> serviceClass = loadPerformanceClass();
            if (serviceClass == null) {
                return null;
            }
            Method method = methodCache.get(methodName);
            if (method == null) {
                method = serviceClass.getMethod(methodName, ArrayList.class, int.class);
                methodCache.put(methodName, method);
            }
            final Object service = getServiceInstance();
            if (method != null && service != null) {
                return method.invoke(service, arrayList, number);
            } else {
                Logger.debugAssert(TAG, "getMethod failed, methodName: " + methodName);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.errorThrowable(TAG, "getMethod error.", e);
        }
        return null;
    }

    /**
     * Resolves the service interface through the context class loader of Class.forName. On
     * ClassNotFoundException it logs and returns null, which every helper treats as "service
     * unavailable".
     */
    private static Class<?> loadPerformanceClass() {
        if (performanceClass != null) {
            return performanceClass;
        }
        try {
            performanceClass = Class.forName("vendor.oplus.hardware.performance.V1_0.IPerformance");
        } catch (ClassNotFoundException e) {
            Logger.errorThrowable(TAG, "failed to get OplusPerformanceHidl.", e);
        }
        return performanceClass;
    }

    /**
     * Depends on loadPerformanceClass, so a missing class also yields null here, and isAvailable
     * reports false.
     */
    private static Object getServiceInstance() {
        if (serviceInstance != null) {
            return serviceInstance;
        }
        try {
            final Class<?> serviceClass = loadPerformanceClass();
            if (serviceClass == null) {
                return null;
            }
            // getService is static, so the receiver passed to invoke is ignored. A null return
            // leaves serviceInstance null and the lookup is repeated on the next call.
            serviceInstance = serviceClass.getMethod("getService").invoke(serviceClass);
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            Logger.errorThrowable(TAG, "failed to get OplusPerformanceService.", e);
        }
        return serviceInstance;
    }

    /**
     * Copies the public int fields status, major and minor from the remote reply into a local
     * OsvelteVersionRet, ignoring any other fields. If the input has none of these fields, as with
     * the plain Object fallback from callNoArgMethod, the result is a new OsvelteVersionRet with
     * those fields untouched. Any Error or Exception, such as getInt on a field that cannot widen
     * to int, discards the partial result and returns null.
     */
    public static OsvelteVersionRet parseOsvelteVersion(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            final OsvelteVersionRet ret = new OsvelteVersionRet();
            // getFields lists only public fields, including inherited ones, and their order is
            // unspecified; matching by name makes the copy independent of that order.
            for (final Field field : obj.getClass().getFields()) {
                final String name = field.getName();
                if ("status".equals(name)) {
                    ret.status = field.getInt(obj);
                } else if ("major".equals(name)) {
                    ret.major = field.getInt(obj);
                } else if ("minor".equals(name)) {
                    ret.minor = field.getInt(obj);
                }
            }
            return ret;
        } catch (Error | Exception e) {
            Logger.errorThrowable("EmMem", "get filed error: ", e);
            return null;
        }
    }

    /**
     * Copies public fields by name into a new ProcMemStat; names not listed here are skipped, and
     * listed names absent from the input keep the defaults of the new object. A single read that
     * throws, such as a cast of a non-String comm or getInt on a long field, makes the whole
     * method return null.
     */
    public static ProcMemStat parseProcMemStat(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            final ProcMemStat stat = new ProcMemStat();
            for (final Field field : obj.getClass().getFields()) {
                final String name = field.getName();
                if ("comm".equals(name)) {
                    stat.comm = (String) field.get(obj);
                } else if ("is_32bit".equals(name)) {
                    stat.is_32bit = field.getBoolean(obj);
                } else if ("oom_score_adj".equals(name)) {
                    // Read as a 16-bit short and stored as char, so the bits are kept but the
                    // value is unsigned: a field holding -1 becomes 65535.
                    stat.oom_score_adj = (char) field.getShort(obj);
                } else if ("nr_fds".equals(name)) {
                    stat.nr_fds = field.getInt(obj);
                } else if ("uid".equals(name)) {
                    stat.uid = field.getInt(obj);
                } else if ("pid".equals(name)) {
                    stat.pid = field.getInt(obj);
                } else if ("ppid".equals(name)) {
                    stat.ppid = field.getInt(obj);
                } else if ("anon".equals(name)) {
                    stat.anon = field.getInt(obj);
                } else if ("file".equals(name)) {
                    stat.file = field.getInt(obj);
                } else if ("shmem".equals(name)) {
                    stat.shmem = field.getInt(obj);
                } else if ("swap".equals(name)) {
                    stat.swap = field.getInt(obj);
                } else if ("vss".equals(name)) {
                    stat.vss = field.getInt(obj);
                } else if ("pss".equals(name)) {
                    stat.pss = field.getInt(obj);
                } else if ("swap_rss".equals(name)) {
                    stat.swap_rss = field.getInt(obj);
                } else if ("javaheap".equals(name)) {
                    stat.javaheap = field.getInt(obj);
                } else if ("nativeheap".equals(name)) {
                    stat.nativeheap = field.getInt(obj);
                } else if ("ashmem".equals(name)) {
                    stat.ashmem = field.getInt(obj);
                } else if ("dmabuf".equals(name)) {
                    stat.dmabuf = field.getInt(obj);
                } else if ("gpu".equals(name)) {
                    stat.gpu = field.getInt(obj);
                }
            }
            return stat;
        } catch (Error | Exception e) {
            Logger.errorThrowable("EmMem", "get filed error: ", e);
            return null;
        }
    }

    /**
     * Builds a local ProcMemStatRet from the remote reply: status is read as an int, and each
     * element of the arr_ms list is converted with parseProcMemStat. Elements that convert to null
     * are dropped, so the resulting array can be shorter than the remote list. A null or empty
     * list leaves arr_ms as constructed.
     */
    public static ProcMemStatRet parseProcMemStatRet(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            final ProcMemStatRet ret = new ProcMemStatRet();
            for (final Field field : obj.getClass().getFields()) {
                final String name = field.getName();
                if ("status".equals(name)) {
                    ret.status = field.getInt(obj);
                } else if ("arr_ms".equals(name)) {
                    // The cast requires the remote field to be an ArrayList; any other type throws
                    // ClassCastException and the whole parse returns null.
                    ArrayList<?> list = (ArrayList<?>) field.get(obj);
                    if (list != null && !list.isEmpty()) {
                        List<ProcMemStat> procList = new ArrayList<>();
                        for (Object element : list) {
                            ProcMemStat procMemStat = parseProcMemStat(element);
                            if (procMemStat != null) {
                                procList.add(procMemStat);
                            }
                        }
                        // A zero-length array is passed only for its type; toArray allocates one
                        // sized to procList.
                        ret.arr_ms = procList.toArray(new ProcMemStat[0]);
                    }
                }
            }
            return ret;
        } catch (Error | Exception e) {
            Logger.errorThrowable("EmMem", "parseProcMemStatRet error: ", e);
            return null;
        }
    }

    /**
     * Same flow as callIntStringMethod, with write-specific log messages.
     */
    private static Object callWriteIntStringMethod(final String methodName, int number, String string) {
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }
        try {
            final Class<?> serviceClass = loadPerformanceClass();
            if (serviceClass == null) {
                return null;
            }
            Method method = methodCache.get(methodName);
            if (method == null) {
                method = serviceClass.getMethod(methodName, int.class, String.class);
                methodCache.put(methodName, method);
            }
            final Object service = getServiceInstance();
            if (method != null && service != null) {
                return method.invoke(service, number, string);
            } else {
                Logger.debugAssert(TAG, "writeMethod failed, methodName: " + methodName);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.errorThrowable(TAG, "writeMethod error.", e);
        }
        return null;
    }

    /**
     * Looks up a (int, String, String) overload; the cache rule on methodCache applies, so this
     * name must not also be reached through a two-argument helper.
     */
    private static Object callWriteIntStringStringMethod(final String methodName, int number, String string1, String string2) {
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }
        try {
            final Class<?> serviceClass = loadPerformanceClass();
            if (serviceClass == null) {
                return null;
            }
            Method method = methodCache.get(methodName);
            if (method == null) {
                method = serviceClass.getMethod(methodName, int.class, String.class, String.class);
                methodCache.put(methodName, method);
            }
            final Object service = getServiceInstance();
            if (method != null && service != null) {
                return method.invoke(service, number, string1, string2);
            } else {
                Logger.debugAssert(TAG, "writeMethod failed, methodName: " + methodName);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.errorThrowable(TAG, "writeMethod error.", e);
        }
        return null;
    }

    /**
     * Shared by setProcessReclaim and writeMemMonitor; both reject an empty argument before
     * reaching this helper.
     */
    private static Object callWriteStringMethod(final String methodName, String string) {
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }
        try {
            final Class<?> serviceClass = loadPerformanceClass();
            if (serviceClass == null) {
                return null;
            }
            Method method = methodCache.get(methodName);
            if (method == null) {
                method = serviceClass.getMethod(methodName, String.class);
                methodCache.put(methodName, method);
            }
            final Object service = getServiceInstance();
            if (method != null && service != null) {
                return method.invoke(service, string);
            } else {
                Logger.debugAssert(TAG, "writeMethod failed, methodName: " + methodName);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.errorThrowable(TAG, "writeMethod error.", e);
        }
        return null;
    }

    // Overridden methods

    @Override
    public List<ProcMemStat> getMemoryByUids(final ArrayList<Integer> arrayList, final int number) {
        // A null id list returns an empty list without contacting the service; an empty list is
        // still sent.
        if (arrayList == null) {
            return new ArrayList<>();
        }
        try {
            // A reflective failure gives null from callListIntMethod, which parseProcMemStatRet
            // turns into a null ret and the failure branch below.
            final ProcMemStatRet ret = parseProcMemStatRet(callListIntMethod("readMemoryByUids", arrayList, number));
            // A status of 0 is taken as success; any other status, a parse failure or a missing
            // array falls through to the empty result.
            if (ret != null && ret.status == 0 && ret.arr_ms != null) {
                // Arrays.asList wraps the parsed array in a fixed-size list, so callers can set
                // elements but not add or remove them. The failure path instead returns a new
                // resizable ArrayList.
                return Arrays.asList(ret.arr_ms);
            } else {
                // ret may be null here, in which case the message ends in "null".
                Logger.error(TAG, "readMemoryByUids failed: " + ret);
            }
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "readMemoryByUids get error: ", e);
        }
        return new ArrayList<>();
    }

    /**
     * Same flow as getMemoryByUids, calling readMemoryByPids with process ids instead of uids.
     */
    @Override
    public List<ProcMemStat> getMemoryByPids(final ArrayList<Integer> arrayList, final int number) {
        if (arrayList == null) {
            return new ArrayList<>();
        }
        try {
            final ProcMemStatRet ret = parseProcMemStatRet(callListIntMethod("readMemoryByPids", arrayList, number));
            if (ret != null && ret.status == 0 && ret.arr_ms != null) {
                return Arrays.asList(ret.arr_ms);
            } else {
                Logger.error(TAG, "readMemoryByPids failed: " + ret);
            }
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "readMemoryByPids get error: ", e);
        }
        return new ArrayList<>();
    }

    /**
     * Triggers the lazy class and service lookups, so the first call may do reflective work and
     * log errors.
     */
    @Override
    public boolean isAvailable() {
        return getServiceInstance() != null;
    }

    @Override
    public int disableKmallocDebug() {
        Object result = callNoArgMethod("disableKmallocDebug");
        // Any non-Integer result, including callNoArgMethod's plain Object fallback, maps to -1,
        // so a remote call that legitimately returns -1 cannot be told apart from a failure.
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public int disableVmallocDebug() {
        Object result = callNoArgMethod("disableVmallocDebug");
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public int enableKmallocDebug() {
        Object result = callNoArgMethod("enableKmallocDebug");
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public int enableVmallocDebug() {
        Object result = callNoArgMethod("enableVmallocDebug");
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public int existMemMonitor() {
        Object result = callNoArgMethod("existMemMonitor");
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public String getHICpuLoading() {
        Object result = callNoArgMethod("getHICpuLoading");
        // The fallback Object is not a String, so failures and a null remote reply both give null.
        return result instanceof String ? (String) result : null;
    }

    @Override
    public int getKernelVersion() {
        Object result = callNoArgMethod("getKernelVersion");
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public String getKmallocDebug() {
        Object result = callNoArgMethod("getKmallocDebug");
        return result instanceof String ? (String) result : null;
    }

    @Override
    public String getKmallocUsed() {
        Object result = callNoArgMethod("getKmallocUsed");
        return result instanceof String ? (String) result : null;
    }

    @Override
    public String getMemMonitor() {
        Object result = callNoArgMethod("getMemMonitor");
        return result instanceof String ? (String) result : null;
    }

    @Override
    public int getOswapVersion() {
        Object result = callNoArgMethod("getOswapVersion");
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public String getVmallocDebug() {
        Object result = callNoArgMethod("getVmallocDebug");
        return result instanceof String ? (String) result : null;
    }

    @Override
    public String getVmallocUsed() {
        Object result = callNoArgMethod("getVmallocUsed");
        return result instanceof String ? (String) result : null;
    }

    @Override
    public String jalsator_memcg_para_read(int number, String string) {
        Object result = callIntStringMethod("jalsator_memcg_para_read", number, string);
        return result instanceof String ? (String) result : null;
    }

    @Override
    public int jalsator_memcg_para_write(int number, String string1, String string2) {
        // Only string2 is checked; string1 may be empty or null and is passed through unchanged.
        if (TextUtils.isEmpty(string2)) {
            return -1;
        }
        Object result = callWriteIntStringStringMethod("jalsator_memcg_para_write", number, string1, string2);
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public String jalsator_zram_para_read(int number) {
        Object result = callIntArgMethod("jalsator_zram_para_read", number);
        return result instanceof String ? (String) result : null;
    }

    @Override
    public int jalsator_zram_para_write(int number, String string) {
        // An empty or null value returns -1 without contacting the service.
        if (TextUtils.isEmpty(string)) {
            return -1;
        }
        Object result = callWriteIntStringMethod("jalsator_zram_para_write", number, string);
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public OsvelteVersionRet readOsvelteVersion() {
        try {
            Object result = callNoArgMethod("readOsvelteVersion");
            // callNoArgMethod's fallback is non-null, so a failed call still goes to
            // parseOsvelteVersion and yields an OsvelteVersionRet with its fields untouched; only
            // a null returned by the remote method takes the direct constructor branch.
            return result != null ? parseOsvelteVersion(result) : new OsvelteVersionRet();
        } catch (Exception e) {
            // The message names a different method than the one called, which matters when
            // searching the log.
            Logger.errorThrowable(TAG, "isOsvelteAvailable get error: ", e);
        }
        return new OsvelteVersionRet();
    }

    @Override
    public int setProcessReclaim(String string) {
        if (TextUtils.isEmpty(string)) {
            return -1;
        }
        Object result = callWriteStringMethod("setProcessReclaim", string);
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public int writeKmallocDebugCreate(int number) {
        // Uses the int-argument helper, so a failure returns null rather than the fallback Object,
        // and the type check still maps it to -1.
        Object result = callIntArgMethod("writeKmallocDebugCreate", number);
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public int writeMemMonitor(String string) {
        // Like setProcessReclaim, an empty or null argument is rejected with -1 and never reaches
        // the service.
        if (TextUtils.isEmpty(string)) {
            return -1;
        }
        Object result = callWriteStringMethod("writeMemMonitor", string);
        return result instanceof Integer ? (int) result : -1;
    }
}
