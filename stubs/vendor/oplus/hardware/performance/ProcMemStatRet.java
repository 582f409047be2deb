// Stand-in for the performance HAL's ProcMemStatRet parcelable (a status and a list of ProcMemStat): a plain value.
package vendor.oplus.hardware.performance;

public class ProcMemStatRet {
    public int status;
    public ProcMemStat[] arr_ms;
}
