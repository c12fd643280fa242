package gr.teltetec.noted.adapter;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;

/**
 * This interface offers functionality so that {@link RecyclerModelAdapter} can handle the
 * binding logic of specific interface implementations
 */
public interface RecyclerModel {

    /**
     * All models that return the same view type must return the same layout. The adapter keeps the
     * layout of the first item it sees for each type.
     */
    int NO_VIEW_TYPE = 0;

    /**
     * Returns a specific "view" type for usage inside RecyclerView and {@link RecyclerModelAdapter},
     * in order to differentiate the layouts</br>
     * <p>
     * <strong>NOTE:</strong> Technically the id used for {@link #layoutRes(int)}
     * should be the same that is return by this method
     *
     * @return int as id for the view type
     */
    default int viewType() {
        return RecyclerModelDefaults.viewType(this);
    }

    /**
     * Returns the layout resource that should be used inflated and gets binded
     *
     * @param viewType the viewType of {@link #viewType()}
     * @return @LayoutRes layout resource id
     */
    @LayoutRes
    int layoutRes(int viewType);

    /**
     * Returns whether current model matches with the given query
     *
     * @param query query to be compared
     * @return boolean value indicating if it is matching
     */
    default boolean filter(@NonNull String query) {
        return RecyclerModelDefaults.filter(this, query);
    }

    default boolean isEnabled() {
        return RecyclerModelDefaults.isEnabled(this);
    }

}
