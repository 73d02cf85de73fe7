/*
 * Reads Android system properties by reflection and matches the build product property against two
 * fixed product names. Any of the caught reflection failures leaves the result as an empty string,
 * so both product checks then return false instead of throwing.
 */
package com.zalvilor.android.airshare.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemPropertyUtils {
    public static final String MARKER = "#1";
    private static final String PRODUCT_KEY = "ro.build.product";
    private static final String PRODUCT_MICKEY = "mickey6";

    public static boolean isMickey6() {
        // Putting the constant first means a null property value also yields false rather than an
        // exception.
        return PRODUCT_MICKEY.equals(getSystemProperty(PRODUCT_KEY));
    }

    public static boolean isMickey6VZW() {
        // An exact, case-sensitive match, so a value of mickey6 is not treated as this product.
        return "Mickey6VZW".equals(getSystemProperty(PRODUCT_KEY));
    }

    /**
     * Reads a system property through the hidden android.os.SystemProperties class.
     * Returns an empty string when the property cannot be read.
     */
    public static String getSystemProperty(String key) {
        String value = "";
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            if (clazz == null) {
                return value;
            }
            // get is looked up with a single String parameter, so the invoke call below must pass
            // exactly one argument.
            Method method = clazz.getMethod("get", new Class[]{String.class});
            if (method == null) {
                return value;
            }
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            value = (String) method.invoke(clazz, new Object[]{key});
            return value;
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        } catch (NoSuchMethodException e) {
        } catch (SecurityException e) {
        }
        // Reached after any of the caught exceptions, whose handlers are empty, so the caller gets
        // the empty string.
        return value;
    }
}
