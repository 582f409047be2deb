/*
 * Answers who is using audio by asking the AudioManager for its active playback and recording
 * configurations, and asks the Athena AM proxy about screen recording. Two private readers turn
 * the audio service's answers into plain lists, keeping only started players and turning service
 * errors into empty results. Every public query builds on those readers, so each call asks the
 * service afresh and nothing is cached. The results are narrowed to pids, uids, packages or
 * matching entries of a process list the caller passes in, and dump prints the same views.
 */
package app.system;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.os.UserHandle;
import android.util.SparseArray;

import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util2.Logger;
import athena.core.AthenaContext;
import process.info.AppCareInfo;

/**
 * Who is using audio right now, as the audio service tells it: the processes and apps that play
 * (active playback) or record (active recording), and whether the screen is being recorded.
 */
public class SystemAppsHelper {
    private static final String TAG = "SystemAppsHelper";

    /** getProcDetails type bits: processes that play audio, processes that record audio. */
    public static final int TYPE_PLAYBACK = 1;
    public static final int TYPE_RECORD = 2;

    private static AudioManager getAudioManager(Context context) {
        // A null context gives a null manager, which both readers turn into an empty list, so
        // every query reports that nothing plays or records instead of throwing.
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private static List<AudioPlaybackConfiguration> getActivePlaybacks(Context context) {
        List<AudioPlaybackConfiguration> result = new ArrayList<>();
        AudioManager am = getAudioManager(context);
        if (am == null) {
            return result;
        }
        try {
            for (AudioPlaybackConfiguration config : am.getActivePlaybackConfigurations()) {
                // Only players in the started state count as playing; configurations in any other
                // state are dropped here, before any caller sees them.
                if (config != null && config.getPlayerState() == AudioPlaybackConfiguration.PLAYER_STATE_STARTED) {
                    result.add(config);
                }
            }
        } catch (Exception e) {
            // A failure from the audio service is logged and the caller gets whatever was
            // collected before it, possibly an empty list, never an exception.
            Logger.errorThrowable(TAG, "get active playback error", e);
        }
        return result;
    }

    private static List<AudioRecordingConfiguration> getActiveRecords(Context context) {
        AudioManager am = getAudioManager(context);
        if (am == null) {
            return new ArrayList<>();
        }
        try {
            List<AudioRecordingConfiguration> records = am.getActiveRecordingConfigurations();
            // A null answer from the service becomes an empty list, so callers can test isEmpty
            // and iterate without null checks.
            return records == null ? new ArrayList<>() : records;
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "get active record error", e);
            return new ArrayList<>();
        }
    }

    /** Pids of the processes whose players are playing, each once. */
    public static List<Integer> getAudioPids(Context context) {
        List<Integer> pids = new ArrayList<>();
        for (AudioPlaybackConfiguration config : getActivePlaybacks(context)) {
            int pid = config.getClientPid();
            // Zero or negative pids are skipped, and contains keeps one entry per pid even when a
            // process owns several started players; e.g. pids 120, 120, 0, 340 give [120, 340].
            if (pid > 0 && !pids.contains(pid)) {
                pids.add(pid);
            }
        }
        return pids;
    }

    /** The first playing player, or null when nothing plays. */
    public static AudioPlaybackConfiguration getActiveAudio(Context context) {
        List<AudioPlaybackConfiguration> playbacks = getActivePlaybacks(context);
        return playbacks.isEmpty() ? null : playbacks.get(0);
    }

    /** The first active recording, or null when nothing records. */
    public static AudioRecordingConfiguration getActiveRecord(Context context) {
        List<AudioRecordingConfiguration> records = getActiveRecords(context);
        return records.isEmpty() ? null : records.get(0);
    }

    /** The screen-record apps by user, or null when no screen is being recorded. */
    public static SparseArray<ArrayList<String>> getScreenRecordingInfo(Context context) {
        SparseArray<ArrayList<String>> records = AthenaAmManagerProxy.getInstance().getScreenRecordList();
        // An empty map is reported as null, so a null check alone tells that no screen is being
        // recorded; the context argument is not used.
        return records == null || records.size() == 0 ? null : records;
    }

    /** The apps that play or record audio, each package of each client uid once. */
    public static List<AppCareInfo> getRunningApps(Context context) {
        List<Integer> uids = new ArrayList<>();
        for (AudioPlaybackConfiguration config : getActivePlaybacks(context)) {
            // A uid is added again when it both plays and records or owns several players; the
            // contains check further down keeps each resulting app once.
            uids.add(config.getClientUid());
        }
        for (AudioRecordingConfiguration config : getActiveRecords(context)) {
            uids.add(config.getClientUid());
        }
        List<AppCareInfo> apps = new ArrayList<>();
        // A null context already gave empty uid lists from the readers; this return keeps
        // getPackageManager from being called on null.
        if (context == null) {
            return apps;
        }
        PackageManager pm = context.getPackageManager();
        for (int uid : uids) {
            String[] pkgs = pm.getPackagesForUid(uid);
            if (pkgs == null) {
                continue;
            }
            for (String pkg : pkgs) {
                AppCareInfo app = AppCareInfo.of(pkg, uid);
                // A shared uid expands to one entry per package, and contains relies on
                // AppCareInfo equality to keep each package and uid pair once.
                if (!apps.contains(app)) {
                    apps.add(app);
                }
            }
        }
        return apps;
    }

    /**
     * The running processes (the given list) that play (type bit TYPE_PLAYBACK) or record
     * (TYPE_RECORD) audio, in the list's order.
     */
    public static List<ProcDetailInfo> getProcDetails(Context context, List<RunningAppProcessInfo> procs, int type) {
        List<ProcDetailInfo> result = new ArrayList<>();
        if (procs == null || procs.isEmpty()) {
            return result;
        }
        // The audio service is asked only for the requested type bits; with type 0 both lists stay
        // empty, every process is skipped and the result is empty.
        List<Integer> pids = (type & TYPE_PLAYBACK) != 0 ? getAudioPids(context) : new ArrayList<>();
        List<Integer> recordUids = new ArrayList<>();
        if ((type & TYPE_RECORD) != 0) {
            for (AudioRecordingConfiguration config : getActiveRecords(context)) {
                recordUids.add(config.getClientUid());
            }
        }
        for (RunningAppProcessInfo proc : procs) {
            // Playback matches by pid but recording by uid, so with TYPE_RECORD every listed
            // process of a recording uid is taken, not only the one that records; type 3 takes the
            // union.
            if (!pids.contains(proc.pid) && !recordUids.contains(proc.uid)) {
                continue;
            }
            ProcDetailInfo info = new ProcDetailInfo();
            info.pid = proc.pid;
            info.uid = proc.uid;
            // The user id is derived from the uid; e.g. uid 1010123 gives user 10.
            info.userId = UserHandle.getUserId(proc.uid);
            info.procName = proc.processName;
            info.pkgList = proc.pkgList == null ? Collections.emptyList() : Arrays.asList(proc.pkgList);
            // The first package in pkgList names the entry; a process without a package list falls
            // back to its process name.
            info.pkgName = info.pkgList.isEmpty() ? proc.processName : info.pkgList.get(0);
            result.add(info);
        }
        return result;
    }

    public static void dump(PrintWriter pw) {
        Context context = AthenaContext.peekInstance().getContext();
        for (AudioPlaybackConfiguration config : getActivePlaybacks(context)) {
            pw.println("playback: uid=" + config.getClientUid() + " pid=" + config.getClientPid());
        }
        for (AudioRecordingConfiguration config : getActiveRecords(context)) {
            pw.println("record: uid=" + config.getClientUid() + " pkg=" + config.getClientPackageName());
        }
        pw.println("audio pids: " + getAudioPids(context));
        pw.println("audio apps: " + getRunningApps(context));
    }
}
