// Stand-in for the vendor OpenID SDK's IdProviderBase: fetchMap lets the subclass collect the
// requested ids into the cache, then answers each requested key from the cache.
package idbase;

import android.content.Context;

import idsupport.TimedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class IdProviderBase {
    protected final Map<String, TimedValue> cache = new ConcurrentHashMap<>();

    public abstract void collect(Context context, List<String> idList, boolean isInternal);

    public HashMap<String, String> fetchMap(Context context, List<String> idList) {
        collect(context, new ArrayList<>(idList), false);
        HashMap<String, String> map = new HashMap<>();
        for (String key : idList) {
            TimedValue value = cache.get(key);
            if (value != null) {
                map.put(key, value.value);
            }
        }
        return map;
    }
}
