package gr.teltetec.noted.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdRequest;

import gr.teltetec.noted.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import java8.util.function.Consumer;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: threading, window and keyboard, intents, dates, numbers
 * and image files.
 */
public final class Misc {

    private static final String TAG = "Misc";

    public static final Locale LOCALE_GREEK = new Locale("el", "GR");

    /**
     * A whole hashtag word: letters (Greek included), digits and _, with an optional leading #.
     */
    public static final Pattern HASH_TAG_PATTERN_OPTIONAL = Pattern.compile("^#?[\\p{L}\\p{N}_]+$");

    private static final String FILE_PROVIDER_AUTHORITY = "gr.teltetec.noted.fileprovider";

    /** The longest side, in pixels, of an image after compressImage. */
    private static final int MAX_IMAGE_DIMENSION = 1920;

    private static final String NUMBER_SUFFIXES = "KMGTPE";

    // Seeded with the current second, so ids stay apart from those of an earlier process.
    private static final AtomicInteger sUniqueId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private Misc() {}

    // --- Threading ---

    public static void onUi(@NonNull Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void onUi(@NonNull Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    // --- Window and keyboard ---

    public static void setStatusBarColor(@NonNull Activity activity, @ColorInt int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static void setStatusBarColorRes(@NonNull Activity activity, @ColorRes int colorRes) {
        setStatusBarColor(activity, ContextCompat.getColor(activity, colorRes));
    }

    /** Dark status bar icons (light = true) exist from Android 6.0. */
    public static void setStatusBarLight(@NonNull Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setSystemUiFlag(activity, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
        }
    }

    public static void setNavigationBarColor(@NonNull Activity activity, @ColorInt int color) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setNavigationBarColor(color);
    }

    /** Dark navigation bar icons (light = true) exist from Android 8.0. */
    public static void setNavigationBarLight(@NonNull Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setSystemUiFlag(activity, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
        }
    }

    private static void setSystemUiFlag(Activity activity, int flag, boolean set) {
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(set ? flags | flag : flags & ~flag);
    }

    public static void hideKeyboard(@NonNull Context context, @NonNull View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the keyboard for the view that has just requested focus. It is forced, because callers
     * run before the window has focus, when showSoftInput(View) would be ignored.
     */
    @SuppressWarnings("deprecation")
    public static void showKeyboard(@NonNull Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    // --- Sizes and positions ---

    public static int convertToPx(@NonNull Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The centre of a toolbar action, as {x, y} relative to the activity's content view. An item
     * without a view of its own (in the overflow menu) falls back to the toolbar's centre.
     */
    public static int[] getMenuItemCenterLocation(@NonNull Activity activity, @NonNull Toolbar toolbar, @IdRes int itemId) {
        View itemView = toolbar.findViewById(itemId);
        View anchor = itemView != null ? itemView : toolbar;
        int[] location = new int[2];
        int[] origin = new int[2];
        anchor.getLocationInWindow(location);
        activity.findViewById(android.R.id.content).getLocationInWindow(origin);
        return new int[]{location[0] - origin[0] + anchor.getWidth() / 2, location[1] - origin[1] + anchor.getHeight() / 2};
    }

    @DrawableRes
    public static int getSelectableItemBackgroundAttr(@NonNull Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, value, true);
        return value.resourceId;
    }

    // --- System state ---

    @SuppressWarnings("deprecation")
    public static boolean isNetworkInactive(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    /** True unless this process is the foreground one. */
    public static boolean isAppInBackground(@NonNull Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    public static int getUniqueId() {
        return sUniqueId.incrementAndGet();
    }

    // --- Intents ---

    public static void copyToClipboard(@NonNull Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void shareTextIntent(@NonNull Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void openUrlExternal(@NonNull Context context, @NonNull Uri uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void openApplicationSettings(@NonNull Context context) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    // --- Parsing and formatting ---

    /**
     * Reads {"success": bool} from a response body.
     *
     * @return the flag, or null for a null body, a body that is not JSON or a missing key.
     */
    @Nullable
    public static Boolean parseJsonSuccess(@Nullable ResponseBody body) {
        if (body == null) {
            return null;
        }
        try {
            // string() reads the body to its end and closes it.
            return new JSONObject(body.string()).getBoolean("success");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses an SQL DATETIME ("yyyy-MM-dd HH:mm:ss", hasTime) or DATE ("yyyy-MM-dd") in the
     * default time zone.
     */
    public static DateTime parseSqlDateTime(@NonNull String value, boolean hasTime) {
        return DateTimeFormat.forPattern(hasTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parseDateTime(value);
    }

    /** Whole years from the date to today, e.g. an age from a birth date. */
    public static int getYearsBetween(@NonNull DateTime from) {
        return Years.yearsBetween(from.toLocalDate(), LocalDate.now()).getYears();
    }

    /** Whole minutes from the given time to now. */
    public static int getMinutesBetween(@NonNull DateTime from) {
        return Minutes.minutesBetween(from, DateTime.now()).getMinutes();
    }

    /**
     * A short time label for a message or room: the time for today, the day and month for this
     * year, and the full date otherwise.
     */
    public static String getFormattedDayForItem(@NonNull DateTime dateTime) {
        LocalDate date = dateTime.toLocalDate();
        LocalDate today = LocalDate.now();
        String pattern = date.equals(today) ? "HH:mm" : date.getYear() == today.getYear() ? "d MMM" : "d MMM yyyy";
        return dateTime.toString(DateTimeFormat.forPattern(pattern).withLocale(LOCALE_GREEK));
    }

    /**
     * Shortens a count: below 1000 as is, otherwise in thousands (K), millions (M) and so on, with
     * at most one decimal, cut rather than rounded (1250 gives "1.2K", 999999 gives "999.9K").
     */
    public static String formatNumber(long number) {
        if (number < 1000) {
            return String.valueOf(number);
        }
        int unit = -1;
        long divisor = 1;
        while (number / divisor >= 1000 && unit < NUMBER_SUFFIXES.length() - 1) {
            divisor *= 1000;
            unit++;
        }
        long tenths = number / (divisor / 10);
        return (tenths / 10) + (tenths % 10 == 0 ? "" : "." + tenths % 10) + NUMBER_SUFFIXES.charAt(unit);
    }

    public static boolean isSequenceContainingUrl(@NonNull CharSequence text) {
        return Patterns.WEB_URL.matcher(text).find();
    }

    public static AdRequest createDefaultAdRequest() {
        return new AdRequest.Builder().build();
    }

    // --- Images and files ---

    /**
     * A file Uri gives its file as is; any other Uri (content://) is copied into the cache
     * directory.
     *
     * @return the file, or null if the Uri could not be read.
     */
    @Nullable
    public static File imageUriToFile(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            File file = File.createTempFile("image_", null, context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            return file;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "imageUriToFile: " + uri, e);
            return null;
        }
    }

    /**
     * Writes a JPEG copy of the image, no larger than MAX_IMAGE_DIMENSION on its longest side, into
     * the cache directory. The work runs off the main thread; callback runs on the main thread and
     * receives null on failure.
     */
    public static void compressImage(@NonNull Context context, @NonNull File imageFile, @NonNull Consumer<File> callback) {
        final File cacheDir = context.getCacheDir();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            File result = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_DIMENSION) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

                if (bitmap != null) {
                    float scale = (float) MAX_IMAGE_DIMENSION / Math.max(bitmap.getWidth(), bitmap.getHeight());
                    if (scale < 1) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                                Math.round(bitmap.getHeight() * scale), true);
                    }
                    File outFile = File.createTempFile("compressed_", ".jpg", cacheDir);
                    try (OutputStream out = new FileOutputStream(outFile)) {
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) {
                            result = outFile;
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "compressImage: " + imageFile, e);
            }
            final File compressedFile = result;
            onUi(() -> callback.accept(compressedFile));
        });
    }

    public static Bitmap convertFileToBitmap(@NonNull File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static double getFileSizeInMb(@NonNull File file) {
        return file.length() / (1024d * 1024d);
    }

    /**
     * The directory saved images go to. It lies under the app's external files, which the
     * FileProvider serves, so a saved file can also be shared through getFileUri.
     */
    public static File getAppDirectory(@NonNull Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Noted");
    }

    public static Uri getFileUri(@NonNull Context context, @NonNull File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * @param temp true for the copy made to share an image; it reuses one name, so each share
     *             overwrites the previous copy.
     * @return the written file, or null if the bitmap could not be encoded.
     */
    @Nullable
    public static File savePngImage(@NonNull Bitmap bitmap, @NonNull File root, boolean temp) throws IOException {
        File file = newImageFile(root, temp, ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? file : null;
        }
    }

    /**
     * Writes the whole GIF data of the buffer, from its start, leaving the buffer's position
     * untouched. temp is as for savePngImage.
     */
    public static File saveGifImage(@NonNull ByteBuffer buffer, @NonNull File root, boolean temp) throws IOException {
        File file = newImageFile(root, temp, ".gif");
        ByteBuffer data = buffer.duplicate();
        data.rewind();
        try (FileOutputStream out = new FileOutputStream(file)) {
            FileChannel channel = out.getChannel();
            while (data.hasRemaining()) {
                channel.write(data);
            }
        }
        return file;
    }

    private static File newImageFile(File root, boolean temp, String extension) {
        return new File(root, (temp ? "temp_share" : "IMG_" + System.currentTimeMillis()) + extension);
    }

    /** Tints the drawable itself (mutated first, so other users of its state keep their colour). */
    public static void tintDrawable(@NonNull Drawable drawable, @ColorInt int color) {
        drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    /** A new bitmap of the same size, every pixel the colour, keeping the source's alpha. */
    public static Bitmap tintBitmap(@NonNull Bitmap bitmap, @ColorInt int color) {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }
}
