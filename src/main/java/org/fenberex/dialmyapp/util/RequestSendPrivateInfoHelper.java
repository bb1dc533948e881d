package org.fenberex.dialmyapp.util;

/**
 * The user's consent to send private data such as the own phone number; kept in the default
 * shared preferences.
 */
public class RequestSendPrivateInfoHelper {
    public static final String DMA_SEND_PRIVATE_INFO = "DMA_SEND_PRIVATE_INFO";
}
