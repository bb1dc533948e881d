/*
 * Manages company profiles stored as one file per profile under "profiles.dir", with two LRU
 * caches in front: short summaries and full JSON. Lookups, loading and registration are delegated
 * to a ProfileRegistry built with this manager, while this class reads and writes the profile
 * files and keeps the caches matching them. configure restores the saved address book, and
 * predefined profiles are loaded from an asset on first launch and after a package update. Push
 * messages and the periodic doSend pass lists of profile names to the registry to be fetched, and
 * listeners get the set of changed names.
 */
package org.fenberex.dialmyapp.company;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.resources.FeatureFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

import app.company.CallInfo;
import app.company.CompanyProfile;
import app.company.ProfileRegistry;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class CompanyProfileManager extends ValueReportingSubsystem {

    public static interface ProfileListener {
        public void onProfilesChanged(HashSet value);
    }

    /**
     * 1000*60*60*24 is 86,400,000 ms, which fits in int arithmetic before boxing.
     */
    public static final Long ONE_DAY_MILLIS = Long.valueOf(1000 * 60 * 60 * 24);

    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and
     * notifyListeners.
     */
    public final List listeners = new ArrayList();

    public NetConnection netConnection = NetConnection.getInstance(application);



    public PrefetchManager prefetchManager;

    public BloomerManager bloomerManager;

    /**
     * Legacy file name: the UTF-8 name in URL-safe Base64 without padding or wrapping, e.g. "ab"
     * becomes "YWI". The URL-safe alphabet has no '/', so any name maps to a single file in the
     * directory; mkdirs runs on every call.
     */
    public File getProfileFile(String profileName) {
        File profilesDir = new File(application.getConfiguration().getFilesDir(application), "profiles.dir");
        profilesDir.mkdirs();


        String profileNameEncoded = null;
        try {
            profileNameEncoded = Base64.encodeToString(profileName.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
        }

        return new File(profilesDir, profileNameEncoded);
    }

    /**
     * Same encoding with a "v1_" prefix; loadProfileJson treats files named this way as having
     * encoded content.
     */
    public File getProfileFileV1(String profileName) {
        File profilesDir = new File(application.getConfiguration().getFilesDir(application), "profiles.dir");
        profilesDir.mkdirs();


        String profileNameEncoded = null;
        try {
            profileNameEncoded = "v1_"+Base64.encodeToString(profileName.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
        }

        return new File(profilesDir, profileNameEncoded);
    }

    /**
     * fullProfileCache.get loads from disk on a miss. When a profile is found, its four summary
     * fields are copied into profileCache so both caches match. Returns null when no readable file
     * exists, and LruCache does not cache a null result from create.
     */
    public JSONObject getFullProfile(final String profileName) {

        JSONObject profile = ((JSONObject) fullProfileCache.get(profileName));
        JSONObject updateProfile = new JSONObject();
        if (profile!=null) {
            try {
                updateProfile.put("profile", profile.optString("profile"));
                updateProfile.put("logo", profile.optString("logo"));
                updateProfile.put("search-title", profile.optString("search-title"));
                updateProfile.put("version", profile.optString("version"));
                profileCache.put(profileName, updateProfile);
            } catch (JSONException e) {
                BaseApplication.i("exception while load profile "+profileName+ "  ex="+e);
            }

        }
        return profile;
    }

    public CallInfo fetchProfile(String phone) {
        return fetchProfileWithCallback(phone, null);
    }

    public CallInfo fetchProfileWithCallback(String phone, ITypedCallback<CallInfo> callback) {
        return profileState.lookupPhoneWithCallback(phone, callback);
    }

    public CallInfo resolvePhoneEntry(String profileName, String phone, final ITypedCallback<CompanyProfile> callback) {
        return profileState.resolvePhoneEntry(profileName, phone, callback);
    }

    /**
     * Shared by findProfile and findProfileEntry and never reset here, so only the first failed
     * lookup across both methods gets a second try.
     */
    public boolean retriedFind = false;

    public CallInfo findProfile(String phone) {
        // a failed lookup is repeated once
        CallInfo rv = profileState.peekPhoneEntry(phone);
        // Example: the first miss for any phone or name looks again; every later miss returns null
        // after one attempt.
        if (rv == null && !retriedFind) {
            retriedFind = true;
            rv = profileState.peekPhoneEntry(phone);
        }
        return rv;
    }

    public CompanyProfile findProfileEntry(String name) {
        CompanyProfile rv = profileState.getProfile(name);
        if (rv == null && !retriedFind) {
            retriedFind = true;
            rv = profileState.getProfile(name);
        }
        return rv;
    }

    public void updateProfile(String profileName, final ITypedCallback<?> callback) {
        updateProfileIf(profileName, false, callback);
    }

    public void updateProfileIf(String profileName, boolean alwaysLoadFromRemote, final ITypedCallback<?> callback) {
        profileState.loadProfile(profileName, alwaysLoadFromRemote, callback);
    }

    public void refreshProfile(String url, final ITypedCallback<?> callback) {
        profileState.requestProfileFromUrl(url, callback);
    }

    public JSONObject getProfileJson(String name) {
        return (JSONObject)profileCache.get(name);
    }

    /**
     * Holds up to 400 summaries. create always returns an object, empty when the profile cannot be
     * loaded, so getProfileJson gives an empty object, not null, for an unknown name, and that
     * object stays cached until it is removed or evicted.
     */
    public LruCache profileCache = new LruCache(400) {

        @Override
        public Object create(Object key) {
            return createSummary((String)key);
        }

        JSONObject createSummary(String profileName) {
            i("creating JSON object for key="+profileName);
            JSONObject profileDetails = loadProfileJson(profileName);

            JSONObject summaryJson =  new JSONObject();
            if (profileDetails!=null) {
                try {
                    // Values are copied with optString, so "version" is stored as a string and a
                    // missing field becomes "".
                    summaryJson.put("profile",profileDetails.optString("profile"));
                    summaryJson.put("logo",profileDetails.optString("logo"));
                    summaryJson.put("search-title",profileDetails.optString("search-title"));
                    summaryJson.put("version", profileDetails.optString("version"));
                } catch (JSONException e) {
                    BaseApplication.i("exception while load profile "+profileName+ "  ex="+e);
                }

            }
            return summaryJson;
        }
    };

    /**
     * Holds up to 40 full profiles; when loadProfileJson returns null, nothing is cached and the
     * next get tries the disk again.
     */
    public LruCache fullProfileCache = new LruCache(40) {

        @Override
        public Object create(Object key) {
            return loadFull((String) key);
        }

        JSONObject loadFull(String profileName) {
            i("creating JSON object long for key="+profileName);
            return  loadProfileJson(profileName);
        }

    };


    /**
     * Built during field initialization, which runs after the superclass constructor but before
     * the constructor body assigns preferences.
     */
    public final ProfileRegistry profileState = new ProfileRegistry(this);

    public PreferencesHolder getPreferencesHolder() {
        return preferences;
    }

    public final PreferencesHolder preferences;

    public CompanyProfileManager(Context context) {
        super(context, "CompanyProfileManager", "<unused url>");
        this.preferences = new PreferencesHolder(application.getSharedPreferences("UserDataManager", Context.MODE_PRIVATE));
    }

    public static File getAddressBookFile(BaseApplication application) {
        return new File(application.getConfiguration().getFilesDir(application), "address_book.json");
    }

    public static String getPredefinedJson(BaseApplication application) {
        return application.getConfiguration().getPredefinedJsonContent(application);
    }

    /**
     * Prefers the "v1_" file, whose content is decoded before parsing. If that file exists but
     * fails to decode or parse, null is returned without trying the legacy file; the legacy file
     * is read as plain JSON.
     */
    public final JSONObject loadProfileJson(String profileName) {
        i("loading JSON object for key=" + profileName);
        File profileFile = getProfileFileV1(profileName);
        if (profileFile.exists()) {
            String value = StreamUtils.getStreamContents(profileFile);
            try {
                value = BaseApplication.decode(value);
                return new JSONObject(value);
            } catch (org.json.JSONException ex) {
                BaseApplication.e("exception in retrieving profile JSONException=" + ex);
            } catch (java.io.UnsupportedEncodingException ex) {
                BaseApplication.e("exception in retrieving profile decoding error=" + ex);
            } catch (IllegalArgumentException e) {
                String errMessage = "load profile; decoding error: " + e.getLocalizedMessage() + "; toDecode: " + value;
                BaseApplication.e(errMessage);
            }
            return null;
        } else {
            profileFile = getProfileFile(profileName);
            if (profileFile.exists()) {
                String value = StreamUtils.getStreamContents(profileFile);
                try {
                    return new JSONObject(value);
                } catch (org.json.JSONException ex) {
                    return null;
                }
            }
        }
        return null;
    }


    public void notifyListeners(final String names) {
        if(TextUtils.isEmpty(names)) {
            return;
        }
        // Example: "a\nb\na" gives the set {a, b}; an empty or null string notifies no one.
        HashSet parts = new HashSet(Arrays.asList(names.split("\n")));
        synchronized (listeners) {

            // Listeners run on the caller's thread while the list lock is held.
            for (Object l : listeners) {
                ProfileListener profileListener = (ProfileListener) l;

                profileListener.onProfilesChanged(parts);
            }
        }
    }

    public CompanyProfile registerProfile(String profileName) {
        // Both entries are evicted first so the get below rebuilds the summary from disk; optLong
        // then parses the stored version string back, and "" gives 0.
        profileCache.remove(profileName);
        fullProfileCache.remove(profileName);

        JSONObject summary = ((JSONObject) profileCache.get(profileName));
        if(summary!=null) {
            CompanyProfile cp =  new CompanyProfile(this, profileName, summary.optString("logo"), summary.optLong("version"));
            profileState.putProfile(profileName, cp);
            profileState.saveConfiguration();
            return cp;
        }
        return null;
    }

    /**
     * Removes the registry entry, both cache entries, the "v1_" file, the legacy file, and the
     * "_temp" file when the allowToOpenSharedProfiles preference is on; any Throwable is only
     * logged.
     */
    public void removeProfile(String profileName) {
        profileState.removeCompany(profileName);

        profileCache.remove(profileName);
        fullProfileCache.remove(profileName);
        File profileFile;
        try {
            profileFile = getProfileFileV1(profileName);
            if (application.getPreferences().getBoolean("allowToOpenSharedProfiles", false)) {
                File profileFileTmp = getProfileFileV1(profileName + "_temp");
                if (profileFileTmp != null && profileFileTmp.exists()) {
                    BaseApplication.i("removing file: " + profileFileTmp.getName());
                    profileFileTmp.delete();
                }
            }
            if (profileFile != null) {
                BaseApplication.i("removing file: " + profileFile.getName());
                profileFile.delete();
            }
            // loadProfileJson falls back to the legacy unprefixed file
            getProfileFile(profileName).delete();
        } catch (Throwable e) {
            BaseApplication.i("Cannot remove profile file: " + e);
        }
    }


    /**
     * Remembers the profile a shared link opened, under the preference loadSharedProfile uses.
     */
    public void addSharedProfile(String profileName) {
        application.getPreferences().putString("temp_profile", profileName);
    }

    public void addListener(ProfileListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Later reads through either cache load from disk again.
     */
    public void clearCaches() {
        fullProfileCache.evictAll();
        profileCache.evictAll();
    }

    public void removeListener(ProfileListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void onProfileUpdated(String profile, boolean registered) {
    }

    /**
     * The summary is cached under the JSON's own "profile" value, whatever file fileV1 names.
     */
    public void storeProfile(File fileV1, JSONObject profileJSON) {

        // Update json-cache
        try {
            String profileContent = profileJSON.toString();
            JSONObject toCache = new JSONObject();
            toCache.put("profile", profileJSON.optString("profile"));
            toCache.put("logo", profileJSON.optString("logo"));
            toCache.put("search-title", profileJSON.optString("search-title"));
            toCache.put("version", profileJSON.optString("version"));

            profileCache.put(profileJSON.optString("profile"), toCache);

            FileOutputStream profileFOS = new FileOutputStream(fileV1);
            PrintWriter profilePW = new PrintWriter(profileFOS);
            // Written encoded; loadProfileJson decodes "v1_" files with BaseApplication.decode.
            profilePW.print(BaseApplication.encode(profileContent));
            profilePW.flush();
            profilePW.close();
        } catch (IOException e) {
            BaseApplication.e("exception in storing profile=" + e);
        } catch (org.json.JSONException e) {
            BaseApplication.e("exception in storing profile=" + e);
        }
    }

    /**
     * Does nothing when the configuration has no predefined JSON or the asset config is not valid
     * JSON.
     */
    public final void loadPredefinedProfiles(boolean startingUp) {
        String predefinedJson = getPredefinedJson(application);

        if(predefinedJson==null) {
            return;
        }
        ProfileRegistry update = new ProfileRegistry(this);

        try {

            String savedConfig = StreamUtils.getStreamContents(StreamUtils.openAsset(application, "asset:///local/config.json"));
            JSONObject jsonConfig = new JSONObject(savedConfig);
            // The asset's "time" field serves as the version of the predefined set; when it is
            // missing, 0 is used.
            update.version = jsonConfig.optLong("time");

            // Example: at startup with asset time 100 and registry version 120, nothing is
            // applied; when startingUp is false, the set is always applied.
            if(!startingUp || update.version > profileState.version) {
                i("loading update from predefined as update.verion=" + update.version + " and state.version=" + profileState.version + " and loaded=" + startingUp);
                update.applyProfilesJson(new JSONObject(predefinedJson));
                profileState.applyProfiles(update, false, true, true, new ITypedCallback() {
                    @Override
                    public void onSucceed(Object result) {
                        for (CompanyProfile cp : (Collection<CompanyProfile>) profileState.getAllProfiles()) {
                            i("Predefined: " + cp.getName());
                        }
                        application.debugBroadcast("PREDEFINED LOADED");
                    }
                });
            } else {
                i("not loading update from predefined as update.verion=" + update.version + " and state.version=" + profileState.version + " and loaded=" + startingUp);
            }
        } catch (JSONException ex) {
            return;
        }

    }

    public void updateProfiles(JSONArray profiles, boolean force) {
        updateProfilesWithFlags(profiles, force, false, false);
    }

    /**
     * Entries are either plain names, which are always fetched, or objects mapping names to
     * versions, which are fetched only when missing or older here. The LinkedHashSet drops
     * duplicates and keeps the first-seen order.
     */
    public void updateProfilesWithFlags(JSONArray profiles, boolean force, boolean overwriteRemotely, boolean full) {
        Set<String> namesToFetch = new LinkedHashSet<String>();

        for (int i = 0; i != profiles.length(); ++i) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) {
                String name = profiles.optString(i);
                if (name != null) {
                    namesToFetch.add(name);
                }
            } else {
                Iterator<String> keys = profile.keys();
                while (keys.hasNext()) {
                    String profileName = keys.next();
                    long newProfileVersion = profile.optLong(profileName);

                    CompanyProfile currentProfile = findProfileEntry(profileName);

                    BaseApplication.i("companyProfile " +profileName +" check for update required " +  currentProfile);
                    // Example: {"acme": 5} with a stored version of 3 queues "acme"; a stored
                    // version of 5 does not.
                    if (currentProfile == null || currentProfile.getVersion() < newProfileVersion) {
                        if(currentProfile!= null) {
                            BaseApplication.i("companyProfile  " + profileName+ "  version " + currentProfile.getVersion() + " less then current from server:" + newProfileVersion);
                        } else {
                            BaseApplication.i("companyProfile " + profileName + " is null, so try to update");
                        }
                        namesToFetch.add(profileName);
                    }
                }
            }
        }

        // The registry is called only when at least one name is queued.
        if (!namesToFetch.isEmpty()) {
            profileState.updateProfiles(ITypedCallback.NOOP, false, force, overwriteRemotely, full,
                    namesToFetch.toArray(new String[namesToFetch.size()]) );
        }

    }

    @Override
    public void configure() {
        super.configure();

        // The address book may hold plain text or "v1_" followed by encoded text.
        String addressBook = StreamUtils.getStreamContents(getAddressBookFile(application));
        i("address_book found="+addressBook);
        if(addressBook!=null && addressBook.startsWith("v1_")) {
            // replaceFirst takes a regex, but "v1_" has no special characters, so it only strips
            // the leading prefix.
            addressBook = addressBook.replaceFirst("v1_", "");
            try {
                addressBook = BaseApplication.decode(addressBook);
            } catch (UnsupportedEncodingException e) {
                BaseApplication.i("failed to load address_book");
                addressBook = null;
            }
        }
        // Null when the file is missing or decoding failed; in that case the registry
        // configuration is left unchanged.
        if (addressBook!=null) {
            profileState.loadConfig(addressBook);
        }

        application.debugBroadcast("ADDRESS BOOK LOADED");

        // Predefined profiles are loaded only when isFirstLaunch reports true.
        if (isFirstLaunch()) {
            loadPredefinedProfiles(true);
        }
    }

      @Override
    public boolean doSend(Object par) {
        // The stored preference, when present, overrides the FeatureFlags default.
        boolean loadFromCDN = application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", FeatureFlags.USE_PROFILES_FROM_CDN);
        if (loadFromCDN) {
            i("inside doSend before updateFullCDN");

            profileState.fetchAddressBook(ITypedCallback.NOOP, false, false, false, null);
            // The update time is recorded only on this path; doSend returns true either way.
            setLastUpdateTime(System.currentTimeMillis());
        }
        return true;
    }

    @Override
    public Long provideDefaultInterval() {
        // 23 hours, 23 × 3,600,000 = 82,800,000 ms.
        return AlarmManager.INTERVAL_HOUR * 23;
    }

    @Override
    public void onMessage(JSONObject data) {
        String cmd = data.optString("cmd");
        // "update" fetches without forcing and "force_update" forces it; a message without a
        // "profiles" array is ignored.
        if ("update".equals(cmd)) {
            JSONArray profiles = data.optJSONArray("profiles");
            if (profiles != null) {
                i("updating profiles - " + profiles);
                updateProfiles(profiles, false);
            }
        }
        if ("force_update".equals(cmd)) {
            JSONArray profiles = data.optJSONArray("profiles");
            if (profiles != null) {
                i("updating profiles - " + profiles);
                updateProfiles(profiles, true);
            }
        }
    }

    @Override
    public void onPackageReplaced() {
        super.onPackageReplaced();
        // startingUp is true, so only a predefined set newer than the registry's version is
        // applied.
        loadPredefinedProfiles(true);
    }

    @Override
    public void onStartup() {
        super.onStartup();
        isFirstLaunch();
    }

    public void fullUpdate(final ITypedCallback<String> onComplete, boolean full) {
        // Same argument order as in updateProfilesWithFlags, here with force true and
        // overwriteRemotely false.
        profileState.updateProfiles(onComplete, false, true, false, full);
    }

    public Collection<CompanyProfile> getProfiles() {
        return profileState.getAllProfiles();
    }
    @Override
    public Object wantToSend() {
        // Only network availability is checked; doSend ignores the Boolean.TRUE it receives.
        if(!checkNetConnection())
            return null;

        return Boolean.TRUE;
    }
}
