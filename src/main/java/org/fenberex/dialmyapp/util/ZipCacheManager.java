package org.fenberex.dialmyapp.util;

import android.content.Context;

import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;

import org.apache.commons.io.IOUtils;
import org.fenberex.dialmyapp.netconnection.NetConnection;

import parser.ByteArrayResponseHandler;

/**
 * Zip archives of profile pages, kept in files/zips. "zip://host/path/x.zip/dir/page.html" is
 * entry "dir/page.html" of the archive at "http://host/path/x.zip"; an archive not kept yet is
 * downloaded first.
 */
public class ZipCacheManager extends UrlCacheManager {

    public ZipCacheManager(Context context) {
        super(context, "ZipCacheManager", "zips");
    }

    /**
     * The kept archive of zipUrl ("http://…/x.zip"), or null when it has not been downloaded yet.
     */
    public File getIfCached(String zipUrl) {
        final File file = new File(dir, Hashing.sha256().hashString(zipUrl, StandardCharsets.UTF_8).toString());
        return file.exists() ? file : null;
    }

    /**
     * The entry's bytes, or null when the archive cannot be had or lacks the entry.
     */
    public InputStream openResource(String url) {
        final int ix = url.indexOf(".zip/");
        if (ix == -1) {
            return null;
        }
        final String zipUrl = "http://" + url.substring("zip://".length(), ix + 4);
        final File file = new File(dir, Hashing.sha256().hashString(zipUrl, StandardCharsets.UTF_8).toString());

        try {
            synchronized (this) {
                if (!file.exists()) {
                    final HttpRequest request = new HttpRequest(HttpMethod.GET, zipUrl);
                    request.setResponseHandler(new ByteArrayResponseHandler());
                    final HttpResponse response = NetConnection.getInstance(application).executeSync(request);
                    final byte[] data = response != null ? (byte[]) response.getBody() : null;
                    if (data == null) {
                        logError("cannot load " + zipUrl);
                        return null;
                    }
                    dir.mkdirs();
                    final FileOutputStream fos = new FileOutputStream(file);
                    fos.write(data);
                    fos.close();
                }
            }
            final ZipFile zip = new ZipFile(file);
            try {
                final ZipEntry entry = zip.getEntry(url.substring(ix + 5));
                return entry != null ? new ByteArrayInputStream(IOUtils.toByteArray(zip.getInputStream(entry))) : null;
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            logError(e);
            return null;
        }
    }
}
