/*
 * Unchecked exception carrying only a message, via AndroidRuntimeException.
 */
package app.util2;

import android.util.AndroidRuntimeException;

/**
 * Athena 应用运行时异常
 */
public class AppRuntimeException extends AndroidRuntimeException {
    public AppRuntimeException(String str) {
        super(str);
    }
}
