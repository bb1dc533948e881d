package org.fenberex.dialmyapp.util;

/**
 * Anything InjectingRef creates, hands out and destroys.
 */
public interface Injectable {
    String getName();

    void destroy();
}
