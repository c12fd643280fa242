/*
 * Declares the Room database holding the suspender_action table and hands out a single shared
 * instance per process, built lazily on first request.
 */
package gr.teltetec.noted.core.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;
import android.support.annotation.NonNull;

@Database(entities = {SuspenderAction.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
	private static volatile AppDatabase sInstance = null;
	
	public static final String NAME = "app.db";
	
	// Double-checked locking on the volatile field builds the database at most once; only the
	// first caller's context is used.
	public static AppDatabase getInstance(@NonNull Context context) {
		if (sInstance == null) {
			synchronized (AppDatabase.class) {
				if (sInstance == null) {
					// allowMainThreadQueries permits DAO calls on the UI thread, and TRUNCATE
					// selects a rollback journal instead of write-ahead logging.
					sInstance = Room
						.databaseBuilder(context, AppDatabase.class, NAME)
						.allowMainThreadQueries()
						.setJournalMode(JournalMode.TRUNCATE)
						.build();
				}
			}
		}
		
		return sInstance;
	}

	public abstract ActionSuspenderDao actionSuspenderDao();
}
