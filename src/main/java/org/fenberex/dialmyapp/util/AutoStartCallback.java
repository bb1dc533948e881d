package org.fenberex.dialmyapp.util;

/**
 * The answer of AutoStartHelper's check whether the auto-start app op is allowed.
 */
public interface AutoStartCallback {
    void onSuccess(boolean result);

    void onError(Exception e);
}
