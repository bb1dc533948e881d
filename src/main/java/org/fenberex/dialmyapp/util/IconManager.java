/*
 * getData answers at once for an empty URL, with null, and for a cached bitmap. Otherwise it
 * downloads the bytes on the AppAware executor, decodes them, caches a successful result and calls
 * back from that worker thread. The cache is keyed by the URL string.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;

import org.fenberex.dialmyapp.app.AppAware;
import org.fenberex.dialmyapp.netconnection.NetConnection;

import parser.ByteArrayResponseHandler;

/**
 * Loads images (profile logos, notification banners, window icons) by URL and keeps the decoded
 * bitmaps in memory. The callback gets null when an image cannot be loaded.
 */
public class IconManager extends AppAware {
    /**
     * The cache limit is 4 MiB (4,194,304 bytes), measured by sizeOf. A 512x512 ARGB_8888 bitmap
     * takes 1,048,576 bytes, so four of them fill it, and older entries are evicted first.
     */
    public final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public IconManager(Context context) {
        super(context, "IconManager");
    }

    public void getData(final String imageUrl, final ITypedCallback<Bitmap> callback) {
        if (TextUtils.isEmpty(imageUrl)) {
            callback.onSucceed(null);
            return;
        }
        final Bitmap cached = bitmaps.get(imageUrl);
        if (cached != null) {
            callback.onSucceed(cached);
            return;
        }
        // For a download, the callback runs on the executor thread, not on the caller's.
        execute(new Runnable() {
            @Override
            public void run() {
                final HttpRequest request = new HttpRequest(HttpMethod.GET, imageUrl);
                request.setResponseHandler(new ByteArrayResponseHandler());
                final HttpResponse response = NetConnection.getInstance(application).executeSync(request);
                // A null response, a null body or bytes that do not decode all give a null bitmap.
                // Nothing is cached then, so a later call tries again.
                final byte[] data = response != null ? (byte[]) response.getBody() : null;
                final Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                if (bitmap != null) {
                    bitmaps.put(imageUrl, bitmap);
                } else {
                    logError("cannot load image " + imageUrl);
                }
                callback.onSucceed(bitmap);
            }
        });
    }
}
