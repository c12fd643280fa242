/*
 * Collects view animation helpers: a circular reveal in and out, each paired with a
 * background-color fade, and alpha fades that end by setting a view's visibility. Reveal calls
 * take a RevealAnimationSettings holding the center and size, which is Parcelable so it can be put
 * into a Bundle or Intent. Both reveal directions use the platform medium duration for the reveal
 * and for the color fade, which run side by side. The entry reveal waits for the view's next
 * layout, while the exit starts at once and leaves the view GONE. Fades wrap any caller listener
 * in AbstractAnimatorListener, so the final visibility is set before the caller hears that the
 * fade ended.
 */
package gr.teltetec.noted.core.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewPropertyAnimator;

import gr.teltetec.noted.R;

import java.util.Objects;

/**
 * Support class that aids in the playing or running or animations and transitions.
 */
public final class Animations {

    /**
     * Platform medium animation time in milliseconds, read from resources on each call; the reveal
     * and its color fade both use it, so they run for the same length.
     */
    public static int getMediumDuration(Context context) {
        return context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    /**
     * Resolves a color resource id to a packed ARGB int, which the ArgbEvaluator fade needs in
     * place of a resource id.
     */
    @ColorInt
    private static int getColor(Context context, @ColorRes int color) {
        return ContextCompat.getColor(context, color);
    }


    /**
     * centerX and centerY go to createCircularReveal as the circle's center within the animated
     * view, while width and height only set the largest radius.
     */
    public static class RevealAnimationSettings implements Parcelable {

        public final int centerX;
        public final int centerY;
        public final int width;
        public final int height;

        public RevealAnimationSettings(final int centerX, final int centerY,
                                       final int width, final int height) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.width = width;
            this.height = height;
        }

        /**
         * Reads the four ints in the same order writeToParcel writes them; changing one order
         * without the other silently swaps fields.
         */
        protected RevealAnimationSettings(final Parcel in) {
            this.centerX = in.readInt();
            this.centerY = in.readInt();
            this.width = in.readInt();
            this.height = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(this.centerX);
            dest.writeInt(this.centerY);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Used by the platform to rebuild instances from a Parcel through the protected
         * constructor.
         */
        public static final Creator<RevealAnimationSettings> CREATOR =
                new Creator<RevealAnimationSettings>() {
                    @Override
                    public RevealAnimationSettings createFromParcel(final Parcel source) {
                        return new RevealAnimationSettings(source);
                    }

                    @Override
                    public RevealAnimationSettings[] newArray(final int size) {
                        return new RevealAnimationSettings[size];
                    }
                };
    }

    /**
     * Called when a reveal animation ends; the reveal methods call it without a null check, so a
     * listener must always be passed.
     */
    public interface AnimationFinishedListener {
        void onAnimationFinished();
    }

    /**
     * Defers the entry reveal until the view's next layout change; if no layout pass happens after
     * this call, nothing plays and the listener is never called.
     */
    private static void registerCircularRevealAnimation(final Context context, final View view,
                                                        final RevealAnimationSettings revealAnimationSettings,
                                                        final int startColor,
                                                        final int endColor,
                                                        final AnimationFinishedListener listener) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing the listener first makes the reveal run only on the first layout after
                // registration, not on every later resize or relayout.
                view.removeOnLayoutChangeListener(this);
                // With width 300 and height 400, the end radius below is sqrt(90000 + 160000) =
                // 500, and the circle grows from 0 to it.
                final int cx = revealAnimationSettings.centerX;
                final int cy = revealAnimationSettings.centerY;
                final int width = revealAnimationSettings.width;
                final int height = revealAnimationSettings.height;

                // Simply use the diagonal of the view as its max radius.
                final Animator reveal = ViewAnimationUtils
                        .createCircularReveal(view, cx, cy, 0, (float) Math.sqrt(width * width + height * height));
                reveal.setDuration(getMediumDuration(context));
                reveal.setInterpolator(new FastOutSlowInInterpolator());
                // Only the reveal's end is reported; the color fade started below has the same
                // duration but no listener of its own.
                reveal.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        listener.onAnimationFinished();
                    }
                });
                reveal.start();

                // Started right after reveal.start() in the same callback, so the background moves
                // from startColor to endColor while the circle grows.
                startBackgroundColorAnimation(view, startColor, endColor, getMediumDuration(context));
            }
        });
    }

    /**
     * Mirror of the entry reveal: the radius shrinks from the diagonal to 0, and it starts
     * immediately instead of waiting for a layout pass.
     */
    private static void startCircularRevealExitAnimation(final Context context,
                                                         final View view,
                                                         final RevealAnimationSettings revealAnimationSettings,
                                                         final int startColor,
                                                         final int endColor,
                                                         final AnimationFinishedListener listener) {
        final int cx = revealAnimationSettings.centerX;
        final int cy = revealAnimationSettings.centerY;
        final int width = revealAnimationSettings.width;
        final int height = revealAnimationSettings.height;

        // Simply use the diagonal of the view as its max radius.
        final Animator reveal = ViewAnimationUtils
                .createCircularReveal(view, cx, cy, (float) Math.sqrt(width * width + height * height), 0);
        reveal.setDuration(getMediumDuration(context));
        reveal.setInterpolator(new FastOutSlowInInterpolator());
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // The view is set GONE before the listener runs, so the listener already sees it
                // hidden and the view does not reappear unclipped once the reveal stops.
                view.setVisibility(View.GONE);
                listener.onAnimationFinished();
            }
        });
        reveal.start();

        startBackgroundColorAnimation(view, startColor, endColor, getMediumDuration(context));
    }

    /**
     * ArgbEvaluator interpolates alpha, red, green and blue separately, so midway frames are true
     * color blends rather than the average of two packed ints. Each frame sets a solid background
     * color, which replaces whatever background drawable the view had.
     */
    private static void startBackgroundColorAnimation(final View view,
                                                      final int startColor,
                                                      final int endColor,
                                                      final int duration) {
        final ValueAnimator backgroundColorAnimator = new ValueAnimator();
        backgroundColorAnimator.setIntValues(startColor, endColor);
        backgroundColorAnimator.setEvaluator(new ArgbEvaluator());
        backgroundColorAnimator.setDuration(duration);
        backgroundColorAnimator.addUpdateListener(animation -> view.setBackgroundColor((int) animation.getAnimatedValue()));
        backgroundColorAnimator.start();
    }

    /**
     * Entry reveal with fixed colors: the background goes from white to colorPrimary while the
     * circle grows.
     */
    public static void registerCircularRevealAnimation(final Context context, final View view,
                                                       final RevealAnimationSettings settings,
                                                       final AnimationFinishedListener listener) {

        registerCircularRevealAnimation(context, view,
                settings,
                getColor(context, android.R.color.white),
                getColor(context, R.color.colorPrimary),
                listener);
    }

    /**
     * Exit reveal with the entry's colors reversed, so a view revealed in and then out ends the
     * color fade on the white it started from.
     */
    public static void startCircularRevealExitAnimation(final Context context,
                                                        final View view,
                                                        final RevealAnimationSettings settings,
                                                        final AnimationFinishedListener listener) {
        startCircularRevealExitAnimation(context, view,
                settings,
                getColor(context, R.color.colorPrimary),
                getColor(context, android.R.color.white),
                listener);
    }

    /**
     * Animate View's visibility without an animation listener
     *
     * @param view         The view to animate
     * @param toVisibility The target visibility
     * @param duration     Duration of animation
     */
    public static void animateVisibility(final @NonNull View view, final int toVisibility, final long duration) {
        animateVisibility(view, toVisibility, duration, null);
    }

    /**
     * Animate view's visibility
     *
     * @param view         The view to animate
     * @param toVisibility Visibility at the end of animation
     * @param listener     An animation listener
     * @param duration     Duration of animation
     */
    public static void animateVisibility(final @NonNull View view, final int toVisibility, final long duration, final @Nullable Animator.AnimatorListener listener) {
        Objects.requireNonNull(view, "view == null");
        // There is nothing to animate when the view is already at the target visibility. In that
        // case the listener is never called. A view still fading out reports VISIBLE: asked to be
        // VISIBLE, it fades back in from where it is, and the fade-out's end no longer hides it.
        if (view.getVisibility() == toVisibility) {
            if (toVisibility == View.VISIBLE) {
                view.animate().setDuration(duration).setListener(null).alpha(1.0f);
            }
            return;
        }
        // view.animate() returns the view's single shared property animator, so the listener set
        // here replaces any listener an earlier call on this view left behind.
        ViewPropertyAnimator a = view.animate();
        a.setDuration(duration);
        a.setListener(new AbstractAnimatorListener(listener) {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Visibility changes only when the fade ends, so a view fading out stays VISIBLE
                // until its alpha reaches 0, and the caller's listener then sees the new
                // visibility.
                view.setVisibility(toVisibility);
                super.onAnimationEnd(animator);
            }
        });
        // When showing, the view is made VISIBLE at alpha 0 first so the fade starts from fully
        // transparent; when hiding, alpha is left at 0 after the end callback sets the new
        // visibility.
        if (toVisibility == View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0.0f);
            a.alpha(1.0f);
        } else {
            a.alpha(0.0f);
        }
        a.start();
    }

    /**
     * Animate views' visibility
     *
     * @param views        An array of views to animate
     * @param toVisibility Visibility at the end of animation
     * @param duration     Duration of animation
     */
    public static void animateVisibility(final @NonNull View[] views, final int toVisibility, final long duration) {
        // Only the array itself is checked here; a null element fails in the single-view overload,
        // after the earlier elements have already started fading.
        Objects.requireNonNull(views, "views == null");
        for (View v : views) {
            animateVisibility(v, toVisibility, duration);
        }
    }

    /**
     * Forwards each callback to an optional delegate and skips the call when the delegate is null.
     * Subclasses override a callback and call super to keep the delegate informed, as
     * animateVisibility does for onAnimationEnd. It is declared abstract without abstract methods,
     * so it can only be used through a subclass.
     */
    public static abstract class AbstractAnimatorListener implements Animator.AnimatorListener {

        private Animator.AnimatorListener mDelegateListener;

        public AbstractAnimatorListener() {
            this(null);
        }

        public AbstractAnimatorListener(Animator.AnimatorListener listener) {
            mDelegateListener = listener;
        }

        @Override
        public void onAnimationStart(Animator animator) {
            if (mDelegateListener != null) {
                mDelegateListener.onAnimationStart(animator);
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (mDelegateListener != null) {
                mDelegateListener.onAnimationEnd(animator);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            if (mDelegateListener != null) {
                mDelegateListener.onAnimationCancel(animator);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            if (mDelegateListener != null) {
                mDelegateListener.onAnimationRepeat(animator);
            }
        }
    }

    /**
     * Contract for an object that dismisses itself and then calls onDismissed on the listener it
     * was given.
     */
    public interface Dismissible {
        void dismiss(OnDismissedListener listener);

        interface OnDismissedListener {
            void onDismissed();
        }
    }

}
