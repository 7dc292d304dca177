/*
 * Points a File at the given path, creating the directory only when external storage is mounted;
 * resolveFile then builds child paths under it.
 */
package storage.dir;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class StorageDirectory {
    public File directory;

    public StorageDirectory(String directoryPath) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            directory = new File(directoryPath);
            if (!directory.exists()) {
                boolean dirsCreated = directory.mkdirs();
                if (!dirsCreated) {
                    Log.e("FaceAISDK", "创建目录失败");
                }
            }
        }
    }

    /**
     * If storage was not mounted, directory stays null and the result is a File built from
     * fileName alone.
     */
    public File resolveFile(String fileName) {
        return new File(directory, fileName);
    }
}
