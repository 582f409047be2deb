/*
 * Forwards a named method call with a Bundle to the content provider at AlrivioUris.authorityUri,
 * and returns 0 on success or 1 when context or extras is null or the call throws.
 */
package alrivio;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class AlrivioSender {


    public static int callProvider(Context context, String methodName, Bundle extras) {
        if (extras != null && context != null) {
            try {
                Uri uri = AlrivioUris.authorityUri;
                String arg = "";
                // The Bundle the provider returns is ignored; only whether call() throws decides
                // the result.
                context.getContentResolver().call(uri, methodName, arg, extras);
                return 0;
            } catch (Exception e) {
                Log.e("AlrivioSDK", "execute has error = " + e.getMessage());
                return 1;
            }
        } else {
            Log.e("AlrivioSDK", " execute has error!");
            return 1;
        }
    }


}
