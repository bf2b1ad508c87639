package com.dralato.sdk.internal;

import com.dralato.sdk.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * An internal class to receive the commands from the service.
 *
 */
public class CommandObservers {
    /**
     * Owners are compared by identity. Inactive records stay registered but are skipped by
     * runCommand.
     */
    public static class ObserverRecord {
        Observer onChange;
        Object owner;
        boolean inactive;
    }

    static HashMap<String,Vector<ObserverRecord>> observers = new HashMap<String, Vector<ObserverRecord>>();

    private static ObserverRecord addObserver(String notification, Object owner, final Observer onChange)
    {
        Vector<ObserverRecord> observersForThis = observers.get(notification);
        if (observersForThis == null) {
            observersForThis = new Vector<ObserverRecord>();
            observers.put(notification, observersForThis);
        }

        ObserverRecord observer = new ObserverRecord();
        observer.owner = owner;
        observer.onChange = onChange;

        // Duplicates are not checked, so registering the same observer twice makes it run twice
        // per command.
        observersForThis.add(observer);
        return observer;
    }

    /**
     * Subclass this class to {@link CommandObservers#observe} for commands.
     *
     * To use:
     * <pre>
     * <code>
     * new Observer("command name") {
     *     public void runCommand(JSONObject userInfo) {
     *         // call the command method for the session
     *         // for this example, we're not making an observer on a specific session
     *         mCurrentSession.setForceResistance(userInfo.getDouble("forceResistance"));
     *     }
     * };</code>
     * </pre>
     *
     */
    public static abstract class Observer {
        /**
         * Registers this observer without an owner.
         * @param commandName observe delegate command key
         */
        public Observer(String commandName)
        {
            this(commandName, null, false);
        }
        /**
         * @param commandName observe delegate command key
         * @param owner the owner of the observer; removeAllObservers(owner) removes it again.
         */
        public Observer(String commandName, Object owner)
        {
            this(commandName, owner, false);
        }
        /**
         * @param commandName observe delegate command key
         * @param owner the owner of the observer; removeAllObservers(owner) removes it again.
         * @param paused if true, the observer will start off paused.
         */
        public Observer(String commandName, Object owner, boolean paused)
        {
            // Constructing an Observer subscribes it; no separate call is needed.
            if (paused)
                observePaused(commandName, owner, this);
            else
                observe(commandName, owner, this);
        }

        /**
         * You can implement this method to be notified for the specific command
         * that you are observing.
         * @param userInfo the dictionary passed with the notification or null.
         */
        public abstract void runCommand(JSONObject userInfo);
    }

    public static void observe(String notification, Object owner, final Observer onChange)
    {
        addObserver(notification, owner, onChange);
    }

    public static void observePaused(String notification, Object owner, final Observer onChange)
    {
        ObserverRecord o = addObserver(notification, owner, onChange);
        o.inactive = true;
    }

    public static void removeAllObservers(Object owner)
    {
        Iterator<Vector<ObserverRecord>> it = observers.values().iterator();
        while (it.hasNext()) {
            Vector<ObserverRecord> o = it.next();
            // Iterates backwards so removing an entry does not skip the next one.
            for (int i = o.size() - 1; i >= 0; i--) {
                // A null owner matches every ownerless observer, including the static ones in
                // BGDeviceInterfaceClient.
                if (o.get(i).owner == owner)
                    o.remove(i);
            }
            // Empty lists are dropped so their command names leave the map.
            if (o.size() == 0)
                it.remove();
        }
    }

    public static void runCommand(String cmd, JSONObject data)
    {
        Vector<ObserverRecord> handler = observers.get(cmd);
        if (handler == null) return;
        // Observers are iterated over a snapshot, so adding or removing them during dispatch is
        // allowed. Removed observers still run for this dispatch. The inactive flag is read live,
        // though, so pausing takes effect immediately.
        Vector<ObserverRecord> o = new Vector<ObserverRecord>(handler);
        for (ObserverRecord observer : o) {
            if (observer.inactive) continue;
            observer.onChange.runCommand(data);
        }
    }

    private static void setObserversActive(Object owner, boolean active)
    {
        for (Vector<ObserverRecord> obs : observers.values()) {
            for (ObserverRecord observer : obs) {
                // Pausing or resuming applies to every command registered under the owner.
                if (observer.owner == owner)
                    observer.inactive = !active;
            }
        }
    }

    public static void pauseObservers(Object owner)
    {
        setObserversActive(owner, false);
    }

    public static void resumeObservers(Object owner)
    {
        setObserversActive(owner, true);
    }
}
