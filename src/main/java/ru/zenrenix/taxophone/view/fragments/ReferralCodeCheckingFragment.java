/*
 * Hosts a referral code input view and forwards its valid-code event to the listener as
 * onCodeEntered. The input view is given this fragment as its listener and told that it is
 * attached once the view is created. The keyboard is toggled on resume and hidden on pause, and
 * codeEdit must already be bound for both.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.view.view.ReferralEditTextView;

public class ReferralCodeCheckingFragment extends BaseFragment implements ReferralEditTextView.ReferralCodeListener {

    private ReferralEditTextView codeEdit;

    private ReferralCheckingListener listener;

    /**
     * Validation happens inside the input view; this fragment only relays the result, and the
     * listener must be set before the first valid code.
     */
    @Override
    public void onReferralValid() {
        listener.onCodeEntered();
    }

    public void setListener(ReferralCheckingListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_referral_code_checking, container, false);
        return view;
    }

    @Override
    public void onPause() {
        // Hidden before super.onPause, while codeEdit is still part of the live view.
        hideKeyboard(codeEdit);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        toggleKeyboard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        codeEdit = view.findViewById(R.id.referral_code_checking_edit);
        codeEdit.setListener(this);
        // onWindowAttached is called by hand right after the listener is set, so the input view
        // starts with its listener in place.
        codeEdit.onWindowAttached();
    }

    public interface ReferralCheckingListener {

        void onCodeEntered();
    }
}
