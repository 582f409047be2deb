/*
 * Carries a process name; create and the four-argument constructor store only proc, and the
 * no-argument one leaves it null.
 */
package app.athena.db;

public class ExitRecord {
    public ExitRecord() {}

    public static ExitRecord create(String pkg, long time, String proc, int pid) {
        return new ExitRecord(pkg, time, proc, pid);
    }

    public ExitRecord(String pkg, long time, String proc, int pid) {
        this.processName = proc;
    }

    public String processName;
}
