/*
 * Keeps two unseen counters, one for inbox notifications and one for native notifications, in one
 * private preferences file. Every read and write synchronizes on the class, so read-modify-write
 * steps like increment and decrement happen under one lock. Writes use apply, which updates the
 * in-memory values at once and saves to disk in the background. A missing counter reads as 0.
 */
package gr.teltetec.noted.core;

import android.content.Context;
import android.support.annotation.NonNull;

public final class UNotificationManager {
    /**
     * Public keys for the inbox and native counters in that file.
     */
    public static final String KEY_NOTIFICATION_INBOX_COUNT = "notification_inbox_count";
    public static final String KEY_NOTIFICATION_NATIVE_UNSEEN_COUNT = "notification_native_count";

    public static int getUnseenInboxNotificationCount(@NonNull Context context) {
        synchronized (UNotificationManager.class) {
            return context.getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE)
                    .getInt(KEY_NOTIFICATION_INBOX_COUNT, 0);
        }
    }

    public static int getUnseenNativeNotificationCount(@NonNull Context context) {
        synchronized (UNotificationManager.class) {
            return context.getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE)
                    .getInt(KEY_NOTIFICATION_NATIVE_UNSEEN_COUNT, 0);
        }
    }

    public static void incrementUnseenNativeNotificationCount(@NonNull Context context) {
        // Stores the value read plus one, so 4 becomes 5. The read is under the same lock as the
        // write, so concurrent updates are not lost.
        synchronized (UNotificationManager.class) {
            int count = getUnseenNativeNotificationCount(context);
            context.getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_NOTIFICATION_NATIVE_UNSEEN_COUNT, count + 1)
                    .apply();
        }
    }

    /**
     * Stores the value read minus one, so 5 becomes 4. The nested getter takes the class lock
     * again, which Java allows for a thread that already holds it.
     */
    public static void decrementUnseenNativeNotificationCount(@NonNull Context context) {
        synchronized (UNotificationManager.class) {
            int count = getUnseenNativeNotificationCount(context);
            context.getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_NOTIFICATION_NATIVE_UNSEEN_COUNT, count - 1)
                    .apply();
        }
    }

    public static void setUnseenNativeNotificationCount(@NonNull Context context, int count) {
        synchronized (UNotificationManager.class) {
            context.getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_NOTIFICATION_NATIVE_UNSEEN_COUNT, count)
                    .apply();
        }
    }

    public static void setUnseenInboxNotificationCount(@NonNull Context context, int count) {
        synchronized (UNotificationManager.class) {
            context.getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_NOTIFICATION_INBOX_COUNT, count)
                    .apply();
        }
    }

    /**
     * Resets only the native counter and leaves the inbox counter unchanged.
     */
    public static void resetUnseenNativeNotificationCounter(@NonNull Context context) {
        synchronized (UNotificationManager.class) {
            context.getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_NOTIFICATION_NATIVE_UNSEEN_COUNT, 0)
                    .apply();
        }
    }

    /**
     * Both counters go to 0 in one edit, so they are written together.
     */
    public static void resetAll(@NonNull Context context) {
        synchronized (UNotificationManager.class) {
            context.getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_NOTIFICATION_INBOX_COUNT, 0)
                    .putInt(KEY_NOTIFICATION_NATIVE_UNSEEN_COUNT, 0)
                    .apply();
        }
    }
}
