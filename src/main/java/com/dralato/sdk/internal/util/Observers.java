package com.dralato.sdk.internal.util;

import java.util.ArrayList;

/**
 * Runs the runnables that observe a key of a subject when that key is notified.
 */
public class Observers {
    static class Record {
        Object subject;
        String key;
        Runnable onChange;
    }

    static ArrayList<Record> records = new ArrayList<Record>();

    /**
     * Records are never removed, so every observation lasts for the process; adding one twice runs
     * it twice.
     */
    public static void Observe(Object subject, Object owner, String key, Runnable onChange) {
        Record record = new Record();
        record.subject = subject;
        record.key = key;
        record.onChange = onChange;
        records.add(record);
    }

    public static void Notify(Object subject, String key) {
        // Copy the list because an observer may add others.
        for (Record record : new ArrayList<Record>(records)) {
            // Subject by identity, key by equals; a record's key must not be null.
            if (record.subject == subject && record.key.equals(key))
                record.onChange.run();
        }
    }
}
