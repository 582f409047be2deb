/*
 * Static helpers for web requests: device and OS descriptors, a cached device GUID, and a blocking
 * JSON POST through OkHttp that returns HttpResult. getGuid serves from shared preferences and
 * queries OpenIdHelper only off the thread named "main" when the cache is empty, storing any
 * result. postJson builds a new client per call. It returns null on bad arguments, exceptions or
 * an empty 200 body, and an HttpResult without a body for non-200 codes or a missing body.
 */
package web;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.oplus.os.OplusBuild;

import app.helper.NativeMethodWrapper;
import app.helper.SharedPrefsHelper;

import app.ids.OpenIdHelper;

import app.util2.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * web 客户端
 */
public class WebClient {
    /**
     * 对象转json
     */
    public static String toJson2(Object obj) {
        // A null object gives null rather than the JSON text "null".
        if (obj != null) {
            Gson gson = new Gson();
            return gson.toJson(obj);
        }
        return null;
    }

    /**
     * 获取Android版本
     */
    public static String getAndroidVersion() {
        return "Android" + Build.VERSION.RELEASE;
    }

    /**
     * 获取GUID
     */
    public static String getGuid(Context context) {
        String guid = SharedPrefsHelper.getSpString(context, "openid_guid", null);

        try {
            // 仅在缓存为空且不在主线程时获取
            if (TextUtils.isEmpty(guid) && !Thread.currentThread().getName().equals("main")) {
                OpenIdHelper.init(context);

                if (OpenIdHelper.isSupported()) {
                    guid = OpenIdHelper.getGuid(context);
                }

                // Released after each lookup, whether or not OpenID is supported.
                OpenIdHelper.release(context);

                if (!TextUtils.isEmpty(guid)) {
                    SharedPrefsHelper.setSpString(context, "openid_guid", guid);
                }
            }
        } catch (Exception e) {
            // The exception is logged and the guid held so far is returned.
            Logger.error("Web", "get guid error: " + e);
        }

        return guid;
    }

    /**
     * 获取GUID
     */
    public static String fetchGuid(Context context) {
        return getGuid(context);
    }

    /**
     * 获取设备型号
     */
    public static String getDeviceModel() {
        return NativeMethodWrapper.getSystemProperty("ro.product.model", "");
    }

    /**
     * 获取系统版本
     */
    public static String getOsVersion() {
        return "OS" + getRomVersion();
    }

    /**
     * post请求
     */
    public static HttpResult postJson(String addr, Map<String, String> headers, String body) {
        // 检查
        if (addr == null) {
            Logger.debugAssert("EmWeb", "addr is null");
            return null;
        }
        if (body == null) {
            Logger.debugAssert("EmWeb", "body is null");
            return null;
        }
        if (headers == null || headers.isEmpty()) {
            Logger.debugAssert("EmWeb", "headers is null");
            return null;
        }
        Logger.debugAssert("EmWeb", "request body length: " + body.length());

        // 组装请求
        Response response = null;

        try {
            // client
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.Companion.create(body, mediaType);

            Request.Builder builder = new Request.Builder();
            Iterator<Entry<String, String>> iterator = headers.entrySet().iterator();

            // headers
            while (iterator.hasNext()) {
                Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                builder.addHeader(key, value);
            }

            // addHeader appends, so a Content-Type among the caller's headers ends up sent twice.
            builder.addHeader("Content-Type", "application/json; charset=utf-8");

            Request request = builder.url(addr).post(requestBody).build();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

            TimeUnit timout = TimeUnit.SECONDS;
            // The 30 second call timeout bounds the whole call, so it ends the call before the
            // longer connect, write and read limits can be reached.
            clientBuilder.callTimeout(30, timout);
            clientBuilder.connectTimeout(40, timout);
            clientBuilder.writeTimeout(50, timout);
            clientBuilder.readTimeout(60, timout);

            OkHttpClient client = clientBuilder.build();
            Call call = client.newCall(request);

            // 发送
            response = call.execute();
            Logger.debugAssert("EmWeb", "responseCode: " + response.code() + ", msg: " + response.message());
            HttpResult result = new HttpResult(response.code(), response.message());

            // 检查返回码
            ResponseBody responseBody = response.body();

            // Any code other than 200, including other 2xx codes, returns the code and message
            // without a body.
            if (response.code() != 200) {
                Logger.debugAssert("EmWeb", "error server response code: " + response.code() + ", msg: " + response.message());
                return result;
            }
            if (responseBody == null) {
                Logger.debugAssert("EmWeb", "error server response body null");
                return result;
            }

            // 获取返回结果
            byte[] bytes = responseBody.bytes();
            // A 200 with an empty body falls through to the final null, the same as a failure.
            if (bytes.length > 0) {
                Logger.debugAssert("EmWeb", "response body length: " + bytes.length);
                result.body = new String(bytes, StandardCharsets.UTF_8);
                return result;
            }
        } catch (Exception err) {
            Logger.error("EmWeb", "post server get error: " + err);
        } finally {
            // Closing here covers every return inside the try, including the early ones.
            if (response != null) {
                response.close();
            }
        }

        return null;
    }

    /**
     * 获取ROM版本
     */
    private static String getRomVersion() {
        // Example: "V13.1_beta" lowercases to "v13.1_beta", takes suffix "beta", keeps "v13.1"
        // before the underscore and drops its first character, giving "13.1beta" and "OS13.1beta"
        // from getOsVersion. Null, or a value that makes substring throw (such as an empty
        // string), yields "V1.0.0".
        String version = OplusBuild.VERSION.RELEASE;
        if (version == null) {
            return "V1.0.0";
        }

        try {
            version = version.toLowerCase(Locale.US);
            String suffix = "";
            if (version.endsWith("alpha")) {
                suffix = "alpha";
            } else if (version.endsWith("beta")) {
                suffix = "beta";
            }
            String[] arrays = version.split("_");
            return arrays[0].substring(1) + suffix;
        } catch (Exception e) {
            Logger.error("Web", "get rom version error: " + e);
            return "V1.0.0";
        }
    }
}
