// Stand-in for the vendor OpenID SDK's IdCollector: there is no ID service here, so a collect call
// adds nothing to what the provider has already cached.
package app.ids;

import android.content.Context;

import java.util.List;

public class IdCollector {
    public static class Holder {
        public static final IdCollector instance = new IdCollector();
    }

    public void collect(Context context, List<String> idList, boolean isInternal) {
    }
}
