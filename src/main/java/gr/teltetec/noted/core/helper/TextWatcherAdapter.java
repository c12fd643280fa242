package gr.teltetec.noted.core.helper;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose callbacks do nothing, so a listener overrides only the ones it needs.
 */
public abstract class TextWatcherAdapter implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Empty...
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //Empty...
    }

    @Override
    public void afterTextChanged(Editable s) {
        //Empty...
    }
}
