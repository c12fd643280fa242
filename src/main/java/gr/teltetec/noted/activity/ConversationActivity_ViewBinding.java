/*
 * Connects ConversationActivity's view fields to the views in its layout and later releases them.
 * The constructor looks up each view by id under a root view and casts it to the field's type. A
 * missing or wrongly typed view makes the lookup throw, with the field name in the message.
 * unbind() may run once per binding and sets every field back to null, so the activity no longer
 * holds its views.
 */
package gr.teltetec.noted.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.view.EmptyStateView;

public class ConversationActivity_ViewBinding implements Unbinder {
  private ConversationActivity target;

  @UiThread
  public ConversationActivity_ViewBinding(ConversationActivity target) {
    // Without an explicit root, the window's decor view is searched, so every bound id must be
    // inside the activity's content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConversationActivity_ViewBinding(ConversationActivity target, View source) {
    // The target is kept only so unbind() can clear its fields later.
    this.target = target;

    // findRequiredViewAsType fails when R.id.toolbar is absent or is not a Toolbar. The quoted
    // text names the field in the error. The same holds for each line below.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRecipientTitle = Utils.findRequiredViewAsType(source, R.id.recipient_title, "field 'mRecipientTitle'", TextView.class);
    target.mRecipientSchool = Utils.findRequiredViewAsType(source, R.id.recipient_school, "field 'mRecipientSchool'", TextView.class);
    target.mRecipientImage = Utils.findRequiredViewAsType(source, R.id.recipient_image, "field 'mRecipientImage'", ImageView.class);
    target.mMessageList = Utils.findRequiredViewAsType(source, R.id.message_list, "field 'mMessageList'", RecyclerView.class);
    target.mMessageImage = Utils.findRequiredViewAsType(source, R.id.msg_image, "field 'mMessageImage'", ImageView.class);
    target.mMessageSend = Utils.findRequiredViewAsType(source, R.id.msg_send, "field 'mMessageSend'", ImageView.class);
    target.mMessageContent = Utils.findRequiredViewAsType(source, R.id.msg_content, "field 'mMessageContent'", EditText.class);
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressView'", CircularProgressView.class);
    target.mMessageComposer = Utils.findRequiredViewAsType(source, R.id.message_composer, "field 'mMessageComposer'", ViewGroup.class);
    target.mInfoContainer = Utils.findRequiredViewAsType(source, R.id.room_info_container, "field 'mInfoContainer'", ViewGroup.class);
    target.mInfoText = Utils.findRequiredViewAsType(source, R.id.room_info_text, "field 'mInfoText'", TextView.class);
    target.mEmptyStateView = Utils.findRequiredViewAsType(source, R.id.empty_state_view, "field 'mEmptyStateView'", EmptyStateView.class);
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdView'", AdView.class);
  }

  /**
   * A second call hits the null check and throws instead of silently doing nothing.
   */
  @Override
  @CallSuper
  public void unbind() {
    ConversationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so a repeated unbind() is caught by the check
    // above.
    this.target = null;

    // Nulling each field releases the views once the activity no longer needs them.
    target.mToolbar = null;
    target.mRecipientTitle = null;
    target.mRecipientSchool = null;
    target.mRecipientImage = null;
    target.mMessageList = null;
    target.mMessageImage = null;
    target.mMessageSend = null;
    target.mMessageContent = null;
    target.mProgressView = null;
    target.mMessageComposer = null;
    target.mInfoContainer = null;
    target.mInfoText = null;
    target.mEmptyStateView = null;
    target.mAdView = null;
  }
}
