/*
 * Keeps a bloom filter of phone numbers in memory so callers can rule a number out without a
 * fuller lookup. configure starts a thread that loads the saved filter file, or asks for a
 * download when there is none. doSend fetches the filter over HTTP, parses it with readFilter, and
 * only then writes the same bytes to that file. readFilter and readFilterJson pick the format from
 * FeatureFlags.useJsonBloomer, and they replace the filter only when the parsed version is higher
 * than the current one. requestVersion, requestUpdate and wantToSend decide which version reaches
 * doSend, and registered listeners are notified after each successful parse.
 */
package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.content.Intent;

import parser.ByteArrayResponseHandler;

import net.HttpMethod;
import net.HttpRequest;

import profiles.GuavaPhoneFilter;
import profiles.HashPhoneFilter;
import profiles.PhoneFilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import app.resources.FeatureFlags;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.ReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;

public class BloomerManager extends ReportingSubsystem {
    public interface BloomerListener {
        void onUpdate();
    }

    public NetConnection netConnection = NetConnection.getInstance(application);
    /**
     * Stays -1 until a filter has been accepted, and readFilter and readFilterJson only ever raise
     * it.
     */
    public volatile long version = -1;
    /**
     * -1 means no particular version; wantToSend passes this value on to doSend.
     */
    public volatile long requestedVersion = -1;

    /**
     * Until this is true, requestVersion and onReceive do nothing, so no download can start before
     * the saved file has been tried.
     */
    public volatile boolean configured = false;
    /**
     * Set by requestUpdate, it makes wantToSend return -1 and lets doSend skip its version check;
     * doSend clears it once a download returns, whether or not the data then parses.
     */
    public boolean forceUpdate = false;

    /**
     * A synchronized wrapper: single calls lock on their own, but iterating it needs its lock
     * held, as notifyListeners does.
     */
    public final Collection listeners = Collections.synchronizedCollection(new ArrayList());
    public PhoneFilter filter;
    /**
     * Extra string pairs that follow the filter in the serialized format; each readFilter call
     * clears them, even when the version turns out not to be newer.
     */
    public HashMap keyValues = new HashMap();
    /**
     * The classes a serialized Guava BloomFilter of phone strings holds; readFilter reads no other.
     */
    public static final Collection FILTER_CLASSES = Arrays.asList("com.google.common.hash.BloomFilter$SerialForm", "[J",
            "com.google.common.hash.Funnels$StringCharsetFunnel$SerializedForm", "com.google.common.hash.BloomFilterStrategies", "java.lang.Enum");

    public BloomerManager(Context context) {
        super(context, "BloomerManager", "/phone.bloom?bloom");

    }

    @Override
    public void configure() {
        super.configure();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // configured is set on both branches before requestVersion runs, because
                // requestVersion returns early while it is false; -1 asks for any version.
                if(!loadFromFile()) {
                    configured = true;
                    i("not loaded");
                    requestVersion(-1);
                } else {
                    configured = true;
                    notifyListeners();
                }
            }
        });
        t.start();
    }

    @Override
    public boolean doSend(Object par) {
        // par is the Long that wantToSend returned, either -1L or requestedVersion.
        long bloomerVersion = (Long) par;
        String BLOOMER_URL = "/phone.bloom?bloom";
        // readFilter checks the same flag, so the format asked for and the parser used always
        // agree.
        if (FeatureFlags.useJsonBloomer) {
            BLOOMER_URL = "/phone.bloom?bloom&format=json";
        }
        i("Requesting update of bloomer to " + bloomerVersion);
        // Example: with version 5 loaded, a request for 3 or for -1 returns true without
        // downloading unless forced; with version -1 nothing is skipped.
        if(version > 0 && version >= bloomerVersion && !forceUpdate) {
            i("No need to update bloomer to version " + bloomerVersion + " as current version is " + version);
            return true;
        }

        HttpRequest req = new HttpRequest(HttpMethod.GET, BLOOMER_URL);
        req.setBinary(true);
        req.setResponseHandler(new ByteArrayResponseHandler());
        byte[] body = (byte[]) netConnection.runSync(req).getBody();
        ByteArrayInputStream content = body != null ? new ByteArrayInputStream(body) : null;

        if (content == null) {
            i("Failed to download bloomer update");
            forceUpdate = false;
            return false;
        }
        // Cleared before parsing, so a forced request is not repeated after a download that fails
        // to parse.
        forceUpdate = false;
        // remember the start so the downloaded data can be saved after parsing
        content.mark(0);

        // Parsing comes before saving, so data that cannot be read never overwrites the saved
        // file. readFilter closes the stream, but closing a ByteArrayInputStream has no effect,
        // and it ignores mark's read limit, so the reset below still works.
        if (!readFilter(content)) {
            i("Failed to read loaded bloomer");
            return false;
        }

        // Rewinds to offset 0 so the exact downloaded bytes are written out.
        content.reset();

        File file = new File(application.getFilesDir(), "bloomer.bloom");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            int size;
            byte[] buffer = new byte[65536];
            // Reads until read returns -1; a read of zero bytes writes nothing.
            do {
                size = content.read(buffer, 0, buffer.length);
                if (size > 0)
                    fos.write(buffer, 0, size);
            } while (size >= 0);
            fos.close();
            i("Updated bloomer successfully saved: " + bloomerVersion);
        } catch (IOException e) {
            e(e);
        }
        // Runs once parsing has succeeded, even if saving failed, because the in-memory state is
        // already current.
        notifyListeners();
        return true;
    }

    public void addListener(BloomerListener listener) {
        listeners.add(listener);
        // A listener added after a filter exists is notified at once instead of waiting for the
        // next update.
        if(filter!=null) {
            notifyListener(listener);
        }
    }

    /**
     * Returns true only when a filter is loaded and reports the number absent. A bloom filter can
     * give false positives but not false negatives, so true means the number is surely not in the
     * set; with no filter the answer is false.
     */
    public synchronized boolean mightNotContain(String phone) {
        return filter != null && !filter.contains(phone);
    }

    public void requestUpdate() {
        // Set before tryReport so that wantToSend already sees it.
        forceUpdate = true;
        tryReport();
    }

    public boolean isFilterMissing() {
        return filter == null;
    }

    /**
     * Returns false when the file is missing or any IOException occurs, which makes configure ask
     * for a download.
     */
    public final boolean loadFromFile() {
        try {
            File file = new File(application.getFilesDir(), "bloomer.bloom");
            if (file.exists()) {
                FileInputStream in = new FileInputStream(file);
                try {
                    return readFilter(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e1) {
        }
        return false;
    }

    /**
     * Returns true whenever the data parses, even if its version is not newer and the filter is
     * kept.
     */
    public final boolean readFilter(InputStream content) {
        if (FeatureFlags.useJsonBloomer) {
            return readFilterJson(content);
        }

        try {
            GZIPInputStream gzip = new GZIPInputStream(content);
            ObjectInputStream oin = new ObjectInputStream(gzip) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Any class outside FILTER_CLASSES stops the read with InvalidClassException,
                    // which the catches below turn into false.
                    if (!FILTER_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not a class of the bloom filter");
                    }
                    return super.resolveClass(desc);
                }
            };

            com.google.common.hash.BloomFilter newFilter = (com.google.common.hash.BloomFilter) oin.readObject();
            // The stream holds, in order, the filter object, a long version, an int count, and
            // that many UTF key/value pairs.
            long newVersion = oin.readLong();
            // Any failure in the pair section is ignored: the pairs read so far stay, and the
            // filter and version are still used.
            try {
                keyValues.clear();
                int size = oin.readInt();
                for (int i = 0; i != size; ++i) {
                    String key = oin.readUTF();
                    String value = oin.readUTF();
                    keyValues.put(key, value);
                }
            } catch (Exception e) {
            }

            oin.close();
            gzip.close();
            content.close();
            synchronized (this) {
                // Example: with version 4 loaded, data carrying version 4 leaves filter unchanged,
                // yet the method still returns true.
                if (newVersion > version) {
                    version = newVersion;
                    filter = new GuavaPhoneFilter(newFilter);
                }
            }
            return true;
        } catch (IOException e) {
            e(e);
        } catch (ClassNotFoundException e) {
            e(e);
        } catch (ClassCastException e) {
            e(e);
        } catch (Throwable t) {
            e(t);
        }
        return false;
    }

    public final boolean readFilterJson(InputStream content) {
        if (content == null) {
            return false;
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            StringBuilder sb = new StringBuilder();
            String line;

            // readLine drops the line breaks, so the JSON is parsed from the lines joined
            // together.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            content.close();

            JSONObject jsonObject = new JSONObject(sb.toString());
            org.fenberex.callmyapp.hash.BloomFilter newFilter = org.fenberex.callmyapp.hash.BloomFilterConverter.fromJson(jsonObject);
            // A missing "version" gives 0, which still beats the starting -1 for the first load.
            long newVersion = jsonObject.optLong("version", 0);

            synchronized (this) {
                if (newVersion > version) {
                    version = newVersion;
                    filter = new HashPhoneFilter(newFilter);
                }
                return true;
            }
        } catch (IOException e) {
            BaseApplication.e("read bloomer exception: " + e);
        } catch (JSONException e) {
            BaseApplication.e("failed to form JSONObject for bloom filter " + e);
        }
        return false;
    }

    public final void notifyListeners() {
        // Holds the lock of the synchronized wrapper for the whole loop, as iterating it requires.
        synchronized (listeners) {
            for (Object l : listeners) {
                BloomerListener bloomerListener = (BloomerListener) l;
                notifyListener(bloomerListener);
            }
        }
    }

    public final void notifyListener(final BloomerListener bloomerListener) {
        execute(new Runnable() {
            @Override
            public void run() {
                bloomerListener.onUpdate();
            }
        });
    }

    @Override
    public void onReceive(ReceivingManager receivingManager, AppReceiver appReceiver, Intent intent) {
        // Broadcasts are dropped until the first load attempt in configure has finished.
        if (configured) {
            super.onReceive(receivingManager, appReceiver, intent);
        }
    }

    public void removeListener(BloomerListener listener) {
        listeners.remove(listener);
    }

    public void requestVersion(long newVersion) {
        if (!configured) {
            return;
        }
        synchronized (this) {
            // Example: with requestedVersion 7, requests for 6 or 7 stop here and 8 passes, unless
            // version is already 8 or more; -1 always passes and resets requestedVersion to -1.
            if(newVersion != -1 && (requestedVersion >= newVersion || (version>0 && version >= newVersion))) {
                i("No need to update bloomer to " + newVersion);
                return;
            }
            requestedVersion = newVersion;
        }
        tryReport();
    }

    @Override
    public Object wantToSend () {
        // Returning null means there is nothing to send; the network and enabled checks come
        // before the force and version checks.
        if(!checkNetConnection())
            return null;

        if(!ConfigurationDataManager.isEnabled(application))
            return null;

        if(forceUpdate)
            return -1L;

        // Example: version -1 with requestedVersion -1 returns -1L for a first download; version 5
        // with requestedVersion 7 returns 7.
        if(version==-1 || requestedVersion > version) {
            return requestedVersion;
        }

        return null;
    }
}
