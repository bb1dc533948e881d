/*
 * Keeps a persistent FIFO queue of strings in its own private preferences file, named by
 * queueName. Each item is stored under "q" plus a sequence number, "r" holds the head index and
 * "w" holds the index one past the tail. A read index of -1 marks an empty queue. put appends, get
 * peeks at the head, and remove advances the head, resetting both indices once the queue empties
 * so that numbering restarts at zero.
 */
package org.fenberex.dialmyapp.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class  QueuePrefs {
    private final SharedPreferences prefs;
    /**
     * In-memory copies of "r" and "w"; read == -1 means empty, and write is then 0.
     */
    private long read, write;

    public QueuePrefs(Context context, String queueName) {
        prefs = context.getSharedPreferences(queueName, Context.MODE_PRIVATE);
        read = prefs.getLong("r", -1);
        // When "r" is absent the queue is empty and write keeps its default of 0.
        if (read != -1)
            write = prefs.getLong("w", 0);
    }

    public synchronized void put(String item) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("q" + write, item);
        // The first item put into an empty queue starts the head at index 0.
        if (read == -1) {
            read = 0;
            editor.putLong("r", read);
        }
        ++write;
        editor.putLong("w", write);
        editor.commit();
    }

    public synchronized long size() {
        // For example, read 3 and write 5 give size 2, with the items under q3 and q4.
        return read == -1 ? 0 : write - read;
    }

    public synchronized String get() {
        return read != -1 ? prefs.getString("q" + read, null) : null;
    }

    public synchronized void remove() {
        remove(1);
    }

    public synchronized void remove(int amount) {
        if (read != -1) {
            SharedPreferences.Editor editor = prefs.edit();
            // Removing stops after amount items or when read reaches write. For example, read 3,
            // write 5 and remove(5) delete q3 and q4, then reset. An amount of 0 removes nothing,
            // and a negative amount removes until the queue is empty.
            for (int i = 0; i != amount; ++i) {
                editor.remove("q" + read);
                ++read;
                if (read == write) {
                    read = -1;
                    write = 0;
                    editor.putLong("w", 0);
                    break;
                }
            }
            editor.putLong("r", read);
            editor.commit();
        }
    }

    public synchronized List<String> getAll() {
        if (read == -1) {
            return Collections.emptyList();
        } else {
            List<String> r = new ArrayList<>();
            // Items are returned head first; a missing key contributes null.
            for (long p = read; p != write; ++p) {
                r.add(prefs.getString("q" + p, null));
            }
            return r;
        }
    }
}
