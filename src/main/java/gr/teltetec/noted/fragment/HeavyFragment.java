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
 * ViewStub of getViewStubLayoutResource(). The stub is inflated on a later turn of the main looper,
 * once the fragment is visible to the user (a page of a ViewPager when it becomes the current one),
 * and onCreateViewAfterViewStubInflated then runs once for that view. Until then isInflated() is
 * false, so a page loads its data only when it is first shown.
 */
public abstract class HeavyFragment extends Fragment {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mInflated;

    private FrameLayout mRoot;

    private ViewStub mViewStub;

    private Bundle mSavedInstanceState;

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
        mRoot = new FrameLayout(inflater.getContext());
        mViewStub = new ViewStub(inflater.getContext(), getViewStubLayoutResource());
        mViewStub.setLayoutInflater(inflater);
        mRoot.addView(mViewStub, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSavedInstanceState = savedInstanceState;

        if (getUserVisibleHint()) {
            mHandler.post(this::inflateViewStub);
        }

        return mRoot;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            mHandler.post(this::inflateViewStub);
        }
    }

    private void inflateViewStub() {
        // The view may be gone (or replaced) by the time this runs; then there is nothing to inflate.
        if (getView() == mRoot && mRoot != null && !mInflated) {
            onCreateViewAfterViewStubInflated(mViewStub.inflate(), mSavedInstanceState);
            mInflated = true;
        }
    }

    @Override
    public void onDestroyView() {
        mInflated = false;
        super.onDestroyView();
    }
}
