/*
 * Shows one image, given as a Uri extra, in a zoomable view. Once the image loads, the toolbar
 * offers menu items to save it to the app directory or to share it. Glide loads the image, and its
 * listener swaps the progress view for either the error text or the menu. Menu clicks first check
 * storage permissions; when these are missing, the clicked item's id is kept, survives recreation,
 * and is replayed from onRequestPermissionsResult. Saving encodes the displayed drawable on a
 * worker thread and hands the file to a callback that posts its UI work to the main-thread
 * handler.
 */
package gr.teltetec.noted.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.helper.Dialogs;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java8.util.function.Consumer;

public class PhotoViewActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * ARG_URI must hold a Uri or the activity finishes at once. ARG_SAVE_ENABLED is a boolean,
     * read with a default of true, that sets the save item's visibility.
     */
    public static final String ARG_URI = "ARG_URI";
    public static final String ARG_SAVE_ENABLED = "ARG_SAVE_ENABLED";
    private static final String KEY_PENDING_MENU_ITEM = "KEY_PENDING_MENU_ITEM";

    private static final String TAG = "PhotoViewActivity";

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.photo_view)
    PhotoView mPhotoView;

    @BindView(R.id.progress_view)
    CircularProgressView mProgressView;

    @BindView(R.id.photo_error)
    TextView mErrorMessage;

    /**
     * Main-thread handler used to bring results from the save worker back onto the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // The id of the item that waits for a permission; unlike a MenuItem it survives recreation.
    private int mPendingMenuItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without a Uri the activity finishes before inflating its layout, and returns so no bound
        // view is touched.
        Uri data = intent.getParcelableExtra(ARG_URI);
        if (data == null) {
            Log.e(TAG, "No image found.");
            finish();
            return;
        }

        Misc.setStatusBarColor(this, Color.BLACK);
        setContentView(R.layout.activity_photo_view);
        ButterKnife.bind(this);

        mToolbar.setNavigationOnClickListener(view -> finish());
        mToolbar.setOnMenuItemClickListener(this);

        mPhotoView.setOnScaleChangeListener((scaleFactor, focusX, focusY) -> {
            // The toolbar is shown when the reported scale factor is below 1 and hidden otherwise;
            // INVISIBLE keeps its layout space.
            mToolbar.setVisibility(scaleFactor < 1.f ? View.VISIBLE : View.INVISIBLE);
        });
        //load the image
        RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false leaves Glide's default failure handling on the target in place.
                mProgressView.setVisibility(View.INVISIBLE);
                mErrorMessage.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                mProgressView.setVisibility(View.INVISIBLE);
                // The menu exists only after a successful load, so save and share always have a
                // drawable to read. onRequestPermissionsResult relies on this when it looks the
                // pending item up.
                mToolbar.inflateMenu(R.menu.menu_act_photo_view);
                mToolbar.getMenu().findItem(R.id.menu_photo_save).setVisible(getIntent().getBooleanExtra(ARG_SAVE_ENABLED, true));
                return false;
            }
        };

        Glide
                .with(this)
                .load(data)
                .listener(requestListener)
                .into(mPhotoView);
        // Restores the pending item id, which is 0 when nothing was waiting.
        if (savedInstanceState != null) {
            mPendingMenuItemId = savedInstanceState.getInt(KEY_PENDING_MENU_ITEM);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending id so a permission result delivered after recreation can still replay
        // the click.
        outState.putInt(KEY_PENDING_MENU_ITEM, mPendingMenuItemId);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Both storage permissions are required. If either is missing, both are requested and the
        // item's id is kept so the action can resume in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    100);
            mPendingMenuItemId = item.getItemId();
            return false;
        }

        File imagesRoot = Misc.getAppDirectory(this);

        // mkdir creates only the last path level; if it fails, the write-failure toast is shown
        // and nothing is saved.
        if (!imagesRoot.exists() && !imagesRoot.mkdir()) {
            Toast.makeText(this, R.string.msg_img_save_write_failure, Toast.LENGTH_LONG).show();
            return false;
        }

        switch (item.getItemId()) {
            case R.id.menu_photo_save:
                // temp is false for a normal save, and the callback turns a null file into the
                // failure toast.
                dispatchSaveImage(imagesRoot, false, outFile -> {
                    mHandler.post(
                            () -> Toast.makeText(
                                    this,
                                    outFile != null ? R.string.msg_img_save_success : R.string.msg_img_save_failure,
                                    Toast.LENGTH_SHORT
                            ).show());
                });
                return true;
            case R.id.menu_photo_share:
                // temp is true for sharing. On success, the file's Uri from Misc.getFileUri goes
                // into an ACTION_SEND chooser, and a null file shows the failure toast instead.
                dispatchSaveImage(imagesRoot, true, outFile -> {
                    mHandler.post(() -> {
                        if (outFile != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Misc.getFileUri(this, outFile));
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.msg_img_share)));
                        } else {
                            Toast.makeText(this, R.string.msg_img_save_failure, Toast.LENGTH_SHORT).show();
                        }
                    });
                });
                return true;
        }

        return false;
    }

    /**
     * Shows a progress dialog and encodes on a new single-thread executor, shut down once the task
     * ends. cb receives the saved file on that worker thread.
     */
    private void dispatchSaveImage(@NonNull File root, boolean temp, Consumer<File> cb) {
        MaterialDialog progress = Dialogs.getDefaultProgressDialog(this).show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            File outFile;
            try {
                // Whatever drawable the PhotoView holds at this moment is what gets saved.
                Drawable drawable = mPhotoView.getDrawable();

                // Bitmaps are written as PNG. GIFs are written from their raw buffer, read from a
                // new mutated copy made from the drawable's constant state. Any other drawable
                // type throws.
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    outFile = Misc.savePngImage(bitmap, root, temp);
                } else if (drawable instanceof GifDrawable) {
                    ByteBuffer buffer = ((GifDrawable) drawable.getConstantState()
                            .newDrawable().mutate()).getBuffer();
                    outFile = Misc.saveGifImage(buffer, root, temp);
                } else {
                    throw new AssertionError();
                }
                // cb runs on the worker thread, which is why both callers post their UI work to
                // mHandler.
                cb.accept(outFile);
            } catch (Exception e) {
                // Exceptions from encoding, or from cb itself, show the failure toast; when
                // encoding fails, cb is not called.
                mHandler.post(
                        () -> Toast.makeText(
                                this,
                                R.string.msg_img_save_failure,
                                Toast.LENGTH_SHORT
                        ).show());
                Log.e(TAG, "dispatchSaveImage: ", e);
            }
            // Dismissal is posted after the try, whether it succeeded or its exception was caught.
            mHandler.post(progress::dismiss);
        });
        // shutdown lets the one queued task finish and then ends the thread; each call makes its
        // own executor.
        executor.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 100) {
            // After a grant, the pending item is replayed, once the menu is there. After a denial,
            // or an interrupted request with no results, the user is sent to the app settings.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // findItem returns null when the menu is not inflated yet, for example after
                // recreation before the image has reloaded. The click is then dropped, but the id
                // is still reset.
                MenuItem pendingItem = mToolbar.getMenu().findItem(mPendingMenuItemId);
                if (pendingItem != null) {
                    onMenuItemClick(pendingItem);
                }
                mPendingMenuItemId = 0;
            } else {
                // Covers a denial and an interrupted request with an empty result array.
                Toast.makeText(this, R.string.msg_permission_requirement, Toast.LENGTH_LONG).show();
                Misc.openApplicationSettings(this);
            }
        }
    }

    /**
     * Neither overload sets ARG_SAVE_ENABLED, so the save item defaults to visible.
     */
    public static Intent createIntent(Context context, @NonNull String uri) {
        return createIntent(context, Uri.parse(uri));
    }

    public static Intent createIntent(Context context, @NonNull Uri uri) {
        Intent intent = new Intent(context, PhotoViewActivity.class);
        intent.putExtra(ARG_URI, uri);
        return intent;
    }

}
