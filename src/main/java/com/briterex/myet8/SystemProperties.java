package com.briterex.myet8;

import java.lang.reflect.Method;

/**
 * Reads Android system properties.
 */
public class SystemProperties {
    public static final String TPV_AOSP_BUILTIN_MIC = "persist.sys.multiaudio.enable";

    /** the property's value, "" when it is absent or cannot be read */
    public static String read(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }
}
