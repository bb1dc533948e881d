package org.fenberex.dialmyapp.util;

import java.util.Arrays;
import java.util.List;

/**
 * Locale codes the screens treat specially.
 */
public class KnownLocales {
    /** Languages written right to left. */
    public static final List<String> listRtlLocales = Arrays.asList("ar", "fa", "he", "iw", "ur");
}
