package org.fenberex.dialmyapp.util;

import android.content.Context;

import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;

import org.fenberex.dialmyapp.netconnection.NetConnection;

import parser.ByteArrayResponseHandler;

/**
 * Keeps copies of what profiles list under "prefetch" in files/prefetched, so the web view gets
 * them without the network. A URL is kept under its form without query and fragment, the form
 * PlatformWebViewClient asks for.
 */
public class PrefetchManager extends UrlCacheManager {

    public PrefetchManager(Context context) {
        super(context, "PrefetchManager", "prefetched");
    }

    /**
     * Fetches the urls one after another on the executor, then calls back with null. A url that
     * cannot be fetched keeps its previous copy.
     */
    public void prefetchAll(final Collection<String> urls, final ITypedCallback<Void> callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                for (final String url : urls) {
                    fetch(url);
                }
                callback.onSucceed(null);
            }
        });
    }

    /**
     * The kept copy of url, fetched first when there is none yet; the callback gets a
     * FileInputStream, or onError when the url cannot be fetched.
     */
    public void getData(final String url, final ITypedCallback<InputStream> callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                final InputStream cached = getIfCached(url);
                if (cached != null) {
                    callback.onSucceed(cached);
                } else if (fetch(url)) {
                    callback.onSucceed(getIfCached(url));
                } else {
                    callback.onError(-1, "cannot fetch " + url);
                }
            }
        });
    }

    private boolean fetch(String url) {
        final HttpRequest request = new HttpRequest(HttpMethod.GET, url);
        request.setResponseHandler(new ByteArrayResponseHandler());
        final HttpResponse response = NetConnection.getInstance(application).executeSync(request);
        final byte[] data = response != null ? (byte[]) response.getBody() : null;
        if (data == null) {
            logError("cannot prefetch " + url);
            return false;
        }
        try {
            dir.mkdirs();
            final FileOutputStream fos = new FileOutputStream(getFile(url));
            fos.write(data);
            fos.close();
            logInfo("prefetched " + url);
            return true;
        } catch (IOException e) {
            logError(e);
            return false;
        }
    }

    /**
     * Null when the url was never prefetched.
     */
    public InputStream getIfCached(String url) {
        try {
            return new FileInputStream(getFile(url));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private File getFile(String url) {
        final String key = url.split("[?#]", 2)[0];
        return new File(dir, Hashing.sha256().hashString(key, StandardCharsets.UTF_8).toString());
    }
}
