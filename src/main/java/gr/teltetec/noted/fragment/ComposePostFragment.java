/*
 * Drives a full-screen post editor: the user types text, optionally attaches one image (camera
 * photo, gallery pick or GIF search result) and up to five hashtags, then submits everything to
 * the server as a form post. Unsent work is kept as a draft in a private SharedPreferences file,
 * reloaded in onCreateView unless a share-intent bundle supplies the starting text and image
 * instead. Submitting runs in two stages: a local image file is size-checked, compressed and
 * uploaded first, then the resulting URL and the user's school and class data go in the post
 * request. The selected image, hashtag list and completion flag are shared by the UI handlers, the
 * draft methods and the submit path.
 */
package gr.teltetec.noted.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.greenfrvr.hashtagview.HashtagView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.activity.AppDelegate;
import gr.teltetec.noted.activity.GifSearchActivity;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.activity.PhotoViewActivity;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.helper.Animations;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.core.helper.TextWatcherAdapter;
import gr.teltetec.noted.entity.AnalyticLogEvent;
import gr.teltetec.noted.entity.GiphyGifDelegate;
import gr.teltetec.noted.entity.PostDraft;
import gr.teltetec.noted.entity.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import okhttp3.FormBody;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ComposePostFragment extends Fragment implements Animations.Dismissible, View.OnClickListener {

    /**
     * Name of the SharedPreferences file holding the draft; the key constants below are entries in
     * it, and clearDraft wipes the whole file.
     */
    public static final String COMPOSE_POST_DRAFT_PREFERENCE_FILE = "org.example.noted.compose.draft";
    public static final String COMPOSE_POST_DRAFT_KEY_CONTENT = "content";
    public static final String COMPOSE_POST_DRAFT_KEY_IMAGE = "image_path";
    public static final String COMPOSE_POST_DRAFT_KEY_VIEW_CLASS = "view_class";


    public static final String COMPOSE_POST_DRAFT_HASH_TAGS = "hash_tags";
    /**
     * Text must be longer than this many characters (16 or more) before the submit button appears
     * without an image.
     */
    private static final int MIN_CONTENT_LENGTH = 15;
    public static final String EXTRA_REVEAL_SETTINGS = "EXTRA_REVEAL_SETTINGS";
    public static final String TAG = "ComposePostFragment";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on these to know which
     * image source returned.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1230;
    public static final String EXTRA_TEXT = "EXTRA_TEXT";
    public static final String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";
    public static final int REQUEST_IMAGE_PICKER = 1231;
    public static final String EXTRA_SHARE_INTENT = "EXTRA_SHARE_INTENT";
    private static final int REQUEST_IMAGE_SEARCH = 9845;
    /**
     * Bundle key used to keep the camera output file across instance-state saves.
     */
    private static final String EXTRA_CAPTURED_IMAGE_FILE = "EXTRA_CAPTURED_IMAGE_FILE";
    @BindView(R.id.post_content)
    EditText mPostContent;
    @BindView(R.id.action_button)
    FloatingActionButton mActionButton;
    @BindView(R.id.post_image_container)
    ViewGroup mPostImageContainer;
    @BindView(R.id.post_image)
    ImageView mPostImage;
    @BindView(R.id.post_image_close)
    ViewGroup mPostImageClose;
    @BindView(R.id.post_image_delete)
    ViewGroup mPostImageDelete;
    @BindView(R.id.post_image_view)
    ViewGroup mPostImageView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.post_image_menu_container)
    ViewGroup mPostImageMenuContainer;
    @BindView(R.id.post_enable_view_class)
    ViewGroup mPostEnableViewClassLayout;
    @BindView(R.id.post_enable_view_class_checkbox)
    CheckBox mPostEnableViewClassCheckBox;
    @BindView(R.id.post_hash_tags)
    HashtagView mHashtagView;
    /**
     * Main-looper handler, so the image upload callback can post its UI work onto the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    /**
     * Holds the attached image as either a File (local picture) or a Uri (remote or non-file
     * content), or null when none; every reader checks instanceof before casting.
     */
    @Nullable
    private Object mSelectedImageUri;
    /**
     * Target file handed to the camera app; set by createImageFile and read back when the capture
     * result arrives.
     */
    private File mCapturedImageFile;
    /**
     * True while the overlay menu over the attached image is visible; the image tap, close and
     * view handlers all test it.
     */
    private boolean mIsPostImageMenuShown;
    private Bundle mBundle;
    private Animations.RevealAnimationSettings mRevealAnimationSettings;
    /**
     * Set only after the server accepts the post, so shouldSaveDraft stops treating the text as
     * worth saving.
     */
    private boolean mHasCompletedComposing;
    /**
     * Handle for the keyboard visibility listener registered in onCreateView; released in dismiss.
     */
    private Unregistrar mKeyboardEventUnregister;
    /**
     * Hashtags without the leading '#', in insertion order; capped at five by hiding the toolbar
     * menu item.
     */
    private List<String> mHashTags = new ArrayList<>();
    /**
     * Makes the "tap to remove" hint toast appear only once per fragment instance; it is not saved
     * with instance state.
     */
    private boolean mIsHashTagRemoveMessageShown;

    /**
     * Keeps the host context, which the rest of the code casts to Activity and MainActivity, so it
     * must be hosted by MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required: newInstance always supplies the reveal settings, and a null
        // bundle here would fail on the next line.
        mBundle = getArguments();
        mRevealAnimationSettings = mBundle.getParcelable(EXTRA_REVEAL_SETTINGS);
        mHasCompletedComposing = false;

        // Restores the pending camera file if the fragment was recreated while the camera app was
        // in front.
        if (savedInstanceState != null) {
            mCapturedImageFile = (File) savedInstanceState.getSerializable(EXTRA_CAPTURED_IMAGE_FILE);
        }
    }

    /**
     * Saving the camera file lets onActivityResult find the photo even after the process was
     * killed during capture.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_CAPTURED_IMAGE_FILE, mCapturedImageFile);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compose_post, container, false);
        ButterKnife.bind(this, view);

        // Toolbar menu routes to the image attach and hashtag dialogs; unhandled items return
        // false so they are not consumed.
        mToolbar.inflateMenu(R.menu.menu_compose_post);
        mToolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_image:
                    showAttachImageDialog();
                    return true;
                case R.id.menu_hash_tag:
                    showAddHashTagDialog();
                    return true;
            }

            return false;
        });
        mToolbar.setNavigationOnClickListener(v -> ((MainActivity) mContext).onBackPressed());

        // On every keyboard open or close the action button's bottom margin is set again to 15
        // converted to pixels by Misc.convertToPx, and applied with setLayoutParams.
        mKeyboardEventUnregister = KeyboardVisibilityEvent.registerEventListener((Activity) mContext, isOpen -> {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mActionButton.getLayoutParams();
            layoutParams.bottomMargin = Misc.convertToPx(mContext, 15);
            mActionButton.setLayoutParams(layoutParams);
        });


        // The submit button starts hidden; the text watcher, fillFromArguments and loadImage
        // decide when it shows.
        mActionButton.hide();
        mActionButton.setOnClickListener(this);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mActionButton.getLayoutParams();
        layoutParams.bottomMargin = Misc.convertToPx(mContext, 15);

        // Runs on every text change, including the setText calls made while filling from a draft
        // or share bundle.
        mPostContent.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                //Unselect image selection
                onClick(mPostImageClose);

                // Large 30sp font for an empty field, smaller 19sp once anything is typed.
                if (s.length() > 0) {
                    mPostContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                } else {
                    mPostContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                }

                // With an image attached the button stays visible regardless of text length, since
                // loadImage already showed it.
                if (mSelectedImageUri != null) {
                    return;
                }

                // The length test counts raw, untrimmed characters: 15 characters keeps the button
                // hidden, 16 shows it, but text that is only spaces stays hidden because of the
                // trim check.
                if (TextUtils.isEmpty(mPostContent.getText().toString().trim()) || s.length() <= MIN_CONTENT_LENGTH) {
                    mActionButton.hide();
                } else {
                    mActionButton.show();
                }
            }
        });

        mPostImage.setOnClickListener(this);
        // Long press previews the attached image full screen; with no image it returns false so
        // the event is not consumed.
        mPostImage.setOnLongClickListener(v -> {
            if (mSelectedImageUri == null) {
                return false;
            }

            // File selections are turned into file Uris because PhotoViewActivity.createIntent
            // takes a Uri.
            Intent intent = PhotoViewActivity.createIntent(mContext, mSelectedImageUri instanceof Uri ? (Uri) mSelectedImageUri : Uri.fromFile((File) mSelectedImageUri));
            intent.putExtra(PhotoViewActivity.ARG_SAVE_ENABLED, false);
            startActivity(intent);

            return true;
        });
        mPostImageClose.setOnClickListener(this);
        mPostImageView.setOnClickListener(this);
        mPostImageDelete.setOnClickListener(this);

        // Tapping the whole row toggles the checkbox through onClick.
        mPostEnableViewClassLayout.setOnClickListener(this);

        mPostImageMenuContainer.setVisibility(View.INVISIBLE);
        mPostImageContainer.setVisibility(View.GONE);

        // Tapping a shown hashtag removes it from both the list and the view.
        mHashtagView.addOnTagClickListener(hashTag -> removeHashTag(hashTag.toString()));
        // Tags are stored bare and only displayed with a '#' prefix.
        mHashtagView.setTransformer(s -> "#" + s);
        mHashtagView.setComposeMode(1);
        mHashtagView.setVisibility(View.GONE);

        // A share bundle takes precedence: when present the saved draft is not loaded at all.
        if (mBundle.containsKey(EXTRA_SHARE_INTENT)) {
            fillFromArguments(Objects.requireNonNull(mBundle.getBundle(EXTRA_SHARE_INTENT)));
        } else {
            fillFromDraft();
        }

        // Animate layout
        Animations.registerCircularRevealAnimation(mContext, view, mRevealAnimationSettings, () -> {
            // Runs after the circular reveal finishes, then focuses the text field and opens the
            // keyboard.
            Misc.setNavigationBarColor((Activity) mContext, ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
            Misc.setNavigationBarLight((Activity) mContext, false);

            mPostContent.requestFocus();
            Misc.showKeyboard(mContext);
        });

        return view;
    }

    /**
     * Fills the editor from shared content: text goes in with the cursor at its end, and an image
     * Uri is converted to a local File via Misc.imageUriToFile.
     */
    private void fillFromArguments(@NonNull Bundle bundle) {
        //Text
        String text = bundle.getString(EXTRA_TEXT, null);
        if (text != null) {
            mPostContent.setText(text);
            mPostContent.setSelection(text.length());
        }

        // Without an image the method stops after the text.
        Uri imageUri = bundle.getParcelable(EXTRA_IMAGE_URI);
        if (imageUri == null) {
            return;
        }

        // A null conversion gives a short failure toast; a File that does not exist on disk gives
        // a long "image not found" toast.
        File imageFile = Misc.imageUriToFile(mContext, imageUri);
        if (imageFile != null) {
            if (imageFile.exists()) {
                mSelectedImageUri = imageFile;
                // The bitmap is decoded synchronously here instead of through loadImage, and the
                // submit button is shown directly because an image makes the post sendable.
                mPostImage.setImageBitmap(Misc.convertFileToBitmap((File) mSelectedImageUri));
                mPostImageContainer.setVisibility(View.VISIBLE);
                mActionButton.show();
            } else {
                Toast.makeText(mContext, "Αποτυχία επισύναψης εικόνας: Η εικόνα δεν βρέθηκε.", Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(mContext, "Αποτυχία επισύναψης εικόνας.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Restores text, image, view-class flag and hashtags from the draft preferences; absent keys
     * leave the defaults untouched.
     */
    private void fillFromDraft() {
        SharedPreferences preferences = mContext.getSharedPreferences(COMPOSE_POST_DRAFT_PREFERENCE_FILE, Context.MODE_PRIVATE);

        String content = preferences.getString(COMPOSE_POST_DRAFT_KEY_CONTENT, null);
        if (content != null) {
            mPostContent.setText(content);
            mPostContent.setSelection(content.length());
        }

        // The image is stored as a Uri string; a "file" scheme is turned back into a File so it
        // gets the size check and compression path on submit, any other scheme stays a Uri and is
        // sent as-is.
        String draftImagePath = preferences.getString(COMPOSE_POST_DRAFT_KEY_IMAGE, null);
        if (draftImagePath != null) {
            Uri draftImageUri = Uri.parse(draftImagePath);
            if ("file".equals(draftImageUri.getScheme())) {
                mSelectedImageUri = new File(draftImageUri.getPath());
                loadImage((File) mSelectedImageUri);
            } else {
                mSelectedImageUri = draftImageUri;
                loadImage(((Uri) mSelectedImageUri));
            }
        }

        mPostEnableViewClassCheckBox.setChecked(preferences.getBoolean(COMPOSE_POST_DRAFT_KEY_VIEW_CLASS, false));

        // Draft hashtags come back from a Set, so their order may differ from when they were
        // added; each goes through addHashTag, which also re-applies the five-tag menu limit.
        Set<String> hashTagsSet = preferences.getStringSet(COMPOSE_POST_DRAFT_HASH_TAGS, null);
        if (hashTagsSet != null) {
            StreamSupport.stream(hashTagsSet).forEach(this::addHashTag);
        }
    }


    /**
     * True when text is non-empty and composing has not completed, or an image is attached, or at
     * least one hashtag exists.
     */
    public boolean shouldSaveDraft() {
        return !(mHasCompletedComposing || TextUtils.isEmpty(mPostContent.getText())) || mSelectedImageUri != null || !mHashTags.isEmpty();
    }

    /**
     * Builds the draft snapshot: empty text becomes null, non-empty text is trimmed, a File image
     * becomes a file Uri so the draft always holds a Uri, and an empty hashtag list becomes null.
     */
    public PostDraft getDraft() {
        return new PostDraft(TextUtils.isEmpty(mPostContent.getText()) ? null : mPostContent.getText().toString().trim(),
                mSelectedImageUri != null ? (mSelectedImageUri) instanceof Uri ? (Uri) mSelectedImageUri : Uri.fromFile((File) mSelectedImageUri) : null,
                mPostEnableViewClassCheckBox.isChecked(),
                !mHashTags.isEmpty() ? mHashTags : null
        );
    }

    /**
     * Opens an input dialog whose positive button is enabled only while the typed tag is valid and
     * not already added.
     */
    private void showAddHashTagDialog() {

        Misc.hideKeyboard(mContext, mPostContent);
        Dialogs.getDefaultDialogBuilder(mContext)
                .title("Προσθήκη hashtag")
                .content("Τα hashtag βοηθάνε στην εύρεση της δημοσίευσης σου απο τρίτους! Μπορείς να προσθέσεις μέχρι 5.")
                .inputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                .inputRange(2, 30)
                .input("#", null, (dialog, input) -> {
                    // alwaysCallInputCallback makes this run on every keystroke; input shorter
                    // than two characters leaves the button disabled without setting an error.
                    boolean isValid = false;
                    if (input.length() >= 2) {
                        Matcher matcher = Misc.HASH_TAG_PATTERN_OPTIONAL.matcher(input);
                        EditText inputEditText = dialog.getInputEditText();

                        if (matcher.find()) {
                            // Duplicates are compared after stripping '#', so "#math" and "math"
                            // count as the same tag.
                            if (!mHashTags.contains(input.toString().replace("#", ""))) {
                                inputEditText.setError(null);
                                isValid = true;
                            } else {
                                inputEditText.setError("Έχεις προσθέσει ήδη αυτό το hashtag.");
                            }
                        } else {
                            inputEditText.setError("Το hashtag μπορει περιέχει μόνο αλφαριθμητικούς χαρακτήρες και _.");
                        }
                    }

                    // The enabled state is recalculated each time, so correcting the text
                    // re-enables the button.
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(isValid);
                })
                .alwaysCallInputCallback()
                .positiveText(R.string.ok)
                .onPositive((dialog, which) -> addHashTag(dialog.getInputEditText().getText().toString().replace("#", "")))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Appends the tag to the list and the view and makes the view visible; no duplicate check
     * here, which the dialog does before calling.
     */
    private void addHashTag(@NonNull String hashTag) {
        mHashTags.add(hashTag);
        mHashtagView.addItem(hashTag);
        mHashtagView.setVisibility(View.VISIBLE);

        // First addition shows the removal hint toast.
        if (!mIsHashTagRemoveMessageShown) {
            Toast.makeText(mContext, "Το hashtag προσθέθηκε. Για να το αφαιρέσεις απλά πάτα επάνω του.", Toast.LENGTH_LONG).show();
            mIsHashTagRemoveMessageShown = true;
        }

        // Reaching five tags hides the add-hashtag menu item.
        if (mHashTags.size() >= 5) {
            mToolbar.getMenu().findItem(R.id.menu_hash_tag).setVisible(false);
        }
    }

    /**
     * Removes the first matching tag from the list and the view.
     */
    private void removeHashTag(@NonNull String hashTag) {
        mHashTags.remove(hashTag);

        mHashtagView.removeItem(hashTag);

        // An empty list hides the tag view; below five tags the menu item is shown again.
        if (mHashTags.isEmpty()) {
            mHashtagView.setVisibility(View.GONE);
        } else if (mHashTags.size() < 5) {
            mToolbar.getMenu().findItem(R.id.menu_hash_tag).setVisible(true);
        }
    }

    /**
     * Single click handler for the submit button, the image overlay menu and the view-class row;
     * some branches are also called directly to reset state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_button:
                Misc.hideKeyboard(mContext, mPostContent);

                // Text containing a URL is refused with a dialog and nothing is sent.
                if (Misc.isSequenceContainingUrl(mPostContent.getText())) {
                    Dialogs.getUrlForbiddenDialog(mContext).show();
                    return;
                }

                dispatchPostFirstStage();
                return;
            // Closing only acts if the menu is open; the text watcher calls this on every edit to
            // hide the menu.
            case R.id.post_image_close:
                if (!mIsPostImageMenuShown) {
                    return;
                }

                mPostImageMenuContainer.setVisibility(View.INVISIBLE);
                mIsPostImageMenuShown = false;
                break;
            // Tapping the image opens the menu only when an image exists and the menu is not
            // already open.
            case R.id.post_image:
                if (mIsPostImageMenuShown || mSelectedImageUri == null) {
                    return;
                }

                mPostImageMenuContainer.setVisibility(View.VISIBLE);
                mIsPostImageMenuShown = true;
                break;
            // Clears the attached image and its preview, then closes the menu; also called before
            // any new image is loaded.
            case R.id.post_image_delete:
                mSelectedImageUri = null;
                mPostImage.setImageResource(0);

                onClick(mPostImageClose);

                CharSequence charSequence = mPostContent.getText();
                // Without the image the button follows the same text rule as the text watcher:
                // hidden unless trimmed text is non-empty and longer than 15 characters.
                if (TextUtils.isEmpty(charSequence.toString().trim()) || charSequence.length() <= ComposePostFragment.MIN_CONTENT_LENGTH) {
                    mActionButton.hide();
                }

                // Removes whatever long-press listener is set, including the GIF removal listener
                // installed in onActivityResult.
                mPostImage.setOnLongClickListener(null);
                mPostImageContainer.setVisibility(View.GONE);
                break;
            // Full-screen view is allowed only from the open menu, with saving disabled.
            case R.id.post_image_view:
                if (!mIsPostImageMenuShown) {
                    return;
                }

                Intent intent = PhotoViewActivity.createIntent(mContext, (mSelectedImageUri) instanceof Uri ? (Uri) mSelectedImageUri : Uri.fromFile((File) mSelectedImageUri));

                intent.putExtra(PhotoViewActivity.ARG_SAVE_ENABLED, false);
                startActivity(intent);
                break;
            case R.id.post_enable_view_class:
                mPostEnableViewClassCheckBox.setChecked(!mPostEnableViewClassCheckBox.isChecked());
                break;
        }
    }

    /**
     * Joins tags with commas, e.g. ["math", "exams"] gives "math,exams".
     */
    private String createHashTagString() {
        return StreamSupport.stream(mHashTags).collect(Collectors.joining(","));
    }

    /**
     * Shows a progress dialog and picks one of three paths: no image, a local File to upload, or a
     * Uri passed through as the image URL.
     */
    private void dispatchPostFirstStage() {
        MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(mContext).show();

        String content = mPostContent.getText().toString().trim();

        if (mSelectedImageUri == null) {
            dispatchPostSecondStage(content, null, progressDialog);
            return;
        }

        // Local files are checked, compressed and uploaded before the post itself is sent.
        if (mSelectedImageUri instanceof File) {
            File imageFile = (File) mSelectedImageUri;

            double imageSize = Misc.getFileSizeInMb(imageFile);
            // Files over 25 MB are refused; for a 30.7 MB file the message shows the truncated
            // value 30.
            if (imageSize > 25) {
                progressDialog.dismiss();
                Dialogs.getDefaultDialogBuilder(mContext).title("Αποτυχία").content("Το μέγιστο όριο μεγέθους φωτογραφίας ειναι 25MB. (Τρέχων: " + (int) imageSize + "). Επέλεξε μια διαφορετική.").positiveText(R.string.ok).show();
                return;
            }

            // A null compressed file means compression failed; the dialog is closed and an attach
            // error is shown.
            Misc.compressImage(mContext, imageFile, compressedFile -> {
                if (compressedFile == null) {
                    progressDialog.dismiss();
                    Toast.makeText(mContext, R.string.err_image_file_attach, Toast.LENGTH_SHORT).show();
                    return;
                }

                progressDialog.setContent(R.string.uploading_img);

                // The upload result is posted to the main-looper handler so the dialog and toast
                // calls run on the main thread; a null URL means the upload failed.
                Api.uploadImageFile(compressedFile, imageUrl -> mHandler.post(() -> {
                    if (imageUrl != null) {
                        dispatchPostSecondStage(content, imageUrl, progressDialog);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(mContext, R.string.err_image_upload, Toast.LENGTH_LONG).show();
                    }
                }));
            });

        } else {
            // A Uri image is not uploaded; its string form is used directly as the image URL.
            dispatchPostSecondStage(content, mSelectedImageUri.toString(), progressDialog);
        }
    }


    /**
     * Builds and sends the post form, using the persisted user for identity, school and class
     * fields.
     */
    private void dispatchPostSecondStage(@NonNull String content, @Nullable String imageUrl, @NonNull MaterialDialog progressDialog) {
        progressDialog.setContent(R.string.loading);

        // Throws if no user is persisted.
        User user = UManager.getPersistedUserOrThrow(mContext);
        boolean enableViewClass = mPostEnableViewClassCheckBox.isChecked();

        // The form is UTF-8 encoded; the view-class flag is sent as 1 or 0.
        FormBody.Builder formBuilder = new FormBody.Builder(Api.CHARSET_UTF_8)
                .add("user_id", String.valueOf(user.getId()))
                .add("school_id", String.valueOf(user.getSchool().getId()))
                .add("class_type", String.valueOf(user.getSchoolClass().getType()))
                .add("class_no", String.valueOf(user.getSchoolClass().getNumber()))
                .add("enable_view_class", String.valueOf(enableViewClass ? 1 : 0));

        // Hashtags go as one comma-joined field, and only when there is at least one.
        if (!mHashTags.isEmpty()) {
            formBuilder.add("hash_tags", createHashTagString());
        }

        // Text is sent only when non-empty and either longer than 15 characters or accompanied by
        // an image; e.g. "hi" is sent with an image but omitted without one.
        if (!content.isEmpty() && (content.length() > MIN_CONTENT_LENGTH || mSelectedImageUri != null)) {
            formBuilder.add("content", content);
        }

        if (imageUrl != null) {
            formBuilder.add("image_url", imageUrl);
        }

        // The response callback may run off the main thread, so every UI action inside goes
        // through Misc.onUi.
        Api.post("https://api.example/noted/v1/post", formBuilder.build(), responseBody -> {
            // A null body means the request failed; the error toast and dialog dismissal are
            // queued and the callback returns.
            if (responseBody == null) {
                Misc.onUi(() -> {
                    Toast.makeText(mContext, R.string.fr_compose_error, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                });

                return;
            }

            try {
                JSONObject responseJsonObject = new JSONObject(responseBody.string());
                boolean isSuccess = responseJsonObject.getBoolean("success");

                // The JSON is parsed and "success" read before switching to the UI thread; a
                // missing key throws into the catch below.
                Misc.onUi(() -> {
                    if (isSuccess) {
                        // Marks completion before clearing the draft so shouldSaveDraft no longer
                        // reports the text as unsaved.
                        mHasCompletedComposing = true;

                        clearDraft();

                        progressDialog.dismiss();

                        // Refreshes the school feed, removes this fragment without saving a draft
                        // and switches to the first tab.
                        MainActivity activity = ((MainActivity) mContext);
                        activity.onSchoolChanged(user.getSchool(), true);
                        activity.removeComposeFragmentNoDraft();
                        activity.setSelectedTab(0);

                        AnalyticLogEvent logEvent = AnalyticLogEvent.newBuilder()
                                .setName("post_compose")
                                .addArgument("school_id", user.getSchool().getId())
                                .addArgument("user_id", user.getId())
                                .addArgument("date_time", DateTime.now().toString("yyyy-MM-dd HH:mm:ss"))
                                .build();

                        AppDelegate.logAnalyticsEvent(mContext, logEvent);
                        Toast.makeText(mContext, "Η δημοσίευση μεταφορτώθηκε με επιτυχία!", Toast.LENGTH_SHORT).show();
                    } else {
                        // A response with an "exceeded" key shows the daily post limit dialog; any
                        // other failure shows a generic error toast.
                        if (responseJsonObject.has("exceeded")) {
                            Dialogs.getDefaultDialogBuilder(mContext)
                                    .title("Προσοχή")
                                    .content("Εχεις υπερβεί το ανώτατο ορίο δημιουργίας δημοσιεύσεων για την σημερινή ημέρα. Σώσε την δημοσίευση σου στο πρόχειρο και ανέβασε την αύριο.")
                                    .positiveText(R.string.understand)
                                    .show();
                        } else {
                            Toast.makeText(mContext, R.string.fr_compose_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {
                // Malformed JSON or a body read error lands here and shows the generic error.
                Log.e(TAG, Log.getStackTraceString(e));
                Misc.onUi(() -> Toast.makeText(mContext, R.string.fr_compose_error, Toast.LENGTH_SHORT).show());
            }

            // Runs after every non-null response, success, failure or exception, so the progress
            // dialog is always closed.
            Misc.onUi(progressDialog::dismiss);
        });

    }


    /**
     * Opens the image source dialog, but only after both storage permissions are granted;
     * otherwise it requests them.
     */
    private void showAttachImageDialog() {
        Misc.hideKeyboard(mContext, mPostContent);

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // List positions map to sources: 0 camera, 1 gallery, 2 GIF search.
            Dialogs.getSelectImageDialog(mContext, (dialog, view, which, text) -> {
                switch (which) {
                    case 0:
                        dispatchTakePictureIntent();
                        break;
                    case 1:
                        dispatchPickPictureIntent();
                        break;
                    case 2:
                        startActivityForResult(new Intent(mContext, GifSearchActivity.class), REQUEST_IMAGE_SEARCH);
                        break;
                }
            }).show();
        } else {
            // Request code 100 is matched in onRequestPermissionsResult, which reopens this dialog
            // once granted.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        }
    }

    /**
     * Lets the user pick any image through a chooser; the result arrives in onActivityResult as
     * REQUEST_IMAGE_PICKER.
     */
    private void dispatchPickPictureIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Επέλεξε μία εικόνα"), REQUEST_IMAGE_PICKER);
    }

    /**
     * Starts the camera app, writing its photo into a new file in app storage.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles image capture the request is abandoned with a toast.
        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) == null) {
            Toast.makeText(mContext, "Could not find a camera app installed on your device. Install one and try again later.", Toast.LENGTH_LONG).show();
            return;
        }

        // Create the File where the photo should go
        File photoFile = null;
        try {
            // Also records the file in mCapturedImageFile for use when the result returns.
            photoFile = createImageFile();
        } catch (IOException ex) {
            Toast.makeText(mContext, "Failed to create delegate image file. Make sure your storage is writable.", Toast.LENGTH_LONG).show();
            Log.e("TAG", ex.getMessage());
        }

        // Continue only if the File was successfully created
        if (photoFile == null) {
            // File creation failed and was already reported, so the camera is not started.
            return;
        }

        // The camera app writes to the Uri from Misc.getFileUri, not back through the result
        // Intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Misc.getFileUri(mContext, photoFile));
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 100) {
            // Only the first result is checked, i.e. the write permission; a denial also opens the
            // app settings screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showAttachImageDialog();
            } else {
                Toast.makeText(mContext, "You should grant permissions to access storage in order to use this feature.", Toast.LENGTH_LONG).show();
                Misc.openApplicationSettings(mContext);
            }
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = "cam_" + DateTime.now().getMillis() + "_";
        // Pictures folder in the app's external files directory.
        File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique part between the prefix and suffix, giving names like
        // cam_<millis>_<unique>.jpg.
        File image = File.createTempFile(timeStamp, ".jpg", storageDir);

        // Stored in the field so onActivityResult and onSaveInstanceState can reach it.
        mCapturedImageFile = image;

        return image;
    }

    /**
     * Handles the three image sources; each cancelled result is ignored, and each success first
     * clears the previous image through the delete handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_IMAGE_PICKER:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                onClick(mPostImageDelete);

                // Gallery content Uris are converted to a local File so they take the
                // compress-and-upload path on submit.
                Uri uri = data.getData();
                File imageFile = Misc.imageUriToFile(mContext, uri);

                if (imageFile == null) {
                    Toast.makeText(mContext, R.string.err_image_file_attach, Toast.LENGTH_SHORT).show();
                    return;
                }

                mSelectedImageUri = imageFile;

                loadImage((File) mSelectedImageUri);
                break;
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                // The photo path comes from the field set before the camera started, since the
                // capture Intent writes to that file instead of returning it.
                File photoFile = mCapturedImageFile;

                onClick(mPostImageDelete);

                mSelectedImageUri = photoFile;

                loadImage(photoFile);
                break;
            case REQUEST_IMAGE_SEARCH:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                onClick(mPostImageDelete);

                // The chosen GIF is kept as a Uri to its URL, so submit sends that URL without
                // uploading.
                GiphyGifDelegate gifDelegate = data.getParcelableExtra(GifSearchActivity.EXTRA_IMAGE_STREAM);
                mSelectedImageUri = Uri.parse(gifDelegate.getUrl());
                loadImage(((Uri) mSelectedImageUri));

                Toast.makeText(mContext, "Για να αφαιρεσεις το gif, πάτησε παρατεταμένα επάνω του.", Toast.LENGTH_LONG).show();

                // Long press on a GIF removes it, replacing the preview listener; the delete
                // handler later clears this listener.
                mPostImage.setOnLongClickListener(v -> {
                    mPostImageDelete.performClick();
                    return true;
                });
                break;
        }
    }

    /**
     * Converts the File through Misc.getFileUri and loads it like any Uri.
     */
    private void loadImage(File imageFile) {
        loadImage(Misc.getFileUri(mContext, imageFile));
    }

    /**
     * Shows the container immediately, then loads asynchronously with a center crop and a 10%
     * thumbnail first.
     */
    private void loadImage(@NonNull Uri imageUri) {
        mPostImageContainer.setVisibility(View.VISIBLE);

        // Returning false from both callbacks lets Glide go on with its normal handling of the
        // drawable or failure.
        Glide.with(this).load(imageUri).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException ex, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.e(TAG, Log.getStackTraceString(ex));

                Toast.makeText(mContext, R.string.err_image_file_attach, Toast.LENGTH_SHORT).show();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Only a successful load shows the submit button, so a broken image never makes
                // the post sendable.
                mActionButton.show();
                return false;
            }
        }).apply(RequestOptions.centerCropTransform()).thumbnail(0.1f).into(mPostImage);
    }

    /**
     * Wipes every key in the draft file, not only the ones this fragment writes.
     */
    public void clearDraft() {
        mContext.getSharedPreferences(COMPOSE_POST_DRAFT_PREFERENCE_FILE, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Restores a white, light navigation bar, hides the keyboard and plays the reverse reveal,
     * calling the listener when it ends.
     */
    @Override
    public void dismiss(Animations.Dismissible.OnDismissedListener listener) {
        Misc.setNavigationBarLight((Activity) mContext, true);
        Misc.setNavigationBarColor((Activity) mContext, Color.WHITE);
        Misc.hideKeyboard(mContext, mPostContent);

        Animations.startCircularRevealExitAnimation(mContext, getView(), mRevealAnimationSettings, listener::onDismissed);
        // Unregistered here because the listener was registered against the activity in
        // onCreateView.
        mKeyboardEventUnregister.unregister();
    }

    /**
     * Factory that supplies the reveal settings argument onCreate reads; share content must be
     * added separately under EXTRA_SHARE_INTENT.
     */
    public static ComposePostFragment newInstance(@NonNull Animations.RevealAnimationSettings revealAnimationSettings) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_REVEAL_SETTINGS, revealAnimationSettings);

        ComposePostFragment composePostFragment = new ComposePostFragment();
        composePostFragment.setArguments(bundle);
        return composePostFragment;
    }
}
