/*
 * Persists per-name action records through a database DAO and uses them to rate-limit user
 * actions. appendAction registers a record by name, invalidateAction is called on each use to
 * count rapid repeats and eventually stamp a suspension date, and isActionSuspended checks that
 * stamp and clears it once the interval has lapsed. The writes and the read-check-update steps
 * synchronize on the DAO held by the single shared instance.
 */
package gr.teltetec.noted.core;

import android.content.Context;
import android.support.annotation.NonNull;

import gr.teltetec.noted.R;
import gr.teltetec.noted.core.database.ActionSuspenderDao;
import gr.teltetec.noted.core.database.AppDatabase;
import gr.teltetec.noted.core.database.SuspenderAction;
import gr.teltetec.noted.core.helper.Dialogs;

import org.joda.time.DateTime;

public final class ActionSuspenderManager {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ActionSuspenderManager sInstance;

    private final ActionSuspenderDao mActionSuspenderDao;

    private ActionSuspenderManager(@NonNull Context context) {
        final AppDatabase appDatabase = AppDatabase.getInstance(context);
        mActionSuspenderDao = appDatabase.actionSuspenderDao();
    }

    /**
     * Only the first call's context is used to open the database; later calls return the same
     * instance and ignore their argument.
     */
    public static ActionSuspenderManager getInstance(@NonNull Context context) {
        if (sInstance == null) {
            synchronized (ActionSuspenderManager.class) {
                if (sInstance == null) {
                    sInstance = new ActionSuspenderManager(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Deduplicates by name: an existing row is never inserted again, and in both branches the
     * caller's object receives the stored row id (an insert's long id is narrowed to int), so
     * later updates made through that same object carry it.
     */
    public void appendAction(@NonNull SuspenderAction action) {
        synchronized (mActionSuspenderDao) {
            final SuspenderAction actionInDatabase = mActionSuspenderDao.findByName(action.getName());

            if (actionInDatabase == null) {
                action.setId((int) mActionSuspenderDao.insert(action));
            } else {
                action.setId(actionInDatabase.getId());
            }
        }
    }

    public void removeAction(@NonNull SuspenderAction action) {
        synchronized (mActionSuspenderDao) {
            mActionSuspenderDao.delete(action);
        }
    }

    /**
     * A lapsed suspension is cleared as a side effect. Once the elapsed time exceeds the
     * suspension interval, the row is reset and written back, and false is returned. A suspended
     * date of SuspenderAction.UNDEFINED_DATE means not suspended.
     */
    public boolean isActionSuspended(@NonNull SuspenderAction action) {
        // The lookup runs before the lock is taken; only the check and the reset-and-update below
        // are serialized.
        final SuspenderAction actionInDatabase = mActionSuspenderDao.findByName(action.getName());

        if (actionInDatabase == null) {
            return false;
        } else {
            synchronized (mActionSuspenderDao) {
                final long suspendedDate = actionInDatabase.getSuspendedDate();

                if (suspendedDate != SuspenderAction.UNDEFINED_DATE) {
                    final DateTime suspendedDateTime = new DateTime(suspendedDate);

                    if (Misc.getMinutesBetween(suspendedDateTime) > actionInDatabase.getSuspensionInterval()) {
                        actionInDatabase.reset();

                        mActionSuspenderDao.update(actionInDatabase);
                        return false;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unknown names are ignored. A last-action date of SuspenderAction.UNDEFINED_DATE means no
     * earlier action, so the first call only stamps the time.
     */
    public void invalidateAction(@NonNull SuspenderAction action) {
        final SuspenderAction actionInDatabase = mActionSuspenderDao.findByName(action.getName());

        if (actionInDatabase != null) {
            synchronized (mActionSuspenderDao) {
                final long lastActionDate = actionInDatabase.getLastActionDate();

                if (lastActionDate != SuspenderAction.UNDEFINED_DATE) {
                    // A repeat within getMinInterval milliseconds of the previous action counts as
                    // suspicious; a slower repeat resets the count to zero.
                    if (System.currentTimeMillis() - lastActionDate <= actionInDatabase.getMinInterval()) {
                        int suspiciousActionCount = actionInDatabase.getSuspiciousActionCount();

                        // Counting stops three below the maximum: with a maximum of 10, a stored
                        // count of 7 passes (7 <= 7) and becomes 8, while a stored count of 8
                        // fails and sets the suspended date instead.
                        if (suspiciousActionCount <= actionInDatabase.getMaxSuspiciousActionCount() - 3) {
                            // The count is read from the stored row but written onto the caller's
                            // object, which is what gets persisted below.
                            action.setSuspiciousActionCount(++suspiciousActionCount);
                        } else {
                            action.setSuspendedDate(System.currentTimeMillis());
                        }
                    } else {
                        action.setSuspiciousActionCount(0);
                    }
                }

                // Every call on a known name, suspicious or not, records now as the last action
                // time before the write.
                action.setLastActionDate(System.currentTimeMillis());

                mActionSuspenderDao.update(action);
            }
        }
    }

    /**
     * Static and independent of the stored state: it only shows a fixed message with a single
     * acknowledgement button.
     */
    public static void showSuspensionDialog(@NonNull Context context) {
        Dialogs.getDefaultDialogBuilder(context)
                .title("Αποκλεισμός ενέργειας")
                .content("Φαίνεται πως έκανες κατάχρηση της συγκεκριμένης ενέργειας και έχει απλοκλείστει προσωρινά η χρήση της για σένα. Περιορίζουμε συγκεκρίμενο περιεχόμενο και πράξεις για την ασφάλεια της κοινότητας μας.")
                .positiveText(R.string.understand)
                .show();
    }
}
