/*
 * Shows the stored referral code with a single footer button that acts like the system back
 * button.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

public class ReferralCodeCheckedFragment extends BaseFragment {

    private void setupBackButton(View view) {
        FooterButtonView okButton = view.findViewById(R.id.referral_code_checked_button);
        okButton.setText(R.string.fragment_referral_code_checked_button);
        // The button just delegates to the activity's back handling, so where it leads depends on
        // the activity's back stack.
        okButton.setClickListener(view1 -> {
            getActivity().onBackPressed();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_referral_code_checked, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView codeText = view.findViewById(R.id.referral_code_checked_value);
        // The code shown is whatever ReferralProvider has stored when the view is created, and it
        // is not refreshed afterwards.
        codeText.setText(ReferralProvider.getInstance().getStoredCode());

        setupBackButton(view);
    }
}
