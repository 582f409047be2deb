// Stand-in for the performance HAL's OsvelteVersionRet parcelable: a plain value.
package vendor.oplus.hardware.performance;

public class OsvelteVersionRet {
    public int status;
    public int major;
    public int minor;
}
