/*
 * Carries a GIF URL both as a list row and as a Parcelable, so it can pass between Android
 * components. The parcel holds only the URL string, written by writeToParcel and read back by the
 * protected constructor through CREATOR.
 */
package gr.teltetec.noted.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModel;

/**
 * This class provides a reference to a remote resource.
 */
public final class GiphyGifDelegate implements RecyclerModel, Parcelable {
    private final String mUrl;

    public GiphyGifDelegate(@NonNull String url) {
        mUrl = url;
    }

    protected GiphyGifDelegate(Parcel in) {
        mUrl = in.readString();
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
    }

    @Override
    public String toString() {
        return "GiphyGifDelegate{" + "mUrl='" + mUrl + '\'' + '}';
    }

    /**
     * Android rebuilds Parcelable objects through this static field named CREATOR, so unparcelling
     * fails without it.
     */
    public static final Creator<GiphyGifDelegate> CREATOR = new Creator<GiphyGifDelegate>() {
        @Override
        public GiphyGifDelegate createFromParcel(Parcel in) {
            return new GiphyGifDelegate(in);
        }

        @Override
        public GiphyGifDelegate[] newArray(int size) {
            return new GiphyGifDelegate[size];
        }
    };

    @Override
    public int layoutRes(int viewType) {
        return R.layout.rm_gif_delegate;
    }
}
