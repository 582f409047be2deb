// Stand-in for the vendor OpenID SDK's cached value: a value and the time (ms) it expires.
package idsupport;

public class TimedValue {
    public final String value;
    public final long expiresAt;

    public TimedValue(String value, long expiresAt) {
        this.value = value;
        this.expiresAt = expiresAt;
    }
}
