package ru.zenrenix.taxophone.payment;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.prefs.AuthStorage;
import ru.zenrenix.taxophone.view.dialogs.CardAgreementDialog;
import ru.zenrenix.taxophone.view.dialogs.CardAuthDialog;
import stubs.server.PaymentGateStub;

public class CardsTest extends AppTestBase {

    @Test
    public void explore() {
        launch();
        AuthStorage.setAuthToken("tok");
        AuthStorage.setPhoneNumber("+7 900 123-45-67");
        Activity main = openMain();
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        idle();
        click(main, "Add a card");
        System.out.println("DBG clicked add");
        CardAgreementDialog agreement = dialog((FragmentActivity) main, CardAgreementDialog.class);
        agreement.getDialog().findViewById(R.id.card_agreement_check).performClick();
        agreement.getDialog().findViewById(R.id.card_agreement_ok).performClick();
        idle();
        Activity add = next("AddCardActivity");
        System.out.println("DBG add started");
        ((TextView) waitFor(() -> add.findViewById(R.id.add_card_number_edit))).setText("4111111111111111");
        ((TextView) add.findViewById(R.id.add_card_owner_edit)).setText("IVAN PETROV");
        ((TextView) add.findViewById(R.id.add_card_expiration_edit)).setText("1230");
        ((TextView) add.findViewById(R.id.add_card_cvv_edit)).setText("123");
        System.out.println("DBG num=" + ((TextView) add.findViewById(R.id.add_card_number_edit)).getText() + " exp=" + ((TextView) add.findViewById(R.id.add_card_expiration_edit)).getText());
        PaymentGateStub.setPaid(true);
        add.findViewById(R.id.add_card_button).findViewById(R.id.footer_button_background).performClick();
        idle();
        System.out.println("DBG toast=" + ShadowToast.getTextOfLatestToast());
        CardAuthDialog auth = dialog((FragmentActivity) add, CardAuthDialog.class);
        System.out.println("DBG auth dialog " + PaymentGateStub.requests());
        ((TextView) auth.getDialog().findViewById(R.id.card_auth_code)).setText(PaymentGateStub.lastAuthorizationCode());
        auth.getDialog().findViewById(R.id.card_auth_ok).performClick();
        waitFor(add::isFinishing);
        System.out.println("DBG finished result=" + Shadows.shadowOf(add).getResultCode() + " toast=" + ShadowToast.getTextOfLatestToast());
        Shadows.shadowOf(main).receiveResult(Shadows.shadowOf(main).getNextStartedActivityForResult().intent,
                Shadows.shadowOf(add).getResultCode(), Shadows.shadowOf(add).getResultIntent());
        long t = System.currentTimeMillis();
        click(main, "4111********1111");
        System.out.println("DBG listed after " + (System.currentTimeMillis() - t) + " " + PaymentGateStub.requests());
    }
}
