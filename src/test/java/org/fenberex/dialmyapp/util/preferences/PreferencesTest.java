/*
 * Checks that two preference wrappers keep their data across new instances built on the same
 * context. QueuePrefs holds a named first-in-first-out queue of strings. PreferencesHolder stores
 * typed values, string sets and string maps under keys.
 */
package org.fenberex.dialmyapp.util.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void queueKeepsFirstInFirstOutAcrossInstances() {
        // The name selects the storage, so every instance made with "test_queue" sees the same
        // entries.
        QueuePrefs queue = new QueuePrefs(context, "test_queue");
        assertEquals(0, queue.size());
        queue.put("a");
        queue.put("b");
        queue.put("c");

        QueuePrefs reopened = new QueuePrefs(context, "test_queue");
        assertEquals(3, reopened.size());
        // get returns the oldest entry, "a", and remove then drops it, leaving b and c for a fresh
        // instance.
        assertEquals("a", reopened.get());
        reopened.remove();
        assertEquals(Arrays.asList("b", "c"), new QueuePrefs(context, "test_queue").getAll());
        // Asking to remove five entries when only two remain empties the queue, and get then
        // returns null.
        reopened.remove(5);
        assertNull(new QueuePrefs(context, "test_queue").get());
        assertEquals(0, reopened.size());
    }

    @Test
    public void holderKeepsTypedValues() {
        PreferencesHolder holder = new PreferencesHolder(context);
        holder.putString("s", "text");
        holder.putInt("i", 7);
        // 1L << 40 is beyond int range, so the long must come back without truncation.
        holder.putLong("l", 1L << 40);
        holder.putBoolean("b", true);
        // The float setter is named setFloat, unlike the put* names of the other types.
        holder.setFloat("f", 1.5f);
        holder.putStringSet("set", new HashSet<>(Arrays.asList("x", "y")));
        holder.saveMap("map", Collections.singletonMap("k", "v"));

        PreferencesHolder again = new PreferencesHolder(context);
        assertEquals("text", again.getString("s"));
        assertEquals(7, again.getInt("i", 0));
        assertEquals(1L << 40, again.getLong("l", 0));
        assertEquals(true, again.getBoolean("b", false));
        // A delta of 0 is enough because 1.5f is exact in binary.
        assertEquals(1.5f, again.getFloat("f", 0), 0);
        assertEquals(new HashSet<>(Arrays.asList("x", "y")), again.getStringSet("set"));
        assertEquals(Collections.singletonMap("k", "v"), again.loadMap("map"));
        again.remove("s");
        // Once the key is removed, the supplied default is returned.
        assertEquals("dflt", again.getString("s", "dflt"));
    }
}
