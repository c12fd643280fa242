package gr.teltetec.noted.core;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

/**
 * Receives named actions broadcast through DataObserverManager, with whatever args the notifier
 * passed.
 */
public interface DataObserver {

    /**
     * Method will be invoked when the data managed by the implementing object is invalidated
     *
     */
    @UiThread
    void onDataInvalidated(@NonNull @DataObserverManager.Action String action, Object... args);
}
