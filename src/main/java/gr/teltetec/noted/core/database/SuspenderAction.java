/*
 * Persists, per named action, an interval, a maximum count, a running count, a last-action date, a
 * suspension date and a suspension interval as one suspender_action row. Two preset instances are
 * provided as constants. reset clears the running count and the suspension date. Equality and
 * hashing depend on the name only.
 */
package gr.teltetec.noted.core.database;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.Objects;

@Entity(tableName = "suspender_action")
public final class SuspenderAction {
	/**
	 * Shared mutable instances: setters called on a preset change it for every user.
	 * ACTION_COMMENT has an interval of 60000, a maximum of 12 and a suspension interval of 15;
	 * ACTION_NOTE has an interval of 800, a maximum of 10 and a suspension interval of 15.
	 */
	public static final SuspenderAction ACTION_COMMENT
		= new SuspenderAction("action_comment", 60 * 1000, 12, 15);
	public static final SuspenderAction ACTION_NOTE
		= new SuspenderAction("action_note", 200 * 4, 10, 15);
	
	/**
	 * Marks a date that is not set; the last-action and suspended dates both start at this value.
	 */
	public static final long UNDEFINED_DATE = -1;
	
	/**
	 * A new object keeps id 0, which makes the insert assign a fresh key.
	 */
	@PrimaryKey(autoGenerate = true)
	@ColumnInfo(name = "id")
	private int mId;
	
	@ColumnInfo(name = "name")
	private String mName;
	
	@ColumnInfo(name = "minimum_interval")
	private long mMinInterval;
	
	@ColumnInfo(name = "max_suspicious_action_count")
	private int mMaxSuspiciousActionCount;
	
	@ColumnInfo(name = "last_action_date")
	private long mLastActionDate = UNDEFINED_DATE;
	
	@ColumnInfo(name = "suspicious_action_count")
	private int mSuspiciousActionCount = 0;
	
	@ColumnInfo(name = "suspended_date")
	private long mSuspendedDate = UNDEFINED_DATE;
	
	@ColumnInfo(name = "suspension_interval")
	private int mSuspensionInterval;
	
	public SuspenderAction() {
	}
	
	@Ignore
	public SuspenderAction(
		@NonNull String name,
		long minInterval,
		int maxSuspiciousActions,
		int suspensionInterval
	) {
		mName = name;
		mMinInterval = minInterval;
		mMaxSuspiciousActionCount = maxSuspiciousActions;
		mSuspensionInterval = suspensionInterval;
	}

	public int getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	
	public long getMinInterval() {
		return mMinInterval;
	}
	
	public long getLastActionDate() {
		return mLastActionDate;
	}
	
	public int getSuspiciousActionCount() {
		return mSuspiciousActionCount;
	}
	
	public int getMaxSuspiciousActionCount() {
		return mMaxSuspiciousActionCount;
	}
	
	public long getSuspendedDate() {
		return mSuspendedDate;
	}
	
	public int getSuspensionInterval() {
		return mSuspensionInterval;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setMinInterval(long interval) {
		mMinInterval = interval;
	}
	
	public void setMaxSuspiciousActionCount(int count) {
		mMaxSuspiciousActionCount = count;
	}
	
	public void setLastActionDate(long date) {
		mLastActionDate = date;
	}
	
	public void setSuspiciousActionCount(int count) {
		mSuspiciousActionCount = count;
	}
	
	public void setSuspendedDate(long time) {
		mSuspendedDate = time;
	}
	
	public void setSuspensionInterval(int minutes) {
		mSuspensionInterval = minutes;
	}
	
	/**
	 * Only the running state is cleared; the last action date, the limits and the id stay as they
	 * are.
	 */
	public void reset() {
		mSuspendedDate = UNDEFINED_DATE;
		mSuspiciousActionCount = 0;
	}
	
	/**
	 * Two objects with the same name are equal whatever their id, counts or dates, so a stored row
	 * equals the preset with the same name; hashCode uses the same single field.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		SuspenderAction that = (SuspenderAction) o;
		return Objects.equals(mName, that.mName);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(mName);
	}
}
