/*
 * Shows one company's details: name, phone, website, email, description and logo, plus an optional
 * web fragment and a button to confirm the choice. onCreate sets up the top bar and binds views,
 * then onNeutral picks the company. If SelectVtmActivity set the refresh flag, it uses the current
 * city and program and shows the select button. Otherwise it uses the already selected program and
 * hides the button. Details come from AboutManager's cached record, or from an io-thread load when
 * that record is stale. The load is held in a CompositeSubscription that is released in onDestroy.
 * Confirming saves the city and program, refreshes data sync and restarts InitialActivity.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.about.AboutManager;
import ru.zenrenix.taxophone.provider.history.AboutContent;
import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.sources.Validatable;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.utils.LinkUtils;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class TaxiCompanyActivity extends SimpleBaseActivity implements WebFragment.PageListener {

    /**
     * Set before each showCompanyInfo call; the website and email click listeners read it again at
     * click time.
     */
    private AboutContent aboutContent;

    private TextView nameView;
    private TextView phoneView;
    private TextView websiteView;
    private TextView emailView;
    private TextView infoView;

    private ImageView logoView;
    private ImageView checkersView;
    private FrameLayout aboutContainer;
    private LinearLayout selectLayout;

    private FooterButtonView selectButton;

    /**
     * Assigned only in the refresh branch of onCityOffer; otherwise it stays null while the select
     * layout is hidden.
     */
    private GeoObject currentCity;
    private Company currentCompany;

    /**
     * Holds the details load so it can be unsubscribed in onDestroy, which stops a late result
     * from touching views after destruction.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Both starters differ only in the auto-detected flag they store before launching: false here,
     * true in startResumed.
     */
    public static void startFresh(Context context) {
        ServicesManager.getInstance().setAutoDetected(false);
        context.startActivity(new Intent(context, TaxiCompanyActivity.class));
    }

    public static void startResumed(Context context) {
        ServicesManager.getInstance().setAutoDetected(true);
        context.startActivity(new Intent(context, TaxiCompanyActivity.class));
    }

    /**
     * Relabels the footer button; the null check covers the case where the layout lacks it.
     */
    private void onSubmit() {
        if (selectButton != null) {
            selectButton.setText(R.string.activity_taxi_company_select_button);
        }
    }

    private void onCancel() {
        TopBarView topBarView = (TopBarView) findViewById(R.id.top_bar_view);
        topBarView.setShouldShowTitle(false);
        topBarView.setBackButtonFlags(true, false);
        topBarView.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
        topBarView.setClickListener(v -> onBackPressed());
    }

    /**
     * Listener callback from the web fragment; nothing to do on this screen.
     */
    @Override
    public void onCodeEntered() {
        // no-op
    }

    @Override
    public void onNewsOpened() {
        // no-op
    }

    /**
     * Binds every view field; this must run before onNeutral, which reads selectLayout,
     * selectButton, aboutContainer and the text views.
     */
    private void onRetry() {
        nameView = (TextView) findViewById(R.id.taxi_company_name);
        phoneView = (TextView) findViewById(R.id.taxi_company_phone);
        websiteView = (TextView) findViewById(R.id.taxi_company_website);
        emailView = (TextView) findViewById(R.id.taxi_company_email);
        infoView = (TextView) findViewById(R.id.taxi_company_info);

        checkersView = (ImageView) findViewById(R.id.taxi_company_checkers);
        logoView = (ImageView) findViewById(R.id.taxi_company_img);
        aboutContainer = (FrameLayout) findViewById(R.id.taxi_company_about_container);
        selectLayout = (LinearLayout) findViewById(R.id.taxi_company_select_layout);
        selectButton = (FooterButtonView) findViewById(R.id.taxi_company_select_button);
    }

    /**
     * onCityOffer must come first, because it sets currentCompany, which the other two read.
     */
    private void onNeutral() {
        onCityOffer();
        onAddressSelected();
        onTouchDown();
    }

    private void onCityOffer() {
        // The flag is cleared after use, so a later launch without a new pick falls back to the
        // selected program.
        boolean hasFreshData = ServicesManager.getInstance().isNeedsRefresh();
        if (hasFreshData) {
            currentCity = ServicesManager.getInstance().getCurrentCity();
            currentCompany = ServicesManager.getInstance().getCurrentProgram();
            ServicesManager.getInstance().setNeedsRefresh(false);
        } else {
            currentCompany = ServicesManager.getInstance().getSelectedProgram();
        }

        // The confirm row appears only for a newly picked company.
        selectLayout.setVisibility(hasFreshData ? View.VISIBLE : View.GONE);
        // Confirming persists the city and program, triggers a data refresh, then restarts from
        // InitialActivity and closes this screen.
        selectButton.setClickListener(v -> {
            ServicesManager.getInstance().selectCity(currentCity);
            ServicesManager.getInstance().selectProgram(currentCompany);
            DataSyncManager.getInstance().refresh();

            InitialActivity.start(TaxiCompanyActivity.this);
            finish();
        });
        onSubmit();
    }

    private void onAddressSelected() {
        // The about fragment is attached only when there is a company and the manager reports
        // about text; otherwise the container is collapsed.
        if (currentCompany != null && AboutManager.getInstance().hasAboutText()) {
            WebFragment fragment = new WebFragment();
            fragment.setListener(this);
            replaceFragment(R.id.taxi_company_about_container, fragment);
            aboutContainer.setVisibility(View.VISIBLE);
        } else {
            aboutContainer.setVisibility(View.GONE);
        }
    }

    private void onTouchDown() {
        AboutManager aboutManager = AboutManager.getInstance();
        TimedRecord aboutRecord = aboutManager.getAboutFor(currentCompany);
        // A stale record with a known company is reloaded from the network; any other case reuses
        // the cached record.
        boolean isStale = AboutManager.isStale(aboutRecord, currentCompany);
        if (isStale && currentCompany != null) {
            // Cached details are outdated: reload them from the server
            AppLogger.getInstance().logMessage(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany");
            // The load runs on the io scheduler and is observed on the main thread so
            // showCompanyInfo can update views. map unwraps the TimedRecord, a null item leaves
            // the screen as it is, and errors are only logged.
            subscriptions.add(aboutManager.loadAbout(currentCompany.getTmKey())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(aboutContentTimedRecord -> aboutContentTimedRecord.getItem())
                    .subscribe(aboutContent -> {
                        if (aboutContent != null) {
                            this.aboutContent = aboutContent;
                            showCompanyInfo();
                        }
                    }, e -> AppLogger.getInstance().logError(e)));
        } else {
            // The cached record is marked CACHE_CHECKED and saved back before its content is
            // rendered.
            aboutRecord.setState(Validatable.ValidationState.CACHE_CHECKED);
            aboutManager.saveAbout(aboutRecord);
            AboutContent content = aboutRecord.getItem();
            if (content != null) {
                this.aboutContent = content;
                showCompanyInfo();
            }
        }
    }

    private void showCompanyInfo() {
        // The name comes from the company; every other field comes from aboutContent.
        if (currentCompany != null) {
            nameView.setText(currentCompany.getCompanyName());
        }

        String phone = aboutContent.getPhone();
        String websiteUrl = aboutContent.getWebsite();
        String email = aboutContent.getEmail();
        String description = aboutContent.getDescription();
        String logoUrl = aboutContent.getLogoUrl();

        phoneView.setText(phone);
        // TextUtils.isEmpty treats null as empty, so a missing value hides its view as well.
        phoneView.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);

        websiteView.setText(websiteUrl);
        websiteView.setVisibility(TextUtils.isEmpty(websiteUrl) ? View.GONE : View.VISIBLE);

        emailView.setText(email);
        emailView.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);

        infoView.setText(description);
        infoView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        checkersView.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_taxi_select));

        // The logo is loaded only for a non-empty URL, with the launcher icon shown as a
        // placeholder meanwhile; otherwise logoView keeps its current image.
        if (!TextUtils.isEmpty(logoUrl)) {
            Glide.with(this)
                    .load(logoUrl)
                    .fitCenter()
                    .placeholder(ContextCompat.getDrawable(this, R.drawable.ic_launcher))
                    .into(logoView);
        }

        // linkifyPhone reads phoneView's text back, so it must run after setText above.
        linkifyPhone();
        setupWebsiteClick();
        setupEmailClick();
    }

    private void linkifyPhone() {
        String phoneNumber = phoneView.getText().toString();

        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        SpannableString spannable = new SpannableString(phoneNumber);

        // Each parsed number gets its own dial span at its first occurrence; a number that does
        // not appear literally spans the whole text. For example, if the text "123, 456" parses to
        // "123" and "456", the spans cover 0 to 3 and 5 to 8.
        List<String> phones = LinkUtils.parsePhones(phoneNumber);
        for (final String phone: phones) {
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    LinkUtils.dialPhone(TaxiCompanyActivity.this, phone);
                }
            };
            int position = phoneNumber.indexOf(phone);
            if (position < 0) {
                spannable.setSpan(span, 0, phoneNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannable.setSpan(span, position, position + phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        phoneView.setMovementMethod(LinkMovementMethod.getInstance());
        phoneView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    private void setupWebsiteClick() {
        websiteView.setOnClickListener(v -> {
            final String websiteUrl = aboutContent.getWebsite();

            if (TextUtils.isEmpty(websiteUrl)) {
                return;
            }

            final String link = websiteUrl.startsWith("http") ? websiteUrl : "http://" + websiteUrl;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));

            // startActivity throws ActivityNotFoundException when no app can open the link; a
            // toast is shown instead of a crash.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.activity_taxi_company_no_browser, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupEmailClick() {
        emailView.setOnClickListener(v -> {
            // ACTION_SEND with the message/rfc822 type targets email apps; the recipient is added
            // only when an address exists.
            Intent intent = new Intent(Intent.ACTION_SEND);

            if (!TextUtils.isEmpty(aboutContent.getEmail())) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {aboutContent.getEmail()});
            }

            intent.setType("message/rfc822");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.activity_taxi_company_no_email_client, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When switching is allowed, the back press opens the company list and finishes this
        // screen; super.onBackPressed still runs afterwards.
        if (ServicesManager.getInstance().isSwitchAllowed()) {
            SelectVtmActivity.start(this);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_company);
        onCancel();
        onRetry();
        onNeutral();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super stops a pending load from rendering into a destroyed
        // activity.
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
