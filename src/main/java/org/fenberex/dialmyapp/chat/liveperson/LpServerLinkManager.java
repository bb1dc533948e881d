/*
 * Keeps one session per company, account, server and API key, created on first request and cached
 * in a map guarded by its own lock. Sessions can be built from a company profile's chat settings.
 * connectChat updates the profile, resolves its session and waits until that session is ready
 * before calling back.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

import chat.liveperson.LpSessionProtocol;

import app.company.CompanyProfile;

public class LpServerLinkManager extends Subsystem
{
    public LpServerLinkManager(Context context)
    {
        super(context, "LpServerLinkManager");
        sessions = new HashMap<>();
    }


    public static String buildKey(String company, String account, String server, String apiKey)
    {
        // The key is the four values joined with no separator, and findChat expects a key of this
        // same form.
        return company + account + server + apiKey;
    }

    public LpSessionProtocol getOrCreateChat(String company, String account, String server, String apiKey)
    {
        LpSessionProtocol v = null;
        // A missing account, server or API key gives null; company may be null.
        if (apiKey != null && account != null && server != null)
        {
            String key = buildKey(company, account, server, apiKey);
            synchronized(sessions)
            {
                v = sessions.get(key);
                if (v == null)
                {
                    // Creation and insertion happen under the map lock, so two callers asking for
                    // the same key share one session.
                    v = new LpSessionProtocol(application, company, account, server, apiKey);
                    application.inject(v);
                    sessions.put(key, v);
                }
            }
        }
        return v;
    }

    public LpSessionProtocol chatFromProfile(CompanyProfile companyProfile)
    {
        LpSessionProtocol session = null;
        if (companyProfile != null)
        {
            JSONObject chat = companyProfile.getJson().optJSONObject("chat");
            if (chat != null)
            {
                String apiKey = chat.optString("api-key", null);
                String account = chat.optString("account", null);
                String server = chat.optString("server", null);
                // All three chat settings are required; a profile lacking any of them yields a
                // null session.
                if (apiKey != null && account != null && server != null)
                    session = getOrCreateChat(companyProfile.getName(), account, server, apiKey);
            }
        }
        return session;
    }

    public void fetchProfile(final String chatProviderId, final ITypedCallback callback)
    {
        // The profile update is requested for chatProviderId, and the callback receives the
        // session built from the result, or null.
        companyProfileManager.updateProfile(chatProviderId, new ITypedCallback()
        {
            public void onProfile(final CompanyProfile profile)
            {
                callback.onSucceed(chatFromProfile(profile));
            }

            @Override
            public void onSucceed(Object object)
            {
                onProfile((CompanyProfile)object);
            }
        });
    }

    public LpSessionProtocol findChat(String ckey)
    {
        synchronized (sessions)
        {
            // Read under the same lock as creation, so a concurrent insert is seen in full.
            return sessions.get(ckey);
        }

    }

    public void connectChat(String chatProviderId, final ITypedCallback callback)
    {
        fetchProfile(chatProviderId, new ITypedCallback()
        {
            public void onSession(final LpSessionProtocol session)
            {
                // a profile without chat settings yields no session
                if (session == null)
                    callback.onSucceed(null);
                else
                    session.waitUntilReady(callback);
            }

            @Override
            public void onSucceed(Object object)
            {
               onSession((LpSessionProtocol)object);
            }
        });
    }

    public final HashMap<String, LpSessionProtocol> sessions;

    public CompanyProfileManager companyProfileManager;

}
