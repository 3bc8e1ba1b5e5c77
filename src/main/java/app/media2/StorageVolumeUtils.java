/*
 * Finds the first removable storage volume through reflection on StorageManager.getVolumeList and
 * StorageVolume, and returns either its path or its UUID. Both methods load StorageVolume by name
 * and look up the methods they need. They then walk the returned array in order and stop at the
 * first volume whose isRemovable is true. The four caught reflection exceptions are printed and
 * produce null, as does a list with no removable volume; other exceptions are not caught.
 */
package app.media2;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeUtils {

    /**
     * 通过反射获取可移除外置存储卡的路径
     * @param context please pass the activity context
     * @return the path of the removable storage volume or null
     */
    public static String getExternalStoragePath(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        //得到StorageVolume(存储卷)类的Class对象
        Class<?> storageVolumeClazz = null;
        try {
            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            //Method getVolumeList()方法
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            //Method getPath()方法
            Method getPath = storageVolumeClazz.getMethod("getPath");
            //Method isRemovable()方法
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");

            //调用getVolumeList方法，参数为：要传入的接收的对象，该方法的入参
            Object result = getVolumeList.invoke(sm);// is Object[]

            // getVolumeList returns an array, so java.lang.reflect.Array reads its length and
            // elements without casting to a typed array.
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);

                String path = (String) getPath.invoke(storageVolumeElement);
                // getPath is invoked for every volume, removable or not, before the unboxed
                // isRemovable result is tested.
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                //此处代表找到外置存储卡，得到path并返回
                if (removable) {
                    // Volumes are checked in array order, so when several are removable only the
                    // first is reported.
                    return path;
                }
            }
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通过反射获取可移除存储卷的 Uuid
     * @param context please pass the activity context
     * @return uuid or null
     */
    public static String getExternalStorageUuid(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        //得到StorageVolume(存储卷)类的Class对象
        Class<?> storageVolumeClazz = null;
        try {
            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

            //Method getVolumeList()方法
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            //Method getUuid()方法
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            //Method isRemovable()方法
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");

            //调用getVolumeList方法，参数为：要传入的接收的对象，该方法的入参
            Object result = getVolumeList.invoke(sm);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                // The UUID of the first removable volume is returned as getUuid gives it. That
                // value may itself be null, so a null result alone does not prove there is no
                // removable volume.
                String uuid = (String) getUuid.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                if (removable) {
                    return uuid;
                }
            }
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }


}
