/*
 * Loads typefaces from a font provider request and reports each outcome as a FontResult, holding
 * either a typeface or a status code. Successful typefaces go into an in-memory cache keyed by
 * request identifier plus the style value i. getFontSync loads on the calling thread when i2 is
 * -1; otherwise it passes the load to the shared executor through RequestExecutor.submitAndWait
 * with i2. getFontAsync runs one load per key on an executor and gives its single result to every
 * callback that asked for that key in the meantime. The pendingRequests map, guarded by lock,
 * merges those concurrent requests: a key is added before its load starts and removed before its
 * listeners are called.
 */
package app.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import android.util.ArrayMap;
import android.util.LruCache;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

class TypefaceLoader {

    /**
     * Outcome of one load: a typeface with status 0, or a null typeface with a nonzero code such
     * as -1 when fetchFonts throws NameNotFoundException, or -3 for a failed build or an
     * interrupted wait.
     */
    static final class FontResult {
        final int statusCode;
        final Typeface typeface;

        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return this.statusCode == 0;
        }

        @SuppressLint("WrongConstant")
        FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = 0;
        }

        FontResult(int i) {
            this.typeface = null;
            this.statusCode = i;
        }
    }

    /**
     * Holds at most 16 typefaces; putting a 17th key evicts the least recently used entry.
     */
    static final LruCache<String, Typeface> cache = new LruCache<>(16);
    /**
     * Used by getFontAsync when no executor is passed, and by every waiting path of getFontSync.
     */
    private static final ExecutorService executor = RequestExecutor.createExecutor("fonts-androidx", 10, 10000);
    static final Object lock = new Object();
    /**
     * Maps a key to the callbacks waiting on its running load; read and changed only while holding
     * lock.
     */
    static final ArrayMap<String, ArrayList<Consumer<FontResult>>> pendingRequests = new ArrayMap<>();

    /**
     * Requests with the same identifier and i share one cache entry, e.g. identifier x with i 1
     * gives the key x-1.
     */
    private static String createKey(FontRequest request, int i) {
        return request.getIdentifier() + "-" + i;
    }

    @SuppressLint("WrongConstant")
    private static int getStatusCode(FontsContractCompat.FontFamilyResult familyResult) {
        if (familyResult.getStatusCode() != 0) {
            return familyResult.getStatusCode() != 1 ? -3 : -2;
        }
        FontsContractCompat.FontInfo[] fontArr = familyResult.getFonts();
        if (fontArr == null || fontArr.length == 0) {
            return 1;
        }
        for (FontsContractCompat.FontInfo fontInfo : fontArr) {
            int resultCode = fontInfo.getResultCode();
            if (resultCode != 0) {
                return resultCode < 0 ? -3 : resultCode;
            }
        }
        return 0;
    }

    /**
     * Checks the cache again because another load may have filled it after the caller checked.
     * Only successful typefaces are stored, so a failed key is fetched again on its next request.
     */
    static FontResult loadFont(String key, Context context, FontRequest request, int i) {
        Typeface cached = cache.get(key);
        if (cached != null) {
            return new FontResult(cached);
        }
        FontsContractCompat.FontFamilyResult familyResult;
        try {
            familyResult = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException unused) {
            return new FontResult(-1);
        }
        int statusCode = getStatusCode(familyResult);
        if (statusCode != 0) {
            return new FontResult(statusCode);
        }
        // Builds one typeface from all the fetched fonts with style i; a null result is reported
        // as -3.
        Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, familyResult.getFonts(), i);
        if (typeface != null) {
            cache.put(key, typeface);
            return new FontResult(typeface);
        }
        return new FontResult(-3);
    }

    /**
     * Returns the typeface only when it is already cached, in which case the callback runs at once
     * on the calling thread; every other path returns null and reports through the callback later.
     */
    static Typeface getFontAsync(Context context, FontRequest request, int i, Executor executor2, LoadCallback callback) {
        String key = createKey(request, i);
        Typeface cached = cache.get(key);
        if (cached != null) {
            callback.onResult(new FontResult(cached));
            return cached;
        }
        Consumer resultListener = new Consumer<FontResult>() {
            @Override
            public void accept(FontResult result) {
                callback.onResult(result);
            }
        };
        // The first caller for a key registers a list holding its listener and goes on to start
        // the load; later callers only append their listener and return without loading.
        synchronized (lock) {
            ArrayMap<String, ArrayList<Consumer<FontResult>>> pending = pendingRequests;
            ArrayList<Consumer<FontResult>> listeners = pending.get(key);
            if (listeners == null) {
                ArrayList<Consumer<FontResult>> arrayList = new ArrayList<>();
                arrayList.add(resultListener);
                pending.put(key, arrayList);
            } else {
                // a load for this key is already running; wait for its result
                listeners.add(resultListener);
                return null;
            }
        }
        Callable loadTask = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return loadFont(key, context, request, i);
            }
        };
        // A null executor2 falls back to the shared executor.
        if (executor2 == null) {
            executor2 = executor;
        }
        RequestExecutor.execute(executor2, loadTask, new Consumer<FontResult>() {
            @Override
            public void accept(FontResult result) {
                ArrayList<Consumer<FontResult>> waiting;
                // The key is removed under the lock before any callback runs, so a request
                // arriving after this point starts a new load instead of joining one that has
                // finished. If the entry is already gone, no listener is called.
                synchronized (lock) {
                    ArrayMap<String, ArrayList<Consumer<FontResult>>> pending = pendingRequests;
                    waiting = pending.get(key);
                    if (waiting == null) {
                        return;
                    }
                    pending.remove(key);
                }
                // Listeners run outside the lock, in the order they were added, and all receive
                // the same FontResult.
                for (int i = 0; i < waiting.size(); i++) {
                    waiting.get(i).accept(result);
                }
            }
        });
        return null;
    }

    static Typeface getFontSync(Context context, FontRequest request, LoadCallback callback, int i, int i2) {
        String key = createKey(request, i);
        Typeface cached = cache.get(key);
        if (cached != null) {
            callback.onResult(new FontResult(cached));
            return cached;
        } else if (i2 == -1) {
            FontResult loadResult = loadFont(key, context, request, i);
            callback.onResult(loadResult);
            return loadResult.typeface;
        } else {
            Callable loadTask = new Callable<FontResult>() {
                @Override
                public FontResult call() {
                    return TypefaceLoader.loadFont(key, context, request, i);
                }
            };
            try {
                FontResult result = RequestExecutor.submitAndWait(executor, loadTask, i2);
                callback.onResult(result);
                return result.typeface;
            } catch (InterruptedException unused) {
                callback.onResult(new FontResult(-3));
                return null;
            }
        }
    }
}
