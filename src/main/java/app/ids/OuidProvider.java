/*
 * Singleton provider that seeds default cache entries for OUID and OUID_STATUS, each with an
 * expiry time, before handing the remaining requested keys to IdCollector. Seeded keys are removed
 * from the request list, so the collector never sees them.
 */
package app.ids;

import android.content.Context;

import java.util.List;

import idbase.IdProviderBase;
import idsupport.IdConfig;
import idsupport.TimedValue;

public class OuidProvider extends IdProviderBase {
    public static OuidProvider instance;

    /**
     * Created on first call; the class lock is taken only while the instance is still null.
     */
    public static OuidProvider getInstance() {
        if (instance == null) {
            synchronized (OuidProvider.class) {
                if (instance == null) {
                    instance = new OuidProvider();
                }
            }
        }
        return instance;
    }

    @Override
    public void collect(Context context, List<String> idList, boolean isInternal) {
        putIfListed(idList, "OUID", "");
        putIfListed(idList, "OUID_STATUS", "FALSE");
        IdCollector.Holder.instance.collect(context, idList, isInternal);
    }

    /**
     * Mutates the caller's list: a listed key is cached with expiry now plus
     * IdConfig.getDelay(key) and then removed; an unlisted key leaves both the cache and the list
     * unchanged.
     */
    public final void putIfListed(List<String> idList, String key, String defaultValue) {
        if (idList.contains(key)) {
            cache.put(key, new TimedValue(defaultValue, System.currentTimeMillis() + IdConfig.getDelay(key)));
            idList.remove(key);
        }
    }
}
