/*
 * Holds one package's care settings as public, mutable fields: a package name, a filter type, two
 * counts, a whitelist and boolean switches. Instances come only from Builder.build, since the
 * constructor is private. The builder's fields repeat the rule's defaults, and copyTo moves them
 * onto each new rule. equals compares the settings field by field, hashCode hashes most of them,
 * and toString renders them as one bracketed line.
 */
package app.policy;

import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

public class CareRule {
    /**
     * Null by default. equals treats two null names as equal.
     */
    public String packageName = null;
    public int filterType = 0;
    /**
     * Read through getRecentKeepNum, and 0 unless the builder sets it.
     */
    public int recentKeepNum = 0;
    /**
     * Every boolean field starts true except task, trash, toast, protectedGame and keepBlackList,
     * which start false.
     */
    public boolean task = false;
    public boolean trash = false;
    public boolean toast = false;
    public boolean navigating = true;
    public boolean downloading = true;
    public boolean audio = true;
    public boolean perceptible = true;
    public boolean appManager = true;
    public boolean persist = true;
    public boolean recentLock = true;
    public boolean home = true;
    public boolean keyguard = true;
    public boolean inputMethod = true;
    public boolean foreground = true;
    public boolean widget = true;
    public boolean livePaper = true;
    public boolean pip = true;
    public boolean vpn = true;
    public boolean bluetooth = true;
    public boolean backgroundProtect = true;
    public boolean foregroundService = true;
    public boolean protectedGame = false;
    public boolean preloadProtect = true;
    /** Keep the persist black list under keep types 0, 13 and 15 in a deep clear; no config key sets it. */
    public boolean keepBlackList = false;
    public int highPriorityCount = 0;
    /**
     * Null by default. When set, equals compares it as a List, so element order matters.
     */
    public List<String> whitelist = null;

    public int getRecentKeepNum() {
        return this.recentKeepNum;
    }

    /**
     * Checks the exact class, then compares each setting. keepBlackList is not compared, so rules
     * that differ only there are equal. Example: two untouched builders produce equal rules, with
     * both whitelists null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Uses a getClass comparison rather than instanceof, so only objects of exactly CareRule
        // can be equal.
        if (obj.getClass() != CareRule.class) {
            return false;
        }
        CareRule careRule = (CareRule) obj;
        if (!Objects.equals(this.packageName, careRule.packageName)) {
            return false;
        }
        if (this.filterType != careRule.filterType) {
            return false;
        }
        if (this.recentKeepNum != careRule.recentKeepNum) {
            return false;
        }
        if (this.audio != careRule.audio) {
            return false;
        }
        if (this.navigating != careRule.navigating) {
            return false;
        }
        if (this.downloading != careRule.downloading) {
            return false;
        }
        if (this.perceptible != careRule.perceptible) {
            return false;
        }
        if (this.recentLock != careRule.recentLock) {
            return false;
        }
        if (this.home != careRule.home) {
            return false;
        }
        if (this.keyguard != careRule.keyguard) {
            return false;
        }
        if (this.inputMethod != careRule.inputMethod) {
            return false;
        }
        if (this.foreground != careRule.foreground) {
            return false;
        }
        if (this.widget != careRule.widget) {
            return false;
        }
        if (this.livePaper != careRule.livePaper) {
            return false;
        }
        if (this.pip != careRule.pip) {
            return false;
        }
        if (this.vpn != careRule.vpn) {
            return false;
        }
        if (this.bluetooth != careRule.bluetooth) {
            return false;
        }
        if (this.appManager != careRule.appManager) {
            return false;
        }
        if (this.persist != careRule.persist) {
            return false;
        }
        if (this.backgroundProtect != careRule.backgroundProtect) {
            return false;
        }
        if (this.foregroundService != careRule.foregroundService) {
            return false;
        }
        if (this.preloadProtect != careRule.preloadProtect) {
            return false;
        }
        if (this.highPriorityCount != careRule.highPriorityCount) {
            return false;
        }
        if (this.task != careRule.task) {
            return false;
        }
        if (this.trash != careRule.trash) {
            return false;
        }
        if (this.toast != careRule.toast) {
            return false;
        }
        if (this.protectedGame != careRule.protectedGame) {
            return false;
        }
        if (!Objects.equals(this.whitelist, careRule.whitelist)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes every field that equals compares except persist. Equal rules agree on all of these
     * fields, so they still get equal hashes. whitelist is hashed by content, so changing that
     * list after the rule is used as a hash key changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.packageName,
                this.filterType,
                this.recentKeepNum,
                this.task,
                this.trash,
                this.toast,
                this.navigating,
                this.downloading,
                this.audio,
                this.perceptible,
                this.appManager,
                this.recentLock,
                this.home,
                this.keyguard,
                this.inputMethod,
                this.foreground,
                this.widget,
                this.livePaper,
                this.pip,
                this.vpn,
                this.bluetooth,
                this.backgroundProtect,
                this.foregroundService,
                this.protectedGame,
                this.preloadProtect,
                this.highPriorityCount,
                this.whitelist);
    }

    /**
     * Puts the package name between # marks, then the settings. whitelist and keepBlackList are
     * not printed.
     */
    @Override
    public String toString() {
        return "[ " +
                "#" + this.packageName + "# " +
                "filter_type=" + this.filterType +
                ", recent_keep_num=" + this.recentKeepNum +
                ", audio=" + this.audio +
                ", navigating=" + this.navigating +
                ", downloading=" + this.downloading +
                ", perceptible=" + this.perceptible +
                ", recent_lock=" + this.recentLock +
                ", home=" + this.home +
                ", keyguard=" + this.keyguard +
                ", inputmethod=" + this.inputMethod +
                ", foreground=" + this.foreground +
                ", widget=" + this.widget +
                ", live_wallpaper=" + this.livePaper +
                ", pip=" + this.pip +
                ", vpn=" + this.vpn +
                ", bt=" + this.bluetooth +
                ", app_manger=" + this.appManager +
                ", persist=" + this.persist +
                ", background_protect=" + this.backgroundProtect +
                ", foreground_service=" + this.foregroundService +
                ", protected_game" + this.protectedGame +
                ", preload_protect=" + this.preloadProtect +
                ", high_priority_count=" + this.highPriorityCount +
                ", task=" + this.task +
                ", trash=" + this.trash +
                ", toast=" + this.toast +
                "]";
    }

    /**
     * Private, so only Builder.build creates rules.
     */
    private CareRule() {
    }

    /**
     * Collects settings through chained setters, each returning this, except setWhitelist and
     * addWhitelistEntry, which return void. Each build call stamps the current values onto a new
     * CareRule, so one builder can produce several rules.
     */
    public static class Builder {
        private String packageName = null;
        private int filterType = 0;
        private int recentKeepNum = 0;
        private boolean task = false;
        private boolean trash = false;
        private boolean toast = false;
        private boolean navigating = true;
        private boolean downloading = true;
        private boolean audio = true;
        private boolean perceptible = true;
        private boolean appManager = true;
        private boolean persist = true;
        private boolean recentLock = true;
        private boolean home = true;
        private boolean keyguard = true;
        private boolean inputMethod = true;
        private boolean foreground = true;
        private boolean widget = true;
        private boolean livePaper = true;
        private boolean pip = true;
        private boolean vpn = true;
        private boolean bluetooth = true;
        private boolean backgroundProtect = true;
        private boolean foregroundService = true;
        private boolean protectedGame = false;
        private boolean preloadProtect = true;
        private int highPriorityCount = 0;
        /**
         * Null until setWhitelist supplies a list. addWhitelistEntry does nothing while it is
         * null.
         */
        private List<String> whitelist = null;

        /**
         * whitelist is copied by reference, so the rule and the builder share one list, and later
         * addWhitelistEntry calls show up in rules already built. keepBlackList has no builder
         * field, so built rules keep it false.
         */
        private void copyTo(CareRule careRule) {
            careRule.packageName = this.packageName;
            careRule.filterType = this.filterType;
            careRule.recentKeepNum = this.recentKeepNum;
            careRule.audio = this.audio;
            careRule.downloading = this.downloading;
            careRule.navigating = this.navigating;
            careRule.perceptible = this.perceptible;
            careRule.recentLock = this.recentLock;
            careRule.home = this.home;
            careRule.foreground = this.foreground;
            careRule.widget = this.widget;
            careRule.livePaper = this.livePaper;
            careRule.pip = this.pip;
            careRule.vpn = this.vpn;
            careRule.inputMethod = this.inputMethod;
            careRule.bluetooth = this.bluetooth;
            careRule.task = this.task;
            careRule.trash = this.trash;
            careRule.toast = this.toast;
            careRule.appManager = this.appManager;
            careRule.persist = this.persist;
            careRule.keyguard = this.keyguard;
            careRule.whitelist = this.whitelist;
            careRule.backgroundProtect = this.backgroundProtect;
            careRule.foregroundService = this.foregroundService;
            careRule.protectedGame = this.protectedGame;
            careRule.preloadProtect = this.preloadProtect;
            careRule.highPriorityCount = this.highPriorityCount;
        }

        public Builder setProtectedGame(boolean z10) {
            this.protectedGame = z10;
            return this;
        }

        /**
         * There is no range check: any int, including a negative one, is stored and later returned
         * by getRecentKeepNum.
         */
        public Builder setRecentKeepNum(int i10) {
            this.recentKeepNum = i10;
            return this;
        }

        public Builder setRecentLock(boolean z10) {
            this.recentLock = z10;
            return this;
        }

        public Builder setVpn(boolean z10) {
            this.vpn = z10;
            return this;
        }

        public Builder setWidget(boolean z10) {
            this.widget = z10;
            return this;
        }

        /**
         * Appends a non-empty name once and ignores repeats. It does nothing for null or empty
         * input or while no list has been set. The list must support add, because an unmodifiable
         * list throws UnsupportedOperationException here.
         */
        public void addWhitelistEntry(String str) {
            if (!TextUtils.isEmpty(str)) {
                List<String> list = this.whitelist;
                if (list != null) {
                    if (!list.contains(str)) {
                        this.whitelist.add(str);
                    }
                }
            }
        }

        /**
         * Each call builds a new rule from the builder's current values. Later setter calls do not
         * reach it, except through the shared whitelist list.
         */
        public CareRule build() {
            CareRule careRule = new CareRule();
            copyTo(careRule);
            return careRule;
        }

        public Builder setTrash(boolean z10) {
            this.trash = z10;
            return this;
        }

        public Builder setTask(boolean z10) {
            this.task = z10;
            return this;
        }

        public Builder setToast(boolean z10) {
            this.toast = z10;
            return this;
        }

        /**
         * Stores the caller's list itself, with no copy. Later changes made through the caller or
         * through addWhitelistEntry reach every rule built from this builder after this call.
         */
        public void setWhitelist(List<String> list) {
            this.whitelist = list;
        }

        public Builder setPackageName(String str) {
            this.packageName = str;
            return this;
        }

        public Builder setAppManager(boolean z10) {
            this.appManager = z10;
            return this;
        }

        /**
         * Stored as given, with no check on the value.
         */
        public Builder setFilterType(int i10) {
            this.filterType = i10;
            return this;
        }

        public Builder setAudio(boolean z10) {
            this.audio = z10;
            return this;
        }

        public Builder setBackgroundProtect(boolean z10) {
            this.backgroundProtect = z10;
            return this;
        }

        public Builder setBluetooth(boolean z10) {
            this.bluetooth = z10;
            return this;
        }

        public Builder setDownloading(boolean z10) {
            this.downloading = z10;
            return this;
        }

        public Builder setForeground(boolean z10) {
            this.foreground = z10;
            return this;
        }

        public Builder setForegroundService(boolean z10) {
            this.foregroundService = z10;
            return this;
        }

        /**
         * Stored as given, with no range check, and compared and hashed like the other settings.
         */
        public Builder setHighPriorityCount(int i10) {
            this.highPriorityCount = i10;
            return this;
        }

        public Builder setHome(boolean z10) {
            this.home = z10;
            return this;
        }

        public Builder setInputMethod(boolean z10) {
            this.inputMethod = z10;
            return this;
        }

        public Builder setKeyguard(boolean z10) {
            this.keyguard = z10;
            return this;
        }

        public Builder setLivePaper(boolean z10) {
            this.livePaper = z10;
            return this;
        }

        public Builder setNavigating(boolean z10) {
            this.navigating = z10;
            return this;
        }

        public Builder setPerceptible(boolean z10) {
            this.perceptible = z10;
            return this;
        }

        public Builder setPersist(boolean z10) {
            this.persist = z10;
            return this;
        }

        public Builder setPip(boolean z10) {
            this.pip = z10;
            return this;
        }

        public Builder setPreloadProtect(boolean z10) {
            this.preloadProtect = z10;
            return this;
        }
    }
}
