/*
 * Keeps a local mirror of server-listed resource files in a "wellknown" directory, with a JSON
 * manifest that maps each relative path to the MD5 hex hash of its content. configure loads the
 * manifest from encrypted, encoded or plain storage, migrates older formats, and falls back to a
 * bundled asset or an empty object. When the update period has elapsed or an update is forced,
 * doSend can recheck stored file hashes, fetch the server manifest with an ETag, diff it in
 * computeChanges, and fetch changed files inline from the API or from a storage host. readResource
 * serves files from the directory, or from bundled assets when a file is absent. A read-write lock
 * guards file and manifest writes, and the static LOCK serializes update runs.
 */
package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import parser.ByteArrayResponseHandler;
import parser.JsonResponseHandler;

import net.HttpRequest;
import net.HttpResponse;
import net.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;

import app.resources.FeatureFlags;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.util.StreamUtils;

public class WellknownManager extends ValueReportingSubsystem {

    /**
     * Static, so update runs in doSend are serialized across every instance, not just within one.
     */
    public static Object LOCK = new Object();
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, returned by provideDefaultInterval as the default gap
     * between update checks.
     */
    public static final Long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * Plain-text manifest. configure reads it only when neither the encoded nor the encrypted file
     * exists, then moves it to the current storage and deletes it.
     */
    public File wellknownJsonFile;
    public File wellknownDir;
    /**
     * Manifest passed through BaseApplication.encode. It is written when encrypted storage is off,
     * and read and migrated when it is on.
     */
    public File encFile;
    public File encryptedFile;
    /**
     * In-memory manifest mapping relative path to hash. configure and verifyStoredFileHashes
     * replace it, and the update methods add entries to it.
     */
    public JSONObject wellknownJson;

    /**
     * readResource takes the read lock; writeFile, applyInlineUpdate and saveWellknown take the
     * write lock, so a reader never sees a half-written file.
     */
    public final ReentrantReadWriteLock fileLock = new ReentrantReadWriteLock();
    /**
     * notifyListeners checks this after each file written by applyInlineUpdate.
     */
    public final Collection pendingListeners = Collections.synchronizedCollection(new ArrayList<>());

    /**
     * The key is the string unchanged; wantToSend passes "wellknown".
     */
    public Object asRequestKey(String url) {
        return url;
    }

    public static boolean isZipWellknownUrl(String url){
        return url.matches("zip://.*/wellknown_.*");
    }

    public static boolean isAssetUrl(String url){
        return url.matches("(http|https)://.*/assets.*");
    }

    /**
     * Produces 32 lowercase hex characters, two per digest byte. Returns "" if MD5 is unavailable.
     * Callers compare the result with equalsIgnoreCase, so server hashes may use either case.
     */
    public static String md5Hex (byte[] bytes){
        String ret = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            bytes = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes)
            {
                // Masking with 0xFF keeps negative bytes from sign-extending, e.g. byte -1 gives
                // "ff" instead of "ffffffff", and byte 0x0A gives "a", which the loop pads to
                // "0a".
                String h = Integer.toHexString(b & 0xFF);
                while(h.length() < 2)
                    h = "0" + h;
                hex.append(h);
            }
            ret = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Hashes each manifest entry's stored file, or the bundled asset when no file exists, and
     * rebuilds a manifest from the matching entries only. Dropped paths then look new to
     * computeChanges, so the next update fetches them again. An entry that throws is logged and
     * left out of the rebuilt manifest, but on its own it does not trigger the save.
     */
    public final void verifyStoredFileHashes() {
        boolean matches = true;
        JSONObject fixed = new JSONObject();

        Iterator<String> iterator = wellknownJson.keys();
        while (iterator.hasNext()) {
            try {
                String path = iterator.next();
                String hashInWellknown = wellknownJson.getString(path);

                File file = new File(wellknownDir, path);
                byte[] bytes;
                if(file.exists()){
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    FileInputStream in = new FileInputStream(file);
                    try {
                        IOUtils.copy(in, baos);
                    } finally {
                        in.close();
                    }
                    bytes = baos.toByteArray();
                }else{
                    // Here the asset URL gets "/" before a path with no leading slash;
                    // readResource builds the same form from a path that already starts with "/".
                    bytes = StreamUtils.getAssetAsByteArray(application, "http://anyhost/assets/" + path);
                }

                // Null bytes, meaning neither a stored file nor a bundled asset, count as a
                // mismatch, so the entry is dropped.
                if(bytes != null) {
                    String hash = md5Hex(bytes);
                    if(hashInWellknown.equalsIgnoreCase(hash))
                        fixed.put(path, hashInWellknown);
                    else
                        matches = false;
                }else
                    matches = false;
            } catch (JSONException e) {
                logError(e);
            } catch (IOException e) {
                logError(e);
            }
        }

        // Saving only when something mismatched avoids rewriting the manifest on every check.
        if(!matches) {
            wellknownJson = fixed;
            saveWellknown(fixed);
        }
    }

    /**
     * Sets up the directory and the three manifest locations under the application's files
     * directory; loading the manifest happens in configure.
     */
    public WellknownManager(Context context) {
        super(context, "WellknownManager", "<unused url>");
        wellknownDir = new File(application.getConfiguration().getFilesDir(context), "wellknown");
        wellknownDir.mkdirs();
        wellknownJsonFile = new File(wellknownDir, "wellknown.json");
        encFile = new File(wellknownDir, "wellknown_enc.json");
        encryptedFile = new File(wellknownDir, "wellknown_encrypted.json");
    }

    /**
     * Recomputes the same locations from the application context, then reloads the manifest.
     */
    public void reinitialize() {
        wellknownDir = new File(application.getConfiguration().getFilesDir(application), "wellknown");
        wellknownDir.mkdirs();
        wellknownJsonFile = new File(wellknownDir, "wellknown.json");
        encFile = new File(wellknownDir, "wellknown_enc.json");
        encryptedFile = new File(wellknownDir, "wellknown_encrypted.json");
        configure();
    }

    /**
     * Posts the map from computeChanges (path to local hash, or "" for a new path) to the API. The
     * reply maps "path@hash" keys to base64 file content, which is written to disk and recorded in
     * the manifest.
     */
    public final boolean applyInlineUpdate(JSONObject files, String etag, JSONObject wellknownJson) {
        HttpRequest request = new HttpRequest(HttpMethod.POST, "/wellknown/update?exactly-as=true");
        request.setBody(files.toString());
        request.setAuthenticated(true);
        request.setLongTimeout(true);
        request.setResponseHandler(new JsonResponseHandler());
        JSONObject result = (JSONObject) netConnection.executeSync(request).getBody();

        if (result == null) {
            return false;
        }
        logInfo("Got files update: " + result.length() + " eTag=" + etag);

        boolean sawError = false;
        for (Iterator<String> iterator = result.keys(); iterator.hasNext(); ) {

            String path = iterator.next();
            String key = path;
            // For example, key "js/app.js@ab12" gives path "js/app.js" and hash "ab12". A key
            // without '@' makes st -1, so substring(0, -1) throws and the catch below counts it as
            // an error.
            int st = path.indexOf('@');
            String hash = path.substring(st + 1);
            path = path.substring(0, st);

            logInfo("Got file update: " + path);
            try {
                // Resolving before locking means a path that leaves the directory throws an
                // IOException, which is counted as an error and writes nothing.
                File f = resolveInWellknownDir(path);
                fileLock.writeLock().lock();
                try {
                    String b64Content = result.getString(key);
                    byte[] bytes = Base64.decode(b64Content, Base64.DEFAULT);
                    // Clears a directory standing at the target path so the output stream can
                    // open; File.delete removes only an empty directory.
                    if (f.exists() && f.isDirectory()) {
                        f.delete();
                    }
                    f.getParentFile().mkdirs();

                    FileOutputStream fos = new FileOutputStream(f);
                    IOUtils.copy(new ByteArrayInputStream(bytes), fos);
                    fos.close();
                    // The manifest entry changes only after the bytes are written, and still under
                    // the write lock.
                    this.wellknownJson.put(path, hash);
                } finally {
                    fileLock.writeLock().unlock();
                }

                // notifyListeners returns false or throws, and either way an exception lands in
                // the catch.
                sawError |= notifyListeners(f, path, hash);
            } catch (Exception e) {
                logError(e);
                sawError = true;
            }
        }
        // The manifest and ETag are saved only if there was no error and either something changed
        // or an ETag arrived. After a partial failure the old ETag stays, so the next check does
        // not send the new one.
        if ((result.length() > 0 || !TextUtils.isEmpty(etag)) && !sawError) {
            saveWellknown(wellknownJson);
            logInfo("wellknown store eTag=" + etag);
            application.getPreferences().putString("WELLKNOWN_ETAG_KEY", etag);
        }
        return !sawError;
    }

    /**
     * Runs in two phases. First it downloads every listed path into a ".tmp" sibling, checking the
     * MD5 against the server manifest. Only if all succeed does it rename the temporaries over the
     * live files and record the server hashes.
     */
    public final boolean downloadFilesFromCdn(JSONObject files, String etag, JSONObject wellknownJson) {

        boolean sawError = false;
        for (Iterator<String> iterator = files.keys(); iterator.hasNext(); ) {

            try {
                String path = iterator.next();

                String hash = wellknownJson.optString(path);
                HttpRequest request = new HttpRequest(HttpMethod.GET, "https://" + RestClientConfiguration.getStorageServerHost(application, "wellknown_assets") + "/assets/" + path + "?" + hash);
                request.setAuthenticated(true);
                request.setLongTimeout(true);
                request.setResponseHandler(new ByteArrayResponseHandler());
                byte[] content = (byte[]) netConnection.executeSync(request).getBody();
                logInfo("Got file update: " + path);
                String fileHash = md5Hex(content);
                // A missing or mismatched hash, like a failed download, aborts before the rename
                // loop. Live files then stay as they were, and only .tmp copies may remain.
                if(TextUtils.isEmpty(hash) || !hash.equalsIgnoreCase(fileHash)){
                    logInfo("hash of the file " + path + " from server and from wellknown is not equal, quitting hash in wellknown: " + hash + " hash from file:" + fileHash);
                    return false;
                }
                writeFile(path + ".tmp", content);
            } catch (Exception e) {
                logError(e);
                sawError = true;
            }
        }

        // Any download error returns here before a live file has been touched.
        if (sawError) {
            return false;
        }
        // move the downloaded tmp files into place
        logInfo("All files are retrieved, and stored as a tmp files. Will move it to prod");
        for (Iterator<String> iterator = files.keys(); iterator.hasNext(); ) {
            try {
                String path = iterator.next();
                String hash = wellknownJson.optString(path);

                File tmpFile = resolveInWellknownDir(path + ".tmp");
                File f = resolveInWellknownDir(path);
                // The old file is removed first because File.renameTo may fail when the target
                // exists.
                if(f.exists()) f.delete();
                if(tmpFile.renameTo(f))logInfo("file " + path + ".tmp renamed to  " + path);
                else logInfo("failed to rename file " + path + ".tmp renamed to  " + path);
                // The manifest takes the server's hash for this path.
                this.wellknownJson.put(path, hash);
            } catch (Exception e) {
                logError(e);
                sawError = true;
            }
        }

        // Same persistence rule as applyInlineUpdate: no errors, and either files changed or an
        // ETag arrived.
        if ((files.length() > 0 || !TextUtils.isEmpty(etag)) && !sawError) {
            saveWellknown(wellknownJson);
            logInfo("wellknown store eTag=" + etag);
            application.getPreferences().putString("WELLKNOWN_ETAG_KEY", etag);
        }
        return !sawError;
    }

    /**
     * Writes the manifest under the write lock, to the encrypted file when the flag is set and to
     * the encoded file otherwise. The directory is recreated when the target file is missing.
     * Write failures are only logged, so callers cannot tell whether the save worked.
     */
    public final void saveWellknown(JSONObject wellknownJson) {
        try {
            fileLock.writeLock().lock();
            if (FeatureFlags.useEncryptedStorage) {
                if (!encryptedFile.exists()) {
                    wellknownDir = new File(application.getConfiguration().getFilesDir(application), "wellknown");
                    wellknownDir.mkdirs();
                }

                BaseApplication.writeEncryptedFile(application, wellknownDir, "wellknown_encrypted.json", wellknownJson.toString());
            } else {
                if (!encFile.exists()) {
                    wellknownDir = new File(application.getConfiguration().getFilesDir(application), "wellknown");
                    wellknownDir.mkdirs();

                    encFile = new File(wellknownDir, "wellknown_enc.json");
                }

                writeJsonFile(encFile, wellknownJson);
            }
        } catch (GeneralSecurityException ex) {
            BaseApplication.logInfo("Cannot write to the file: " + ex);
        } catch (IOException ex) {
            BaseApplication.logInfo("Cannot write to the file: " + ex);
        } finally {
            fileLock.writeLock().unlock();
        }
    }

    /**
     * Returns false only when no listener is pending; callers OR the result into their error flag.
     */
    public final boolean notifyListeners(File f, String path, String hash) {
        Iterator iterator = pendingListeners.iterator();
        // any pending listener aborts with a NullPointerException
        if (iterator.hasNext()) {
            throw null;
        }
        return false;
    }

    /**
     * Maps an asset or zip URL to a path relative to the directory and returns that file's bytes.
     * "/wellknown.json" is answered from the in-memory manifest, and a missing file falls back to
     * the bundled asset. Unrecognised URLs, unreadable files and paths outside the directory give
     * null.
     */
    public byte[] readResource(String url) {	
        logInfo("Get stream: " + url);

        String path;
        if(isZipWellknownUrl(url))
            path = url.substring(url.indexOf(".zip") + 4);
        else if(isAssetUrl(url))
            path = url.replaceFirst("(http|https)://.*/assets", "");
        else
            return null;

        // The manifest is matched case-insensitively and served from memory, so it reflects
        // updates not yet saved.
        if (wellknownJson != null && "/wellknown.json".equalsIgnoreCase(path)) {
            try {
                return  wellknownJson.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                logError(e);
                return null;
            }
        }

        // The read lock covers resolving and reading, so a concurrent writeFile or inline update
        // cannot replace the file mid-read.
        fileLock.readLock().lock();
        try {
            File f;
            try {
                f = resolveInWellknownDir(path);
            } catch (IOException e) {
                logError(e);
                return null;
            }
            if (f.exists()) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    FileInputStream in = new FileInputStream(f);
                    try {
                        IOUtils.copy(in, baos);
                    } finally {
                        in.close();
                    }
                    return baos.toByteArray();
                } catch (Exception e) {
                    logError(e);
                    return null;
                }
            }
        } finally {
            fileLock.readLock().unlock();
        }
        // Reached only when no stored file exists; the path's leading slash supplies the separator
        // after "assets".
        return StreamUtils.getAssetAsByteArray(application, "http://anyhost/assets" + path);
    }

    /**
     * Passes the JSON text through BaseApplication.encode and writes it in the platform default
     * charset. The parameters shadow the fields of the same names.
     */
    public final void writeJsonFile(File encFile, JSONObject wellknownJson) throws IOException {
        FileOutputStream fos = new FileOutputStream(encFile);
        IOUtils.copy(new StringReader(BaseApplication.encode(wellknownJson.toString())), fos, Charset.defaultCharset());
        fos.close();
    }

    /**
     * Compares canonical paths, and the trailing separator also rejects sibling directories whose
     * names start the same way. For example, "../x" and "" (which resolves to the directory
     * itself) both throw.
     */
    private File resolveInWellknownDir(String path) throws IOException {
        String base = wellknownDir.getCanonicalPath();
        File f = new File(wellknownDir, path).getAbsoluteFile();
        if (!f.getCanonicalPath().startsWith(base + File.separator)) {
            throw new IOException("Path is outside of the wellknown directory: " + path);
        }
        return f;
    }

    /**
     * Writes raw bytes under the write lock without touching the manifest; downloadFilesFromCdn
     * uses it for its ".tmp" copies.
     */
    public final void writeFile(String path, byte[] bytes) throws IOException {
        File f = resolveInWellknownDir(path);
        fileLock.writeLock().lock();
        try {
            if (f.exists() && f.isDirectory()) {
                f.delete();
            }
            f.getParentFile().mkdirs();

            FileOutputStream fos = new FileOutputStream(f);
            logInfo("writing file " + f);
            IOUtils.copy(new ByteArrayInputStream(bytes), fos);
            logInfo("copied file to " + f);
            fos.close();
            logInfo("closed file " + f);
        } finally {
            fileLock.writeLock().unlock();
        }
    }

    /**
     * Loads the manifest in this order: encrypted (only if the flag is on), encoded, plain text.
     * Any exception falls back to the bundled asset's "resources" object, and then to an empty
     * manifest. Each fallback is saved, so the next call finds it in storage.
     */
    @Override
    public void configure() {
        super.configure();

        try {
            JSONObject fullWellknown;
            // With the flag off, an existing encrypted file is ignored and the encoded file is
            // used.
            if (FeatureFlags.useEncryptedStorage && encryptedFile.exists()) {
                // read encrypted wellknown

                fullWellknown = new JSONObject(BaseApplication.readEncryptedFile(application, wellknownDir, "wellknown_encrypted.json"));
                wellknownJson = fullWellknown;
            } else if(encFile.exists()){
                fullWellknown = new JSONObject(BaseApplication.decode(StreamUtils.getStreamContents(new FileInputStream(encFile))));
                wellknownJson = fullWellknown;

                // Migrates encoded storage to encrypted storage; the old copy is deleted only once
                // the new one is written.
                if (FeatureFlags.useEncryptedStorage) {
                    // Migrates encoded storage to encrypted storage.
                    saveWellknown(wellknownJson);
                    if (encryptedFile.exists()) {
                        encFile.delete();
                    }
                }
            } else {
                // plain-text wellknown
                fullWellknown = new JSONObject(StreamUtils.getStreamContents(new FileInputStream(wellknownJsonFile)));
                wellknownJson = fullWellknown;

                // save to the new location
                saveWellknown(fullWellknown);
                // Deleted after saving, so later loads take one of the branches above.
                wellknownJsonFile.delete();
            }
        } catch(Exception ex){
            try {
                JSONObject fullWellknown = new JSONObject(StreamUtils.getStreamContents(application.getAssets().open("platform/wellknown.json")));
                // Only the "resources" object of the bundled file is kept as the manifest.
                wellknownJson = fullWellknown.getJSONObject("resources");
                saveWellknown(wellknownJson);
            } catch (Exception e) {
                // An empty manifest makes every server path look new to computeChanges, so the
                // next update fetches all of them.
                JSONObject emptyJson = wellknownJson = new JSONObject();

                saveWellknown(emptyJson);
            }
        }
    }

    /**
     * Runs under LOCK and does its work only when forced or the period has elapsed, returning true
     * when it skips. Returns false on 304 or an unparsable body; otherwise it returns the result
     * of the chosen file update.
     */
    @Override
    public boolean doSend(Object key) {
        synchronized (LOCK) {
            logInfo("Request update");
            if (forced.get() || checkUpdatePeriod()) {
                forced.set(false);
                // Clears the force flag and records this check before any network work.
                storeDataAndSchedule("wellknown", System.currentTimeMillis());

                if (preferences.getBoolean("dma_use_wellknown_hash_verification", true)) {
                    verifyStoredFileHashes();
                }

                String apiHost = RestClientConfiguration.getAPIServerHost(application.getPreferences(), "wellknown_udpate");
                String cdnHost = RestClientConfiguration.getStorageServerHost(application, "wellknown_update");
                // The host parameter is the API host with the domain suffix removed, e.g. "eu1"
                // plus that suffix becomes host=eu1.
                String cdnUrl = "https://" + cdnHost + "/wellknown/update?host=" + apiHost.replace(".dialmyapp.com", "");
                // The API route is relative, while the storage route is an absolute https URL.
                String url = application.getPreferences().getBoolean("dma_use_cdn_wellknown", FeatureFlags.useCdnWellknown.booleanValue()) ? cdnUrl : "/wellknown/update";
                HttpRequest request = new HttpRequest(HttpMethod.GET, url);
                request.setResponseHandler(new JsonResponseHandler());
                request.setAuthenticated(true);

                String etag = application.getPreferences().getString("WELLKNOWN_ETAG_KEY");
                logInfo("etag in preferences=" + etag);
                if (etag != null) {
                    request.addHeader("If-None-Match", etag);
                }

                HttpResponse response = netConnection.executeSync(request);
                Map<?, ?> headers = response.getHeaders();
                // The header is looked up under the lowercase key "etag", so this relies on the
                // response map using lowercase keys.
                String resultEtag = (String) headers.get("ETag".toLowerCase());

                logInfo("responsecode for GET wellknown/update=" + response.getStatusCode());
                // HTTP 304 Not Modified answers If-None-Match: nothing changed, and no update is
                // reported.
                if (304 == response.getStatusCode()) {
                    return false;
                }

                JSONObject wellknownJsonFromServer = (JSONObject) response.getBody();
                if (wellknownJsonFromServer == null) {
                    GAManager.reportEvent(application, "json_parse_error", " " + response.getResponseText());

                    return false;
                } else {
                    // Only the changed and new paths are passed on; the full server manifest
                    // supplies the expected hashes on the storage route.
                    JSONObject toUpdateLocalWellknown = computeChanges(wellknownJsonFromServer);
                    logInfo("responseJSON=" + wellknownJsonFromServer);
                    if(preferences.getBoolean("dma_use_cdn_wellknown", FeatureFlags.useCdnWellknown))
                        return downloadFilesFromCdn(toUpdateLocalWellknown, resultEtag, wellknownJsonFromServer);
                    else
                        return applyInlineUpdate(toUpdateLocalWellknown, resultEtag, wellknownJsonFromServer);
                }
            }
        }

        return true;
    }

    /**
     * Returns the server paths whose value differs from the local manifest, mapped to the local
     * hash, plus new paths mapped to "". Paths found only locally are not included. For example,
     * local {a:1,b:2} and server {a:1,b:3,c:4} give {b:2,c:""}.
     */
    public final JSONObject computeChanges(JSONObject wellknownJsonFromServer) {
        JSONObject toUpdateLocalWellknown = new JSONObject();
        Iterator<String> keys = wellknownJsonFromServer.keys();
        while (keys.hasNext()) {
            try {
                String path = keys.next();
                if (wellknownJson.has(path)) {
                    Object obj1 = wellknownJson.get(path);
                    Object obj2 = wellknownJsonFromServer.get(path);
                    // Object.equals on JSON values, so a number and a string with the same text
                    // count as a change.
                    boolean isEqual = obj1.equals(obj2);
                    if(!isEqual) {
                        logInfo("Updated item in wellkonwn=" + path + ":" + wellknownJsonFromServer.get(path));
                        toUpdateLocalWellknown.put(path, wellknownJson.get(path));
                    }
                }else{// file in local wellknown does not exist
                    logInfo("New item in wellkonwn=" + path + ":" + wellknownJsonFromServer.get(path));
                    toUpdateLocalWellknown.put(path, "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return toUpdateLocalWellknown;
    }

    @Override
    public Long provideDefaultInterval() {
        return DAY_MILLIS;
    }

    /**
     * Returns null when there is no network. If the app is not configured, it schedules the next
     * check and returns null. Otherwise it returns the "wellknown" key.
     */
    @Override
    public Object wantToSend() {
        if (!checkNetConnection()) {
            return null;
        } else if (!ConfigurationDataManager.isConfigured(application)) {
            scheduleNextUpdate();
            return null;
        } else {
            return asRequestKey("wellknown");
        }
    }

}
