package app.resources;

import android.content.Context;

import org.apache.cordova.AllowListPlugin;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.json.JSONObject;

/**
 * Reads the app's Cordova configuration from res/xml/dma_config.xml instead of Cordova's default
 * res/xml/config.xml. The allow list (access, allow-navigation, allow-intent) comes from the same
 * file. Its preferences are the configuration ConfigPlugin gives the pages (data).
 */
public class AppConfigXmlParser extends ConfigXmlParser {
    public JSONObject data;

    @Override
    public void parse(Context context) {
        getPluginEntries().add(new PluginEntry(AllowListPlugin.PLUGIN_NAME,
                new AllowListPlugin(context.getResources().getXml(XmlIds.dma_config)), true));
        parse(context.getResources().getXml(XmlIds.dma_config));
        data = new JSONObject(getPreferences().getAll());
    }
}
