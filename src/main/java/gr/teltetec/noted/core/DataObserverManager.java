/*
 * Routes named change events from any thread to interested UI components inside the process.
 * Observers register against an action string and are kept in per-action lists in one map;
 * notifyObservers posts each observer's onDataInvalidated call to the main looper, matching the
 * @UiThread contract of DataObserver. Every access to the map happens while holding its monitor,
 * and the registration methods return the manager for chaining.
 */
package gr.teltetec.noted.core;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DataObserverManager {

    public static final String ACTION_ROOM_BLOCKED_RECIPIENT = "ACTION_ROOM_BLOCKED_RECIPIENT";
    public static final String ACTION_ROOM_BLOCKED_SENDER = "ACTION_ROOM_BLOCKED_SENDER";
    public static final String ACTION_ROOM_MESSAGES_READ_RECIPIENT = "ACTION_ROOM_MESSAGES_READ_RECIPIENT";
    public static final String ACTION_ROOM_MESSAGES_READ_SENDER = "ACTION_ROOM_MESSAGED_READ_SENDER";
    public static final String ACTION_ROOM_CREATED = "ACTION_ROOM_CREATED";
    public static final String ACTION_ROOM_ALIAS_CHANGED = "ACTION_ROOM_ALIAS_CHANGED";
    public static final String ACTION_ROOM_LAST_MESSAGE_CHANGED = "ACTION_ROOM_LAST_MESSAGE_CHANGED";
    public static final String ACTION_ROOM_MUTED = "ACTION_ROOM_MUTED";
    public static final String ACTION_ROOM_MESSAGE_RECEIVED = "ACTION_ROOM_MESSAGE_RECEIVED";

    public static final String ACTION_NOTE_RECEIVED = "ACTION_NOTE_RECEIVED";
    public static final String ACTION_NOTE_RESERVED = "ACTION_NOTE_RESERVED";

    public static final String ACTION_PROFILE_INVALIDATED = "ACTION_PROFILE_INVALIDATED";
    public static final String ACTION_SCHOOL_CHANGED = "ACTION_SCHOOL_CHANGED";

    public static final String ACTION_POST_INVALIDATED = "ACTION_POST_INVALIDATED";
    public static final String ACTION_POST_SAVED_INVALIDATED = "ACTION_POST_SAVED_INVALIDATED";

    public static final String ACTION_NOTIFICATION_RECEIVED = "ACTION_NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_SEEN = "ACTION_NOTIFICATION_SEEN";

    public static final String ACTION_FRAGMENT_INVALIDATION = "ACTION_FRAGMENT_INVALIDATION";
    public static final String ACTION_REQUEST_NAVIGATION_TAB_CHANGE = "ACTION_REQUEST_NAVIGATION_TAB_CHANGE";

    /**
     * Integer codes, grouped by hundreds, that are separate from the action strings; nothing in
     * this class reads them.
     */
    public static final int POST_APPENDED = 101;
    public static final int POST_REMOVED = 102;

    public static final int POST_SAVED = 201;
    public static final int POST_UNSAVED = 202;

    /**
     * Source-retained marker with no StringDef, so it documents which parameters take an action
     * name but does not restrict the strings passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.PARAMETER)
    public @interface Action {
    }

    private final Map<String, List<DataObserver>> mObserversMap = new HashMap<>();

    private static DataObserverManager sInstance;

    private DataObserverManager() {
    }

    public static DataObserverManager getInstance() {
        if (sInstance == null) {
            sInstance = new DataObserverManager();
        }

        return sInstance;
    }

    /**
     * An action with no registered observers is a no-op. The same args array is handed to every
     * observer.
     */
    public void notifyObservers(@NonNull @Action String action, Object... args) {
        synchronized (mObserversMap) {
            final List<DataObserver> observers = mObserversMap.get(action);

            if (observers != null) {
                // Each callback is posted rather than called, so notifyObservers returns before
                // any observer runs and the lock is not held during callbacks.
                final Handler handler = new Handler(Looper.getMainLooper());

                for (DataObserver observer : observers) {
                    // The runnable captures the observer, so unregistering after notify does not
                    // cancel a callback already queued.
                    handler.post(() -> observer.onDataInvalidated(action, args));
                }
            }
        }
    }

    /**
     * Duplicates are not checked: registering the same observer twice for an action adds it twice
     * and it is notified twice per event.
     */
    public DataObserverManager registerObserver(@NonNull @Action String action, @NonNull DataObserver observer) {
        synchronized (mObserversMap) {
            List<DataObserver> observers = mObserversMap.get(action);

            if (observers == null) {
                observers = new ArrayList<>();

                observers.add(observer);
                mObserversMap.put(action, observers);
            } else {
                observers.add(observer);

                // Putting the same list back does not change the map, since the list was modified
                // in place.
                mObserversMap.put(action, observers);
            }

            return this;
        }
    }

    /**
     * Matches by reference identity, not equals, and removes only the first match, so an observer
     * registered twice stays registered once. A list emptied this way stays in the map.
     */
    public DataObserverManager unregisterObserver(@NonNull @Action String action, @NonNull DataObserver observer) {
        synchronized (mObserversMap) {
            final List<DataObserver> observers = mObserversMap.get(action);

            if (observers != null) {
                for (final Iterator<DataObserver> iterator = observers.iterator(); iterator.hasNext(); ) {
                    final DataObserver dataObserver = iterator.next();

                    if (dataObserver == observer) {
                        iterator.remove();

                        mObserversMap.put(action, observers);
                        break;
                    }
                }
            }

            return this;
        }
    }
}
