package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * The SIM card subsystem.
 */
public class SIM extends Subsystem {

    public SIM(Context context) {
        super(context, "SIM");
    }

    /**
     * The SIM as a chat agent sees it: operator code, operator name and country, for example
     * "72405 Claro br"; empty when no SIM is ready.
     */
    public String getInfo() {
        TelephonyManager tm = application.getTelephonyManager();
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY)
            return "";
        return tm.getSimOperator() + " " + tm.getSimOperatorName() + " " + tm.getSimCountryIso();
    }
}
