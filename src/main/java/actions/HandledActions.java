package actions;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collection;

/**
 * Actions AppReceiver dispatches even while call interception is off.
 */
public class HandledActions {
    public static final Collection<String> ALWAYS_HANDLING_ACTIONS = Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED);
}
