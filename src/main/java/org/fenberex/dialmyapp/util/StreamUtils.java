package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Stream and bundled-asset helpers; none throws a checked exception.
 * Asset URLs: "asset:///local/config.json" and "http(s)://anyhost/assets/lucy/standard.html?..."
 * name the APK assets "local/config.json" and "lucy/standard.html"; a plain path names itself.
 */
public class StreamUtils {

    /**
     * Reads the stream to its end as UTF-8 and closes it; null for a null stream or a read error.
     */
    public static String getStreamContents(InputStream is) {
        final byte[] bytes = getStreamBytes(is);
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    /**
     * The file's text, or null when it does not exist or cannot be read.
     */
    public static String getStreamContents(File file) {
        if (file == null || !file.exists())
            return null;
        try {
            return getStreamContents(new FileInputStream(file));
        } catch (IOException e) {
            BaseApplication.logError(e);
            return null;
        }
    }

    /**
     * The asset the url or path names, or null when it names none or the asset is missing.
     */
    public static InputStream openAsset(Context context, String url) {
        final String path = getAssetPath(url);
        if (path == null)
            return null;
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] getAssetAsByteArray(Context context, String url) {
        return getStreamBytes(openAsset(context, url));
    }

    /**
     * True when the url names an asset bundled with the app, so the web view loads it in place.
     */
    public static boolean isAssetCandidate(Context context, String url) {
        final InputStream is = openAsset(context, url);
        if (is == null)
            return false;
        try {
            is.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    /**
     * Asset path for "asset:///p", "http(s)://host/assets/p" or a plain path "p"; query and
     * fragment dropped. Null for other urls.
     */
    private static String getAssetPath(String url) {
        if (url == null)
            return null;
        String path;
        if (url.startsWith("asset:"))
            path = url.substring("asset:".length());
        else if (url.matches("(?i)https?://[^/]*/assets([/?#].*)?"))
            path = url.replaceFirst("(?i)https?://[^/]*/assets", "");
        else if (!url.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
            path = url;
        else
            return null;

        int ix = path.indexOf('?');
        path = ix != -1 ? path.substring(0, ix) : path;
        ix = path.indexOf('#');
        path = ix != -1 ? path.substring(0, ix) : path;
        while (path.startsWith("/"))
            path = path.substring(1);
        return path.isEmpty() ? null : path;
    }

    private static byte[] getStreamBytes(InputStream is) {
        if (is == null)
            return null;
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            BaseApplication.logError(e);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }
}
