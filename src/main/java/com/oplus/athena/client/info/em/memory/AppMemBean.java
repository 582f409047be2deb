/*
 * Gson-mapped trio under the keys pkg, version and mem. The MemEntry constructor fills pkg from
 * procName and version from label and leaves mem null, so toString prints, e.g., "p/v/null".
 */
package com.oplus.athena.client.info.em.memory;

import app.memory2.MemEntry;

import com.google.gson.annotations.SerializedName;

public class AppMemBean {
    @SerializedName("pkg")
    public String pkg;
    @SerializedName("version")
    public String version;
    @SerializedName("mem")
    public String mem;

    public AppMemBean() {
    }

    @Override
    public String toString() {
        return pkg + "/" + version + "/" + mem;
    }

    public AppMemBean(MemEntry mInfo) {
        pkg = mInfo.procName;
        version = mInfo.label;
    }
}
