/*
 * Carries a flat set of numeric and boolean settings for dumping and leak debugging, all
 * defaulting to zero or false. A nested Builder gathers values through chained setters and copies
 * them into a new instance on build(). Values move one way: setters write Builder fields, build()
 * creates a DebuggerConfig, and copyTo transfers each field, after which the Builder and the
 * config share nothing. Fields of the built config stay public and mutable, so any holder can
 * still change them. dump() renders the whole set through toString(), decoding the leak-type bit
 * sets with BaseDebugger's flag formatters.
 */
package app.elnelor;

import java.io.PrintWriter;

import elbelia.debugger.BaseDebugger;

/**
 * Plain value holder with no validation: any int or long, including zero or negative, is stored as
 * given, and the code that reads it decides what each value means.
 */
public class DebuggerConfig {

    /**
     * The explicit zero and false initializers match the Builder constructor's defaults, so new
     * DebuggerConfig() and a build() from an untouched Builder give the same field values.
     */
    public boolean canDumpLogcat = false;
    public boolean canDumpWxlog = false;
    public boolean dumpWhenScreenOn = false;

    /**
     * Six dump kinds (Hprof, Smaps, Ion, Malloc, VMalloc, GPU) each carry a triple of ints: a wait
     * time or timeout, a CheckSizeInv and a MinSameSizeCount. Hprof alone names its first one
     * WaitTime rather than WaitTimeout, which matters when matching setter names.
     */
    public int dumpHprofWaitTime = 0;
    public int dumpHprofCheckSizeInv = 0;
    public int dumpHprofMinSameSizeCount = 0;
    public int dumpSmapsWaitTimeout = 0;
    public int dumpSmapsCheckSizeInv = 0;
    public int dumpSmapsMinSameSizeCount = 0;
    public int dumpIonWaitTimeout = 0;
    public int dumpIonCheckSizeInv = 0;
    public int dumpIonMinSameSizeCount = 0;
    public int dumpMallocWaitTimeout = 0;
    public int dumpMallocCheckSizeInv = 0;
    public int dumpMallocMinSameSizeCount = 0;
    public int dumpVMallocWaitTimeout = 0;
    public int dumpVMallocCheckSizeInv = 0;
    public int dumpVMallocMinSameSizeCount = 0;
    public int dumpGPUWaitTimeout = 0;
    public int dumpGPUCheckSizeInv = 0;
    public int dumpGPUMinSameSizeCount = 0;

    /**
     * These two are long while the per-kind dump values above are int; the Builder setters take
     * matching types, so widening or narrowing a field means changing its setter signature too.
     */
    public long dumpWakeLockTimeout = 0L;
    public long dumpAlarmDelayMillis = 0L;

    /**
     * Proc and kernel pairs mirror each other: a long duration in millis and an int memory delta,
     * each copied unchanged by copyTo.
     */
    public long minProcMallocDebugDurationMillis = 0L;
    public int minProcMallocDebugMemDelta = 0;
    public long minKernelMallocDebugDurationMillis = 0L;
    public int minKernelMallocDebugMemDelta = 0;

    /**
     * Batch sizes are plain ints with no lower bound here, so a zero from an untouched Builder
     * reaches consumers as is.
     */
    public int debugProcBatchOneTime = 0;
    public int debugProcBatchForOnePackage = 0;
    public int debugKernelBatchOneTime = 0;

    /**
     * Leak types are stored as long, but toString() casts them to int before decoding, so only the
     * low 32 bits show up in dump output.
     */
    public long dumpProcLeakType = 0L;
    public long dumpKernelLeakType = 0L;

    /**
     * Names ending in Millis or Hours carry their unit; the other timing fields (Time, Timeout,
     * Delay, Cycle, Inv) state none, so their units are fixed by the code that reads them.
     */
    public long abnormalMonitorDelayTime = 0L;
    public long raiseOlcExceptionMinInv = 0L;

    public int dumpDoneMessageDelay = 0;
    public int minDumpInvHours = 0;

    public long debugCheckCycle = 0L;
    public long frozenWhiteListTimeout = 0L;
    public int frozenWhiteListTimeoutRepeatCount = 0;

    /**
     * Writes the toString() text followed by a blank line so consecutive dumps stay separated; a
     * null writer makes the call a silent no-op rather than throwing.
     */
    public void dump(PrintWriter writer) {
        if (writer == null) {
            return;
        }
        writer.println(this);
        writer.println();
    }

    @Override
    public String toString() {
        // Builds a single line of name=value pairs in an order that differs from the field
        // declarations. It is headed by a label that is not the class name, so searching dump
        // output for DebuggerConfig will not match. The three leak-type entries are decoded into
        // flag text by BaseDebugger, and dumpProcLeakType is fed to two decoders, one for proc
        // leak flags and one for native-heap flags, so both readings of the same bits appear.
        return "EmDebuggerConfig {" +
                ", dumpDoneMessageDelay=" + this.dumpDoneMessageDelay +
                ", minDumpInvHours=" + this.minDumpInvHours +
                ", debugCheckCycle=" + this.debugCheckCycle +
                ", frozenWhiteListTimeout" + this.frozenWhiteListTimeout +
                ", frozenWhiteListTimeoutRepeatCount" + this.frozenWhiteListTimeoutRepeatCount +
                ", dumpWakeLockTimeout=" + this.dumpWakeLockTimeout +
                ", dumpHprofWaitTime=" + this.dumpHprofWaitTime +
                ", dumpHprofCheckSizeInv=" + this.dumpHprofCheckSizeInv +
                ", dumpHprofMinSameSizeCount=" + this.dumpHprofMinSameSizeCount +
                ", dumpSmapsWaitTimeout=" + this.dumpSmapsWaitTimeout +
                ", dumpIonWaitTimeout=" + this.dumpIonWaitTimeout +
                ", dumpIonCheckSizeInv=" + this.dumpIonCheckSizeInv +
                ", dumpIonMinSameSizeCount=" + this.dumpIonMinSameSizeCount +
                ", dumpMallocWaitTimeout=" + this.dumpMallocWaitTimeout +
                ", dumpMallocCheckSizeInv=" + this.dumpMallocCheckSizeInv +
                ", dumpMallocMinSameSizeCount=" + this.dumpMallocMinSameSizeCount +
                ", dumpVMallocWaitTimeout=" + this.dumpVMallocWaitTimeout +
                ", dumpVMallocCheckSizeInv=" + this.dumpVMallocCheckSizeInv +
                ", dumpVMallocMinSameSizeCount=" + this.dumpVMallocMinSameSizeCount +
                ", dumpGPUWaitTimeout=" + this.dumpGPUWaitTimeout +
                ", dumpGPUCheckSizeInv=" + this.dumpGPUCheckSizeInv +
                ", dumpGPUMinSameSizeCount=" + this.dumpGPUMinSameSizeCount +
                ", dumpSmapsCheckSizeInv=" + this.dumpSmapsCheckSizeInv +
                ", dumpSmapsMinSameSizeCount=" + this.dumpSmapsMinSameSizeCount +
                ", dumpAlarmDelayMillis=" + this.dumpAlarmDelayMillis +
                ", minProcMallocDebugDurationMillis=" + this.minProcMallocDebugDurationMillis +
                ", minProcMallocDebugMemDelta=" + this.minProcMallocDebugMemDelta +
                ", minKernelMallocDebugDurationMillis=" + this.minKernelMallocDebugDurationMillis +
                ", minKernelMallocDebugMemDelta=" + this.minKernelMallocDebugMemDelta +
                ", debugProcBatchOneTime=" + this.debugProcBatchOneTime +
                ", debugProcBatchForOnePackage=" + this.debugProcBatchForOnePackage +
                ", debugKernelBatchOneTime=" + this.debugKernelBatchOneTime +
                ", abnormalMonitorDelayTime=" + this.abnormalMonitorDelayTime +
                ", raiseOlcExceptionMinInv=" + this.raiseOlcExceptionMinInv +
                ", enableDumpProcLeakType=" + BaseDebugger.procLeakFlagsToString((int) this.dumpProcLeakType) +
                ", enableDebugProcLeakType=" + BaseDebugger.nativeHeapLeakFlagsToString((int) this.dumpProcLeakType) +
                ", enableDumpKernelLeakType=" + BaseDebugger.kernelLeakFlagsToString((int) this.dumpKernelLeakType) +
                ", canDumpLogcat=" + this.canDumpLogcat +
                ", canDumpWxlog=" + this.canDumpWxlog +
                ", dumpWhenScreenOn=" + this.dumpWhenScreenOn +
                "}";
    }

    /**
     * Mutable accumulator: each setter overwrites one field and returns this, so calls can be
     * chained in any order and a repeated call keeps the last value. The same Builder may call
     * build() more than once; each call snapshots the current values into a new config, so later
     * setter calls never reach configs already built.
     */
    public static class Builder {
        private long dumpWakeLockTimeout;
        private int dumpDoneMessageDelay;
        private int minDumpInvHours;
        private long debugCheckCycle;
        private int dumpHprofWaitTime;
        private int dumpHprofCheckSizeInv;
        private int dumpHprofMinSameSizeCount;
        private int dumpSmapsWaitTimeout;
        private int dumpSmapsCheckSizeInv;
        private int dumpSmapsMinSameSizeCount;
        private int dumpIonWaitTimeout;
        private int dumpIonCheckSizeInv;
        private int dumpIonMinSameSizeCount;
        private int dumpMallocWaitTimeout;
        private int dumpMallocCheckSizeInv;
        private int dumpMallocMinSameSizeCount;
        private int dumpVMallocWaitTimeout;
        private int dumpVMallocCheckSizeInv;
        private int dumpVMallocMinSameSizeCount;
        private int dumpGPUWaitTimeout;
        private int dumpGPUCheckSizeInv;
        private int dumpGPUMinSameSizeCount;
        private long dumpAlarmDelayMillis;
        private long minProcMallocDebugDurationMillis;
        private int minProcMallocDebugMemDelta;
        private long minKernelMallocDebugDurationMillis;
        private int minKernelMallocDebugMemDelta;
        private int debugProcBatchOneTime;
        private int debugProcBatchForOnePackage;
        private int debugKernelBatchOneTime;
        private long dumpProcLeakType;
        private long dumpKernelLeakType;
        private long abnormalMonitorDelayTime;
        private long raiseOlcExceptionMinInv;
        private long frozenWhiteListTimeout;
        private int frozenWhiteListTimeoutRepeatCount;
        private boolean canDumpLogcat;
        private boolean canDumpWxlog;
        private boolean dumpWhenScreenOn;
        private boolean defaultDumpEnabled;

        /**
         * Sets every field explicitly to the same zero or false defaults DebuggerConfig declares,
         * so calling only the setters you need leaves all others at those defaults.
         */
        public Builder() {
            this.dumpWakeLockTimeout = 0L;
            this.dumpDoneMessageDelay = 0;
            this.minDumpInvHours = 0;
            this.debugCheckCycle = 0L;
            this.dumpHprofWaitTime = 0;
            this.dumpHprofCheckSizeInv = 0;
            this.dumpHprofMinSameSizeCount = 0;
            this.dumpSmapsWaitTimeout = 0;
            this.dumpSmapsCheckSizeInv = 0;
            this.dumpSmapsMinSameSizeCount = 0;
            this.dumpIonWaitTimeout = 0;
            this.dumpIonCheckSizeInv = 0;
            this.dumpIonMinSameSizeCount = 0;
            this.dumpMallocWaitTimeout = 0;
            this.dumpMallocCheckSizeInv = 0;
            this.dumpMallocMinSameSizeCount = 0;
            this.dumpVMallocWaitTimeout = 0;
            this.dumpVMallocCheckSizeInv = 0;
            this.dumpVMallocMinSameSizeCount = 0;
            this.dumpGPUWaitTimeout = 0;
            this.dumpGPUCheckSizeInv = 0;
            this.dumpGPUMinSameSizeCount = 0;
            this.dumpAlarmDelayMillis = 0L;
            this.minProcMallocDebugDurationMillis = 0L;
            this.minProcMallocDebugMemDelta = 0;
            this.minKernelMallocDebugDurationMillis = 0L;
            this.minKernelMallocDebugMemDelta = 0;
            this.debugProcBatchOneTime = 0;
            this.debugProcBatchForOnePackage = 0;
            this.debugKernelBatchOneTime = 0;
            this.dumpProcLeakType = 0L;
            this.dumpKernelLeakType = 0L;
            this.abnormalMonitorDelayTime = 0L;
            this.raiseOlcExceptionMinInv = 0L;
            this.frozenWhiteListTimeout = 0L;
            this.frozenWhiteListTimeoutRepeatCount = 0;
            this.canDumpLogcat = false;
            this.canDumpWxlog = false;
            this.dumpWhenScreenOn = false;
            this.defaultDumpEnabled = true;
        }

        /**
         * Like every setter in this Builder, stores the argument with no range check and returns
         * this; a negative or zero value passes straight through to the built config.
         */
        public Builder setAbnormalMonitorDelayTime(long j) {
            this.abnormalMonitorDelayTime = j;
            return this;
        }

        /**
         * The three boolean switches default to false, so a config built without calling these
         * setters keeps canDumpLogcat, canDumpWxlog and dumpWhenScreenOn false.
         */
        public Builder setCanDumpLogcat(boolean z) {
            this.canDumpLogcat = z;
            return this;
        }

        public Builder setCanDumpWxlog(boolean z) {
            this.canDumpWxlog = z;
            return this;
        }

        public Builder setDebugCheckCycle(long j) {
            this.debugCheckCycle = j;
            return this;
        }

        public Builder setDebugKernelBatchOneTime(int i) {
            this.debugKernelBatchOneTime = i;
            return this;
        }

        public Builder setDebugProcBatchForOnePackage(int i) {
            this.debugProcBatchForOnePackage = i;
            return this;
        }

        public Builder setDebugProcBatchOneTime(int i) {
            this.debugProcBatchOneTime = i;
            return this;
        }

        public Builder setDumpAlarmDelayMillis(long j) {
            this.dumpAlarmDelayMillis = j;
            return this;
        }

        public Builder setDumpDoneMessageDelay(int i) {
            this.dumpDoneMessageDelay = i;
            return this;
        }

        /**
         * Setters are grouped by dump kind; each kind's three values are independent, so setting
         * one of a triple leaves the other two at zero.
         */
        public Builder setDumpGPUCheckSizeInv(int i) {
            this.dumpGPUCheckSizeInv = i;
            return this;
        }

        public Builder setDumpGPUMinSameSizeCount(int i) {
            this.dumpGPUMinSameSizeCount = i;
            return this;
        }

        public Builder setDumpGPUWaitTimeout(int i) {
            this.dumpGPUWaitTimeout = i;
            return this;
        }

        public Builder setDumpHprofCheckSizeInv(int i) {
            this.dumpHprofCheckSizeInv = i;
            return this;
        }

        public Builder setDumpHprofMinSameSizeCount(int i) {
            this.dumpHprofMinSameSizeCount = i;
            return this;
        }

        public Builder setDumpHprofWaitTime(int i) {
            this.dumpHprofWaitTime = i;
            return this;
        }

        public Builder setDumpIonCheckSizeInv(int i) {
            this.dumpIonCheckSizeInv = i;
            return this;
        }

        public Builder setDumpIonMinSameSizeCount(int i) {
            this.dumpIonMinSameSizeCount = i;
            return this;
        }

        public Builder setDumpIonWaitTimeout(int i) {
            this.dumpIonWaitTimeout = i;
            return this;
        }

        public Builder setDumpMallocCheckSizeInv(int i) {
            this.dumpMallocCheckSizeInv = i;
            return this;
        }

        public Builder setDumpMallocMinSameSizeCount(int i) {
            this.dumpMallocMinSameSizeCount = i;
            return this;
        }

        public Builder setDumpMallocWaitTimeout(int i) {
            this.dumpMallocWaitTimeout = i;
            return this;
        }

        /**
         * Takes a long bit set, but only its low 32 bits survive the int cast when toString()
         * decodes it with kernelLeakFlagsToString.
         */
        public Builder setDumpKernelLeakType(long j) {
            this.dumpKernelLeakType = j;
            return this;
        }

        /**
         * The same long-to-int narrowing applies at print time, and this one value is decoded
         * twice in toString(), by procLeakFlagsToString and by nativeHeapLeakFlagsToString.
         */
        public Builder setDumpProcLeakType(long j) {
            this.dumpProcLeakType = j;
            return this;
        }

        public Builder setDumpSmapsCheckSizeInv(int i) {
            this.dumpSmapsCheckSizeInv = i;
            return this;
        }

        public Builder setDumpSmapsMinSameSizeCount(int i) {
            this.dumpSmapsMinSameSizeCount = i;
            return this;
        }

        public Builder setDumpSmapsWaitTimeout(int i) {
            this.dumpSmapsWaitTimeout = i;
            return this;
        }

        public Builder setDumpVMallocCheckSizeInv(int i) {
            this.dumpVMallocCheckSizeInv = i;
            return this;
        }

        public Builder setDumpVMallocMinSameSizeCount(int i) {
            this.dumpVMallocMinSameSizeCount = i;
            return this;
        }

        public Builder setDumpVMallocWaitTimeout(int i) {
            this.dumpVMallocWaitTimeout = i;
            return this;
        }

        public Builder setDumpWakeLockTimeout(long j) {
            this.dumpWakeLockTimeout = j;
            return this;
        }

        public Builder setDumpWhenScreenOn(boolean z) {
            this.dumpWhenScreenOn = z;
            return this;
        }

        public Builder setFrozenWhiteListTimeout(long j) {
            this.frozenWhiteListTimeout = j;
            return this;
        }

        public Builder setFrozenWhiteListTimeoutRepeatCount(int i) {
            this.frozenWhiteListTimeoutRepeatCount = i;
            return this;
        }

        /**
         * Stored as int hours; nothing keeps it positive, so the zero default passes through when
         * this setter is never called.
         */
        public Builder setMinDumpInvHours(int i) {
            this.minDumpInvHours = i;
            return this;
        }

        public Builder setMinKernelMallocDebugDurationMillis(long j) {
            this.minKernelMallocDebugDurationMillis = j;
            return this;
        }

        public Builder setMinKernelMallocDebugMemDelta(int i) {
            this.minKernelMallocDebugMemDelta = i;
            return this;
        }

        public Builder setMinProcMallocDebugDurationMillis(long j) {
            this.minProcMallocDebugDurationMillis = j;
            return this;
        }

        public Builder setMinProcMallocDebugMemDelta(int i) {
            this.minProcMallocDebugMemDelta = i;
            return this;
        }

        public Builder setRaiseOlcExceptionMinInv(long j) {
            this.raiseOlcExceptionMinInv = j;
            return this;
        }

        /**
         * Returns a fresh instance on each call, never one shared with an earlier call, so callers
         * may modify the result without affecting other configs from this Builder.
         */
        public DebuggerConfig build() {
            DebuggerConfig config = new DebuggerConfig();
            copyTo(config);
            return config;
        }

        /**
         * Copies each Builder field into the matching public field. A field added to
         * DebuggerConfig needs a Builder field, a setter and a line here, or built configs leave
         * it at its zero or false default.
         */
        private void copyTo(DebuggerConfig config) {
            config.dumpDoneMessageDelay = this.dumpDoneMessageDelay;
            config.minDumpInvHours = this.minDumpInvHours;
            config.debugCheckCycle = this.debugCheckCycle;
            config.frozenWhiteListTimeout = this.frozenWhiteListTimeout;
            config.frozenWhiteListTimeoutRepeatCount = this.frozenWhiteListTimeoutRepeatCount;
            config.dumpHprofWaitTime = this.dumpHprofWaitTime;
            config.dumpHprofCheckSizeInv = this.dumpHprofCheckSizeInv;
            config.dumpHprofMinSameSizeCount = this.dumpHprofMinSameSizeCount;
            config.dumpSmapsWaitTimeout = this.dumpSmapsWaitTimeout;
            config.dumpSmapsCheckSizeInv = this.dumpSmapsCheckSizeInv;
            config.dumpSmapsMinSameSizeCount = this.dumpSmapsMinSameSizeCount;
            config.dumpIonWaitTimeout = this.dumpIonWaitTimeout;
            config.dumpIonCheckSizeInv = this.dumpIonCheckSizeInv;
            config.dumpIonMinSameSizeCount = this.dumpIonMinSameSizeCount;
            config.dumpMallocWaitTimeout = this.dumpMallocWaitTimeout;
            config.dumpMallocCheckSizeInv = this.dumpMallocCheckSizeInv;
            config.dumpMallocMinSameSizeCount = this.dumpMallocMinSameSizeCount;
            config.dumpVMallocWaitTimeout = this.dumpVMallocWaitTimeout;
            config.dumpVMallocCheckSizeInv = this.dumpVMallocCheckSizeInv;
            config.dumpVMallocMinSameSizeCount = this.dumpVMallocMinSameSizeCount;
            config.dumpGPUWaitTimeout = this.dumpGPUWaitTimeout;
            config.dumpGPUCheckSizeInv = this.dumpGPUCheckSizeInv;
            config.dumpGPUMinSameSizeCount = this.dumpGPUMinSameSizeCount;
            config.dumpWakeLockTimeout = this.dumpWakeLockTimeout;
            config.dumpAlarmDelayMillis = this.dumpAlarmDelayMillis;
            config.minProcMallocDebugDurationMillis = this.minProcMallocDebugDurationMillis;
            config.minProcMallocDebugMemDelta = this.minProcMallocDebugMemDelta;
            config.minKernelMallocDebugDurationMillis = this.minKernelMallocDebugDurationMillis;
            config.minKernelMallocDebugMemDelta = this.minKernelMallocDebugMemDelta;
            config.debugKernelBatchOneTime = this.debugKernelBatchOneTime;
            config.debugProcBatchOneTime = this.debugProcBatchOneTime;
            config.debugProcBatchForOnePackage = this.debugProcBatchForOnePackage;
            config.dumpProcLeakType = this.dumpProcLeakType;
            config.dumpKernelLeakType = this.dumpKernelLeakType;
            config.abnormalMonitorDelayTime = this.abnormalMonitorDelayTime;
            config.raiseOlcExceptionMinInv = this.raiseOlcExceptionMinInv;
            config.canDumpLogcat = this.canDumpLogcat;
            config.canDumpWxlog = this.canDumpWxlog;
            config.dumpWhenScreenOn = this.dumpWhenScreenOn;
        }
    }
}
