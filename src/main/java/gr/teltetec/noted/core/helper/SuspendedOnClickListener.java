package gr.teltetec.noted.core.helper;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Throttles rapid clicks. A click within 500 ms of the previous one counts as quick. Once maxTimes
 * quick clicks pile up, clicks are routed to onViewClickSuspended.
 */
public abstract class SuspendedOnClickListener implements View.OnClickListener {

    private int mClickedTimes = 0;
    private int mMaxTimes;
    private long mLastClickedTimeMillis = 0;

    /**
     * maxTimes is compared with ==. With 0, the suspension check runs on the very first click. A
     * negative value is never reached, so suspension never happens.
     */
    public SuspendedOnClickListener(int maxTimes) {
        mMaxTimes = maxTimes;
    }

    public SuspendedOnClickListener() {
        this(10);
    }

    @Override
    public final void onClick(View view) {
        // With the default 10, the first click is recorded, ten quick follow-ups raise the count
        // to 10, and the next click hits this branch.
        if (mClickedTimes == mMaxTimes) {
            if (shouldRemoveSuspension()) {
                mClickedTimes = 0;
                mLastClickedTimeMillis = 0;
            } else { //suspension is not removed yet
                onViewClickSuspended(view); //pass the call back to child
                return;
            }
        }
        if (mLastClickedTimeMillis != 0) {
            // A click 500 ms or more after the previous one resets the quick-click count to zero.
            long currTimeMillis = System.currentTimeMillis();
            //on view clicked twice or more quickly
            if (currTimeMillis - mLastClickedTimeMillis < 500) {
                ++mClickedTimes;
            } else
                mClickedTimes = 0;
            mLastClickedTimeMillis = currTimeMillis;
            onViewClickedAllowed(view);
        } else {
            // mLastClickedTimeMillis is 0 on the first click and on the first click after a lifted
            // suspension.
            onViewClickedAllowed(view); //pass the call back to child here

            mLastClickedTimeMillis = System.currentTimeMillis(); //record on first clicked
        }
    }

    /**
     * Called once the max number of quick clicks has been reached, to decide
     * whether the suspension should be lifted and the click counters reset.
     */
    public boolean shouldRemoveSuspension() {
        return false; //default: long suspended
    }

    /**
     * Callback when view's onClick listener is Allowed
     */
    public abstract void onViewClickedAllowed(@NonNull View view);

    /**
     * Callback when user exceeds the max user-clicks.
     * and need to invoke {@link #shouldRemoveSuspension()} to see if could remove suspension request.
     */
    public abstract void onViewClickSuspended(@NonNull View view);
}
