package org.fenberex.dialmyapp.configuration;

import android.content.Context;

import java.io.File;

import org.fenberex.dialmyapp.api.IConfiguration;

public class ConfigurationDefault implements IConfiguration {

    @Override
    public boolean shouldCreateShortcut() {
        return true;
    }

    @Override
    public boolean shouldFilterUserPhoneNumber() {
        return true;
    }

    @Override
    public boolean shouldPlayFirstSoundDuringInterception() {
        return false;
    }

    @Override
    public boolean canRegisterPush() {
        return true;
    }

    @Override
    public boolean shouldShowHuaweiDialog() {
        return false;
    }

    @Override
    public boolean shouldDiscoverTelcelPhoneNumberOverWebPage() {
        return false;
    }

    @Override
    public String getUserAgentStringPrefix(Context context) {
        return context.getPackageName();
    }

    @Override
    public File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    @Override
    public String getPredefinedJsonContent(Context context) {
        return null;
    }

    @Override
    public LinkHandler getLinkHandler() {
        return null;
    }
}
