/*
 * Holds a named running flag and the reason passed to its latest start or stop; AppExitMonitor
 * checks isRunning to avoid repeated starts or stops, and dump prints both.
 */
package com.oplus.athena.client.action.em.monitor;

import java.io.PrintWriter;

public class StatusTracker {
    String name;
    boolean running = false;
    /**
     * Stays unknown until the first start or stop call.
     */
    String reason = "unknown";

    StatusTracker(String name) {
        this.name = name;
    }

    public void dump(PrintWriter pw) {
        pw.println(name + ": [running]="
                + running + ", [reason]=" + reason);
    }

    public String getReason() {
        return reason;
    }

    public boolean isRunning() {
        return running;
    }

    public void start(String reason) {
        this.running = true;
        this.reason = reason;
    }

    public void stop(String reason) {
        this.running = false;
        this.reason = reason;
    }
}
