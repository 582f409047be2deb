// Stand-in for the vendor OpenID SDK's IdConfig: answers from the id lists and delays it is given;
// an id with no list has no ID service behind it (code 1001, as IdHelper logs it).
package idsupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdConfig {
    public static final Map<Integer, List<String>> ID_LISTS = new HashMap<>();
    public static final Map<String, Long> DELAYS = new HashMap<>();

    public static int resolveCode(int id) {
        return ID_LISTS.containsKey(id) ? 10000 : 1001;
    }

    public static List<String> getIdList(int id) {
        List<String> list = ID_LISTS.get(id);
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    public static long getDelay(String key) {
        Long delay = DELAYS.get(key);
        return delay != null ? delay : 0L;
    }
}
