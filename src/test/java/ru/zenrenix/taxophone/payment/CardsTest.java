/*
 * Exercises the card flows reached from the main screen's payment options against the payment gate
 * stub. Adding a card goes through askToAddCard and accept, which ticks and confirms the
 * agreement. It then uses either the native form (fillCard, submit, and enterCode with the code
 * the gate issued) or, with the webform option, a gate page loaded into a WebView. The gate's paid
 * flag decides whether the binding succeeds. returnTo feeds the form's result back to the main
 * screen as the system would, so the new card can be found in the list. For deletion, the card is
 * bound at the gate before the app starts.
 */
package ru.zenrenix.taxophone.payment;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.CardAgreementDialog;
import ru.zenrenix.taxophone.view.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.view.dialogs.CardDeleteDialog;
import stubs.server.PaymentGateStub;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Bank cards from the main screen's payment options: add (form, gate code), agreement, list, delete. */
public class CardsTest extends AppTestBase {

    @Test
    public void cardAddedWhilePaidIsListed() {
        Activity main = paymentOptions();
        CardAgreementDialog agreement = askToAddCard(main);
        // The agreement link opens a screen whose WebView is loaded with data rather than a URL,
        // so the text is read from its last loadDataWithBaseURL call. The page is then finished so
        // the dialog is on top again.
        agreement.getDialog().findViewById(R.id.card_agreement_link).performClick();
        Activity page = next("AgreementActivity");
        String text = waitFor(() -> Shadows.shadowOf((WebView) ((ViewGroup) page.findViewById(R.id.agreement_container))
                .getChildAt(0)).getLastLoadDataWithBaseURL().data);
        assertTrue(text, text.contains("handled by the stand-in payment gate"));
        page.finish();
        Activity add = accept(agreement);
        fillCard(add, "4111 1111 1111 1111", "ANNA IVANOVA", "12/30", "123");
        // The number field reformats spaced input into groups of four joined by dashes.
        assertEquals("4111-1111-1111-1111", ((TextView) add.findViewById(R.id.add_card_number_edit)).getText().toString());
        PaymentGateStub.setPaid(true);
        submit(add);
        enterCode(add);
        // The gate request carries the holder, the expiry with its slash dropped (12/30 becomes
        // 1230) and the cvv.
        assertTrue(PaymentGateStub.requests().toString().contains(
                "\"card_holder\":\"ANNA IVANOVA\",\"card_expiry\":\"1230\",\"card_cvv\":\"123\""));
        returnTo(main, add);
        // Finding the masked card row proves it is listed, and the toast confirms that the result
        // came back as a success.
        click(main, "4111********1111");
        assertEquals("Card added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void halfFilledFormWarnsAndUnpaidCardIsRefused() {
        Activity main = paymentOptions();
        Activity add = accept(askToAddCard(main));
        // With expiry and cvv empty the app refuses the form itself: it shows a toast, and no
        // authorization request reaches the gate.
        fillCard(add, "5555 5555 5555 4444", "ANNA IVANOVA", "", "");
        submit(add);
        assertEquals("Please fill in all card fields", ShadowToast.getTextOfLatestToast());
        assertTrue(PaymentGateStub.requests().stream().noneMatch(r -> r.toString().contains("/authorization")));
        // The form is now complete, but the gate was never set to paid, so the binding fails once
        // the code is entered.
        fillCard(add, "5555 5555 5555 4444", "ANNA IVANOVA", "12/30", "123");
        submit(add);
        enterCode(add);
        waitFor(add::isFinishing);
        assertEquals("Could not add the card", ShadowToast.getTextOfLatestToast());
        // A refused card finishes the form with RESULT_CANCELED and leaves no card stored at the
        // gate.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(add).getResultCode());
        assertTrue(PaymentGateStub.cards().isEmpty());
    }

    @Test
    public void webFormOptionBindsTheCardOnTheGatePage() throws Exception {
        // This server option switches the add-card screen from the native form to the gate's web
        // page.
        TaxiServerStub.setOption("register_card_type", "webform");
        Activity main = paymentOptions();
        Activity add = accept(askToAddCard(main));
        ViewGroup container = add.findViewById(R.id.add_card_container);
        WebView web = (WebView) waitFor(() -> container.getChildAt(0));
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        // The test fetches the same page itself, using the loaded URL with the gate's host and
        // port prefix stripped to get the path.
        String page = gate("GET", url.replace("http://" + PaymentGateStub.HOST + ":" + PaymentGateStub.PORT + "/", ""), null);
        // Firing onPageFinished by hand is what hides the progress indicator checked next.
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, add.findViewById(R.id.add_card_progress).getVisibility());
        PaymentGateStub.setPaid(true);
        // A regex pulls the form's action path from the page, and the card is posted straight to
        // the gate as if it had been submitted in the WebView. Paid is set first so the card
        // binds.
        gate("POST", page.replaceAll("(?s).*action=\"/([^\"]+)\".*", "$1"),
                "card_number=4111+1111+1111+1111&card_holder=ANNA+IVANOVA&card_expiry=1230&card_cvv=123");
        // Leaving the gate page with back still finishes the screen with a result that lets the
        // list show the new card.
        add.onBackPressed();
        returnTo(main, add);
        click(main, "4111********1111");
        assertEquals("Card added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCardIsDeletedAfterAsking() throws Exception {
        PaymentGateStub.setPaid(true);
        bindCardAtGate("5555555555554444");
        Activity main = paymentOptions();
        View row = waitFor(() -> find(main.getWindow().getDecorView(), "5555********4444"));
        // The text view itself is not long-clickable, so the loop climbs the parents to the row
        // that carries the long-click handler.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        // Confirming the delete dialog with its positive button removes the card both from the
        // list and from the gate.
        CardDeleteDialog ask = dialog((FragmentActivity) main, CardDeleteDialog.class);
        ((android.support.v7.app.AlertDialog) ask.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Card deleted".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(find(main.getWindow().getDecorView(), "5555********4444"));
        assertTrue(PaymentGateStub.cards().isEmpty());
    }

    /** Signs in and opens the payment options from the main screen's payment tab. */
    private Activity paymentOptions() {
        Activity main = signIn(openMain());
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        // Idling after the tab click lets the options panel come up before callers search it for
        // rows.
        idle();
        return main;
    }

    /** Clicks the "Add a card" row: the agreement is asked first. */
    private CardAgreementDialog askToAddCard(Activity main) {
        click(main, "Add a card");
        return dialog((FragmentActivity) main, CardAgreementDialog.class);
    }

    /** Ticks and confirms the agreement and returns the card form it opens. */
    private Activity accept(CardAgreementDialog agreement) {
        // The box must be ticked before OK is pressed; the confirmation then opens
        // AddCardActivity.
        agreement.getDialog().findViewById(R.id.card_agreement_check).performClick();
        agreement.getDialog().findViewById(R.id.card_agreement_ok).performClick();
        return next("AddCardActivity");
    }

    /**
     * Only the number field is waited for, since the others belong to the same form; empty strings
     * leave a field blank for the validation test.
     */
    private void fillCard(Activity add, String number, String owner, String expiry, String cvv) {
        ((TextView) waitFor(() -> add.findViewById(R.id.add_card_number_edit))).setText(number);
        ((TextView) add.findViewById(R.id.add_card_owner_edit)).setText(owner);
        ((TextView) add.findViewById(R.id.add_card_expiration_edit)).setText(expiry);
        ((TextView) add.findViewById(R.id.add_card_cvv_edit)).setText(cvv);
    }

    private void submit(Activity add) {
        tap(add.findViewById(R.id.add_card_button));
    }

    /** Types the confirmation code the gate issued into the code dialog. */
    private void enterCode(Activity add) {
        // The dialog shows after submit, and the code typed in is the last one the gate issued.
        CardAuthDialog dialog = dialog((FragmentActivity) add, CardAuthDialog.class);
        ((TextView) dialog.getDialog().findViewById(R.id.card_auth_code)).setText(PaymentGateStub.lastAuthorizationCode());
        dialog.getDialog().findViewById(R.id.card_auth_ok).performClick();
    }

    /** Hands the finished screen's result back to the screen that started it, as the system does. */
    private void returnTo(Activity main, Activity add) {
        // The result is read from the finished form's shadow and delivered to the main screen
        // against the intent it started for a result.
        waitFor(add::isFinishing);
        ShadowActivity shadow = Shadows.shadowOf(add);
        Shadows.shadowOf(main).receiveResult(Shadows.shadowOf(main).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }
}
