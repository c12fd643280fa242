/*
 * Static fallbacks behind RecyclerModel's default methods: view type NO_VIEW_TYPE, always enabled,
 * and no query ever matches.
 */
package gr.teltetec.noted.adapter;

import android.support.annotation.NonNull;

public abstract class RecyclerModelDefaults {

    public static int viewType(RecyclerModel model) {
        return RecyclerModel.NO_VIEW_TYPE;
    }

    public static boolean isEnabled(RecyclerModel model) {
        return true;
    }

    public static boolean filter(@NonNull RecyclerModel model, String query) {
        return false;
    }

}
