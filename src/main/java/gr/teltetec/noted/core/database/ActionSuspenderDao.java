/*
 * Declares the database operations on suspender_action rows: insert, delete and update of a whole
 * entity, plus a lookup of one row by name.
 */
package gr.teltetec.noted.core.database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

@Dao
public interface ActionSuspenderDao {
	@Insert
	long insert(SuspenderAction action);
	
	@Delete
	void delete(SuspenderAction action);
	
	@Update
	void update(SuspenderAction action);
	
	/**
	 * LIKE matches case-insensitively for ASCII, and % or _ inside name act as wildcards.
	 */
	@Query("SELECT * FROM suspender_action WHERE name LIKE :name;")
	SuspenderAction findByName(String name);
}
