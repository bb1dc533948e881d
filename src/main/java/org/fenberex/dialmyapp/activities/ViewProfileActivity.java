/*
 * Opens company profile pages in a web-view activity and routes incoming links to them. The static
 * helpers pick a page URL from the API host and the profile name, or use the profile's own URL or
 * outgoing intent. They then start this activity with extras and post a ProfileEvent on the
 * EventBus. loadSharedProfile fetches a shared profile as JSON, stores and registers it, records
 * its phone numbers in preferences, and then either opens it or hands the page URL to a callback.
 * On a VIEW link, afterWebViewCreated classifies the link, loads or refreshes the profile and
 * swaps in a new intent with a "url" extra before deferring to the superclass.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.company.CallInfo;
import app.company.CompanyProfile;
import parser.JsonResponseHandler;
import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;
import net.HttpCallback;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class ViewProfileActivity extends NotificationActivity {

	/**
	 * Default entry point: it passes no push data, no original phone number and no intent props.
	 */
	public static void openLoadedProfileDefault(CompanyProfile profile, CompanyProfileManager manager, boolean ignoreProfileUrl, int flags){
		openProfileWithExtras(profile, manager, ignoreProfileUrl, flags, null, null, null);
	}
	
	public static void openProfileWithExtras(CompanyProfile profile, CompanyProfileManager manager, boolean ignoreProfileUrl, int flags, String pushData, String originalPhoneNumber, String intentSetProps) {
		startProfileActivity(profile, manager, ignoreProfileUrl, flags, pushData, originalPhoneNumber, intentSetProps, null);
	}

    /**
     * The URL is chosen in three steps. It starts as the default page prefix plus the encoded
     * profile name. A non-empty query switches it to the standard page plus that query. If
     * ignoreProfileUrl is false and query is null, the profile's own URL wins. For example, query
     * "shareId=7" with ignoreProfileUrl true gives ".../standard.html?shareId=7". An empty query
     * with ignoreProfileUrl false keeps prefix plus name, because query is not null.
     */
    public static void startProfileActivity(CompanyProfile profile, CompanyProfileManager manager, boolean ignoreProfileUrl, int flags, String pushData, String originalPhoneNumber, String intentSetProps,String query){
    	if(profile!=null) {
    		
    		String url = getProfileUrlPrefix(manager.application.getApplicationContext()) + MessageManager.encodeForUrl(profile.getName());
    		if(!TextUtils.isEmpty(query)) {
    			url = getStandardPageUrl(manager.application.getApplicationContext())+ query;
    		}
			// The profile's own URL only overrides when the caller passes no query at all.
			if(!ignoreProfileUrl&&query==null) {
				url = profile.getUrl();
				if(url==null) {
					// A profile with no URL may carry an outgoing intent as JSON. That intent is
					// started instead, and no intent for this activity is built.
					JSONObject profileJson = profile.getOutgoingIntent();
					if (profileJson != null) {
						manager.startActivity(profileJson);
						// SUCCESS is posted before returning, so listeners hear about the
						// outgoing-intent path too.
						EventBus.getDefault().post(new ProfileEvent(ProfileEvent.SUCCESS));
						return;
					} else {
						url = getProfileUrlPrefix(manager.application.getApplicationContext()) + MessageManager.encodeForUrl(profile.getName());
					}
				}
				
			}
			manager.startActivity(buildProfileIntent(manager, profile, url, pushData, flags, originalPhoneNumber, intentSetProps));
			EventBus.getDefault().post(new ProfileEvent(ProfileEvent.SUCCESS));
    	} else {
    		// A null profile starts nothing and only posts FAILURE.
    		EventBus.getDefault().post(new ProfileEvent(ProfileEvent.FAILURE));
    	}
	}
	
	/**
	 * Result posted on the default EventBus after an open attempt. type is 1 for success and 2 for
	 * failure, and 0 only if built with 0.
	 */
	public static class ProfileEvent {
		public static int SUCCESS  = 1;
		public static int FAILURE = 2;
		public int type = 0; 
		public ProfileEvent(int t) {
			type = t;
		}
		public int getType() {
			return type;
		}
	}
	/**
	 * Forwards to onTitleUpdated, which has an empty body in this class.
	 */
	public static void updateTitle(ViewProfileActivity activity, String title){
		activity.onTitleUpdated(title);
	}
	
	public static void markProfileOpened(ViewProfileActivity activity){
		activity.onNewProfileLoaded();
	}
	
	/**
	 * Calls the same onNewProfileLoaded as markProfileOpened, so both paths notify the activity
	 * identically.
	 */
	public static void markProfileOpenedFromLink(ViewProfileActivity vpa){
		vpa.onNewProfileLoaded();
	}

	public static String getProfileUrlPrefix(Context context) {
		return "https://" + RestClientConfiguration.getAPIServerHost(context) + "/assets/lucy/standard.html?profile=";
    }
	
	/**
	 * Ends with "?" so a caller can append an already-encoded query string unchanged.
	 */
	public static String getStandardPageUrl(Context context) {
		return "https://" + RestClientConfiguration.getAPIServerHost(context) + "/assets/lucy/standard.html?";
	}


	public static String getAssetsUrl(Context context) {
		return "https://" + RestClientConfiguration.getAPIServerHost(context) + "/assets";
	}

	/**
	 * Uses FLAG_ACTIVITY_CLEAR_TOP by default, so an existing instance on the stack is reused
	 * rather than stacked again.
	 */
	public static Intent createProfileIntent(CompanyProfileManager manager, CompanyProfile profile, String url, String pushData){
		return createProfileIntentWithFlags(manager, profile, url, pushData, Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	public static Intent createProfileIntentWithFlags(CompanyProfileManager manager, CompanyProfile profile, String url, String pushData, int flags){
		// Passes an empty string, not null, as the original phone number.
		return buildProfileIntent(manager, profile, url, pushData, flags, "", null);
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is always OR'd in because the intent is started from the application
	 * context rather than an activity. "no_title" comes from the profile JSON key "no-title" and
	 * is false when that key is absent.
	 */
	public static Intent buildProfileIntent(CompanyProfileManager manager, CompanyProfile profile, String url, String pushData, int flags, String originalPhoneNumber, String intentSetProps){
		return new Intent(manager.application, ViewProfileActivity.class).
				putExtra("icon", profile.getLogo()).putExtra("title", profile.getName()).putExtra("url", url).
				putExtra("push_data", pushData).putExtra("no_title", profile.getJson().optBoolean("no-title")).
				putExtra("originalPhoneNumber", originalPhoneNumber).putExtra("intent_set_props", intentSetProps).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);
	}
    
   
    /**
     * Works asynchronously: the request is queued at the end and the method returns before either
     * callback runs. The URL's encoded query is captured up front and reused as the page query.
     */
    public static void loadSharedProfile(String urlWithSharedId, final Context context, final ITypedCallback callback) {
    	final Uri uri = Uri.parse(urlWithSharedId);
    	// getEncodedQuery keeps percent-escapes, so the string can be appended to the standard
    	// page URL without double decoding.
    	final String query = uri.getEncodedQuery();
		HttpRequest request = new HttpRequest(HttpMethod.GET, urlWithSharedId);

		request.setResponseHandler(new JsonResponseHandler());
		request.setCallback(new HttpCallback() {
			@Override
			public void onSuccess(HttpResponse response) {
				// The JsonResponseHandler body is cast to a JSONObject. A missing "profile" object
				// throws JSONException, which ends in the toast below.
				JSONObject profile = (JSONObject) response.getBody();
				
				try {
					JSONObject json = profile.getJSONObject("profile");
					long version = json.optLong("version");
					// A missing or zero version is stored as 1.
					if( version == 0 ){
						json.put("version",1);
					}
					// The shareId from the link is copied into the stored profile JSON.
					String shareIdStr = uri.getQueryParameter("shareId");
					if(!TextUtils.isEmpty(shareIdStr)) {
						json.put("shareId",shareIdStr);
					}
					String profileName = "";
					final PreferencesHolder mPrefs = new PreferencesHolder(context);
					final CompanyProfileManager manager = InjectingRef.getManager(context).get(CompanyProfileManager.class);
					// The profile name comes from the JSON's own "profile" key, with a fixed
					// temporary name as fallback.
					profileName = json.optString("profile","debug_profile_temporar");
					// The JSON is written to the profile file first, and the profile is then
					// registered by name.
					manager.storeProfile(manager.getProfileFileV1(profileName), json);
					CompanyProfile cp = manager.registerProfile(profileName);
					// A set removes duplicate numbers when several call entries share a phone.
					final Set<String> phones = new HashSet<String>();
                    List<CallInfo> callInfos = cp.getCallInfos();
                    for(CallInfo ci:callInfos) {
                    	phones.add(ci.getPhone());
                    }
					// The shared profile's phones and its name are saved under fixed preference
					// keys.
					InjectingRef.getManager(context).getApplicationInstance().getPreferences().putStringSet("debug_profile_temporar_phones", phones);
					InjectingRef.getManager(context).getApplicationInstance().getPreferences().putString("temp_profile", profileName);
					// With no callback the profile opens directly. ignoreProfileUrl is true and
					// the query is passed, so the page is the standard page plus the link's query.
					// With a callback, that same URL is handed back instead.
					if (callback == null) {
						startProfileActivity(cp, manager, true, 0, null, null, null, query);
					} else {
                        String openedUrl = getStandardPageUrl(context)+query;
						callback.onSucceed(openedUrl);
					}
					
				} catch (JSONException e) {
					// The toast is posted to the UI thread, since Android shows Toasts from a
					// Looper thread and the HTTP callback may run elsewhere.
					InjectingRef.getManager(context).getApplicationInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "Something wrong with the JSON format", Toast.LENGTH_LONG).show();
						}
					});
				}
				
			}

			@Override
			public void onFailure(final Exception e) {
				InjectingRef.getManager(context).getApplicationInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Uses the application context so the toast does not depend on the
						// caller's context.
						Toast.makeText(context.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		NetConnection.getInstance(context).executeWithCallback(request);
	}
    
    /**
     * The chain of overloads supplies defaults: ignoreProfileUrl false, no refresh,
     * FLAG_ACTIVITY_CLEAR_TOP and no push data.
     */
    public static void openProfileUrl(final CompanyProfileManager manager, String url) {
    	openProfileUrlWithFlag(manager, url, false);
    }
    
    
    public static void openProfileUrlWithFlag(final CompanyProfileManager manager, String url, boolean ignoreProfileUrl) {
    	openProfileUrlWithFlags(manager, url, ignoreProfileUrl, false);
    }
    
	public static void openProfileUrlWithFlags(final CompanyProfileManager manager, String url, boolean ignoreProfileUrl, boolean refreshProfile) {
		openProfileUrlWithCallback(manager, url, ignoreProfileUrl, refreshProfile, Intent.FLAG_ACTIVITY_CLEAR_TOP, null);
	}
	
	public static void openProfileUrlWithCallback(final CompanyProfileManager manager, String url, final boolean ignoreProfileUrl, boolean refreshProfile, final int flags, final String pushData) {
		// The manager loads the profile named or addressed by url, refreshing it when
		// refreshProfile is true, and passes the CompanyProfile to the callback.
		manager.updateProfileIf(url, refreshProfile, new ITypedCallback() {
			@Override
			public void onSucceed(Object o) {
                handleProfile((CompanyProfile) o);
			}

            public void handleProfile(CompanyProfile profile) {
				openProfileWithExtras(profile, manager, ignoreProfileUrl, flags, pushData, null, null);
            }
		});
	}
	
	public static void openLoadedProfile(CompanyProfile profile, CompanyProfileManager manager, boolean ignoreProfileUrl) {
	   openLoadedProfileDefault(profile, manager, ignoreProfileUrl, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public final void onTitleUpdated(String newTitle) {
    }
    
    //phone number from query parameter
	public final void dialPhoneFromUri(String url) throws UnsupportedEncodingException {
		Uri uri = Uri.parse(url);
		String phoneNumber = uri.getQueryParameter("pn");
		String fingerPrint = uri.getQueryParameter("ph");
		BaseApplication.logInfo("phone number from query string:"+phoneNumber);
		if(!TextUtils.isEmpty(phoneNumber)) {
			byte[] data = Base64.decode(phoneNumber,android.util.Base64.DEFAULT);
			String base64decodedPhone = new String(data,"UTF-8");
            if(!TextUtils.isEmpty(base64decodedPhone)) {
                base64decodedPhone = base64decodedPhone.trim();
            }

			InjectingRef.getManager(getActivity()).get(PhoneManager.class).setVerifiedUrlNumber(base64decodedPhone, fingerPrint);

		}
	}
	
	
	/**
	 * Handles only VIEW intents in the first block, routing by link shape, and returns without
	 * calling super directly. Any other intent goes to super and then to the second block, which
	 * loads the profile named in the "url" extra.
	 */
	@Override
	public void afterWebViewCreated() {
        try {
            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
		String sourceUrl = getIntent().getDataString();
        // Matches standard-page links on any host that carry a profile parameter.
        if (sourceUrl != null && sourceUrl.matches(".*://.*/assets/lucy/standard.html\\?profile=.*")) {
        	Uri uri = Uri.parse(sourceUrl);
        	String profileNameFromUrl = uri.getQueryParameter("profile");
        	try {
				profileNameFromUrl = URLDecoder.decode(profileNameFromUrl, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			final CompanyProfileManager manager = InjectingRef.getManager(getApplicationContext()).get(CompanyProfileManager.class);
			// Refresh is forced so an opened link always gets the latest profile.
			manager.updateProfileIf(profileNameFromUrl, true, new ITypedCallback() {
				@Override
				public void onSucceed(Object o) {
					CompanyProfile cp = (CompanyProfile)o;
					if (cp!=null) {
						updateTitle(ViewProfileActivity.this, cp.getName());
						// A fresh intent replaces the launch intent so the superclass reads the
						// profile URL from its "url" extra. The noOpenEvent flag is carried over
						// only when set.
						Intent intent=new Intent();
						intent.putExtra("url", cp.getUrl());
						if (ViewProfileActivity.this.getIntent().getBooleanExtra("noOpenEvent", false)) {
							intent.putExtra("noOpenEvent", true);
						}
						ViewProfileActivity.this.setIntent(intent);
						// The superclass setup runs on the UI thread because the manager callback
						// may arrive on another thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
                                ViewProfileActivity.super.afterWebViewCreated();
							}
						});
						if (cp.isNewlyLoaded()) {
							markProfileOpened(ViewProfileActivity.this);
						}
						
					}
				}
			});
        } else {
            // Links to the service's profile path, matched case-insensitively.
            if (sourceUrl != null && sourceUrl.toLowerCase().matches("https://vendor\\.example/profile?.*")) {
                final CompanyProfileManager manager = InjectingRef.getManager(getContext()).get(CompanyProfileManager.class);
                BaseApplication.logInfo("Url contains shareId:"+sourceUrl.contains("shareId")+"  allowToOpenSharedProfile:"+application
                        .getPreferences()
                        .getBoolean("allowToOpenSharedProfiles",false));

                // Links carrying a shareId are loaded only when the "allowToOpenSharedProfiles"
                // preference is true, and it defaults to false.
                if(sourceUrl.contains("shareId")) {
                    if( application
                            .getPreferences()
                            .getBoolean("allowToOpenSharedProfiles",false) ){
                        BaseApplication.logInfo("Updated url to load profile: "+sourceUrl);
                        loadSharedProfile(sourceUrl, getContext(), new ITypedCallback() {
                            @Override
                            public void onSucceed(Object o) {
                                    String newUrl = (String) o;
                                    Intent intent=new Intent();
                                    intent.putExtra("url", newUrl);
                                    ViewProfileActivity.this.setIntent(intent);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewProfileActivity.super.afterWebViewCreated();
                                        }
                                    });
                                }
                            });
                    } else {//shared profiles are not allowed
                        // When shared profiles are not allowed, a fixed assistant profile opens
                        // instead. The original link is passed in a URI-encoded redirectTo
                        // parameter.
                        manager.refreshProfile("https://vendor.example/profile?profile=DialMyApp%20Assistant&sharedProfilesAreNotAllowed",
                                new ITypedCallback() {
                                    @Override
                                    public void onSucceed(Object o) {
                                        CompanyProfile cp = (CompanyProfile) o;
                                        startProfileActivity(cp, manager, true, 0, null, null, null,"profile=DialMyApp%20Assistant&sharedProfilesAreNotAllowed&redirectTo="+ Uri.encode(sourceUrl));
                                    }
                                });
                    }
                } else {
                    // Without a shareId, the named profile is recorded as shared when allowed,
                    // then refreshed and opened with its default page URL.
                    if( application
                            .getPreferences()
                            .getBoolean("allowToOpenSharedProfiles",false) ) {
                        InjectingRef.getManager(application).get(CompanyProfileManager.class).
                                addSharedProfile(Uri.parse(sourceUrl).getQueryParameter("profile"));
                    }
                    manager.refreshProfile(sourceUrl, new ITypedCallback() {
                        @Override
                        public void onSucceed(Object o) {
							openLoadedProfile((CompanyProfile) o, manager, true);
                        }
							});
				}
			} else if (sourceUrl != null && (sourceUrl.toLowerCase().matches("https://m\\.vendor\\.example/.*") ||
					sourceUrl.toLowerCase().matches("https://m2\\.vendor\\.example/.*") ||
					sourceUrl.toLowerCase().matches("https://vendor-backend\\.example/.*") ||
					sourceUrl.toLowerCase().matches("https://vendor\\.example/.*")		||
					sourceUrl.toLowerCase().matches("https://menu\\.partner-a\\.example/.*") ||
					sourceUrl.toLowerCase().matches("https://menu\\.partner-b\\.example/.*")	||
					sourceUrl.toLowerCase().matches("https://menu\\.partner-c\\.example/.*") ||
                    sourceUrl.toLowerCase().matches("https://menu\\.partner-d\\.example/.*") ||
					sourceUrl.toLowerCase().matches("https://menu\\.partner-e\\.example/.*") ||
                     sourceUrl.toLowerCase().matches("https://menu\\.partner-f\\.example/.*") ||
                     sourceUrl.toLowerCase().matches("https://menu\\.partner-g\\.example/.*") ||
                    sourceUrl.toLowerCase().matches("https://menu\\.partner-h\\.example/.*") ||
					sourceUrl.toLowerCase().matches("https://menu\\.partner-i\\.example/.*") ||
					sourceUrl.toLowerCase().matches("https://menu\\.partner-j\\.example/.*") ||
					sourceUrl.toLowerCase().matches("https://partner-k\\.example/portal.*") ||
					sourceUrl.toLowerCase().matches("https://portal\\.partner-k\\.example([/?#].*)?") ||
					sourceUrl.toLowerCase().matches("https://menu\\.partner-l\\.example/.*") )) {
				webView.loadUrl(sourceUrl);
			} else {
				openInExternalBrowser(sourceUrl);
			}
        }
        // Runs after any of the VIEW routes, so a "pn" parameter in the link is applied however
        // the link was handled.
        dialPhoneFromUri(sourceUrl);
        return;
            }
            super.afterWebViewCreated();
        }catch (Throwable t){
            BaseApplication.logInfo("Exception in afterWebViewCreated "+t);
            return;
        }

        // not opened from a link: load the profile named in the "url" extra
        try {
            // A null "url" extra throws here and is caught below. The profile is loaded without a
            // forced refresh.
            String urlExtra = getIntent().getStringExtra("url");
            urlExtra.lastIndexOf("?profile=");
            String profileNameFromUrl = Uri.parse(urlExtra).getQueryParameter("profile");
            try {
                profileNameFromUrl = URLDecoder.decode(profileNameFromUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            InjectingRef.getManager(getApplicationContext()).get(CompanyProfileManager.class).updateProfileIf(profileNameFromUrl, false, new ITypedCallback() {
                @Override
                public void onSucceed(Object o) {
                    CompanyProfile cp = (CompanyProfile) o;
                    if (cp != null) {
                        updateTitle(ViewProfileActivity.this, cp.getName());
                        if (cp.isNewlyLoaded()) {
                            markProfileOpenedFromLink(ViewProfileActivity.this);
                        }
                    }
                }
            });
            // Applies a phone number embedded in the "url" extra, the same way as for links.
            dialPhoneFromUri(urlExtra);
        } catch (Throwable t) {
            BaseApplication.logInfo("Exception in afterWebViewCreated "+t);
        }
	}

    @Override
    public void onAfterCreate(){
        super.onAfterCreate();
        // Props are applied after the superclass setup has finished.
        applyIntentSetProps();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * The "intent_set_props" extra holds a JSON array string. It is wrapped as {"set_props":
     * [...]} and passed to PhoneUtils.applySetProps. An empty string does nothing, and parse
     * errors are logged rather than thrown.
     */
    public final void applyIntentSetProps(){
        try {
            if (getIntent().hasExtra("intent_set_props")) {
                String props = getIntent().getStringExtra("intent_set_props");
                if (TextUtils.isEmpty(props)) return;
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("set_props", new JSONArray(props));
                InjectingRef.getManager(application).get(PhoneUtils.class).applySetProps(jsonObj);
            }
        } catch (Exception err){
            logError("getIntentSetProps: "+err.getLocalizedMessage());
        }
    }

	/**
	 * Finishes after handing the link off, so this activity does not remain behind the browser.
	 */
	public final void openInExternalBrowser(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    startActivity(i);
	    finish();
	}
}
