/*
 * Password recovery screen whose send button is enabled only when the typed text is a valid email
 * address; pressing it only shows a toast and sends nothing. The status bar is set light when the
 * view is created and reset in onDestroy, using the activity saved in onAttach.
 */
package gr.teltetec.noted.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import gr.teltetec.noted.R;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.helper.TextWatcherAdapter;

public class PasswordRecoverFragment extends Fragment {

    public static final String TAG = "PasswordRecoverFragment";

    /**
     * Bound by ButterKnife in onCreateView, so both are null before that.
     */
    @BindView(R.id.pwd_recovery_email) TextInputEditText mEmailInput;
    @BindView(R.id.pwd_recovery_send) Button mSubmit;

    private Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so onDestroy can reset the status bar; the host must be an Activity or this cast
        // throws.
        this.mActivity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_recover, container, false);
        ButterKnife.bind(this, view);

        Misc.setStatusBarLight(mActivity, true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mEmailInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Checked on every edit: empty input, or any text that fails the platform email
                // pattern, disables the button.
                mSubmit.setEnabled(s.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(s).matches());
            }
        });

        mSubmit.setOnClickListener(( v) -> Toast.makeText(getContext(), "Σόρρυ μάγκες, δεν το αγγίζουμε αυτό ακόμα.", Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Misc.setStatusBarLight(mActivity, false);
    }
}
