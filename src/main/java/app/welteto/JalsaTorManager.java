/*
 * Keeps one lock-guarded queue of apps whose processes can be handed out for swapping,
 * oldest-added app first. addPackage builds a PackageSwapInfo by querying per-process memory
 * details for the uid and dropping exempt or unnamed processes. The app is queued only if some
 * process remains, and re-adding an equal app moves it to the tail. nextProcessToSwap hands out
 * one process at a time from the head app and drops that app once drained. removePackage and
 * onProcessKilled prune entries, and all three mutators ignore uids whose app id is below 10000.
 */
package app.welteto;

import android.annotation.SuppressLint;
import android.os.Trace;
import android.os.UserHandle;
import android.text.TextUtils;

import com.oplus.athena.client.action.em.MemoryInfoUtils;

import app.helper.NativeMethodWrapper;

import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.Logger;
import app.clear.ClearConfigHelper;
import app.jalsator.SwapConstants;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * JalsaTor 管理器，维护待合入的 App 列表
 */
public class JalsaTorManager {

    /**
     * Guards lruList and the procInfos lists of queued entries; once an entry is in the queue,
     * every read or change of it happens while holding this lock.
     */
    private final Object lock = new Object();

    /** LRU 队列，存储待合入的 App */
    private final DistinctDeque<PackageSwapInfo> lruList = new DistinctDeque<>();

    private JalsaTorManager() {
    }

    /**
     * Holder idiom: the instance is created the first time getInstance touches InstanceHolder, and
     * JVM class initialization makes that creation happen once even with concurrent callers.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final JalsaTorManager INSTANCE = new JalsaTorManager();
    }

    public static JalsaTorManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 添加待合入的 App
     *
     * @param pkgName 包名
     * @param userId  用户ID
     * @param uid     应用 UID
     */
    public void addPackage(String pkgName, int userId, int uid) {
        // Rejects empty names, uids whose app id is below 10000 (which includes zero and negative
        // uids), and names listed under force_compress_filter_package.
        if (TextUtils.isEmpty(pkgName) || (uid <= 0 && userId < 0) || shouldSkipCompress(pkgName, uid)) {
            return;
        }
        // The constructor runs the process memory query here, outside the lock, so the lock is
        // held only for the queue insertion.
        PackageSwapInfo packageInfo = new PackageSwapInfo(pkgName, userId, uid);
        // Every queued entry therefore starts with at least one eligible process.
        if (!packageInfo.isSwappable()) {
            return;
        }
        synchronized (this.lock) {
            // If an equal entry is already queued, DistinctDeque removes it first, so this new
            // object with a fresh process list replaces it and moves to the tail.
            this.lruList.add(packageInfo);
        }
    }

    /**
     * 移除待合入的 App
     *
     * @param pkgName 包名
     * @param uid     应用 UID
     */
    public void removePackage(String pkgName, int uid) {
        // A non-positive uid is rejected directly, since the lookup below compares uid values
        // exactly.
        if (TextUtils.isEmpty(pkgName) || uid <= 0 || shouldSkipCompress(pkgName, uid)) {
            return;
        }
        synchronized (this.lock) {
            // Matches on exact uid and package name; the entry found is then removed by equals.
            PackageSwapInfo packageInfo = findPackageInfo(pkgName, uid);
            if (packageInfo == null) {
                return;
            }
            this.lruList.remove(packageInfo);
        }
    }

    /**
     * 进程被杀时更新 LRU 队列
     *
     * @param uid 应用 UID
     * @param pid 进程 ID
     */
    public void onProcessKilled(int uid, int pid) {
        // 10000 is the first application app id on Android, so system and core uids are skipped.
        // getAppId strips the user part; for example, uid 1010123 gives app id 10123.
        int appId = UserHandle.getAppId(uid);
        if (appId < 10000) {
            return;
        }
        synchronized (this.lock) {
            // Works on a copy of the matching entries, so removing an emptied entry from lruList
            // inside the forEach does not disturb iteration of the deque.
            List<PackageSwapInfo> packagesByUid = getPackagesByUid(uid);
            if (CollectionUtils.isEmpty(packagesByUid)) {
                return;
            }
            packagesByUid.forEach(pkg -> updateStandbyPackage(uid, pid, pkg));
        }
    }

    /**
     * 获取下一个待合入的进程（从 App 进程列表尾部取出）
     *
     * @return 进程信息，无可合入进程时返回 null
     */
    public ProcessInfo nextProcessToSwap() {
        // The loop repeats only when the head entry yielded nothing, and such an entry is popped
        // in the same pass, so each turn either shrinks the queue or returns.
        synchronized (this.lock) {
            while (true) {
                PackageSwapInfo packageInfo = this.lruList.peek();
                if (packageInfo == null) {
                    Logger.debugAssert("JalsaTor", "No more Standby App are processable right now, so all done!");
                    return null;
                }
                // Takes the last process of the head app. For example, an entry with processes [A,
                // B] returns B on this call and A on the next, and that second call also pops the
                // entry because its list is now empty.
                ProcessInfo procInfo = packageInfo.pollProcInfo();
                if (CollectionUtils.isEmpty(packageInfo.procInfos)) {
                    this.lruList.pop();
                }
                if (procInfo != null) {
                    return procInfo;
                }
            }
        }
    }

    /**
     * LRU 队列是否为空
     *
     * @return 是否为空
     */
    public boolean isEmpty() {
        boolean isEmpty;
        synchronized (this.lock) {
            isEmpty = this.lruList.isEmpty();
        }
        return isEmpty;
    }

    /**
     * 获取与 uid 关联的所有 App
     *
     * @param uid 应用 UID
     * @return App 列表
     */
    private List<PackageSwapInfo> getPackagesByUid(int uid) {
        List<PackageSwapInfo> list = new ArrayList<>();
        for (PackageSwapInfo packageInfo : this.lruList) {
            if (packageInfo.uid == uid) {
                list.add(packageInfo);
            }
        }
        return list;
    }

    /**
     * 查找匹配的 App 信息
     *
     * @param pkgName 包名
     * @param uid     应用 UID
     * @return PackageSwapInfo，未找到返回 null
     */
    private PackageSwapInfo findPackageInfo(String pkgName, int uid) {
        for (PackageSwapInfo packageInfo : this.lruList) {
            if (packageInfo.uid == uid && TextUtils.equals(packageInfo.packageName, pkgName)) {
                return packageInfo;
            }
        }
        return null;
    }

    /**
     * 从 App 的进程列表中移除指定进程
     *
     * @param uid 应用 UID
     * @param pid 进程 ID
     * @param pkg App 信息
     */
    private void updateStandbyPackage(int uid, int pid, PackageSwapInfo pkg) {
        // removeProcess checks the uid again. An entry whose list becomes empty leaves the queue,
        // so nextProcessToSwap does not meet it later.
        pkg.removeProcess(uid, pid);
        if (!CollectionUtils.isEmpty(pkg.procInfos)) {
            return;
        }
        this.lruList.remove(pkg);
    }

    /**
     * 判断是否应跳过压缩
     *
     * @param pkgName 包名
     * @param uid     应用 UID
     * @return 是否跳过
     */
    private boolean shouldSkipCompress(String pkgName, int uid) {
        if (UserHandle.getAppId(uid) < 10000) {
            return true;
        }
        // The filter list is fetched from ClearConfigHelper on each call rather than cached here.
        return CollectionUtils.contains(ClearConfigHelper.getInstance().getStringList("force_compress_filter_package"), pkgName);
    }

    /**
     * 检查进程名是否匹配受保护进程列表（不可合入）
     *
     * @param processName 进程名
     * @param pid         进程 ID
     * @return 是否受保护（不可合入）
     */
    private static boolean isCompressExempt(String processName, int pid) {
        // An empty name is treated as not exempt.
        if (TextUtils.isEmpty(processName)) {
            return false;
        }
        // Exemption is decided by CommonUtils.containsAnyOf against
        // SwapConstants.protectedAppProcesses; queryProcInfos drops exempt processes before they
        // can be queued.
        return CommonUtils.containsAnyOf(processName, SwapConstants.protectedAppProcesses);
    }

    /**
     * 输出 LRU 队列调试信息
     *
     * @param fd   文件描述符
     * @param pw   Print Writer
     * @param prefix 前缀
     * @param args 参数
     * @param opti 可选参数
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int opti) {
        synchronized (this.lock) {
            // isEmpty takes the same lock again, which works because Java monitors are reentrant.
            if (isEmpty()) {
                pw.println("the LruList is empty.");
                return;
            }
            // Prints each app as [userId-uid-package] followed by its processes as [pid-name], in
            // queue order from head to tail.
            for (PackageSwapInfo packageInfo : this.lruList) {
                pw.println("packageInfo: " + packageInfo.toString());
                pw.println("    procInfo: ");
                for (ProcessInfo process : packageInfo.procInfos) {
                    pw.println("        " + process.toString());
                }
                pw.println("");
            }
        }
    }

    /**
     * 单个 App 的信息，含进程列表
     */
    public static class PackageSwapInfo {
        public String packageName;
        public int uid = -1;
        public List<ProcessInfo> procInfos = null;
        public int userId = -1;

        /**
         * If userId is negative, it comes from the uid or, for a non-positive uid, from the
         * current user. For example, UserHandle.getUserId gives user 10 for uid 1010123.
         */
        public PackageSwapInfo(String pkgName, int userId, int uid) {
            this.packageName = pkgName;
            if (userId < 0) {
                userId = uid > 0 ? UserHandle.getUserId(uid) : NativeMethodWrapper.getCurrentUser();
            }
            this.userId = userId;
            this.uid = uid;
            // procInfos stays null when the query finds nothing, and isSwappable then reports
            // false. Otherwise the entry gets its own ArrayList, so later removals change only
            // this entry.
            List<ProcessInfo> loadProcInfos = loadProcInfos();
            if (!CollectionUtils.isEmpty(loadProcInfos)) {
                this.procInfos = new ArrayList<>(loadProcInfos);
            }
        }

        private List<ProcessInfo> loadProcInfos() {
            // A non-positive uid skips the query and yields null.
            return this.uid > 0 ? queryProcInfos(this.uid) : null;
        }

        private List<ProcessInfo> queryProcInfos(int uid) {
            // traceBegin and traceEnd bracket the memory query, so it appears as a named section
            // in a system trace.
            Trace.traceBegin(64L, "JalsaTor:getProcInfo: " + uid);
            List<ProcessInfo> procList = new ArrayList<>();
            Map<Integer, process.memory.ProcessInfo> detail = MemoryInfoUtils.getUidMemoryDetail(uid);
            if (!CollectionUtils.isMapEmpty(detail)) {
                // An exception inside the loop is logged, and the processes collected before it
                // are still returned.
                try {
                    for (Map.Entry<Integer, process.memory.ProcessInfo> entry : detail.entrySet()) {
                        int pid = entry.getKey();
                        ProcessInfo procInfo = ProcessInfo.create(entry.getValue().comm, pid);
                        // create returns null for an empty name or a negative pid; such entries
                        // are skipped, along with exempt ones.
                        if (procInfo != null && !JalsaTorManager.isCompressExempt(procInfo.processName, procInfo.pid)) {
                            procList.add(procInfo);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("JalsaTor", "getProcInfoFromUid error");
                }
            }
            Trace.traceEnd(64L);
            return procList;
        }

        /**
         * Needs a non-empty name and at least one process; a null procInfos counts as empty.
         */
        public boolean isSwappable() {
            return !TextUtils.isEmpty(this.packageName) && !CollectionUtils.isEmpty(this.procInfos);
        }

        /**
         * Two entries are equal when their names match and either both uids are positive and equal
         * or both userIds are non-negative and equal. For example, the same name with uid 10123 on
         * both sides is equal even if the userIds differ.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            if (PackageSwapInfo.class != obj.getClass()) {
                return false;
            }
            PackageSwapInfo packageInfo = (PackageSwapInfo) obj;
            if (!TextUtils.equals(this.packageName, packageInfo.packageName)) {
                return false;
            }
            if (this.uid > 0 && packageInfo.uid > 0 && this.uid == packageInfo.uid) {
                return true;
            }
            return this.userId >= 0 && packageInfo.userId >= 0 && this.userId == packageInfo.userId;
        }

        public int hashCode() {
            return Objects.hash(this.packageName, Integer.valueOf(this.userId));
        }

        public String toString() {
            StringJoiner stringJoiner = new StringJoiner("-", "[", "]");
            stringJoiner.add(String.valueOf(this.userId)).add(String.valueOf(this.uid)).add(this.packageName);
            return stringJoiner.toString();
        }

        /**
         * Removes from the end of the list, so processes come out in reverse of the order they
         * were collected; returns null on an empty list.
         */
        ProcessInfo pollProcInfo() {
            return this.procInfos.isEmpty() ? null : this.procInfos.remove(this.procInfos.size() - 1);
        }

        /**
         * Ignores calls for another uid. Otherwise it removes one process whose pid matches,
         * comparing by name and pid through ProcessInfo.equals.
         */
        void removeProcess(int uid, int pid) {
            if (this.uid != uid) {
                return;
            }
            this.procInfos.stream().filter(procInfo -> matchesPid(pid, procInfo)).findAny().ifPresent(this::removeProcInfo);
        }

        private static boolean matchesPid(int pid, ProcessInfo procInfo) {
            return procInfo.pid == pid;
        }

        private void removeProcInfo(ProcessInfo procInfo) {
            this.procInfos.remove(procInfo);
        }
    }

    /**
     * 进程信息
     */
    public static class ProcessInfo {
        public String processName = null;
        public int pid = -1;

        private ProcessInfo(String processName, int pid) {
            this.processName = processName;
            this.pid = pid;
        }

        /**
         * Returns null instead of an object for an empty name or a negative pid; pid 0 is
         * accepted.
         */
        public static ProcessInfo create(String name, int pid) {
            if (TextUtils.isEmpty(name) || pid < 0) {
                return null;
            }
            return new ProcessInfo(name, pid);
        }

        /**
         * Equal only when both name and pid match, which removeProcInfo relies on to drop the
         * right entry.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            if (ProcessInfo.class != obj.getClass()) {
                return false;
            }
            ProcessInfo processInfo = (ProcessInfo) obj;
            return TextUtils.equals(this.processName, processInfo.processName) && this.pid == processInfo.pid;
        }

        public int hashCode() {
            return Objects.hash(this.processName, Integer.valueOf(this.pid));
        }

        public String toString() {
            StringJoiner stringJoiner = new StringJoiner("-", "[", "]");
            stringJoiner.add(String.valueOf(this.pid)).add(this.processName);
            return stringJoiner.toString();
        }
    }
}
