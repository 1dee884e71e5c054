/*
 * getFile looks a URL up in the in-memory index cacheFileInfoList and answers from disk when the
 * entry is unexpired and the stored file's length and CRC32 match. Otherwise it records a
 * placeholder entry, downloads the URL through ValdelixHttpClient, writes the bytes under the
 * cache directory and indexes them with size, checksum and an expiry _cacheExpireTerm seconds
 * ahead. Index changes lock the list, and updates that persist rewrite the whole index file after
 * pruning entries whose file is gone or whose expiry has passed. Initialize must run with a
 * context first; it sets the directory and loads the saved index.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.CRC32;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpResponseHandler;

/**
 * File cache for downloaded URLs, kept under "<parent of files dir>/ValdelixCacheDir" with an
 * index file of one line per entry. All state is static. Until Initialize succeeds, lookups return
 * null, updates return false and getFile reports VALDELIX_NEED_TO_INITIALIZE.
 */
public class StorageFileManager {

    private static boolean _isInitialized = false;
    private static final String _cachePath = "/ValdelixCacheDir/"; // dir const
    private static String _cacheDirPath = null;
    private static final String _cacheControlFile = "cacheindex.txt";
    private static final boolean _debug = false;

    /** default setting 10 day. */
    private static long _cacheExpireTerm = 10L * 24L * 60L * 60L; // sec

    /**
     * Shared index and the monitor that load, update and lookup synchronize on; the shown code
     * changes only its contents, never the reference.
     */
    private static List<CacheFileInfo> cacheFileInfoList = new ArrayList<CacheFileInfo>();

    public static boolean IsDebug() {
        return _debug;
    }

    public static boolean isInitialized() {
        return _isInitialized;
    }

    /**
     * The term is in seconds and is read only when a download completes, so a new term applies to
     * files fetched afterwards, not to entries already indexed. The default is 10 × 86400 = 864000
     * seconds.
     */
    public static void setCacheExpireTerm(long term) {
        _cacheExpireTerm = term;
    }

    public static String getCacheDirPath() {
        return _cacheDirPath;
    }

    /**
     * Every member is static, so this instance carries no state of its own.
     */
    private final static StorageFileManager instance = new StorageFileManager();

    public static StorageFileManager getInstance() {
        return instance;
    }

    private StorageFileManager(){}

    /**
     * Does nothing once initialized. Without a context it also stays uninitialized, so it can be
     * called again later.
     */
    public static void Initialize() {
        if (!_isInitialized) {
            Context context = ValdelixSettings.getContext();
            if(context != null) {
                File dirPath = new File(context.getFilesDir().getParent() + _cachePath);
                LogUtils.debug("StorageFileManager path:" 
                        + context.getFilesDir().getParent() + _cachePath);
                // File drops the trailing separator of "/ValdelixCacheDir/", so _cacheDirPath ends
                // without one and callers add "/" before relative paths.
                _cacheDirPath = dirPath.getPath();
                if(!dirPath.exists()) {
                    dirPath.mkdirs();
                    LogUtils.debug("########## StorageFileManager Dir Create. ##########");
                }
                // Set before loading because loadCacheFileInfo returns at once while
                // uninitialized.
                _isInitialized = true;
                loadCacheFileInfo();
            }
        }
    }

    public static String getCacheDir() {
        return _cacheDirPath;
    }

    /**
     * One index entry. expirationTime is in epoch seconds, with -1 marking a download in progress
     * and 0 a failed one; checksum is the CRC32 value as a decimal string.
     */
    static public class CacheFileInfo {
        public String cacheFilePath = "path";
        public String originalUrl = "url";
        public long  expirationTime = 0;
        public long  fileSize = 0;
        public String checksum = "sum";
    };

    private static String formatIndexLine(CacheFileInfo cacheInfo) {
        String urlStr  = cacheInfo.originalUrl;
        String pathStr = cacheInfo.cacheFilePath;
        long   expire  = cacheInfo.expirationTime;
        long   fsize   = cacheInfo.fileSize;
        String sumStr  = cacheInfo.checksum;

        // Fields are joined with "::", so any "::" inside the URL or path is swapped for "%_:_:_%"
        // first and restored by parseIndexLine; for example, path "a::b" is stored as "a%_:_:_%b".
        // The three numeric fields cannot contain "::".
        urlStr = urlStr.replaceAll("::", "%_:_:_%");
        pathStr = pathStr.replaceAll("::", "%_:_:_%");
        return urlStr + "::" + pathStr + "::" + expire + "::" + fsize + "::" + sumStr;
    }

    private static CacheFileInfo parseIndexLine(String line) {
        CacheFileInfo cacheInfo = null;

        String[] strArr = line.split("::");
        // Anything but exactly five fields yields null, and the loader skips the line.
        // String.split also drops trailing empty fields, so an empty checksum brings the count
        // down to four.
        if (strArr.length != 5) {
            return cacheInfo;
        }
        String urlStr =  strArr[0].replaceAll("%_:_:_%", "::");
        String pathStr = strArr[1].replaceAll("%_:_:_%", "::");

        cacheInfo = new CacheFileInfo();
        cacheInfo.originalUrl = urlStr;
        cacheInfo.cacheFilePath = pathStr;
        cacheInfo.expirationTime = Long.parseLong(strArr[2]);
        cacheInfo.fileSize = Long.parseLong(strArr[3]);
        cacheInfo.checksum = strArr[4];

        return cacheInfo;
    }

    private static void loadCacheFileInfo() {
        if (!isInitialized()) return;

        String strLine;
        // Entries are collected into a separate list and swapped in under the lock afterwards. An
        // IOException partway through keeps the lines read before it.
        List<CacheFileInfo> vec = new ArrayList<CacheFileInfo>();

        synchronized (cacheFileInfoList) {
            File indexFile = new File(getCacheDirPath() + "/" + _cacheControlFile);
            // A missing or unreadable index file gives an empty index, not an error.
            if(!indexFile.canRead()) {
                cacheFileInfoList.clear();
                return;
            }

            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile)))) {

                while ((strLine = br.readLine()) != null) {
                    CacheFileInfo entry = parseIndexLine(strLine);
                    if (entry != null) {
                        vec.add(entry);
                    }
                }
            }
            catch (IOException e) {

            }

            cacheFileInfoList.clear();
            cacheFileInfoList.addAll(vec);
            // Pruning here drops entries whose files vanished or expired after the index was
            // written.
            checkFileExistedOrExpired();
        }
    }

    private static boolean saveCacheFileInfo() {
        if (!isInitialized()) {
            return false;
        }

        // Pruning before writing keeps missing and expired entries out of the file.
        // FileOutputStream truncates, so the whole index is rewritten on each save.
        checkFileExistedOrExpired();

        File indexFile = new File(getCacheDirPath() + "/" + _cacheControlFile);
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(indexFile)))) {

            for (ListIterator<CacheFileInfo> i = cacheFileInfoList.listIterator(); i.hasNext(); ) {
                CacheFileInfo entry = i.next();
                bw.write(formatIndexLine(entry));
                bw.newLine();
            }
        }
        catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Takes no lock of its own; its callers here, loadCacheFileInfo and updateCacheFileInfo
     * through saveCacheFileInfo, already hold the list's monitor.
     */
    private static void checkFileExistedOrExpired() {
        for (ListIterator<CacheFileInfo> i = cacheFileInfoList.listIterator(); i.hasNext(); ) {
            CacheFileInfo entry = i.next();
            // The leading "/" is needed because checkStorageFile appends the path straight after
            // the directory.
            if (!checkStorageFile("/" + entry.cacheFilePath)) {
                LogUtils.debug("########## cacheFile not exists : " + getCacheDirPath() + "/" + entry.cacheFilePath);
                i.remove();
                continue;
            }

            long now = new Date().getTime() / 1000L;

            // A negative expiry never expires, so -1 placeholders whose file exists are kept. 0 is
            // always in the past, so a failed download's leftover file is deleted. The entry is
            // dropped even when the delete fails.
            if (entry.expirationTime >= 0L && entry.expirationTime < now) {
                LogUtils.debug("########## cacheFile expired : " + getCacheDirPath() + "/" + entry.cacheFilePath);

                File target = new File(getCacheDirPath() + "/" + entry.cacheFilePath);

                try {
                    if (target.delete()) {
                        LogUtils.debug("########## cacheFile expired file deleted : " + getCacheDirPath() + "/" + entry.cacheFilePath);
                    }
                    else {
                        LogUtils.debug("########## cacheFile expired file delete unknown error : " + 
                                getCacheDirPath() + "/" + entry.cacheFilePath);
                    }
                }
                catch (SecurityException se) {
                    LogUtils.debug("########## cacheFile expired file delete security error : " + 
                            getCacheDirPath() + "/" + entry.cacheFilePath);
                }
                i.remove();
            }
        }
        return;
    }

    /**
     * Matches by cacheFilePath, not URL. For the same path, an entry with another URL is removed,
     * the first entry with the same URL is replaced in place, and later ones are removed; with no
     * match, the info is appended. For example, [(p,u1)] updated with (p,u2) becomes [(p,u2)] by
     * removal, then append. isAdd true persists the index; false changes memory only.
     */
    private static boolean updateCacheFileInfo(CacheFileInfo cacheInfo, boolean isAdd) {
        if (!isInitialized()) {
            return false;
        }
        synchronized (cacheFileInfoList) {
            boolean isNew = false;
            for (ListIterator<CacheFileInfo> i = cacheFileInfoList.listIterator(); i.hasNext(); ) {
                CacheFileInfo entry = i.next();
                if (cacheInfo.cacheFilePath.equals(entry.cacheFilePath)) {
                    if (!cacheInfo.originalUrl.equals(entry.originalUrl)) {
                        i.remove();
                        LogUtils.debug("########## cacheInfo remove (deferent url) : "
                                + getCacheDirPath() + "/" + entry.cacheFilePath + "(" + entry.originalUrl + ")" );
                    }
                    else if (!isNew) {
                        i.set(cacheInfo);
                        LogUtils.debug("########## cacheInfo found : "
                               + getCacheDirPath() + "/" + entry.cacheFilePath + "(" + entry.originalUrl + ")" );
                        isNew = true;
                    }
                    else {
                        i.remove();
                        LogUtils.debug("########## cacheInfo remove (duplicate) : "
                                + getCacheDirPath() + "/" + entry.cacheFilePath + "(" + entry.originalUrl + ")" );
                    }
                }
            }
            if (!isNew){
                cacheFileInfoList.add(cacheInfo);
                LogUtils.debug("########## cacheInfo add : "
                        + getCacheDirPath() + "/" + cacheInfo.cacheFilePath + "(" + cacheInfo.originalUrl + ")" );
            }

            // The save runs while the lock is held, so the list cannot change during the write.
            if (isAdd) {
                return saveCacheFileInfo();
            }
            return true;
        }
    }

    public interface StorageManagerHandler
    {
        void onFinished(String url, String strPath);
        void onFailed(String url, Exception e);
    }

    /**
     * A null url or path fails at once on the caller's thread. Otherwise all further work,
     * including the callback on a cache hit, runs on a new thread for each call.
     */
    static public void getFile(String url, String path, final StorageManagerHandler handler)   {
        if (url == null || path == null) {
            LogUtils.debug("########## (getFile) url or path are null. url = " + url + " , path = " + path);
            if (handler != null) {
                handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }

        // fetch on a background thread.
        new Thread(() -> getFile_main(url, path, handler)).start();
    }

    static private void getFile_main(String url, String path, final StorageManagerHandler handler) {
        if (!isInitialized()) {
            if (handler != null) {
                handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        CacheFileInfo cacheFileInfo = cacheFileExists(url);
        if (cacheFileInfo != null) {
            // An in-progress placeholder only delays this call by 3 ms, after which it falls
            // through and downloads the URL again. An expired entry, including one with expiry 0,
            // falls through with no wait.
            if (cacheFileInfo.expirationTime == -1L) {
                try { Thread.sleep(3L); } //処理完了待ち
                catch (InterruptedException ie){}
            }
            else if (cacheFileInfo.expirationTime > (new Date()).getTime() / 1000L) {
                // get file from storage.
                LogUtils.debug("########## CACHEPATH : " + getCacheDirPath() + "/" + path);

                byte[] readByte = null;
                File file = new File(getCacheDirPath() + "/" + path);
                if (file.exists() && file.canRead()) {
                    readByte = new byte[1];
                    try (FileInputStream fis = new FileInputStream(file)) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        int len;
                        while ( (len = fis.read(readByte)) > 0) {
                            bos.write(readByte, 0, len);
                        }
                        bos.close();
                        readByte = bos.toByteArray();
                    }
                    catch (FileNotFoundException fe) {
                        fe.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // readByte is null only when the file is missing or unreadable. Otherwise the
                // bytes must match both the stored size and the stored decimal CRC32; a file
                // shortened by one byte fails the size test, and any mismatch falls through to a
                // fresh download that overwrites the file.
                if (readByte != null) {
                    CRC32 crc32 = new CRC32();
                    crc32.update(readByte, 0, readByte.length);
                    String sum = String.valueOf(crc32.getValue());
                    if (file.length() == cacheFileInfo.fileSize &&
                            sum.equals(cacheFileInfo.checksum)) {
                        if (handler != null) {
                            handler.onFinished(cacheFileInfo.originalUrl, getCacheDirPath() + "/" + cacheFileInfo.cacheFilePath);
                        }
                        return;
                    }
                    // break file.
                    LogUtils.debug("########## cache file broken : " + getCacheDirPath() + "/" + path);
                }
                else {
                    // not exist.
                    LogUtils.debug("########## cache file not exists : " + getCacheDirPath() + "/" + path);
                }
            }
        }

        // request process goes here.
        final ValdelixHttpResponseHandler responsehandler = new ValdelixHttpResponseHandler() {
                @Override
                protected void onSuccess(String responseBody) {
                    // a text response is not expected for a file request.
                    LogUtils.debug("########## Error: successed response not equals byte");
                    CacheFileInfo tmpCacheInfo = new CacheFileInfo();
                    tmpCacheInfo.originalUrl  = url;
                    tmpCacheInfo.cacheFilePath = path;
                    // 0 marks a failed download and is already past, so the save inside the update below
                    // removes this entry at once and deletes any file still at the path.
                    tmpCacheInfo.expirationTime = 0L;
                    updateCacheFileInfo(tmpCacheInfo, true);
                    if (handler != null) {
                        handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }
                    return;
                }

                @Override
                protected void onFailure(Throwable error, String content) {
                    // The caller hears of the failure before the entry with expiry 0 is saved, the
                    // reverse of the order in onSuccess.
                    if (handler != null) {
                        handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR));
                    }
                    CacheFileInfo tmpCacheInfo = new CacheFileInfo();
                    tmpCacheInfo.originalUrl  = url;
                    tmpCacheInfo.cacheFilePath = path;
                    tmpCacheInfo.expirationTime = 0L;
                    updateCacheFileInfo(tmpCacheInfo, true);
                    return;
                }

                @Override
                protected void onSuccessBin(byte[] responseBody) {
                    // The checksum is taken from the received bytes before they are written, and
                    // is later compared with the bytes read back from disk.
                    CRC32 crc32 = new CRC32();
                    crc32.update(responseBody, 0, responseBody.length);

                    File newPath = new File(getCacheDirPath() + "/" + path);
                    // Creating parent directories lets path name a nested file such as
                    // "img/a.png".
                    if (!newPath.getParentFile().exists()) {
                        newPath.getParentFile().mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(newPath)) {
                        fos.write(responseBody);
                        fos.flush();
                    }
                    catch (FileNotFoundException e1) {
                        // A write failure is passed on as the IO exception itself, and the index
                        // is not updated.
                        if (handler != null) {
                            handler.onFailed(url, e1);
                        }
                        return;
                    }
                    catch (IOException e2) {
                        if (handler != null) {
                            handler.onFailed(url, e2);
                        }
                        return;
                    }

                    CacheFileInfo tmpCacheInfo = new CacheFileInfo();
                    tmpCacheInfo.originalUrl  = url;
                    tmpCacheInfo.cacheFilePath = path;
                    // The expiry is the current epoch second plus the term, for example 1000 +
                    // 864000 = 865000; fileSize is read back from disk after the write.
                    tmpCacheInfo.expirationTime = (new Date()).getTime() / 1000L + _cacheExpireTerm;
                    tmpCacheInfo.fileSize = newPath.length();
                    tmpCacheInfo.checksum = String.valueOf(crc32.getValue());

                    // Replaces the -1 placeholder for this path and rewrites the index file.
                    updateCacheFileInfo(tmpCacheInfo, true);

                    if (handler != null) {
                        handler.onFinished(tmpCacheInfo.originalUrl, getCacheDirPath() + "/" + tmpCacheInfo.cacheFilePath);
                    }
                    return;
                }
            };

        // add entry to cacheFileInfoList. temporary param. but next request is continued.
        CacheFileInfo tmpCacheInfo = new CacheFileInfo();
        tmpCacheInfo.originalUrl  = url;
        tmpCacheInfo.cacheFilePath = path;
        // -1 marks the fetch as running for cacheFileExists callers, and isAdd false keeps this
        // entry out of the index file.
        tmpCacheInfo.expirationTime = -1L;
        updateCacheFileInfo(tmpCacheInfo, false);

        // Results arrive through responsehandler: a byte body goes to onSuccessBin, a text body to
        // onSuccess, and failures to onFailure.
        ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_VALDELIX)
                .get(url, null, false, responsehandler, true);

    }

    /**
     * Returns the first entry with this URL, which is the live list element. It may be a -1
     * placeholder or already expired, so callers must check expirationTime. Returns null before
     * Initialize or when nothing matches.
     */
    static public CacheFileInfo cacheFileExists(String url) {
        if (!isInitialized()) {
            return null;
        }
        synchronized (cacheFileInfoList) {
            for (ListIterator<CacheFileInfo> i = cacheFileInfoList.listIterator(); i.hasNext(); ) {
                CacheFileInfo entry = i.next();
                if (entry.originalUrl.equals(url)) {
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * Gives the canonical path of the app files directory itself, not the cache directory under
     * its parent. Returns null without a context or when resolving the path fails.
     */
    static public String getStoragePath() {
        Context context = ValdelixSettings.getContext();
        if(context == null) {
            return null;
        }

        try {
            return context.getFilesDir().getCanonicalPath();
        }
        catch (IOException e) {
            LogUtils.printStackTrace(e);
        }
        return null;
    }

    /**
     * path is appended to the cache directory with no separator, so it must start with "/", as in
     * "/img/a.png".
     */
    static public boolean checkStorageFile(String path) {
        return new File(getCacheDirPath() + path).exists();
    }
}
