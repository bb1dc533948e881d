package org.fenberex.dialmyapp.util;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import app.company.CallInfo;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * A phone of a profile may carry a rule ("rule", a JavaScript expression) that decides from the
 * dialled number whether the call is intercepted, e.g. "number.indexOf('+1800') == 0". The script
 * sees the number as "number" and the country of the SIM as "simCountryIso".
 */
public class RhinoHelper {

    /**
     * True without a rule; a rule that fails to run does not stop the interception.
     */
    public static boolean shouldDoInterception(BaseApplication application, String number, CallInfo callInfo) {
        final String rule = callInfo.getPhoneJson().optString("rule", null);
        if (rule == null) {
            return true;
        }
        final Context cx = Context.enter();
        try {
            // interpreted: Android cannot load the classes the compiler would generate
            cx.setOptimizationLevel(-1);
            final Scriptable scope = cx.initSafeStandardObjects();
            ScriptableObject.putProperty(scope, "number", number);
            ScriptableObject.putProperty(scope, "simCountryIso", application.getTelephonyManager().getSimCountryIso());
            final boolean result = Context.toBoolean(cx.evaluateString(scope, rule, "rule", 1, null));
            BaseApplication.logInfo("rule " + rule + " for " + number + ": " + result);
            return result;
        } catch (RhinoException e) {
            BaseApplication.logError("rule " + rule + " failed: " + e.getMessage());
            return true;
        } finally {
            Context.exit();
        }
    }
}
