/*
 * Chooses and remembers the app's storage folder, and offers listing, copying, sizing and deleting
 * helpers over both the file system and the bundled assets. oneTimeInitStorageType must run first:
 * it keeps the Context and sets the static storage path, type and info map.
 * getCacheDirAbsolutePath, getAvailableCacheSize, getStorageInitBI, getExternalFolderAbsolutePath
 * and shareFilteredLogcatByMail later read that state. The listing helpers turn wildcard or regex
 * patterns into compiled Patterns. Copying goes through copyFolder, which walks folders
 * recursively and streams each file through saveFileToDest.
 */
package com.jalriria.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.jalriria.ShakerApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import timber.log.Timber;

public class FileUtils {
    
    private static final long MIN_USABLE_SPACE_TO_USE_INTERNAL_STORAGE = 1000000000; // 1GB
    /**
     * External storage wins only when internal usable space is under
     * MIN_USABLE_SPACE_TO_USE_INTERNAL_STORAGE and external has more than this factor times it.
     * Example: with internal at 800,000,000 bytes, external at 900,000,000 exceeds 880,000,000, so
     * external is chosen; with external at 850,000,000, internal stays.
     */
    private static final double MIN_MULTIPLIER_TO_USE_EXTERNAL = 1.1;
    private static final String STORAGE_TYPE_INTERNAL = "internal";
    private static final String STORAGE_TYPE_EXTERNAL = "external";
    private static final String NOMEDIA_FILE = ".nomedia";

    /**
     * Set by oneTimeInitStorageType; the methods that use the context dereference it, so calling
     * them earlier throws NullPointerException.
     */
    private static Context m_context;
    /**
     * The chosen folder ending in '/', or null when neither folder is available.
     */
    private static String m_storageAbsolutePath;
    /**
     * One of the two STORAGE_TYPE constants, or "" when no storage was found; null before
     * initialisation.
     */
    private static String m_storageType;
    /**
     * Paths and byte counts gathered at initialisation, with the final choice stored under
     * "storageUsed".
     */
    private static Map<String, String> m_storageInitBI;

    public static void oneTimeInitStorageType(Context context) {
        m_context = context;
        Timber.d("oneTimeInitStorageType");
        Map<String, String> storageInitBI = new HashMap<>();
        File internalFilesDirectory = getInternalFilesDirectory();
        if (internalFilesDirectory != null) {
            storageInitBI.put("storageInternalPath", internalFilesDirectory.getAbsolutePath());
            storageInitBI.put("storageInternalTotalSpace", String.valueOf(internalFilesDirectory.getTotalSpace()));
            storageInitBI.put("storageInternalFreeSpace", String.valueOf(internalFilesDirectory.getFreeSpace()));
            storageInitBI.put("storageInternalUsableSpace", String.valueOf(internalFilesDirectory.getUsableSpace()));
        }
        File externalFilesDirectory = getExternalFilesDirectory();
        if (externalFilesDirectory != null) {
            storageInitBI.put("storageExternalPath", externalFilesDirectory.getAbsolutePath());
            storageInitBI.put("storageExternalTotalSpace", String.valueOf(externalFilesDirectory.getTotalSpace()));
            storageInitBI.put("storageExternalFreeSpace", String.valueOf(externalFilesDirectory.getFreeSpace()));
            storageInitBI.put("storageExternalUsableSpace", String.valueOf(externalFilesDirectory.getUsableSpace()));
        }
        // Recorded as the array length, independent of the mount and writability checks applied to
        // the primary external folder.
        File[] externalFilesDirs = m_context.getExternalFilesDirs(null);
        storageInitBI.put("storageExternalCount", String.valueOf(externalFilesDirs != null ? externalFilesDirs.length : 0));
        // Stays empty only when neither folder exists; absPath then stays null and no .nomedia
        // file is made.
        String type = "";
        if (internalFilesDirectory != null && externalFilesDirectory != null) {
            if (internalFilesDirectory.getUsableSpace() < MIN_USABLE_SPACE_TO_USE_INTERNAL_STORAGE &&
                    externalFilesDirectory.getUsableSpace() > internalFilesDirectory.getUsableSpace() * MIN_MULTIPLIER_TO_USE_EXTERNAL) {
                type = STORAGE_TYPE_EXTERNAL;
            } else {
                type = STORAGE_TYPE_INTERNAL;
            }
        } else if (externalFilesDirectory == null) {
            if (internalFilesDirectory == null) {
                Timber.e("no storage available!");
            } else {
                type = STORAGE_TYPE_INTERNAL;
            }
        } else {
            type = STORAGE_TYPE_EXTERNAL;
        }
        storageInitBI.put("storageUsed", type);
        String absPath = null;
        // Reference comparison works because type only ever holds one of these constant literals
        // or "". Any new assignment to type must use the same constants.
        if (type == STORAGE_TYPE_INTERNAL) {
            absPath = internalFilesDirectory.getAbsolutePath();
        } else if (type == STORAGE_TYPE_EXTERNAL) {
            absPath = externalFilesDirectory.getAbsolutePath();
        }
        // The trailing '/' lets callers append file names directly, as shareFilteredLogcatByMail
        // does with "logcat.txt".
        if (absPath != null && !absPath.isEmpty() && absPath.charAt(absPath.length() - 1) != '/')
            absPath += "/";
        // Only the external folder gets a .nomedia marker, which keeps Android media scanners from
        // indexing its files.
        if (type == STORAGE_TYPE_EXTERNAL)
            createNoMediaFileAtPath(absPath);
        m_storageAbsolutePath = absPath;
        m_storageType = type;
        m_storageInitBI = storageInitBI;
    }

    /**
     * Walks the tree breadth first and returns absolute paths of files and folders whose whole
     * path matches directory followed by expression. expression is a raw regular expression, not a
     * wildcard. directory must be written the way getAbsolutePath reports it.
     */
    public static String[] getSubPathsThatMatchExpression(String directory, String expression) {
        File dir = new File(directory);
        // A missing directory gives an empty array, not null.
        if (!dir.exists()) {
            Timber.w("getSubPathsThatMatchExpression directory doesn't exist: %s", directory);
            return new String[0];
        }
        // make exp into regular expression
        String regexp = directory.replace("/", "\\/") + expression;
        // Example: directory "/data/x" with expression "/.*\.png" becomes "\/data\/x/.*\.png",
        // which matches "/data/x/img/a.png".
        Pattern pattern = Pattern.compile(regexp);
        List<String> filesPath = new ArrayList<>();
        List<File> queue = new LinkedList<>();
        queue.add(dir);
        while (!queue.isEmpty()) {
            File parent = queue.remove(0);
            if (!parent.exists())
                continue;
            // listFiles returns null for a non-directory or an unreadable one, so both are skipped
            // like empty folders.
            File[] files = parent.listFiles();
            if (files == null || files.length == 0)
                continue;
            for (File file : files) {
                String subPath = file.getAbsolutePath();
                if (pattern.matcher(subPath).matches())
                    filesPath.add(subPath);
                // Folders are matched before being queued, so matching subfolders appear in the
                // result alongside files.
                if (file.isDirectory())
                    queue.add(file);
            }
        }
        return filesPath.toArray(new String[0]);
    }

    /**
     * Lists names directly under an asset folder that match a wildcard where '*' stands for any
     * run of characters. It does not descend into subfolders, and any IOException gives an empty
     * array.
     */
    public static String[] listAssetsByExpression(String directory, String expression) {
        String[] result = null;
        try {
            // make exp into regular expression
            String regexp = expression.replace(".", "\\.");
            // Dots are escaped before '*' becomes ".*"; reversing the order would escape the
            // inserted dot too. Example: "*.png" becomes ".*\.png".
            regexp = regexp.replace("*", ".*");
            if (directory.endsWith("/"))
                directory = directory.substring(0, directory.length() - 1);

            // get all the files on the folder
            String[] existingFilesPath = ShakerApplication.get().getAssets().list(directory);

            ArrayList<String> filesAddedToArray = new ArrayList<>();
            Pattern pattern = Pattern.compile(regexp);
            for (String file : existingFilesPath) {
                // matches() needs the whole name to fit, so "*.png" accepts "a.png" but not
                // "a.png.bak".
                if (pattern.matcher(file).matches())
                    filesAddedToArray.add(file);
            }
            result = filesAddedToArray.toArray(new String[0]);
        } catch (IOException ex) {
            result = new String[0];
        }
        return result;
    }

    /**
     * Deletes children before their folder, since File.delete cannot remove a non-empty directory.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Uses the same wildcard conversion as listAssetsByExpression, applied to names directly
     * inside a file-system folder.
     */
    public static String[] listFilesByExpression(String directory, String expression) {
        // make exp into regular expression
        String regexp = expression.replace(".", "\\.");
        regexp = regexp.replace("*", ".*");

        final Pattern pattern = Pattern.compile(regexp);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return pattern.matcher(name).matches();
            }
        };

        File dir = new File(directory);
        if (!dir.exists()) {
            Timber.w("listFilesByExpression directory doesn't exist: %s", directory);
            return new String[0];
        }
        // File.list returns null when the path exists but is not a readable directory, so callers
        // can get null here while a missing path gives an empty array.
        return dir.list(filter);
    }

    /**
     * Returns bare names, not paths. For assets it returns every entry AssetManager lists, files
     * included, because no directory filter is applied there. On the file system only subfolders
     * are returned.
     */
    public static String[] getSubFoldersAtPathJNI(String path, boolean isBundle) {
        // filter for the sub folders
        FileFilter directoryFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };

        String[] existingDirsPath = new String[0];
        if (isBundle) {
            try {
                // replaceFirst removes the first "main/" wherever it occurs; for example
                // "main/shaders" becomes "shaders".
                path = path.replaceFirst("main/", "");
                existingDirsPath = ShakerApplication.get().getAssets().list(path);
            } catch (IOException ex) {
                Timber.w("getSubFoldersAtPathJNI failed to get bundle asset sub directories e=%s", ex.getMessage());
                return existingDirsPath;
            }
        } else {
            File dir = new File(path);
            if (dir.exists()) {
                File[] subDir = dir.listFiles(directoryFilter);
                existingDirsPath = new String[subDir.length];
                for (int i = 0; i < subDir.length; i++) {
                    existingDirsPath[i] = subDir[i].getName();
                }
            }
        }
        // A missing path and a folder with no subfolders both end here, since the two are not told
        // apart.
        if (existingDirsPath.length == 0) {
            Timber.w("getSubFoldersAtPathJNI directory doesn't exist or empty: %s", path);
        }
        return existingDirsPath;
    }
	
    /**
     * fromAssets true means pathFrom is inside the app assets. Opening an asset directory throws
     * FileNotFoundException, which is how a folder is detected. Any IOException returns false, and
     * files already copied stay in place.
     */
    public static boolean copyFolder(String pathFrom, String pathTo, boolean fromAssets) {
        // Collapses doubled slashes left by joining paths, so "a//b" becomes "a/b".
        pathFrom = pathFrom.replaceAll("//", "/");
        pathTo = pathTo.replaceAll("//", "/");

        try {
            if (fromAssets) {
                try {
                    // is a file
                    saveFileToDest(ShakerApplication.get().getAssets().open(pathFrom), pathTo);
                }
                // is a directory
                catch (FileNotFoundException ex) {
                    // Only FileNotFoundException marks a folder; any other IOException leaves this
                    // block and makes copyFolder return false.
                    copyFolderInternal(pathFrom, pathTo, fromAssets);
                }
            } else {
                File dir = new File(pathFrom);
                if (dir.isDirectory()) {
                    copyFolderInternal(pathFrom, pathTo, fromAssets);
                } else {
                    // For a single file, the destination's parent folder must already exist,
                    // because saveFileToDest does not create folders.
                    InputStream fileInput = new FileInputStream(new File(pathFrom));
                    saveFileToDest(fileInput, pathTo);
                }
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Copies the stream to pathTo, replacing any existing file, and closes both streams even on
     * failure, so it takes ownership of inFile. The loop ends only when read returns -1 at end of
     * stream.
     */
    private static void saveFileToDest(InputStream inFile, String pathTo) throws IOException {
        OutputStream output = null;
        File outFile = new File(pathTo);
        try {
            // open the output file
            output = new FileOutputStream(outFile);
            // move chunk by chunk of max 4K
            byte[] buffer = new byte[4 * 1024];
            int read;
            while ((read = inFile.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        } finally {
            inFile.close();
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Creates pathTo first so children can be written into it, then copies every entry, recursing
     * into subfolders.
     */
    private static void copyFolderInternal(String pathFrom, String pathTo, boolean fromAssets) throws IOException {
        // create the output path
        File dir = new File(pathTo);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // list all the files at pathFrom
        if (fromAssets) {
            // sub directories
            String[] subFoldersPath = ShakerApplication.get().getAssets().list(pathFrom);
            for (int i = 0; i < subFoldersPath.length; i++) {
                String from = pathFrom + "/" + subFoldersPath[i];
                from = from.replaceAll("//", "/");
                String to = pathTo + "/" + subFoldersPath[i];
                to = to.replaceAll("//", "/");
                try {
                    // Opening an asset folder throws FileNotFoundException, which routes the entry
                    // to the recursive branch below.
                    saveFileToDest(ShakerApplication.get().getAssets().open(from), to);
                    // is a file
                } catch (FileNotFoundException ex) {
                    // if we have a folder go recursive
                    copyFolderInternal(from, to, fromAssets);
                }
            }
        } else {
            // sub directories
            String[] subFoldersPath = new File(pathFrom).list();
            // On the file system, isDirectory decides between recursion and a copy instead of an
            // open attempt.
            for (int i = 0; i < subFoldersPath.length; i++) {
                File child = new File(pathFrom, subFoldersPath[i]);
                if (child.isDirectory()) {
                    copyFolderInternal(pathFrom + "/" + subFoldersPath[i], pathTo + "/" + subFoldersPath[i], fromAssets);
                } else {
                    InputStream fileInput = new FileInputStream(child);

                    // saving the file at the specified path
                    saveFileToDest(fileInput, pathTo + "/" + subFoldersPath[i]);
                }
            }
        }
    }

    /**
     * Returns bare names, oldest first by lastModified. Arrays.sort on objects is stable, so files
     * with equal times keep the order listFiles gave.
     */
    public static String[] listFilesByDate(String directory) {
        File dir = new File(directory);
        if (!dir.exists()) {
            Timber.w("listFilesByDate directory doesn't exist: %s", directory);
            return new String[0];
        }
        File[] files = dir.listFiles();
        Timber.d("listFilesByDate for %s : %s", directory, Arrays.toString(files));
        // sort the files by date
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        String[] result = new String[files.length];
        for (int i = 0; i < files.length; ++i) {
            result[i] = files[i].getName();
        }
        Timber.d("listFilesByDate list size is %s", result.length);
        return result;
    }

    /**
     * Null or missing input gives 0, and a file gives its length. A folder gives the summed
     * lengths of all files beneath it, found breadth first, and folder entries themselves add
     * nothing. Example: a.txt of 100 bytes plus sub/b.txt of 50 gives 150.
     */
    public static long getFileSize(File file) {
        long size = 0;
        if (file == null || !file.exists())
            return size;
        if (!file.isDirectory()) {
            try {
                size = file.length();
            } catch (Exception ex) {
                Timber.e(ex, "getFileSize error: %s", ex.getLocalizedMessage());
            }
            return size;
        }

        List<File> queue = new LinkedList<>();
        queue.add(file);
        while (!queue.isEmpty()) {
            File parent = queue.remove(0);
            if (!parent.exists())
                continue;

            File[] subfiles = parent.listFiles();
            if (subfiles == null || subfiles.length == 0)
                continue;
            for (File subfile : subfiles) {
                if (subfile.isDirectory())
                    queue.add(subfile);
                else {
                    try {
                        // An error on one file is logged and skipped, so the total can undercount
                        // instead of failing.
                        size += subfile.length();
                    } catch (Exception ex) {
                        Timber.e(ex, "getFileSize error: %s", ex.getLocalizedMessage());
                    }
                }
            }
        }
        return size;
    }

    /**
     * Also accepts a plain file path, returning that file's length.
     */
    public static long getDirectorySizeInBytes(String absolutePath) {
        return getFileSize(new File(absolutePath));
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null unless storage is mounted and the app's external folder exists and is writable,
     * so callers treat null as no external storage.
     */
    private static File getExternalFilesDirectory() {
        if (isExternalStorageWritable()) {
            File externalFilesDir = m_context.getExternalFilesDir(null);
            if (externalFilesDir != null && externalFilesDir.exists() && externalFilesDir.canWrite())
                return externalFilesDir;
        }
        return null;
    }

    private static File getInternalFilesDirectory() {
        return m_context.getFilesDir();
    }

    /**
     * path names a folder. The empty .nomedia file is created only when absent, and a failure is
     * only logged.
     */
    private static void createNoMediaFileAtPath(String path) {
        if (path == null || path.isEmpty())
            return;
        File file = new File(path, NOMEDIA_FILE);
        if (!file.exists()) {
            Timber.d("Creating .nomedia file.");
            try {
                file.createNewFile();
            } catch (IOException ex) {
                Timber.e(ex, path);
            }
        }
    }

    /**
     * Reads the external folder directly, whatever storage was chosen and without the checks of
     * getExternalFilesDirectory. The result has no trailing '/' and is null when the folder is
     * unavailable.
     */
    public static String getExternalFolderAbsolutePath() {
        File file = m_context.getExternalFilesDir(null);
        if (file != null)
            return file.getAbsolutePath();
        return null;
    }

    public static String getStorageInitBI() {
        return Utils.mapToString(m_storageInitBI);
    }

    /**
     * Null before initialisation or when no storage was found; otherwise the path ends with '/'.
     */
    public static String getCacheDirAbsolutePath() {
        Timber.v("getCacheDirAbsolutePath m_storageAbsolutePath=%s", m_storageAbsolutePath);
        return m_storageAbsolutePath;
    }

    /**
     * Re-queries the chosen folder, so the figure is current, not the value seen at
     * initialisation. Switching on a null String throws NullPointerException, so
     * oneTimeInitStorageType must run first. The "" type falls to default and gives 0.
     */
    public static long getAvailableCacheSize() {
        Timber.v("getAvailableCacheSize m_storageType=%s", m_storageType);
        long result = 0;
        switch(m_storageType) {
            case STORAGE_TYPE_INTERNAL: {
                File file = getInternalFilesDirectory();
                if (file != null)
                    return file.getUsableSpace();
                break;
            }
            case STORAGE_TYPE_EXTERNAL: {
                File file = getExternalFilesDirectory();
                if (file != null)
                    return file.getUsableSpace();
                break;
            }
            default:
                Timber.w("unknown storage type. weird.");
        }
        return result;
    }

    /**
     * Only in a develop build: dumps logcat filtered by tags into logcat.txt in the storage folder
     * and mails it through the main activity. If creating the file or dumping fails, it shows an
     * alert instead.
     */
    public static void shareFilteredLogcatByMail(String filters) {
        if (!Utils.isDevelopVersion()) {
            return;
        }

        boolean isSuccess = true;
        String cacheDirAbsolutePath = getCacheDirAbsolutePath();
        File logcatFile = new File(cacheDirAbsolutePath, "logcat.txt");
        // An old dump is deleted and a missing one is created; only a failure to create marks the
        // run as failed.
        if (logcatFile.exists()) {
            logcatFile.delete();
        } else {
            try {
                logcatFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                isSuccess = false;
            }
        }

        try {
            // filters is appended right after the path, so it must start with a space. The last
            // filter gets ":V" and "*:S" silences all other tags. Example: " MyTag" gives "logcat
            // -d -f <path> MyTag:V *:S". -d dumps the log and exits; the mail waits for the dump.
            String command = "logcat -d -f " + logcatFile.getAbsolutePath() + filters + ":V *:S"; // add "verbose" log level
            Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
            isSuccess = false;
        }

        Activity activity = ShakerApplication.get().getMainActivity();
        if (isSuccess) {
            // The attachment path is joined without a separator, relying on the trailing '/' set
            // at initialisation.
            Utils.sendMail(activity, "logcat filtered by: " + filters, "see attachment", cacheDirAbsolutePath + "logcat.txt",  null);
        } else {
            DialogUtils.showSimpleAlert(activity, "shareFilteredLogcatByMail function received exception", "", "ok");
        }
    }

}
