package alrivio;

import android.net.Uri;

public class AlrivioUris {
    /**
     * Authority that AlrivioSender passes to every provider call.
     */
    public static final Uri authorityUri = Uri.parse("content://com.oplus.alrivio");

    static {
        Uri.parse("content://com.oplus.alrivio/extra");
    }
}
