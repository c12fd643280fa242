/*
 * Wraps a message room so it can appear as a row in the forward-recipient list, exposing it as a
 * public final field.
 */
package gr.teltetec.noted.entity;

import android.support.annotation.NonNull;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModel;

public class ForwardRecipient implements RecyclerModel {

    public final MessageRoom messageRoom;

    public ForwardRecipient(@NonNull MessageRoom messageRoom) {
        this.messageRoom = messageRoom;
    }

    @Override
    public int layoutRes(int viewType) {
        return R.layout.rm_forward_recipient;
    }
}
