/*
 * Keeps per-process memory scores fetched from a server in an in-memory map keyed by process name,
 * mirrored in a database. load() fills the map from every database row. An update, run by
 * HmwmUpdateTask or forceUpdate, drops expired rows and builds a request of running non-system
 * apps that are new, past their forced-update interval or changed in version. It sends that
 * request to the server, keeps only entries with a parseable answer, and writes them to the
 * database and then the map. getMemScore and getAppHmwm read the map, the dump methods print map
 * and database, and every map access is synchronized on the map itself.
 */
package app.memory;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.ArrayMap;

import app.clear.MemConfig;
import app.helper.SharedPrefsHelper;
import app.athena.db.HmwmDb;
import app.memory2.AppHmwmInfo;
import app.memory2.MemEntry;
import app.memory2.MemValue;
import app.memory2.ProcessInfo;
import app.memory3.MemoryUploader;
import app.util.CommonUtils;
import app.util2.Logger;

import athena.core.AthenaContext;

import com.oplus.athena.client.action.em.remote.MemWebUtils;
import com.oplus.athena.client.info.em.memory.AppMemBean;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class HmwmDataManager {
  /**
   * Maps process name to its latest entry; ArrayMap is not synchronized, so each read and write
   * happens inside synchronized (records).
   */
  private final Map<String, MemEntry> records = new ArrayMap<>();

  /**
   * Uses one cutoff for both stores: map entries with timeMillis at or before it are dropped, then
   * the database is asked to delete its old data for the same cutoff.
   */
  private void clearOldRecords() {
    long time = computeCutoffTime();
    Logger.debugAssert("EmMem", "start clear old record later than " + time);
    synchronized (records) {
      Iterator<Map.Entry<String, MemEntry>> iterator = records.entrySet().iterator();
      // Removal goes through the iterator so the map can shrink during traversal without a
      // ConcurrentModificationException.
      while (iterator.hasNext()) {
        Map.Entry<String, MemEntry> entry = iterator.next();
        MemEntry value = entry.getValue();
        if (value.timeMillis <= time)
          iterator.remove();
      }
    }

    HmwmDb db = HmwmDb.getInstance();
    int count = db.deleteOldData(time);

    Logger.debugAssert("EmMem", "clear " + count + " old records");
  }

  /**
   * Returns the versionName of the installed package with this name; null inputs or no match fall
   * back to the OS release string, the same default buildUpdateList starts from.
   */
  private String getVersion(String pkgName, List<PackageInfo> allPackageList) {
    if (allPackageList == null || pkgName == null)
      return String.valueOf(Build.VERSION.RELEASE);

    for (PackageInfo packageInfo : allPackageList) {
      if (pkgName.equals(packageInfo.packageName))
        return packageInfo.versionName;
    }

    return String.valueOf(Build.VERSION.RELEASE);
  }

  // Records are kept for the valid period, but never shorter than the forced update interval.
  private long computeCutoffTime() {
    MemConfig config = MemConfig.getInstance();
    int keepDays = config.getPrefInt("em_hmwm_data_valid_max_time_days", 30);
    int maxAllowedUpdateMinutes = config.getPrefInt("em_force_update_app_hmwm_minutes", 10080);

    long maxAllowedUpdateMillis = TimeUnit.DAYS.toMillis(keepDays);
    long maxAllowedUpdateMillis2 = TimeUnit.DAYS.toMinutes(keepDays);

    // The day count is converted to minutes only to compare it with the minute setting. With
    // defaults, 30 days is 43200 minutes, above 10080, so the cutoff is now minus 30 days;
    // keepDays 5 (7200 minutes) would instead give now minus 10080 minutes, seven days.
    if (maxAllowedUpdateMillis2 < maxAllowedUpdateMinutes) {
      maxAllowedUpdateMillis = TimeUnit.MINUTES.toMillis(maxAllowedUpdateMinutes);
    }

    return System.currentTimeMillis() - maxAllowedUpdateMillis;
  }

  /**
   * One update cycle: prune, build the request, query the server, filter by the response, save,
   * then publish to the map. The first-batch flag is passed as fullSync, so until one batch has
   * been saved, entries with pid below 10000 are left out of the request.
   */
  private void handleHmwmDataUpdate() {
    Logger.debugAssert("EmWeb", "handleHmwmDataUpdate");
    clearOldRecords();
    AthenaContext athenaContext = AthenaContext.peekInstance();
    Context context = athenaContext.getContext();
    boolean isFirstBootBatchData = SharedPrefsHelper.getSpBoolean(context, "get_first_batch_app_data_done", false);

    List<MemEntry> request = buildUpdateList(isFirstBootBatchData);
    if (request == null) {
      Logger.debugAssert("EmWeb", "empty request list");
      return;
    }

    Map<String, AppMemBean> response = MemWebUtils.queryAppMemory(context, 0, request);
    if (response == null || response.isEmpty()) {
      Logger.debugAssert("EmWeb", "get empty valid update data");
      return;
    }

    // Filters the request list in place to entries the server answered; it can return null.
    request = applyServerValues(request, response);
    HmwmDb db = HmwmDb.getInstance();
    boolean result = db.insertOrUpdate(0, request);
    Logger.debugAssert("EmWeb", "save to db result = " + result);
    // Entries reach the map only after the database write reports success; each is marked
    // foreground and replaces any older entry for the same process name.
    if (result) {
      synchronized (this.records) {
        for (MemEntry memEntry : request) {
          memEntry.foreground = true;
          this.records.put(memEntry.procName, memEntry);
        }
      }
    }

    // The last-fetch time is stored whenever the server returned data, even if saving failed,
    // while the first-batch flag is set only after a successful save.
    SharedPrefsHelper.setSpLong(context, "last_get_hmwm_data_time", System.currentTimeMillis());
    if (!isFirstBootBatchData && result) {
      SharedPrefsHelper.setSpBoolean(context, "get_first_batch_app_data_done", true);
    }
  }

  /**
   * Copies every database row (time 0 onward) into the map, overwriting entries with the same
   * process name; a null result leaves the map as it was.
   */
  private void loadFromDb() {
    HmwmDb db = HmwmDb.getInstance();
    List<MemEntry> entries = db.queryAppListSince(0L);
    if (entries != null) {
      Logger.debugAssert("EmMem", "load hmwm from db size=" + entries.size());
      synchronized (this.records) {
        for (MemEntry entry2 : entries) {
          records.put(entry2.procName, entry2);
        }
      }
    } else {
      Logger.debugAssert("EmMem", "load null hmwm data from db");
    }
  }

  public void dumpFirstBootTime(PrintWriter writer) {
    Context context = AthenaContext.peekInstance().getContext();
    long lastEmTime = SharedPrefsHelper.getSpLong(context, "first_boot_time", 0L);
    writer.println("first boot time: " + CommonUtils.formatTimeEnUs("yyyy/MM/dd HH:mm:ss", lastEmTime));
  }

  public void dumpMemoryRecords(PrintWriter writer) {
    writer.println("***** HMWM data in memory BEGIN *****");
    synchronized (this.records) {
      // The TreeSet orders process names by ascending string order so the dump is stable; the
      // header is printed only when there is at least one key.
      Set<String> keySetToSort = new TreeSet(new KeyComparator());
      keySetToSort.addAll(this.records.keySet());

      writer.println("hmwm in memory, size=" + this.records.size());
      if (keySetToSort.size() > 0) {
        writer.println(CommonUtils.padStringLeft("ID", 4) + "  " +
                CommonUtils.padStringRight("PACKAGE_NAME", 50) + "  " +
                CommonUtils.padStringLeft("BG_MEM", 8) + "  " +
                CommonUtils.padStringLeft("FG_MEM", 8) + "  " +
                CommonUtils.padStringLeft("ION_MEM", 8) + "  " +
                CommonUtils.padStringLeft("GPU_MEM", 8) + "  " +
                CommonUtils.padStringLeft("UID", 10) + "  " +
                CommonUtils.padStringLeft("P_TYPE", 5) + "  " +
                CommonUtils.padStringLeft("IN_DB", 5) + "  " +
                CommonUtils.padStringRight("UPDATE_TIME", 20) + "  " +
                CommonUtils.padStringRight("VERSION", 10));
      }

      int index = 0;
      for (String key : keySetToSort) {
        MemEntry memory = this.records.get(key);
        // The index counts printed rows from 0 in sorted order; it is not a stored id.
        writer.println(CommonUtils.padLongRight(index, 4) + "  " + memory.format());
        index++;
      }
    }
    writer.println("***** HMWM data in memory END *****");
  }

  public void dumpServerAddr(PrintWriter writer) {
    writer.println("server_addr: " + HmwmUpdateScheduler.getServerUrl());
  }

  /**
   * Reads every row and sorts by process name; "empty db" is printed only for a null result, while
   * an empty list still prints a size of 0 and the header.
   */
  public void dumpDatabaseRecords(PrintWriter writer) {
    writer.println("***** HMWM data in database BEGIN *****");
    HmwmDb hmwmDb = HmwmDb.getInstance();
    List<MemEntry> hmwmList = hmwmDb.queryAppListSince(0L);

    if (hmwmList != null) {
      Collections.sort(hmwmList, new PackageComparator());
      writer.println("hmwm in db, size=" + hmwmList.size());
      writer.println(CommonUtils.padStringLeft("ID", 4) + "  " +
              CommonUtils.padStringRight("PACKAGE_NAME", 50) + "  " +
              CommonUtils.padStringLeft("BG_MEM", 8) + "  " +
              CommonUtils.padStringLeft("FG_MEM", 8) + "  " +
              CommonUtils.padStringLeft("ION_MEM", 8) + "  " +
              CommonUtils.padStringLeft("UID", 10) + "  " +
              CommonUtils.padStringLeft("P_TYPE", 5) + "  " +
              CommonUtils.padStringLeft("IN_DB", 5) + "  " +
              CommonUtils.padStringRight("UPDATE_TIME", 20) + "  " +
              CommonUtils.padStringRight("VERSION", 10));

      int index = 0;

      for (MemEntry memory : hmwmList) {
        writer.println(CommonUtils.padLongLeft(index, 4) + "  " + memory.format());
        index++;
      }
    } else {
      writer.println("empty db");
    }
    writer.println("***** HMWM data in database END *****");
  }

  /**
   * Creates one fresh MemEntry per non-system app reported by MemoryUploader, holding only pid,
   * process name and uid; buildUpdateList and applyServerValues fill in the rest.
   */
  public List<MemEntry> getPendingRecords() {
    List<ProcessInfo> apps = MemoryUploader.getInstance().getNonSystemApps();
    List<MemEntry> records = new ArrayList<>();
    for (ProcessInfo app : apps) {
      records.add(new MemEntry(app.pid, app.processName, app.uid));
    }
    return records;
  }

  /**
   * Keeps an entry only when the response has its process name and the mem string parses as a
   * float, setting ratio and stamping the current time. For a request [a, b] and a response with
   * only a = "12.5", a gets ratio 12.5 and b is removed; a = "x" would remove a too. The same list
   * is returned.
   */
  public List<MemEntry> applyServerValues(List<MemEntry> request, Map<String, AppMemBean> response) {
    if (response == null || request == null)
      return null;

    try {
      Iterator<MemEntry> it = request.iterator();
      while (it.hasNext()) {
        MemEntry entry = it.next();
        if (response.containsKey(entry.procName)) {
          try {
            entry.ratio = Float.parseFloat(response.get(entry.procName).mem);
            entry.timeMillis = System.currentTimeMillis();
          } catch (Exception e) {
            it.remove();
          }
        } else {
          it.remove();
        }
      }
      return request;
    } catch (Exception e1) {
      Logger.infoAssert("EmWeb", "parser error gson when parsing update query response from server: " + e1);
      return null;
    }
  }

  /**
   * The score is the entry ratio truncated toward zero, so 12.7 gives 12; an empty map gives 0,
   * and an unknown name gets the score of a fresh MemEntry.
   */
  public MemValue getMemScore(String pkgName) {
    synchronized (this.records) {
      if (this.records.isEmpty()) {
        return new MemValue(0);
      }

      MemEntry entry = records.getOrDefault(pkgName, new MemEntry());
      // getOrDefault gives null only when the name is present with a null value; that case falls
      // through to a score of 0.
      if (entry != null) {
        return new MemValue((int)entry.ratio);
      }
    }
    return new MemValue(0);
  }

  /**
   * The server data kept in memory for one app; an app without data gives score 0 and no version.
   */
  public AppHmwmInfo getAppHmwm(String pkgName) {
    AppHmwmInfo info = new AppHmwmInfo(pkgName);
    synchronized (this.records) {
      MemEntry entry = records.get(pkgName);
      if (entry != null) {
        // label carries the version string that buildUpdateList stored with the entry.
        info.memScore = (int) entry.ratio;
        info.version = entry.label;
        info.updateTime = entry.timeMillis;
      }
    }
    return info;
  }

  /**
   * Runs handleHmwmDataUpdate on the AsyncTask background thread; catching Error as well as
   * Exception keeps any failure inside doInBackground, where it is only logged.
   */
  public static class HmwmUpdateTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void[] params) {
      try {
        HmwmDataManager.getInstance().handleHmwmDataUpdate();
      } catch (Exception | Error e) {
        Logger.errorThrowable("Em", "handleHmwmDataUpdate get error: ", e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
    }
  }


  /**
   * Orders entries by process name for the database dump.
   */
  private class PackageComparator implements Comparator<MemEntry> {
    @Override
    public int compare(MemEntry descriptor1, MemEntry descriptor2) {
      return descriptor1.procName.compareTo(descriptor2.procName);
    }
  }

  private class KeyComparator implements Comparator<String> {
    @Override
    public int compare(String key1, String key2) {
      return key1.compareTo(key2);
    }
  }

  private HmwmDataManager() {
    setup();
  }

  public void start() {
    setup();
  }

  public void release() {
  }

  private void setup() {
  }

  /**
   * Selects which running apps to send to the server and stamps each with a version string. A null
   * installed-package list or no pending apps gives null instead of an empty list.
   */
  List<MemEntry> buildUpdateList(boolean fullSync) {
    AthenaContext athenaContext = AthenaContext.peekInstance();

    List<PackageInfo> allPackageList = athenaContext.getPackageManager().getInstalledPackages(0);
    if (allPackageList == null) {
      Logger.debugAssert("EmWeb", "None installed package list get");
      return null;
    }

    List<MemEntry> memEntries = getPendingRecords();


    if (memEntries == null || memEntries.isEmpty()) {
      Logger.debugAssert("EmWeb", "None pkg info list get");
      return null;
    }

    List<MemEntry> outMemEntries = new ArrayList<>();
    Iterator<MemEntry> it = memEntries.iterator();
    MemConfig config = MemConfig.getInstance();
    int maxAllowedUpdateMinutes = config.getPrefInt("em_force_update_app_hmwm_minutes", 10080);

    while (it.hasNext()) {
      MemEntry memEntry = it.next();

      if (!fullSync) {
        // Before the first batch has been saved, entries with pid below 10000 are skipped.
        if (memEntry.pid < 10000) {
          Logger.debugAssert("EmWeb", "first boot skip app: " + memEntry);
          continue;
        }
      }

      String versionName = String.valueOf(Build.VERSION.RELEASE);
      // Only entries with level 1 get their package versionName; all others are compared using the
      // OS release string.
      if (memEntry.level == 1) {
        versionName = getVersion(memEntry.procName, allPackageList);
      }
      synchronized (this.records) {
        // Processes not yet in the map skip the freshness check and are always sent.
        if (this.records.containsKey(memEntry.procName)) {
          MemEntry oldEntry = this.records.get(memEntry.procName);
          if (oldEntry == null) {
            Logger.debugAssert("EmWeb", "none history info for data: " + memEntry);
            continue;
          }
          memEntry.timeMillis = oldEntry.timeMillis;

          // With the default 10080 minutes the interval is 604,800,000 ms, seven days. An entry
          // saved three days ago with the same version is skipped; one saved eight days ago, or
          // with a different version, is sent.
          long forceUpdateTime = oldEntry.timeMillis + (maxAllowedUpdateMinutes * 60000L);
          if (System.currentTimeMillis() < forceUpdateTime && versionName.equals(oldEntry.label)) {
            Logger.debugAssert("EmWeb", "no need update data: " + memEntry + ", force_update_time=" +
                    CommonUtils.formatTimeWithPattern(forceUpdateTime, "yyyy-MM-dd HH:mm:ss") + ", version_change=false");
            continue;
          }
          Logger.debugAssert("EmWeb", "create new update data: " + memEntry + ", force_update_time=" +
                  CommonUtils.formatTimeWithPattern(forceUpdateTime, "yyyy-MM-dd HH:mm:ss") +", version_change=" + versionName.equals(oldEntry.label));

          // The old ratio travels with the outgoing entry until applyServerValues overwrites it.
          memEntry.ratio = oldEntry.ratio;
          memEntry.foreground = true;
        }
      }

      memEntry.label = versionName;
      outMemEntries.add(memEntry);
    }

    return outMemEntries;
  }

  public void load() {
    loadFromDb();
  }

  /**
   * The task runs asynchronously, so the "done" line is printed as soon as it is started, before
   * the update itself finishes.
   */
  public void forceUpdate(PrintWriter printWriter) {
    Logger.debugAssert("EmWeb", "force to update hmwm data!");
    HmwmUpdateTask task = new HmwmUpdateTask();
    task.execute();
    printWriter.println("force to update hmwm data done!");
  }

  /**
   * The JVM initializes this holder once, on the first getInstance call, which makes the lazy
   * singleton creation thread-safe.
   */
  private static class InstanceHolder {
    private static final HmwmDataManager INSTANCE = new HmwmDataManager();
  }

  public static HmwmDataManager getInstance() {
    return InstanceHolder.INSTANCE;
  }
}
