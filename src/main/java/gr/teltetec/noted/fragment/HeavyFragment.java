package gr.teltetec.noted.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

/**
 * A fragment whose layout is costly to inflate. onCreateView returns only a FrameLayout holding a
 * ViewStub of getViewStubLayoutResource(). The stub is inflated on the next turn of the main looper,
 * whether or not the fragment is the visible page, and onCreateViewAfterViewStubInflated then runs
 * once for that view. Until then isInflated() is false.
 */
public abstract class HeavyFragment extends Fragment {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mInflated;

    @LayoutRes
    protected abstract int getViewStubLayoutResource();

    /**
     * Runs once per fragment view, right after the stub has been replaced by its layout.
     *
     * @param inflatedRoot the root of the inflated stub layout.
     */
    protected abstract void onCreateViewAfterViewStubInflated(View inflatedRoot, @Nullable Bundle savedInstanceState);

    protected final boolean isInflated() {
        return mInflated;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(inflater.getContext());
        final ViewStub viewStub = new ViewStub(inflater.getContext(), getViewStubLayoutResource());
        viewStub.setLayoutInflater(inflater);
        root.addView(viewStub, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The view may be gone (or replaced) by the time this runs; then there is nothing to inflate.
        mHandler.post(() -> {
            if (getView() == root && !mInflated) {
                onCreateViewAfterViewStubInflated(viewStub.inflate(), savedInstanceState);
                mInflated = true;
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        mInflated = false;
        super.onDestroyView();
    }
}
