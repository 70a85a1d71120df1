/*
 * Loads SDK settings into ConstSDK and ConstNB at startup. The source is either a properties
 * resource or, when resolveConfigPath finds none, the application's manifest meta-data.
 * loadConfigFromProperties matches every declared field of both holder classes by exact name and
 * converts the text with parseValue. loadManifestMetaData maps keys that carry the NB_SDK_ prefix
 * onto ConstSDK fields, then reads a few NB_ core keys into ConstNB. Whichever source runs, init
 * then copies ConstSDK.IS_OPEN_LOG into logOpen, so that flag reflects the chosen source.
 */
package com.belsano.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.belsano.helper.utils.NBUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Properties;
import java.util.Set;

public abstract class BelsaNoConfigLoader {
    /**
     * Stays false until init has run; after that it holds whatever ConstSDK.IS_OPEN_LOG was set
     * to.
     */
    public static boolean logOpen = false;

    /**
     * Failures are logged and swallowed at three levels. A bad single key skips only that key. A
     * failure in the core block skips only the core values. Any other failure, such as a missing
     * meta-data bundle making keySet throw, abandons the whole manifest load.
     */
    private static void loadManifestMetaData(Context context) {
        Log.d("BELSANOApplicationMethods", "开始获取清单参数~");

        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            ConstSDK constSDK = new ConstSDK();
            Set<String> keys = bundle.keySet();
            for (String key : keys){
                if (key.startsWith(KEY_PREFIX)){
                    // Strips the prefix and uses the rest as the exact field name; for example,
                    // key NB_SDK_CHID targets ConstSDK field CHID.
                    String fieldName = key.substring(KEY_PREFIX.length());
                    try {
                        Field field = ConstSDK.class.getDeclaredField(fieldName);
                        // For a String field the generic type prints as "class java.lang.String",
                        // so only those fields are trimmed. Other fields get the raw bundle value,
                        // and a type mismatch makes field.set throw into the per-key catch.
                        String fieldType = field.getGenericType().toString();
                        Object fieldValue = bundle.get(key);
                        if(fieldType.equals("class java.lang.String")){
                            // String.valueOf also turns a numeric meta-data value into text, so an
                            // integer 1001 becomes "1001".
                            fieldValue = String.valueOf(fieldValue).trim();
                        }
                        field.set(constSDK, fieldValue);
                    } catch (Exception e) {
                        Log.e("BELSANOApplicationMethods", "清单参数配置有误:" + key + "" + e);
                        e.printStackTrace();
                    }
                }
            }
            try {
                // 补充设置 BELSANO 的 核心校验参数
                if (bundle.containsKey("NB_IS_DEBUG_MODEL")) {
                    NBUtils.log("BELSANOApplicationMethods", "核心参数开始加载...");
                    ConstNB.IS_DEBUG_MODEL = bundle.getBoolean("NB_IS_DEBUG_MODEL");
                    // Read with getInt, so the meta-data value must be an integer; Bundle.getInt
                    // returns 0 for a value of another type, which would give "0".
                    if (bundle.containsKey("NB_GAME_ID")) ConstNB.GAME_ID = String.valueOf(bundle.getInt("NB_GAME_ID")).trim();
                    // A non-string value makes getString return null, so trim throws; the catch
                    // below then leaves GAME_KEY unchanged.
                    if (bundle.containsKey("NB_GAME_KEY")) ConstNB.GAME_KEY = bundle.getString("NB_GAME_KEY").trim();
                    NBUtils.log("BELSANOApplicationMethods", "核心参数加载结束.");
                }

            } catch ( Exception e) {
                Log.e("BELSANOApplicationMethods", "");
            }
            Log.d("BELSANOApplicationMethods", "");
        } catch (Exception e) {
            Log.e("BELSANOApplicationMethods", "获取清单参数时发生异常:" + e.getMessage());
        }

    }
    /**
     * One instance of each holder is created so that fillFieldsFromProperties can enumerate its
     * declared fields. Property names must equal field names exactly.
     */
    private static void loadConfigFromProperties(Context context, String configPath) {
        Log.d("BELSANOApplicationMethods", "开始获取配置参数~");
        ConstNB constNB = new ConstNB();
        ConstSDK constSDK = new ConstSDK();
        fillFieldsFromProperties(configPath, context, constNB, constSDK);
    }
    /**
     * A value that fails to parse or assign is logged and skipped, and the remaining fields are
     * still filled. A resource that cannot be opened or loaded aborts the whole fill through the
     * outer catch.
     */
    private static void fillFieldsFromProperties(String resourcePath, Context context, Object... instances) {
        try (InputStream stream = context.getClass().getResourceAsStream(resourcePath)) {
            Properties prop = new Properties();
            prop.load(stream);
            for (Object instance : instances) {
                for (Field field : instance.getClass().getDeclaredFields()) {
                    String key = field.getName();
                    String value = prop.getProperty(key);
                    if (value == null) key = "" + key;
                    value = prop.getProperty(key);
                    if (value != null){
                        try {
                            Object parsedValue = parseValue(value, field.getType());
                            // Needed so that private fields can be written as well.
                            field.setAccessible(true);
                            field.set(instance, parsedValue);
                        }catch (Exception e){
                            Log.d("BELSANOApplicationMethods", "" + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("BELSANOApplicationMethods", "配置文件参数赋值时异常：" + e.getMessage());
        }
    }
    /**
     * Booleans are true only for "1", "true" or "TRUE", so "True" or "yes" yields false rather
     * than an error. Numeric text is trimmed first, so " 42 " becomes 42, while bad text throws.
     * Any other field type throws, so the caller skips that property.
     */
    private static Object parseValue(String value, Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return ( value.trim().equals("1") || value.trim().equals("true") || value.trim().equals("TRUE") );
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(value.trim());
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(value.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(value.trim());
        } else if (type == String.class) {
            return value.trim();
        } else {
            throw new IllegalArgumentException("Unsupported field type: " + type);
        }
    }
    /**
     * Looks for /META-INF/belsano.properties relative to the context's class and, if it is absent,
     * tries a second lookup. It returns null only when both lookups find nothing, and init reads a
     * non-null result as the signal to load from properties.
     */
    private static String resolveConfigPath(Context context) {
        String path = "";
        // 从 META-INF 读取 belsano.properties
        URL resource = context.getClass().getResource("/META-INF/belsano.properties");
        if (resource == null) {
            path = "";
            resource = context.getClass().getResource(path);
            if (resource == null) {
                return null;
            }
        }
        return path;
    }
    private static final String KEY_PREFIX = "NB_SDK_";
    /**
     * The config load must finish before the logOpen copy. Callers should run this before anything
     * reads ConstSDK or ConstNB values.
     */
    protected static void init(Context context)  {
        String configPath = resolveConfigPath(context);
        if(configPath != null){
            loadConfigFromProperties(context, configPath);
        }else{
            loadManifestMetaData(context);
        }
        BelsaNoConfigLoader.logOpen= ConstSDK.IS_OPEN_LOG;

    }
}
