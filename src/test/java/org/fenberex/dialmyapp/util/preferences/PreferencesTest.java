package org.fenberex.dialmyapp.util.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void queueKeepsFirstInFirstOutAcrossInstances() {
        QueuePrefs queue = new QueuePrefs(context, "test_queue");
        assertEquals(0, queue.size());
        queue.put("a");
        queue.put("b");
        queue.put("c");

        QueuePrefs reopened = new QueuePrefs(context, "test_queue");
        assertEquals(3, reopened.size());
        assertEquals("a", reopened.get());
        reopened.remove();
        assertEquals(Arrays.asList("b", "c"), new QueuePrefs(context, "test_queue").getAll());
        reopened.remove(5);
        assertNull(new QueuePrefs(context, "test_queue").get());
        assertEquals(0, reopened.size());
    }
}
