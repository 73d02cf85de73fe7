/*
 * Builds a list of storage volume entries (path, state, and a writability flag) as LabeledValue
 * items. A static initializer looks up the platform and vendor methods once by reflection, and
 * getStorageVolumes uses them when they are present. With the volume-list method, it returns one
 * entry per volume the StorageManager reports. Without it, or after a reflection failure, it adds
 * the Environment primary directory and, when both vendor methods exist, one more directory.
 * getMountedVolumes filters that result by state, and isWritable probes each path by creating and
 * deleting a file.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import com.zalvilor.android.airshare.bean.LabeledValue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumes {

    /**
     * Each handle stays null when its method cannot be found, and getStorageVolumes checks these
     * handles for null before using them.
     */
    private static Method getVolumeListMethod = null;
    private static Method getVolumeStateMethod = null;
    private static Method getPathMethod = null;
    private static Method isPrimaryMethod = null;
    private static Method getExternalDirMethod = null;
    private static Method getExternalStateMethod = null;


    static {
        Class cls = loadClass("android.os.storage.StorageManager");
        Class cls_sdcard_volume = loadClass("android.os.storage.StorageVolume");

        // getDeclaredMethod matches only methods declared on that class itself, not inherited
        // ones; a null argument array selects the no-parameter overload.
        getVolumeListMethod = findMethod(cls, "getVolumeList", null);
        getVolumeStateMethod = findMethod(cls, "getVolumeState", new Class[]{String.class});
        getPathMethod = findMethod(cls_sdcard_volume, "getPath", null);
        isPrimaryMethod = findMethod(cls_sdcard_volume, "isPrimary", null);

        Class cls_env = loadClass("android.os.Environment");
        // Both vendor methods must be found for the second fallback entry to be added; if either
        // is missing, only the primary entry is returned.
        getExternalDirMethod = findMethod(cls_env, "getRealExternalStorageDirectory", null);
        getExternalStateMethod = findMethod(cls_env, "getRealExternalStorageState", null);

    }

    /**
     * Every call queries the system again and runs a write probe on each path, so results are not
     * cached between calls.
     */
    public static List<LabeledValue> getStorageVolumes(Context context) {
        List<LabeledValue> list = new ArrayList<>();
        StorageManager sm = null;
        // Without the volume-list handle, the Environment fallbacks below are used.
        if (getVolumeListMethod != null) {
            try {
                sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Object result = getVolumeListMethod.invoke(sm);
                // The result is handled through java.lang.reflect.Array because the element type
                // is known only by reflection.
                final int length = Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    Object element = Array.get(result, i);
                    // A missing isPrimary handle yields false and a missing getPath handle yields
                    // null; the state is looked up through the manager, using the volume's path as
                    // the key.
                    boolean isPrimary = isPrimaryMethod == null ? false : (Boolean) isPrimaryMethod.invoke(element);
                    final String path = getPathMethod == null ? null : (String) getPathMethod.invoke(element);
                    final String state = getVolumeStateMethod == null ? null : (String) getVolumeStateMethod.invoke(sm, path);
                    LabeledValue v = new LabeledValue(isPrimary,path,state);
                    // The title is passed to the probe as the path to test.
                    v.setVisible(isWritable(v.getTitle()));
                    list.add(v);
                }
                Log.i("LOH", "reflection StorageManager...");
                // When the volume-list reflection succeeds, only its entries are returned; the
                // Environment fallbacks below run only without the handle or after an
                // IllegalAccessException or InvocationTargetException.
                return list;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        LabeledValue primaryVolume = new LabeledValue(Environment.getExternalStorageDirectory().getAbsolutePath(),
                Environment.getExternalStorageState());
        primaryVolume.setVisible(isWritable(primaryVolume.getTitle()));
        // For this entry the compared path is the primary directory itself, so it is active on
        // every API level.
        primaryVolume.setActive(isExternalPath(context,primaryVolume.getTitle()));
        list.add(primaryVolume);
        Log.i("LOH", "normal Environment...");

        // Without the vendor-specific methods there is no other volume to add.
        if (getExternalDirMethod == null || getExternalStateMethod == null) {
            return list;
        }
        try {
            Class c_env = Class.forName("android.os.Environment");
            Object[] args = null;
            // getConstructor finds only a public no-argument constructor; otherwise
            // NoSuchMethodException is caught below and the list keeps just the primary entry.
            Object env = c_env.getConstructor().newInstance(args);
            File f = (File) getExternalDirMethod.invoke(env);
            LabeledValue v = new LabeledValue(f.getAbsolutePath(), (String) getExternalStateMethod.invoke(env));
            v.setVisible(isWritable(f.getAbsolutePath()));
            // From API 19 on, this entry is active only when its path equals the primary
            // directory, ignoring case.
            v.setActive(isExternalPath(context,f.getAbsolutePath()));
            list.add(v);
            Log.i("LOH", "reflection Environment...");
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Returns null and prints the stack trace when the method is not declared on the class.
     */
    private static Method findMethod(Class cls, String methodName, Class[] args) {
        Method m = null;
        try {
            if (args == null)
                m = cls.getDeclaredMethod(methodName);
            else
                m = cls.getDeclaredMethod(methodName, args);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return m;
    }


    /**
     * Returns null and prints the stack trace when the class cannot be loaded.
     */
    private static Class loadClass(String clsName) {
        Class cls;
        try {
            cls = Class.forName(clsName);
        } catch (ClassNotFoundException e) {
            cls = null;
            e.printStackTrace();
        }
        return cls;
    }

    /**
     * Keeps only the entries whose subtitle equals MEDIA_MOUNTED, in discovery order.
     */
    public static List getMountedVolumes(Context context) {
        List list = new ArrayList<LabeledValue>();
        List<LabeledValue> vols = getStorageVolumes(context);
        for (LabeledValue vol : vols) {
            if (vol.getSubtitle().equals(Environment.MEDIA_MOUNTED))
                list.add(vol);
        }
        return list;
    }


    /**
     * Below API 19 every path counts as active; from 19 on, only the primary external directory,
     * compared without regard to case.
     */
    private static boolean isExternalPath(Context context,String path){
        int apiLevel = Build.VERSION.SDK_INT;
        return apiLevel < 19 ? true
                : path.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Probes by creating "<path>/.tmp" and deleting it again; an existing file of that name is
     * deleted as well, and an IOException during creation yields false.
     */
    private static boolean isWritable(String path) {
        File file = new File(path + "/.tmp");
        boolean result;
        try {
            if (!file.exists())
                file.createNewFile();
            file.delete();
            result = true;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }
}
