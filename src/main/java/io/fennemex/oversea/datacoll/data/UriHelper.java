package io.fennemex.oversea.datacoll.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.fennemex.oversea.datacoll.request.ApiEntity;
import io.fennemex.oversea.datacoll.request.SignKeys;
import io.fennemex.oversea.datacoll.util.HostCheckTool;
import io.fennemex.oversea.datacoll.util.LogUtil;
import io.fennemex.oversea.datacoll.util.Util;
import io.fennemex.oversea.security.FennemexCodecUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chooses the collection server base URL, holds the common request headers and builds request
 * signatures. All state is static and shared.
 */
public class UriHelper {
    public static final String PF = "1";
    public static final String VERSION_CODE = "1.2";

    // 检查host的间隔时间: 5分钟
    private final static int CHECK_HOST_INTERVAL = 300 * 1000;

    //服务器api
    private static final String APP_LOG = "addAppLog";
    private static final String INIT = "initLogConf";

    //服务器地址
    private static final String[] BASE_HOST = {"https://datacoll-ov.example/",
            "https://datacoll.example/",
            "https://datacoll-proxy1.example/",
            "https://datacoll-proxy2.example/",
            "https://datacoll-proxy3.example/",
            "https://datacoll-proxy4.example/",
            "https://datacoll-proxy5.example/"};

    //调试服务器地址
    private static final String[] DEVELOP_HOST = {"http://datacoll-test.example:8090/overseadata/",
            "http://datacoll-test-ov.example:8090/overseadata/"};


    /**
     * Starts on the first production host. setIsDebug, init and setBaseHostByIndex reassign it.
     */
    public static String BASE_URL = BASE_HOST[0];

    //服务器监测host 和相应的返回值
    private static HostCheckTool.CheckResult hostResult = null;
    private static long last_check_host_time = 0;

    //用户id
    private static String cid = "0";

    //公共参数
    private static String sessionSecret = "";
    private static String sinfo = "";
    private static String udid = "";
    private static String language = "";
    private static String local = "";
    private static String pkgName = "";
    private static String emu;
    private static int gameVcode;

    private static Map<String, String> commonHeader = new HashMap<>();

    //是否是调试模式
    private static boolean isDebug = false;
    /**
     * Set once setIsDebug is called, so init no longer reads the manifest flag and cannot override
     * that choice.
     */
    private static boolean explicitDebugMode = false;

    public static void setIsDebug(boolean isDebug) {
        UriHelper.explicitDebugMode = true;
        UriHelper.isDebug = isDebug;
        if (!isDebug) {
            BASE_URL = BASE_HOST[0];
        } else {
            BASE_URL = DEVELOP_HOST[0];
        }
    }

    /**
     * The index points into the host array of the current mode. An out-of-range index leaves
     * BASE_URL unchanged.
     */
    private static void setBaseHostByIndex(int index) {
        LogUtil.d("UriHelper", "setBaseHostByIndex: " + index);

        if (!isDebug) {
            if (index >= 0 && index < BASE_HOST.length) {
                BASE_URL = BASE_HOST[index];
            }
        } else {
            if (index >= 0 && index < DEVELOP_HOST.length) {
                BASE_URL = DEVELOP_HOST[index];
            }
        }
    }

    public static void checkHost(Context context, final HostCheckTool.CheckResultListener listener) {
        // Within 300 * 1000 ms (5 minutes) of the last completed check, the cached result is
        // replayed without probing. If that check failed, the cached result is null. The first
        // call always probes, since the last check time starts at 0.
        if ((System.currentTimeMillis() - last_check_host_time) < CHECK_HOST_INTERVAL) {
            if (listener != null) {
                listener.onResult(hostResult);
            }
            return;
        }

        Log.d("UriHelper", "checkHost......");

        List<HostCheckTool.CheckCandidate> candidates = new ArrayList<>();

        if (!isDebug) {
            //正式环境
            for (String base : BASE_HOST) {
                // Candidates are added in BASE_HOST order, so the result index maps back through
                // setBaseHostByIndex.
                candidates.add(new HostCheckTool.CheckCandidate(base + "connectMonitor", "EVERYTHING_IS_OK"));
            }
        } else {
            //调试环境
            for (String base : DEVELOP_HOST) {
                candidates.add(new HostCheckTool.CheckCandidate(base + "connectMonitor", "EVERYTHING_IS_OK"));
            }
        }

        HostCheckTool tool = new HostCheckTool(context, candidates, new HostCheckTool.CheckResultListener() {
            @Override
            public void onResult(HostCheckTool.CheckResult result) {
                // The time is recorded even when no host answered, so a failed check also
                // suppresses new checks for the interval.
                last_check_host_time = System.currentTimeMillis();
                hostResult = result;

                if (result == null) {
                    LogUtil.e("UriHelper", "No host is available");

                    if (listener != null) {
                        listener.onResult(null);
                    }

                    return;
                }

                setBaseHostByIndex(result.getIndex());

                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });

        tool.start();
    }

    /**
     * <p>初始化SDK</p>
     *
     * @param context SDK调用的上下文
     */
    public static void init(final Context context) {
        commonHeader.put("PF", PF);
        commonHeader.put("VER", VERSION_CODE);
        commonHeader.put("APPID", Util.getApplicationMeta(context, "fennemex_datacoll_appid"));

        // Any manifest value other than "true" or "false" (any case) is treated as production.
        if (!explicitDebugMode) {
            String debug = Util.getApplicationMeta(context, "fennemex_datacoll_debug");
            if (debug == null
                    || TextUtils.isEmpty(debug)
                    || !(debug.equalsIgnoreCase("true") || debug.equalsIgnoreCase("false"))) {
                Log.e("UriHelper", "请在androidmanifest中设置fennemex_datacoll_debug的值");
                isDebug = false;
            } else {
                isDebug = Boolean.parseBoolean(debug);
            }
        }

        // This always resets to the first host of the mode, discarding any host picked by
        // checkHost.
        if (!isDebug) {
            BASE_URL = BASE_HOST[0];
        } else {
            //开启调试模式
            BASE_URL = DEVELOP_HOST[0];
        }
    }

    public static Map<String, String> getCommonHeader() {
        return commonHeader;
    }

    private static Map<String, String> getCommonParams() {
        // A new insertion-ordered map on each call. Sign values are taken in its key order.
        return new LinkedHashMap<>();
    }

    private static List<String> getCommonSignValues() {
        List<String> values = new ArrayList<>();
        Map<String, String> params = getCommonParams();
        Set<String> keys = params.keySet();
        for (String key : keys) {
            String value = params.get(key);
            values.add(value);
        }
        return values;
    }

    private static Map<String, String[]> sSignKeys = null;

    static {
        //由注解生成的map -- sSignKeys
        Field[] fields = UriHelper.class.getDeclaredFields();
        sSignKeys = new HashMap<>();
        for (Field f : fields) {
            if (f.isAnnotationPresent(SignKeys.class)) {
                SignKeys annotation = f.getAnnotation(SignKeys.class);
                String key = null;
                try {
                    //private 修饰的属性也可以通过反射得到prop
                    f.setAccessible(true);
                    key = f.get(null).toString();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(key)) {
                    sSignKeys.put(key, annotation.value());
                }
            }
        }
    }

    /**
     * Returns null when the map is empty, the path is empty, or the path has no entry.
     */
    private static String[] getSignKeys(String path) {
        if (sSignKeys == null || sSignKeys.isEmpty()) {
            return null;
        }
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return sSignKeys.get(path);
    }

    public static ApiEntity getAppLogApi() {
        Map<String, String> params = getCommonParams();

        return new ApiEntity(BASE_URL + APP_LOG, params);
    }

    public static ApiEntity getInitApi() {
        Map<String, String> params = getCommonParams();

        return new ApiEntity(BASE_URL + INIT, params);
    }

    /**
     * Signs a positional list: common values, then this path's sign keys in annotation order, then
     * the package name. Missing params become "" and longer values are cut to 100 chars. For
     * example, with keys {"a","b"}, a="x" and b absent, the list ends with "x", "", package. Null
     * params become a new map, so callers must use the returned map.
     */
    private static Map<String, String> appendSignParam(Context context, String path, Map<String, String> params) {
        if (null == params) {
            params = new HashMap<>();
        }
        List<String> values = getCommonSignValues();
        String[] keys = getSignKeys(path);
        if (keys != null && keys.length > 0) {
            for (String k : keys) {
                String v = params.get(k);
                if(null == v){
                    v = "";
                }else if (v.length() > 100) {
                    v = v.substring(0, 100);
                }
                values.add(v);
            }
        }

        values.add(context.getPackageName());
        String sign = FennemexCodecUtil.signParam(2, values.toArray(new String[values.size()]));
        params.put("sign", sign);
        return params;
    }
}
