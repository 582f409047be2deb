/*
 * Pairs a package name with a uid, plus a user id derived from the uid by
 * NativeMethodWrapper.getUserId at construction. All fields are final. Equality and hashing use
 * the package name, uid and rawUid, but not userId.
 */
package process.info;

import com.android.internal.util.Preconditions;

import app.helper.NativeMethodWrapper;

import java.util.Objects;

/**
 * APP包名与uid信息
 */
public class AppCareInfo {
    /**
     * 包名
     */
    protected final String packageName;

    /**
     * uid
     */
    protected final int uid;

    /**
     * 原始的uid
     */
    protected final int rawUid;

    /**
     * 用户的userId
     */
    protected final int userId;

    /**
     * Preconditions throws on a null or empty package name. This constructor sets rawUid to the
     * same value as uid.
     */
    public AppCareInfo(String packageName, int uid) {
        this.packageName = Preconditions.checkStringNotEmpty(packageName, "packageName cannot be empty");
        this.uid = uid;
        this.rawUid = uid;
        this.userId = NativeMethodWrapper.getUserId(uid);
    }

    public static AppCareInfo of(String packageName, int uid) {
        return new AppCareInfo(packageName, uid);
    }

    /**
     * Get PackageName.
     *
     * @return the PackageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Get raw uid.
     *
     * @return the raw uid
     */
    public int getRawUid() {
        return rawUid;
    }

    /**
     * Get uid.
     *
     * @return uid
     */
    public int getUid() {
        return uid;
    }

    /**
     * Get userId
     *
     * @return userId
     */
    public int getUserId() {
        return userId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals an AppCareInfo, even when
        // their fields match.
        if (obj.getClass() != getClass()) {
            return false;
        }

        AppCareInfo that = (AppCareInfo) obj;
        return this.packageName.equals(that.packageName)
                && this.uid == that.uid
                && this.rawUid == that.rawUid;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike.
        return Objects.hash(packageName, uid, rawUid);
    }

    @Override
    public String toString() {
        return "packageName:" + packageName + ", uid:" + uid + ", userId:" + userId;
    }
}
