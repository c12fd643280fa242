/*
 * Creates a non-null AnalyticLogEvent from an event name.
 */
package gr.teltetec.noted.entity;

import android.support.annotation.NonNull;

public interface AnalyticsEventFactory {
    @NonNull
    AnalyticLogEvent createLogEvent(@NonNull String eventName);
}
