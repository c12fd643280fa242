/*
 * Factory methods for the app's MaterialDialogs, all starting from one builder that makes
 * CustomDialog instances with a white background and shared text and button colors. Some methods
 * return the builder for further changes, some return a built dialog that the caller must show,
 * and the rest build and show at once and return nothing. Most titles and texts are hardcoded
 * Greek strings rather than string resources.
 */
package gr.teltetec.noted.core.helper;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.R;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.SchoolClass;

import java.util.List;

import java8.util.function.Consumer;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

/**
 * Helper class for dialogs.
 */
@SuppressWarnings("unused")
public final class Dialogs {

    private Dialogs() {
    }

    /**
     * Because it uses the CustomDialog builder, every dialog made from here gets 15sp content
     * text; callers may override these colors, as the delete-account dialog does for its positive
     * button.
     */
    public static MaterialDialog.Builder getDefaultDialogBuilder(@NonNull final Context context) {
        return new CustomDialog.Builder(context)
                .backgroundColor(Color.WHITE)
                .negativeColorRes(R.color.textSecondary)
                .positiveColorRes(R.color.colorAccent)
                .contentColorRes(R.color.textPrimary)
                .widgetColorRes(R.color.colorAccent);
    }

    /**
     * Indeterminate spinner that neither the back button nor an outside tap can cancel, so whoever
     * shows it must dismiss it; it is returned unbuilt.
     */
    public static MaterialDialog.Builder getDefaultProgressDialog(@NonNull final Context context) {
        return getDefaultDialogBuilder(context)
                .content(R.string.loading)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .progress(true, 0);
    }

    /**
     * Keeps only the SchoolClass constants whose type equals the school's type, in enum order, and
     * builds the labels from that same list so indexes match. With three matching classes, tapping
     * the second label gives which = 1, and schoolClasses.get(1) is passed to callback.
     */
    public static MaterialDialog getSchoolClassDialog(@NonNull final Context context,
                                                      @NonNull final School school,
                                                      @NonNull final Consumer<SchoolClass> callback) {

        final List<SchoolClass> schoolClasses = RefStreams.of(SchoolClass.values())
                .filter(schoolClass -> schoolClass.getType() == school.getType())
                .collect(Collectors.toList());

        final List<String> classes = StreamSupport.stream(schoolClasses)
                .map(schoolClass -> context.getString(schoolClass.getTitle()))
                .collect(Collectors.toList());

        return getDefaultDialogBuilder(context)
                .items(classes)
                .itemsCallback((dialog, itemView, which, text) -> callback.accept(schoolClasses.get(which)))
                .build();
    }

    /**
     * Returns a built but unshown warning with one acknowledgement button; showing it is up to the
     * caller.
     */
    public static MaterialDialog getUrlForbiddenDialog(@NonNull final Context context) {
        return getDefaultDialogBuilder(context)
                .title("Προσοχή")
                .content("Εντοπίστηκε ένας σύνδεσμος στο αποσταλόμενο κείμενο. " +
                        "Για λόγους ασφαλείας και προστασίας της ανωνυμίας που σας παρέχει " +
                        "η εφαρμογή, η αποστολή οποιουδήποτε συνδέσμου έχει απαγορευτεί.")

                .positiveText(R.string.understand)
                .build();
    }

    /**
     * The callback receives which = 0, 1 or 2 for camera, gallery and GIF, in the order the items
     * are listed.
     */
    public static MaterialDialog getSelectImageDialog(@NonNull final Context context,
                                                      @NonNull final MaterialDialog.ListCallback callback) {

        return getDefaultDialogBuilder(context)
                .title("Επιλογή φωτογραφίας")
                .items("Κάμερα", "Συλλογή", "Gif")
                .itemsCallback(callback)
                .build();

    }

    /**
     * Despite the get prefix, it builds and shows the dialog and returns nothing. The callback is
     * attached only to the positive button, which is recolored red_error.
     */
    public static void getDeleteAccountDialog(@NonNull final Context context,
                                              @NonNull final MaterialDialog.SingleButtonCallback callback) {

        getDefaultDialogBuilder(context)
                .title("Διαγραφή Λογαρισμού")
                .content("Μπορείτε να διαγράψετε τον λογαριασμό σας στο Noted ανά πάσα στιγμή. " +
                        "Εάν αλλάξετε γνώμη, δεν θα μπορείτε να τον ανακτήσετε. " +
                        "Διαγράφοντας τον λογαριασμό σας, χάνετε όλα τα δεδομένα και το περιεχόμενο αυτού του " +
                        "λογαριασμού, όπως τα posts και τα μηνύματα. Επιπλέον, δεν θα μπορείτε να χρησιμοποιήσετε " +
                        "τις υπηρεσίες του Noted όταν συνδέεστε με αυτόν τον λογαριασμό. Είστε σίγουροι πως " +
                        "θέλετε να συνεχίσετε;")

                .positiveText(R.string.settings_delete_account)
                .onPositive(callback)
                .positiveColorRes(R.color.red_error)
                .negativeText(R.string.cancel)
                .build()
                .show();

    }

    /**
     * Built and shown in one step, with only an acknowledgement button.
     */
    public static void showInsufficientNotesDialog(@NonNull final Context context) {
        getDefaultDialogBuilder(context)
                .title("Ανεπαρκείς notes")
                .content("Χρειάζεσαι τουλάχιστον 15 notes για να μπορέσεις να στείλεις μήνυμα σε κάποιον. " +
                        "Δημιούργησε μία δημοσίευση, ή πήγαινε στην καρτέλα του προφίλ σου και πατώντας το (+) πάρε 2 notes " +
                        "τέσσερις φορές την ημέρα, κάθε μέρα, για να τα ξοδέψεις όπως εσύ θέλεις!")
                .positiveText(R.string.understand)
                .build()
                .show();
    }

    /**
     * Builder.show() builds and shows in one call; with back and outside taps disabled, the
     * positive button is the only control left on the dialog.
     */
    public static void showDisclaimerDialog(@NonNull final
                                            Context context) {
        getDefaultDialogBuilder(context)
                .title("Aποποίηση Eυθυνών")
                .content(R.string.welcome_disclaimer, true)
                .positiveText(R.string.understand)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();
    }
}
