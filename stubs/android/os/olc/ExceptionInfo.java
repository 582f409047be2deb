// Stand-in for the device's android.os.olc.ExceptionInfo (an exception report for the online log collector): keeps what it is set to.
package android.os.olc;

public class ExceptionInfo {
    public int id;
    public int exceptionLevel;
    public int exceptionType;
    public long atomicLogs;
    public String logParams;

    public void setId(int id) {
        this.id = id;
    }

    public void setExceptionLevel(int level) {
        this.exceptionLevel = level;
    }

    public void setExceptionType(int type) {
        this.exceptionType = type;
    }

    public void setAtomicLogs(long logs) {
        this.atomicLogs = logs;
    }

    public void setLogParmas(String params) {
        this.logParams = params;
    }
}
