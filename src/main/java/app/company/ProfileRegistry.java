/*
 * Keeps company profiles and a phone-number index in memory, saves and reloads them as an
 * address-book file, and merges profile updates from the server. Updates come either from a POST
 * listing the known versions or from a CDN listing whose changed entries are fetched in batches.
 * Both paths parse the answer into a scratch ProfileRegistry through applyProfilesJson, and
 * applyProfiles then merges that scratch registry into this one. For each number, the phones map
 * holds a company name, a list of callbacks waiting for a lookup, or NONE_MARKER.
 * lookupPhoneWithCallback installs waiter lists, requestPhoneWithRetry fetches the number, and
 * applyProfiles or notifyPendingCallbacks answers the waiters.
 */
package app.company;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

import device.DeviceIdProvider;
import parser.DefaultResponseHandler;
import parser.JsonResponseHandler;
import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;
import net.HttpCallback;
import app.resources.FeatureFlags;

public class ProfileRegistry {
    /**
     * A phones value that makes lookupPhoneWithCallback and peekPhoneEntry answer null at once,
     * without a request and without calling the callback.
     */
    public static final Object NONE_MARKER = new Object();
    public final CompanyProfileManager manager;
    public final ConcurrentHashMap<String, CompanyProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Highest data version seen so far. It is raised only upward by applyConfig and
     * applyProfilesJson, set from a positive update version by applyProfiles, sent as sync-since,
     * and saved with the configuration.
     */
    public long version;
    /**
     * Milliseconds, because isUpdateDue compares it to a System.currentTimeMillis difference. It
     * is used only when preferences hold no interval from the server.
     */
    public static final Long DEFAULT_UPDATE_INTERVAL = 82800000L;
    // phone -> company name, or a LinkedList of callbacks waiting for the phone to be resolved
    public final ConcurrentHashMap<String, Object> phones = new ConcurrentHashMap<>();

    public ProfileRegistry(CompanyProfileManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * The profile is removed by exact name, but its phone entries are matched case-insensitively.
     * Waiter lists are left in place because only String values are compared. The result is saved
     * at once.
     */
    public void removeCompany(String company) {
        profiles.remove(company);
        final List<String> phonesToRemove = new ArrayList<>();

        // Keys are collected first and removed in a second pass, so the map is not changed while
        // this loop reads it.
        for (final Map.Entry entry : phones.entrySet()) {
            final Object val = entry.getValue();

            if (val instanceof String) {
                final String companyName = (String) val;

                if (companyName.equalsIgnoreCase(company)) {
                    phonesToRemove.add((String) entry.getKey());
                }
            }
        }

        for (final String phone : phonesToRemove) {
            phones.remove(phone);
        }

        saveConfiguration();
    }

    /**
     * Sends one GET for a CDN profile and appends its "profile" object to the shared array. The
     * counter is decremented on success and on failure. downloadProfilesFromCdn counts its latch
     * down only from this callback's onSucceed and onError.
     */
    public final void fetchProfile(final JSONArray profilesForUpdate,
                              final AtomicInteger counter,
                              String url,
                              long version,
                              final ITypedCallback callback) {
        HttpRequest request = new HttpRequest(HttpMethod.GET, url + "&v=" + version);
        request.setResponseHandler(new JsonResponseHandler());
        request.setCallback(new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse res) {
                // Several responses can arrive on different threads, and they all append to the
                // same JSONArray, so each append and decrement happens under a lock on it.
                synchronized (profilesForUpdate) {
                    JSONObject profileJson = (JSONObject) res.getBody();
                    try {
                        profilesForUpdate.put(profileJson.optJSONObject("profile"));
                    } catch (Exception e) {
                        BaseApplication.logInfo("profilesForUpdate.put err: " + e.getLocalizedMessage());
                    }
                    int res2 = counter.decrementAndGet();

                    // onSucceed is skipped when the body is null, although the counter has already
                    // been decremented.
                    if (profileJson != null) {
                        BaseApplication.logInfo("currentCounter=" + res2);

                        callback.onSucceed(profileJson);
                    }
                }
            }

            @Override
            public void onFailure(Exception error) {
                BaseApplication.logInfo("Exception in request profile " + url + " " + error);
                int res = counter.decrementAndGet();
                BaseApplication.logInfo("currentCounter=" + res);


                callback.onError(-1, error.getMessage());
            }
        });
        manager.netConnection.executeWithCallback(request);
    }

    /**
     * First attempt, so the request is scheduled with retry 0 and a 1 ms delay.
     */
    public final void requestPhone(String phone) {
        requestPhoneWithRetry(phone, 0);
    }

    /**
     * Looks the phone up on the server by its SHA-256 hex, not by the raw number. Up to four
     * attempts are made, for retry 0 through 3. Each attempt is delayed by 1 + retry * 50 ms: 1,
     * 51, 101 and then 151 ms.
     */
    public final void requestPhoneWithRetry(final String phone, final int retry) {

        final String profileHash = sha256Hex(phone);
        manager.logInfo("requesting " + phone);
        manager.executeDelayed(new Runnable() {

            @Override
            public void run() {

                final String downloadUrl = "/phone.check?profile=" + URLEncoder.encode(profileHash);

                manager.logInfo("checking " + phone);

                manager.logInfo("start downloadUrl for phone number " + phone);

                final HttpRequest req = new HttpRequest(HttpMethod.GET, downloadUrl);
                req.setCacheable(Boolean.FALSE);
                req.setResponseHandler(new JsonResponseHandler());
                // The blocking call runs on the thread of the delayed task, not on the caller of
                // lookupPhoneWithCallback.
                final HttpResponse httpResp = manager.netConnection.executeSync(req);
                JSONObject json = httpResp != null ? (JSONObject) httpResp.getBody() : null;

                manager.logInfo("end downloadUrl for phone number " + phone);

                if (null != json) {
                    // A fresh registry holds the answer, so parsing cannot touch live state until
                    // applyProfiles merges it.
                    final ProfileRegistry reqProfile = new ProfileRegistry(manager);
                    try {
                        if (reqProfile.applyProfilesJson(json)) {
                            // The merge prefetches (noPreload is false) and does not suppress
                            // onProfileUpdated. Waiters for this phone are answered with the
                            // CallInfo when a returned profile lists the number.
                            ProfileRegistry.this.applyProfiles(reqProfile, false, false, false, new ITypedCallback<Object>() {
                                @Override
                                public void onSucceed(Object resp) {
                                    manager.logInfo("successfully processed " + phone);
                                    // no profile of the answer lists the phone: its waiters get null
                                    if (phones.get(phone) instanceof LinkedList) {
                                        notifyPendingCallbacks(phone);
                                    }
                                }
                            });
                        } else {
                            manager.logInfo("failed to parse loaded " + phone);
                        }
                    } catch (JSONException jserr) {
                        manager.logError(jserr);
                        // A parse error or an empty answer schedules the next attempt. After retry
                        // 3 the waiters receive null and the entry is removed, so the next lookup
                        // starts over.
                        if (retry < 3) {
                            requestPhoneWithRetry(phone, retry + 1);
                        } else {
                            notifyPendingCallbacks(phone);
                        }
                    }
                } else {
                    manager.logError("failed to load " + phone);
                    if (retry < 3) {
                        requestPhoneWithRetry(phone, retry + 1);
                    } else {
                        notifyPendingCallbacks(phone);
                    }
                }
                manager.logInfo("done with " + phone);
            }
        }, 1 + retry * 50, TimeUnit.MILLISECONDS);
    }

    /**
     * The "profile" query parameter names the task's target. Uri.getQueryParameter gives null when
     * it is absent, and that null is handed to UrlProfileTask unchanged.
     */
    public void requestProfileFromUrl(final String url, final ITypedCallback<?> callback) {
        manager.logInfo("requesting profile from url:" + url);
        final String profileName = Uri.parse(url).getQueryParameter("profile");
        manager.execute(new UrlProfileTask(this, profileName, url, callback));
    }

    /**
     * The lookup runs on the manager's executor, and the result reaches callback through
     * ProfileCheckTask.
     */
    public final void requestProfile(String company, final ITypedCallback<?> callback) {
        manager.logInfo("requesting profile" + company);
        manager.execute(new ProfileCheckTask(this, company, callback));
    }

    /**
     * Writes the lean profile entries and the resolved phone entries to the address-book file.
     * JSON or IO errors are swallowed, so the caller gets no signal. The file is opened without
     * append, so each save replaces the previous contents.
     */
    public void saveConfiguration() {
        manager.logInfo("Saving configuration,version=" + version);

        try {
            JSONObject conf = new JSONObject();
            JSONArray profs = new JSONArray();

            for (final CompanyProfile profile : profiles.values()) {
                final JSONObject profileEntry = new JSONObject();

                profileEntry.put("profile", profile.getName());
                profileEntry.put("logo", profile.getLogo());
                profileEntry.put("version", profile.getVersion());
                profileEntry.put("search-title", profile.getSearchTitle());

                profs.put(profileEntry);
            }

            conf.put("profiles", profs);

            final JSONObject phonesMap = new JSONObject();

            // Only company-name entries are written. Pending waiter lists and markers exist only
            // in memory and are lost on reload.
            for (final Map.Entry entry : phones.entrySet()) {
                final Object val = entry.getValue();

                if (val instanceof String) {
                    phonesMap.put((String) entry.getKey(), val);
                }
            }

            conf.put("phones", phonesMap);
            // This is the layout that applyConfig reads in its format 3 branch: name, logo,
            // version and search-title per profile, plus the phones object.
            conf.put("format", 3);
            conf.put("version", version);
            final String configStr = conf.toString(2);
            final File file = CompanyProfileManager.getAddressBookFile(manager.application);

            try {
                final FileOutputStream fos = new FileOutputStream(file);
                final PrintWriter w = new PrintWriter(fos);

                // The "v1_" prefix is followed by BaseApplication.encode of the JSON. Whatever
                // reads the file has to strip the prefix and reverse that encoding before
                // parseConfig.
                w.print("v1_" + BaseApplication.encode(configStr));
                w.flush();
                w.close();
                fos.flush();
                fos.close();
                manager.logInfo("address_book stored " + conf);
            } catch (IOException e) {
                // ignore
            }
        } catch (JSONException err) {
            // ignore
        }
    }

    /**
     * Returns 64 lowercase hex characters. If SHA-256 is unavailable, the input is returned
     * unchanged, so the request URL then carries the raw text.
     */
    public final String sha256Hex(String text) {
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            /* swallow */
            return text;

        }
        // getBytes uses the platform default charset, so the hash depends on it for non-ASCII
        // input.
        digest.update(text.getBytes());
        byte[] hash = digest.digest();

        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // Masking gives the unsigned byte value before formatting: byte -1 becomes 255 and is
            // written "ff", and byte 10 is written "0a".
            hexString.append(String.format("%02x", 0xFF & hash[i]));
        }
        return hexString.toString();
    }

    /**
     * isUpdateDue measures elapsed time from this stored value.
     */
    public final void recordUpdateTime() {
        manager.application.getPreferences().putLong("CompanyProfileManagerState_lastUpdate", System.currentTimeMillis());
    }

    /**
     * Starts a profile refresh unless one ran recently. When the CDN preference is on, the
     * address-book listing is fetched. Otherwise the POST update is sent. Being synchronized, it
     * cannot overlap the other synchronized update methods of this registry.
     */
    public synchronized void updateProfiles(final ITypedCallback<String> callback, final boolean notifyProfileUpdated, boolean forceFullUpdate, boolean notify, boolean isSync, String... companies) {

        // Any of the three flags bypasses the time check.
        if (notify || forceFullUpdate || isUpdateDue()) {
            // The time is recorded before the request, so a failed request still postpones the
            // next due time.
            recordUpdateTime();
            if (manager.application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", FeatureFlags.USE_PROFILES_FROM_CDN)) {
                // The caller's callback is not handed on in this branch. isSync fills
                // fetchAddressBook's notify parameter, which adds &full=true.
                fetchAddressBook(ITypedCallback.NOOP, false, forceFullUpdate, isSync, Arrays.asList(companies));
            } else {
                // forceFullUpdate fills buildUpdateRequest's isSync parameter, so a forced update
                // asks for every stored profile from version 0.
                final JSONObject updatePost = buildUpdateRequest(companies, forceFullUpdate);

                BaseApplication.logInfo("jsonObject for update profiles: " + updatePost);

                sendProfilesUpdate(callback, notifyProfileUpdated, forceFullUpdate, notify, updatePost, companies);
            }
        } else {
            // Code 0 with this text means no request was made.
            callback.onError(0, "Period not passed");
        }
    }

    /**
     * Same as updateProfiles with notify false, so the time gate applies unless forceFullUpdate is
     * set.
     */
    public synchronized void updateProfilesAll(ITypedCallback<String> callback, boolean notifyProfileUpdated, boolean forceFullUpdate, boolean isSync, String... companies) {
        updateProfiles(callback, notifyProfileUpdated, forceFullUpdate, false, isSync, companies);
    }



    /**
     * Blocking conditional GET of the CDN listing. The answer is parsed, and
     * requestUpdatedProfiles then picks which profiles to download. callback receives onError here
     * for network, 304 and parse problems, and success only later from each download batch.
     */
    public synchronized void fetchAddressBook(final ITypedCallback<String> callback, boolean notifyProfileUpdated, boolean forceFullUpdate, boolean notify, List<String> companies) {
        final String secondaryHostName = RestClientConfiguration.getAPIServerHost(manager.application.getPreferences(), "phone_address");
        String full = "";
        if(notify) {
            full = "&full=true";
        }
        final String storageHost = RestClientConfiguration.getStorageServerHost(manager.application, "phone_address3");
        // The host parameter is the API host with ".provider.example" removed, and &full=true is
        // appended only when notify is set.
        final String urlStr = "https://" + storageHost + "/phone.address3?osVersion=" + Build.VERSION.RELEASE + "&host=" + secondaryHostName.replace(".provider.example", "") + full;
        final HttpRequest req = new HttpRequest(HttpMethod.GET, urlStr);

        // The stored ETag is sent as If-None-Match so the server can answer 304 when the listing
        // is unchanged.
        String localValue = manager.application.getPreferences().getString("DMA_PROFILES_ETAG_KEY");
        BaseApplication.logInfo("CompanyProfileManager: etag in preferences=" + localValue);
        if (localValue != null)
            req.addHeader("If-None-Match", localValue);
        req.setResponseHandler(new DefaultResponseHandler());
        HttpResponse defaultHandlerResponse = manager.netConnection.executeSync(req);
        if (defaultHandlerResponse == null) {
            callback.onError(-1, "No response from server");
            return;
        }
        // The header is read under its lowercase name.
        String etagNew = (String) defaultHandlerResponse.getHeaders().get("ETag".toLowerCase());

        BaseApplication.logInfo("responsecode for GET phone.address3=" + defaultHandlerResponse.getStatusCode());
        String json = "";
        JsonResponseHandler jh = new JsonResponseHandler();
        try {
            // A 304 means the stored address book is current: the body stored with its ETag is
            // read again, so profiles asked for by name are still fetched.
            if (defaultHandlerResponse.getStatusCode() == 304) {
                json = manager.application.getPreferences().getString("DMA_PROFILES_ETAG_VALUE", null);
                if (json == null) {
                    // With no stored body there is nothing to reuse, so the ETag is blanked. The
                    // next request then carries an empty If-None-Match.
                    callback.onError(-2, "Response not change, but we don't have previous one, reset eTag");
                    manager.application.getPreferences().putString("DMA_PROFILES_ETAG_KEY", "");
                    return;
                }
            } else {
                json = (String) defaultHandlerResponse.getBody();
                // The new ETag and its body are stored together, so a later 304 can replay this
                // body.
                manager.application.getPreferences().putString("DMA_PROFILES_ETAG_KEY", etagNew);
                manager.application.getPreferences().putString("DMA_PROFILES_ETAG_VALUE", json);
            }
            JSONObject res = (JSONObject) jh.parse(json);
            if (res == null) {
                callback.onError(0, "no data");
                return;
            }
            BaseApplication.logInfo("response object for phone.address3:" + res);
            // forceFullUpdate fills the isSync parameter, which requestUpdatedProfiles passes on
            // to downloadProfilesFromCdn.
            requestUpdatedProfiles(res, callback, notifyProfileUpdated, forceFullUpdate, companies);

        } catch (JSONException e) {
            BaseApplication.logInfo(e);
            callback.onError(0, e.getMessage());
        }

    }

    /**
     * Posts the update query built by buildUpdateRequest and merges the answer through a scratch
     * registry. forceFullUpdate, allProfiles and companyNames are not read here. The callback
     * receives the newline-joined names of the updated profiles.
     */
    public synchronized void sendProfilesUpdate (final ITypedCallback<String> callback, final boolean notify, boolean forceFullUpdate, boolean allProfiles, final JSONObject jsonData, final String... companyNames
    ) {
        final HttpRequest req = new HttpRequest(HttpMethod.POST, "/phone.address2");

        req.setBody(jsonData.toString());
        req.setJsonEncoded(true);
        req.setResponseHandler(new JsonResponseHandler());
        req.setCallback(new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse res) {
                JSONObject json = (JSONObject) res.getBody();

                if (json == null) {
                    callback.onError(0, "no data");
                    return;
                }

                final ProfileRegistry r = new ProfileRegistry(manager);

                try {
                    if (r.applyProfilesJson(json)) {
                        // notify becomes applyProfiles' notifyProfileUpdated: when it is true,
                        // onProfileUpdated is not queued. Prefetching stays on.
                        ProfileRegistry.this.applyProfiles(r, notify, false, false, new ITypedCallback<String>() {
                            @Override
                            public void onSucceed(String s) {
                                callback.onSucceed(s);
                            }
                        });
                    }
                } catch (JSONException e) {
                    callback.onError(0, e.getMessage());
                }
            }

            @Override
            public void onFailure(Exception e) {
                callback.onError(-1, e.getMessage());
            }
        });

        manager.netConnection.executeWithCallback(req);
    }

    /**
     * Due once elapsed time reaches coefficient × interval. With the defaults 0.9 and 82800000,
     * that is about 74520000 ms. A missing last-update time reads as 0, so the first check is
     * always due.
     */
    public boolean isUpdateDue() {
        float coefficient = manager.application.getPreferences().getFloat("KEY_DEFAULT_PASSED_PERIOD_COEF_CPMS", 0.9f);
        return System.currentTimeMillis() - manager.application.getPreferences().getLong("CompanyProfileManagerState_lastUpdate", 0L) >= (long) (coefficient * getUpdateInterval());
    }


    public void putProfile(String name, CompanyProfile profile) {
        profiles.put(name, profile);
    }

    /**
     * Wraps the downloaded profile objects into one response and merges them through the scratch
     * registry with prefetching. A JSONException is only printed, and then callback is not called.
     */
    public final void finishCdnLoad(JSONObject json, JSONArray profs, ProfileRegistry reqProfile, boolean notifyProfileUpdated, ITypedCallback callback) {
        try {
            // The version and bloomer values set by downloadProfilesFromCdn travel in the same
            // object, so applyProfilesJson picks them up too.
            json.put("profiles", profs);
            if (reqProfile.applyProfilesJson(json)) {
                applyProfiles(reqProfile, notifyProfileUpdated, false, false, new ITypedCallback<String>() {
                    @Override
                    public void onSucceed(String updatedCompanyProfiles) {
                        if (callback != null) {
                            callback.onSucceed(updatedCompanyProfiles);
                        }
                    }
                });
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        BaseApplication.logInfo("finish requested profiles from cdn");
    }

    /**
     * Merges a scratch registry into this one. Each profile is prefetched unless noPreload is set;
     * on completion it is stored, its phones are re-indexed, and waiting phone callbacks are
     * queued. The summary step runs when counter reaches zero, or at once for an empty
     * update.
     */
    public void applyProfiles(ProfileRegistry update, final boolean notifyProfileUpdated, final boolean isSync, final boolean noPreload, final ITypedCallback callback) {
        final LinkedList<Runnable> callbacks = new LinkedList<Runnable>();

        // Logs only. The real work is in the second loop over the same entries.
        for (final Map.Entry entry : update.profiles.entrySet()) {
            final CompanyProfile updatedCompanyProfile = (CompanyProfile) entry.getValue();

            manager.logInfo("Got update: " + updatedCompanyProfile.getName() + " " + updatedCompanyProfile.getVersion());
        }

        // Runs once, after the last profile is stored or removed, or at once for an empty update.
        // It adopts the version, saves, runs the queued callbacks and reports the names.
        final ITypedCallback<?> summaryStep = new ITypedCallback<Object>() {

            @Override
            public void onSucceed(Object updatedCompanyProfiles) {
                manager.logInfo("update.version=" + update.version);

                // A scratch registry that saw no version keeps 0, and this registry's version is
                // then left unchanged.
                if (update.version > 0) {
                    ProfileRegistry.this.version = update.version;
                }

                ProfileRegistry.this.saveConfiguration();

                String updatedCompanyProfilesNames = "";
                // Every name is followed by a newline: profiles "A" and "B" give "A\nB\n", and an
                // empty update gives "".
                for (CompanyProfile updatedCompanyProfile : update.profiles.values()) {
                    updatedCompanyProfilesNames += updatedCompanyProfile.getName() + "\n";
                }

                // When the flag is false the manager hears of the update on its executor. When it
                // is true, this step does not call onProfileUpdated.
                if (!notifyProfileUpdated) {
                    final String copy = updatedCompanyProfilesNames;
                    manager.execute(new Runnable() {
                        @Override
                        public void run() {
                            manager.onProfileUpdated(copy, false);
                        }
                    });
                }

                final String snapshot = updatedCompanyProfilesNames;
                // The summary notification is queued after any phone waiters that onPrefetched added,
                // and the whole list runs in that order.
                callbacks.add(new Runnable() {
                    @Override
                    public void run() {
                        manager.logInfo(snapshot);
                        manager.notifyListeners(snapshot);
                    }
                });

                // The list runs on the thread that finished the last profile: phone waiters first,
                // then notifyListeners, then callback.
                for (Runnable entry : callbacks) {
                    entry.run();
                }

                callback.onSucceed(updatedCompanyProfilesNames);
            }
        };

        // One count per profile in the update. Each profile decrements it once it is stored or
        // removed.
        final AtomicInteger counter = new AtomicInteger(update.profiles.entrySet().size());
        // Each profile decrements the counter, so an update with no profiles would never reach
        // zero. The summary is triggered here instead.
        if (update.profiles.isEmpty()) {
            summaryStep.onSucceed(null);
        }

        for (final Map.Entry entry : update.profiles.entrySet()) {
            final CompanyProfile updatedCompanyProfile = (CompanyProfile) entry.getValue();
            final String name = updatedCompanyProfile.getName();

            manager.logInfo("processing company" + name);

            // Read before the merge, so onPrefetched can tell a replaced profile from a new one.
            final CompanyProfile existing = profiles.get(name);
            final JSONObject json = updatedCompanyProfile.getJson();

            final Set<String> urls = new HashSet<String>();
            final String source = updatedCompanyProfile.getUrl();
            final boolean realZip = null != source && source.startsWith("zip://");
            // A HashSet collects the URLs, so a URL listed twice is prefetched once.
            final JSONArray prefetch = json.optJSONArray("prefetch");

            if (null != prefetch) {
                for (int p = 0, pe = prefetch.length(); p != pe; ++p) {
                    final String url = prefetch.optString(p);

                    urls.add(url);
                }
            }

            // prepare runs before getCallInfos and resolveInboxView are used, in this method and
            // in onPrefetched.
            updatedCompanyProfile.prepare();

            // Only the profile named "SUNY" has its "inbox-view" template resolved and added to
            // the prefetch set. An empty template adds nothing.
            if ("SUNY".equals(name)) {
                final String template = json.optString("inbox-view", null);

                if (!TextUtils.isEmpty(template)) {
                    final String inboxView = updatedCompanyProfile.resolveInboxView(template);

                    urls.add(inboxView);
                }
            }


            final ITypedCallback<Void> onPrefetched = new ITypedCallback<Void>() {
                @Override
                public void onSucceed(Void ignored) {
                    if (null != existing) {
                        // For a replaced profile, every number that pointed to it is dropped
                        // first. Numbers missing from the new version stop resolving, and numbers
                        // still listed are re-added below.
                        for (final Iterator<Map.Entry<String, Object>> i = phones.entrySet().iterator(); i.hasNext(); ) {
                            final Map.Entry<String, Object> e = i.next();

                            if (name.equals(e.getValue())) {
                                i.remove();
                            }
                        }
                    }

                    // A profile with "disabled" true is removed from the registry. Its numbers
                    // were already dropped above when it existed before.
                    if (updatedCompanyProfile.getJson().optBoolean("disabled", false)) {
                        profiles.remove(name);
                        manager.logInfo("removed company " + name + " because of disabled");
                        // A disabled profile counts as done like a stored one.
                        if (counter.decrementAndGet() == 0) {
                            summaryStep.onSucceed(null);
                        }
                    } else {
                        for (final CallInfo ci : updatedCompanyProfile.getCallInfos()) {
                            final String p = ci.getPhone();

                            if (null != p) {
                                // put returns the previous value. A waiter list means someone is
                                // waiting on this number, and those callbacks are queued with this
                                // CallInfo to run in summaryStep.
                                final Object waiters = phones.put(p, name);

                                if (waiters instanceof LinkedList) {
                                    for (final ITypedCallback waiter : (LinkedList<ITypedCallback>) waiters) {
                                        callbacks.add(new Runnable() {
                                            @Override
                                            public void run() {
                                                waiter.onSucceed(ci);
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        final File file = manager.getProfileFileV1(name);

                        // The full JSON goes to the per-profile file. The in-memory entry keeps
                        // only name, logo, version and search title.
                        manager.storeProfile(file, json);

                        // The in-memory entry keeps name, logo, version and search title, the same
                        // fields that saveConfiguration writes.
                        final CompanyProfile entry = new CompanyProfile(manager, name, updatedCompanyProfile.getLogo(), updatedCompanyProfile.getVersion());
                        entry.setSearchTitle(updatedCompanyProfile.getSearchTitle());
                        // True only when no profile of this name was stored before the merge.
                        entry.newlyLoaded = null == existing;
                        profiles.put(name, entry);

                        manager.logInfo("added to companies =" + name);
                        // The summary runs on whichever profile finishes last. Prefetches may
                        // complete in any order.
                        if (counter.decrementAndGet() == 0) {
                            manager.logInfo("Execute when all loaded");
                            summaryStep.onSucceed(null);
                        }

                        manager.clearCaches();
                        System.gc();
                    }
                }
            };

            // Without preload the profile is stored on this thread before the loop continues.
            // Otherwise prefetchAll calls onPrefetched later.
            if (noPreload) {
                onPrefetched.onSucceed(null);
            } else {
                manager.prefetchManager.prefetchAll(urls, onPrefetched);
            }
        }
    }

    /**
     * Builds the POST body: sync-since is this registry's version, and query lists name/sync
     * pairs. A JSONException is swallowed and the partly filled object is returned.
     */
    public JSONObject buildUpdateRequest(String[] companies, boolean isSync) {
        final JSONObject updatePost = new JSONObject();

        try {
            long ssince = version;
            final JSONArray queryArray = new JSONArray();

            // Stored profiles are listed only when no company is named. When companies are given,
            // the query holds just those names.
            if (companies == null || companies.length == 0) {
                for (final Map.Entry entry : profiles.entrySet()) {
                    JSONObject object = new JSONObject();

                    object.put("name", entry.getKey());
                    // With isSync set, sync is 0 for every stored profile, which asks for each one
                    // from the start.
                    if (!isSync) {
                        object.put("sync", ((CompanyProfile) entry.getValue()).getVersion());
                    } else {
                        object.put("sync", 0);
                    }
                    queryArray.put(object);
                    manager.logInfo("Req update: " + entry.getKey() + " " + ((CompanyProfile) entry.getValue()).getVersion() + " object.sync=" + object.get("sync"));
                }
            }

            // Each named company is requested from version 0. A null array fails here even though
            // the check above accepts it.
            for (final String company : companies) {
                final JSONObject object = new JSONObject();

                object.put("name", company);
                object.put("sync", 0L);
                queryArray.put(object);
                manager.logInfo("Req update: " + company + " " + 0);
            }

            updatePost.put("sync-since", ssince);
            updatePost.put("query", queryArray);
            updatePost.put("me", DeviceIdProvider.getDeviceId(manager.application));
        } catch (JSONException ex) {
        }
        return updatePost;
    }

    /**
     * Fetches one batch of CDN profiles in parallel and blocks until all answer or 45 seconds
     * pass. Whatever arrived is then merged through finishCdnLoad. The version and bloomer strings
     * go into the merged response.
     */
    public final void downloadProfilesFromCdn(final JSONArray profilesForDownload, final ITypedCallback<?> callback, final boolean notifyProfileUpdated, boolean isSync, String version, String bloomer) {
        try {
            final int count = profilesForDownload.length();
            final JSONArray profs = new JSONArray();
            final ProfileRegistry reqProfile = new ProfileRegistry(manager);

            final AtomicInteger counter = new AtomicInteger(count);
            final JSONObject json = new JSONObject();
            {
                json.put("version", version);
                json.put("bloomer", bloomer);
            }
            // Counted down once per fetchProfile callback. With an empty batch it starts at 0, so
            // await returns at once and an empty update is applied.
            final CountDownLatch latch = new CountDownLatch(count);

            for (int i = 0; i != count; ++i) {
                final JSONObject profileData = profilesForDownload.getJSONObject(i);
                final String profName = profileData.optString("n");
                long profVers = profileData.optLong("v");
                final String url = profileData.optString("u");
                BaseApplication.logInfo("requesting " + profName + " profile from cdn with url=" + url + " version=" + version);

                fetchProfile(profs, counter, url, profVers, new ITypedCallback<JSONObject>() {

                    @Override
                    public void onSucceed(JSONObject profileJson) {
                        latch.countDown();
                    }

                    @Override
                    public void onError(int code, String message) {
                        latch.countDown();
                    }
                });
            }

            // The timeout result is not checked. Profiles that answer after 45 s are appended to
            // an array that has already been applied, so they are not merged.
            latch.await(45, TimeUnit.SECONDS);
            BaseApplication.logInfo("counter=" + counter);

            finishCdnLoad(json, profs, reqProfile, notifyProfileUpdated, callback);

        } catch (JSONException ex) {
            BaseApplication.logInfo(ex);
            callback.onError(0, ex.getMessage());
        } catch (InterruptedException ex) {
            BaseApplication.logInfo(ex);
            callback.onError(0, ex.getMessage());
        }
    }

    /**
     * Returns a view over the live map, with no copy, so later changes show through.
     * AbstractCollection's add is unsupported.
     */
    public Collection getAllProfiles() {
        return new AbstractCollection() {
            @Override
            public Iterator iterator() {
                return profiles.values().iterator();
            }

            @Override
            public int size() {
                return profiles.size();
            }
        };
    }

    /**
     * A server-provided interval in preferences overrides the default.
     */
    public Long getUpdateInterval() {
        return manager.application.getPreferences().getLong("UPDATE_INTERVAL_FROM_SERVER_CompanyProfileManagerState", DEFAULT_UPDATE_INTERVAL);
    }

    /**
     * Same lookup without a callback, so only an already resolved entry gives a non-null result.
     */
    public CallInfo lookupPhone(String phone) {
        manager.logInfo("getPhone phone=" + phone + " callback null");
        return lookupPhoneWithCallback(phone, null);
    }

    /**
     * Returns the CallInfo when the number is already resolved to a loaded profile. Otherwise it
     * returns null and, when the bloom filter allows the number, arranges for ifFoundLater to
     * receive the answer later. When a callback is given it is also called with the immediate
     * result, including null from the bloom check.
     */
    public CallInfo lookupPhoneWithCallback(String phone, ITypedCallback ifFoundLater) {
        manager.logInfo("getPhone=" + phone);

        manager.logInfo("phones list START");
        // Entries whose string form contains "LoadProfileActivity" are dropped before the lookup.
        // The rest of this pass only logs the map.
        for (Map.Entry<String, Object> stringObjectEntry : phones.entrySet()) {
            Object entryValue = stringObjectEntry.getValue();
            String key = stringObjectEntry.getKey();
            if (entryValue.toString().contains("LoadProfileActivity")){
                manager.logInfo("remove: key=" + key + " value=" + entryValue.toString());
                phones.remove(key);
                continue;
            }
            manager.logInfo("key = " + key);
            manager.logInfo("value = " + entryValue);
        }
        manager.logInfo("phones list END");

        // The loop retries when another thread changes the entry between the read and the atomic
        // update.
        while (true) {
            final Object result = phones.get(phone);
            manager.logInfo("phones.get(phone)-> result = " + result);

            if (result == null) {
                manager.logInfo("phones.get(phone)-> result == null START");
                // The bloom filter rules the number out, so no request is made and the callback
                // gets null at once.
                if (manager.bloomerManager.mightNotContain(phone)) {
                    manager.logInfo("bloomerManager.bloomerMightNotContain(phone) == true, ifFoundLater = " + ifFoundLater );
                    if(ifFoundLater != null) {
                        ifFoundLater.onSucceed(null);
                    }
                    return null;
                } else {
                    final LinkedList<ITypedCallback> waiters = new LinkedList<ITypedCallback>();

                    if (ifFoundLater != null) {
                        waiters.add(ifFoundLater);
                    }

                    // Only the thread whose list is installed starts the request. A losing thread
                    // loops and appends to the winner's list instead.
                    final Object ifAbsent = phones.putIfAbsent(phone, waiters);
                    manager.logInfo("ifAbsent = " + ifAbsent);
                    if (null == ifAbsent) {
                        requestPhone(phone);
                        return null;
                    }
                    manager.logInfo("phones.get(phone)-> result == null END");
                }

            } else {
                manager.logInfo("phones.get(phone)-> result != null START");
                // No callback is made for this marker. The caller's ifFoundLater is left
                // unanswered.
                if (result == NONE_MARKER) {
                    manager.logInfo("phones.get(phone)-> result == NONE");
                    return null;
                } else {
                    if (result instanceof LinkedList) {
                        manager.logInfo("phones.get(phone)-> (result instanceof LinkedList)==true");
                        if (ifFoundLater != null) {
                            LinkedList existingCallbacks = ((LinkedList) result);

                            // A new list is built rather than the stored one being changed, so a
                            // thread that already took the old list iterates an unchanged copy.
                            final LinkedList<ITypedCallback> waiters = new LinkedList<ITypedCallback>();

                            waiters.addAll(existingCallbacks);
                            waiters.add(ifFoundLater);
                            manager.logInfo("phones.get(phone)-> before phones.replace");
                            // replace succeeds only if the entry still equals the list read above.
                            // Otherwise it loops, because the list may have been answered or
                            // extended meanwhile.
                            if (phones.replace(phone, existingCallbacks, waiters)) {
                                manager.logInfo("phones.get(phone)-> return null");
                                return null;
                            }
                            manager.logInfo("phones.get(phone)-> before phones.replace -> continue");
                            continue;
                        }

                        // A request for this number is already pending, and without a callback
                        // there is nothing to register.
                        manager.logInfo("phones.get(phone)-> return null");
                        return null;
                    } else {
                        manager.logInfo("phones.get(phone)-> after (result instanceof LinkedList)");
                        final String company = (String) result;

                        // The number maps to a company that is not loaded, so the entry becomes a
                        // waiter list and the number is fetched again.
                        if (null == getProfile(company)) {
                            manager.logInfo("phones.get(phone)-> getProfile((String) result) == null");
                            final LinkedList<ITypedCallback<?>> waiters = new LinkedList<ITypedCallback<?>>();

                            if (ifFoundLater != null) {
                                waiters.add(ifFoundLater);
                            }
                            // A plain put, not a conditional one, so it overwrites whatever
                            // another thread stored here in the meantime.
                            phones.put(phone, waiters);
                            requestPhone(phone);
                        } else {
                            manager.logInfo("phones.get(phone)-> result != null END, before getPhoneInner()");
                            return resolvePhoneEntry(company, phone, ifFoundLater);
                        }
                        return null;

                    }
                }
            }
        }
    }

    /**
     * Scans the profile's entries for the first one with an equal phone. The result is null when
     * the profile is missing or does not list the number.
     */
    public CallInfo resolvePhoneEntry(String company, String phone, ITypedCallback ifFoundLater) {
        CallInfo callInfo = null;
        CompanyProfile profile = getProfile(company);
        if (profile != null) {
            for (CallInfo call : profile.getCallInfos()) {
                if (phone.equals(call.getPhone())) {
                    callInfo = call;
                    break;
                }
            }
        }
        // The callback is called synchronously, even with null.
        if (ifFoundLater != null)
            ifFoundLater.onSucceed(callInfo);
        return callInfo;
    }

    /**
     * Non-blocking check: it starts no request, registers no waiter and calls no callback. Only an
     * entry already resolved to a company name can give a result.
     */
    public CallInfo peekPhoneEntry(String phone) {
        final Object val = phones.get(phone);

        if (null == val) {
            return null;
        } else if (val == NONE_MARKER) {
            return null;
        } else if (val instanceof LinkedList) {
            return null;
        } else {
            return resolvePhoneEntry((String) val, phone, null);
        }
    }

    public CompanyProfile getProfile(String name) {
        return profiles.get(name);
    }

    /**
     * A cached profile is returned at once. realTime fetches this one profile by name. Otherwise an
     * update asking for this name runs at once and the map is read afterwards, so callback can
     * receive null if the update did not add the profile.
     */
    public void loadProfile(final String profileName, boolean realTime, final ITypedCallback callback) {
        final CompanyProfile profile = profiles.get(profileName);

        if (null != profile) {
            callback.onSucceed(profile);
            return;
        }
        // A profile that is not cached triggers a refresh that names only this profile.
        if(!realTime) {
            if(manager.application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", FeatureFlags.USE_PROFILES_FROM_CDN)){
                final List<String> profileNames = new ArrayList<>();
                profileNames.add(profileName);
                // With profileNames holding this name, requestUpdatedProfiles selects it even when
                // the listing does not mark it active. notify is false, so &full=true is not
                // added.
                fetchAddressBook(new ITypedCallback<String>() {
                    @Override
                    public void onSucceed(String companyProfiles) {
                        callback.onSucceed(profiles.get(profileName));
                    }
                }, false, false, false, profileNames);
            } else {
                // forceFullUpdate true passes the time gate. Because a company is named, the POST
                // query holds only this name, at sync 0.
                updateProfilesAll(new ITypedCallback<String>() {
                    @Override
                    public void onSucceed(String companyProfiles) {
                        callback.onSucceed(profiles.get(profileName));
                    }
                }, false, true, false, profileName);
            }
        } else {
            // Runs ProfileCheckTask for the name, and its result is passed straight through.
            requestProfile(profileName, new ITypedCallback<CompanyProfile>() {

                @Override
                public void onSucceed(CompanyProfile profile) {
                    callback.onSucceed(profile);
                }
            });
            return;
        }
    }

    /**
     * Every profile object parsed by applyConfig's format 2 branch and by applyProfilesJson goes
     * through CompanyProfile.normalizeJson first. A null result makes the caller skip the entry.
     */
    public final JSONObject prepareProfileJson(final JSONObject json) {
        return CompanyProfile.normalizeJson(manager.application, json);
    }

    /**
     * No-op callback, so waiters queued by a format 0 merge are not reported to a caller.
     */
    public boolean loadConfig(final String config) {
        return loadConfigWithCallback(config, ITypedCallback.NOOP);
    }

    public boolean loadConfigWithCallback(final String config, ITypedCallback ifFoundLater) {
        return parseConfig(config, ifFoundLater);
    }

    /**
     * Loads a parsed configuration according to its "format". Format 0 holds full profiles and is
     * merged with prefetching. Format 2 holds normalized entries. Format 3 holds the lean entries
     * and the phone map that saveConfiguration writes. Without a "profiles" array, only version
     * and bloomer are applied.
     */
    public final boolean applyConfig(final JSONObject conf, final ITypedCallback ifFoundLater) throws JSONException {
        final JSONArray profs = conf.optJSONArray("profiles");

        if (null != profs) {
            final int e = profs.length();
            int format = conf.optInt("format");

            // The merge runs through applyProfiles, and the method returns right after it, so the
            // version and bloomer steps at its end are skipped for this format.
            if (format == 0) {
                final ProfileRegistry reqProfile = new ProfileRegistry(manager);
                boolean applied = reqProfile.applyProfilesJson(conf);
                if (applied) {
                    applyProfiles(reqProfile, false, false, false, ifFoundLater);
                    return applied;
                }
            } else if (format == 2) {
                for (int i = 0; i != e; ++i) {
                    JSONObject pr = prepareProfileJson(profs.optJSONObject(i));
                    if (pr != null) {
                        String name = pr.optString("profile");

                        if (name != null) {
                            // The key is taken from the constructed profile's getName, which may
                            // differ from the raw "profile" string.
                            CompanyProfile cp = new CompanyProfile(manager, name, null, pr.optLong("version", version));
                            name = cp.getName();

                            if (name != null)
                                profiles.put(name, cp);
                        }
                    }
                }
            } else if (format == 3) {
                for (int i = 0; i != e; ++i) {
                    JSONObject pr = profs.optJSONObject(i);
                    if (null != pr) {
                        String name = pr.optString("profile");
                        String logo = pr.optString("logo");
                        String searchTitle = pr.optString("search-title", null);

                        if (name != null) {
                            CompanyProfile cp = new CompanyProfile(manager, name, logo, pr.optLong("version", version));
                            name = cp.getName();
                            cp.setSearchTitle(searchTitle);
                            if (name != null) {
                                profiles.put(name, cp);
                            }
                        }
                    }
                }

                // Phones are restored as plain company names, the only kind of entry
                // saveConfiguration writes.
                final JSONObject phonesConf = conf.optJSONObject("phones");

                if (null != phonesConf) {
                    final Iterator<String> ii = phonesConf.keys();

                    while (ii.hasNext()) {
                        final String ph = ii.next();
                        final String com = phonesConf.optString(ph);

                        phones.put(ph, com);
                    }
                }
            } else {
                // An unknown format throws IllegalStateException, which parseConfig does not
                // catch, so it reaches the caller.
                throw new IllegalStateException();
            }
        }

        // The version only moves up. An older configuration cannot lower it.
        if (version < conf.optLong("version", version)) {
            version = conf.optLong("version", version);
        }
        // An absent "bloomer" reads as 0, and requestVersion is still called with it.
        manager.bloomerManager.requestVersion(conf.optLong("bloomer"));

        return true;
    }

    /**
     * Returns false on malformed JSON and empties the profile map, discarding entries already put
     * by applyConfig. The phones map is kept.
     */
    public boolean parseConfig(String config, ITypedCallback ifFoundLater) {
        try {
            return applyConfig(new JSONObject(config), ifFoundLater);
        } catch (JSONException ex) {
            // Profiles already loaded from the partial config are discarded, so the registry holds
            // no half-read profile list.
            profiles.clear();
        }
        return false;
    }

    /**
     * Accepts either {"profiles": [...]} or a single profile object, and stores each as a
     * RemoteCompanyProfile under its getName. Entries with no name are skipped. In the code here
     * it returns true or throws JSONException, so callers' false branches depend on that.
     */
    public boolean applyProfilesJson(JSONObject profileJson) throws JSONException {
        final JSONArray profs = profileJson.optJSONArray("profiles");

        if (null != profs) {
            for (int i = 0, e = profs.length(); i != e; ++i) {
                JSONObject pr = profs.optJSONObject(i);
                pr = prepareProfileJson(pr);
                if (pr != null && pr.optString("profile") != null) {
                    // This registry's current version is passed to each profile. For a scratch
                    // registry, that is its value before this response's "version" is read.
                    final CompanyProfile cp = new RemoteCompanyProfile(manager, pr, version);

                    final String name = cp.getName();

                    if (null != name) {
                        profiles.put(name, cp);
                    }
                }
            }
        } else if (profileJson.optString("profile") != null) {
            final CompanyProfile cp = new RemoteCompanyProfile(manager, profileJson, version);

            final String name = cp.getName();

            if (null != name) {
                profiles.put(name, cp);
            }
        }

        // The response version is adopted only when higher, so a scratch registry ends with the
        // response's version or 0.
        if (version < profileJson.optLong("version", version)) {
            version = profileJson.optLong("version", version);
        }

        manager.bloomerManager.requestVersion(profileJson.optLong("bloomer"));
        return true;
    }

    /**
     * Chooses which listed profiles to download and passes them to downloadProfilesFromCdn in
     * batches. Each batch calls callback on its own, so callback may be called several times.
     */
    public final void requestUpdatedProfiles(JSONObject responseFromServer, ITypedCallback callback, boolean notifyProfileUpdated, boolean isSync, List<String> companies) {
        try {
            String version = responseFromServer.optString("version");
            String bloomer = responseFromServer.optString("bloomer");
            JSONArray updates = responseFromServer.optJSONArray("profiles");
            JSONArray profilesForDownload = new JSONArray();
            // A listing without profiles requests nothing, and callback is not called at all.
            if (updates != null && updates.length() > 0) {

                final int c = updates.length();

                for (int i = 0; i < c; ++i) {
                    final JSONObject upd = updates.getJSONObject(i);
                    final String name = upd.optString("n");
                    Long profileUpdateVers = upd.optLong("v");
                    long profVers = upd.optLong("v");
                    final String url = upd.optString("u");
                    final boolean activeUpdate = upd.optInt("a", 0) == 1;
                    final boolean inPreload = companies != null && companies.contains(name);

                    final CompanyProfile profile = profiles.get(name);
                    // A stored profile at the same version is skipped. A newer listed version is
                    // downloaded. A profile that is not stored is downloaded only if marked active
                    // (a == 1) or named in companies. Stored v5 listed as v7 downloads, stored v7
                    // listed as v5 is skipped, and an unknown inactive unrequested profile is
                    // skipped.
                    if (profile != null && profileUpdateVers.equals(profile.getVersion())) {
                        BaseApplication.logInfo("skipping update profile " + name + " as versions are identical " + profileUpdateVers);
                    } else if ((profile == null && (activeUpdate || inPreload)) || (profile!= null && profile.getVersion() < profVers)) {
                        BaseApplication.logInfo("requesting " + name + " profile from cdn with url=" + url + " version=" + profileUpdateVers);
                        profilesForDownload.put(upd);
                    } else {
                        BaseApplication.logInfo("skipping profile and it is not in preload: " + name);
                    }
                }
                final int countProfiles = profilesForDownload.length();

                BaseApplication.logInfo("will request " + countProfiles + " profiles from cdn");

                // The batch size comes from preferences and defaults to 10.
                int packageSize = manager.application.getPreferences().getInt("DMA_CDN_UPDATE_PROFILE_PORTION_SIZE", 10);
                // The loop runs lastBatch + 1 times. For 25 profiles and size 10, lastBatch is 2
                // and the batches hold 10, 10 and 5. For 20 profiles the third batch is empty and
                // still applies an empty update, so callback also receives "".
                int lastBatch = countProfiles / packageSize;
                for (int ii = 0; ii <= lastBatch; ii++) {
                    final JSONArray profilesToDownload = new JSONArray();
                    for (int jj = 0; jj < packageSize; jj++) {
                        int shift = ii * packageSize + jj;
                        if (shift < countProfiles) {
                            BaseApplication.logInfo("added profile to be downloaded: " + profilesForDownload.get(shift));
                            profilesToDownload.put(profilesForDownload.get(shift));
                        }
                    }
                    // Each batch blocks until it finishes, so batches run one after another on
                    // this thread.
                    downloadProfilesFromCdn(profilesToDownload, callback, notifyProfileUpdated, isSync, version, bloomer);
                }
                BaseApplication.logInfo("Requested " + countProfiles + " profiles from cdn");
            }
        } catch (JSONException ex) {
            BaseApplication.logInfo(ex);
            callback.onError(0, ex.getMessage());
        }
    }
    /**
     * Releases everyone waiting on a number with null and removes the entry, so the next lookup
     * starts over with the bloom check and a new request.
     */
    public final void notifyPendingCallbacks(String phone)
    {
        // The entry is removed whatever it held. A company name or marker is dropped too, with no
        // callbacks.
        final Object waiters = phones.remove(phone);

        if (waiters instanceof LinkedList) {
            for (final ITypedCallback waiter : (LinkedList<ITypedCallback>) waiters) {
                waiter.onSucceed(null);
            }
        }
    }
}
