/*
 * Builds the navigation drawer shared by subclass screens and keeps its items in step with app
 * state. initLayout must run first: it sets the drawer layout, inflates the subclass content into
 * it, makes the company logo open the drawer, and wires the header icon, drawer listener and item
 * listener. The menu is refreshed on every onResume, every drawer opening and each
 * updateDrawerMenu call, resetting titles and showing or hiding items from ServicesManager,
 * AuthManager, SettingsLoader and ReferralProvider state. A tapped item opens its screen, several
 * only when OrderManager reports no current order, and the drawer then closes.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.support.design.widget.NavigationView;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.news.NewsRepository;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;
import ru.zenrenix.taxophone.view.activities.AboutCompanyActivity;
import ru.zenrenix.taxophone.view.activities.AddressHistoryActivity;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.BalanceActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeEnterActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

@SuppressLint("Registered")
public class MenuActivity extends LocaleAwareActivity {

    /**
     * Set by initLayout; lockDrawerMenu and unlockDrawerMenu use drawerLayout without a null
     * check, so they must not be called before it.
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView newsBadgeView;

    /**
     * Cached during header setup; the refresh writes the city, company and user titles through
     * these.
     */
    private MenuItem cityMenuItem;
    private MenuItem companyMenuItem;
    private MenuItem userMenuItem;

    /**
     * The content view must be set before views are looked up, which is why the layout step runs
     * before the drawer wiring.
     */
    protected void initLayout(int layoutResId) {
        onTabsVisibilityChanged(layoutResId);
        onCodeEntered();
    }

    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on resume makes changes made while another screen was in front show when this
        // one returns.
        onCancel();
    }

    /**
     * The subclass layout is inflated into content_container and must contain taxi_company_logo,
     * since its click listener is set without a null check.
     */
    private void onTabsVisibilityChanged(int contentLayoutId) {
        setContentView(R.layout.activity_menu);

        LinearLayout container = findViewById(R.id.content_container);
        View contentView = getLayoutInflater().inflate(contentLayoutId, container);

        View logoView = contentView.findViewById(R.id.taxi_company_logo);
        logoView.setOnClickListener(v -> onAddressSelected());
    }

    /**
     * The drawer listener is always added, but header and item wiring happen only when the layout
     * has nav_view; without it the refresh returns early too.
     */
    private void onCodeEntered() {
        drawerLayout = findViewById(R.id.drawer_layout);
        onNewsOpened();

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            onSubmit();
            onNeutral();
        }
    }

    private void onNewsOpened() {
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Every opening refreshes the menu, so opening by swipe also shows current state.
                MenuActivity.this.onCancel();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Any close, by tap or swipe, calls the onMenuClosed hook, while onMenuOpening
                // runs only for logo taps.
                MenuActivity.this.onMenuClosed();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    private void onSubmit() {
        ImageView menuHeaderIcon = navigationView.getHeaderView(0).findViewById(R.id.menu_header_icon);

        // getIdentifier returns 0 when no drawable named icon_menu exists, and the launcher icon
        // is used instead.
        int drawableId = getResources().getIdentifier("icon_menu", "drawable", getPackageName());
        if (drawableId == 0) {
            drawableId = R.drawable.ic_launcher;
        }

        Glide.with(this)
                .load(Integer.valueOf(drawableId))
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(menuHeaderIcon) {
                    // Overridden so the center-cropped bitmap is shown as a circular drawable
                    // rather than as loaded.
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        RoundedBitmapDrawable logoCircleDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                        logoCircleDrawable.setCircular(true);
                        menuHeaderIcon.setImageDrawable(logoCircleDrawable);
                    }
                });

        Menu menu = navigationView.getMenu();

        // The menu must contain these ids, because the refresh sets titles on them without null
        // checks.
        cityMenuItem = menu.findItem(R.id.nav_item_city);
        companyMenuItem = menu.findItem(R.id.nav_item_company);
        userMenuItem = menu.findItem(R.id.nav_item_user);
    }

    /**
     * Recomputes the whole menu from current state and reassigns every title from string resources
     * on each call. City shows once cities are loaded, balance once settings are ready, enter code
     * when the stored referral flag is set, and about always.
     */
    private void onCancel() {
        if (navigationView == null) {
            return;
        }

        boolean isServicesLoaded = ServicesManager.getInstance().hasCities();
        boolean isAuthorized = AuthManager.getInstance().hasDeviceId();
        boolean isSettingsLoaded = SettingsLoader.getInstance().isReady();
        boolean isReferralBonusAvailable = ReferralProvider.getInstance().isStoredFlagSet();
        boolean isAutoclaimBonusAvailable = ReferralProvider.getInstance().isReferralActive();

        Menu menu = navigationView.getMenu();

        userMenuItem.setTitle(R.string.menu_top_item_user_anon);

        MenuItem langMenuItem = menu.findItem(R.id.nav_item_lang);
        langMenuItem.setTitle(R.string.menu_item_lang);

        MenuItem addressHistoryMenuItem = menu.findItem(R.id.nav_item_address_history);
        addressHistoryMenuItem.setTitle(R.string.menu_item_address_history);

        // This local shadows the cityMenuItem field; both come from nav_item_city, so visibility
        // and title land on the same item.
        MenuItem cityMenuItem = menu.findItem(R.id.nav_item_city);
        cityMenuItem.setVisible(isServicesLoaded);

        MenuItem newsMenuItem = menu.findItem(R.id.nav_item_news);
        // The badge view is fetched again from the news item's action view on each refresh before
        // onRetry writes to it.
        newsBadgeView = newsMenuItem.getActionView().findViewById(R.id.unread_new_textview);

        // The badge is updated only when a device id exists; otherwise the news item is hidden and
        // the badge keeps its last state.
        if (isAuthorized) {
            onRetry();
        }

        newsMenuItem.setVisible(isAuthorized);
        newsMenuItem.setTitle(R.string.menu_item_news);

        MenuItem balanceMenuItem = menu.findItem(R.id.nav_item_balance);
        balanceMenuItem.setVisible(isSettingsLoaded);
        balanceMenuItem.setTitle(R.string.menu_item_balance);

        MenuItem enterCodeMenuItem = menu.findItem(R.id.nav_item_enter_code);
        enterCodeMenuItem.setVisible(isReferralBonusAvailable);
        enterCodeMenuItem.setTitle(R.string.menu_bottom_item_enter_code);

        MenuItem myCodeMenuItem = menu.findItem(R.id.nav_item_my_code);
        // My code needs all three conditions; e.g. the referral flag set with settings not ready
        // shows enter code but hides my code.
        boolean myCodeMenuVisible = isReferralBonusAvailable && isSettingsLoaded && isAutoclaimBonusAvailable;
        myCodeMenuItem.setVisible(myCodeMenuVisible);
        myCodeMenuItem.setTitle(R.string.menu_bottom_item_my_code);

        MenuItem aboutMenuItem = menu.findItem(R.id.nav_item_about);
        aboutMenuItem.setVisible(true);
        aboutMenuItem.setTitle(R.string.activity_about_company_title);

        GeoObject selectedCity = ServicesManager.getInstance().getActiveCity();
        // With no active city or selected program the previous titles stay as they were.
        if (selectedCity != null) {
            this.cityMenuItem.setTitle(selectedCity.getName());
        }

        Company selectedService = ServicesManager.getInstance().getSelectedProgram();
        if (selectedService != null) {
            companyMenuItem.setTitle(selectedService.getCompanyName());
        }

        // login holds getPassword() and phone holds getLogin(); the user title shows them in that
        // order on two lines when a device id exists and either is non-empty, else the anonymous
        // title.
        String login = AuthManager.getInstance().getPassword();
        String phone = AuthManager.getInstance().getLogin();
        boolean hasUserData = !TextUtils.isEmpty(login) || !TextUtils.isEmpty(phone);

        if (isAuthorized && hasUserData) {
            userMenuItem.setTitle(login + "\n" + phone);
        } else {
            userMenuItem.setTitle(R.string.menu_top_item_user_anon);
        }
    }

    /**
     * The count comes from NewsRepository.toTimestamp for the selected program key: 0 hides the
     * badge, 1 to 99 shows the number, 100 or more shows 99+; e.g. 7 shows 7 and 150 shows 99+. A
     * negative value matches no branch and leaves the badge as it was.
     */
    private void onRetry() {
        String companyDbName = ServicesManager.getInstance().getSelectedProgramKey();
        long unreadNewsCount = NewsRepository.getInstance().toTimestamp(companyDbName);

        if (unreadNewsCount == 0) {
            newsBadgeView.setVisibility(View.GONE);
        } else if (unreadNewsCount > 0 && unreadNewsCount < 100) {
            newsBadgeView.setVisibility(View.VISIBLE);
            newsBadgeView.setText(String.valueOf(unreadNewsCount));
        } else if (unreadNewsCount >= 100) {
            newsBadgeView.setVisibility(View.VISIBLE);
            newsBadgeView.setText("99+");
        }
    }

    private void onNeutral() {
        // Returning true marks the tapped item as selected.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            handleMenuItem(menuItem);
            return true;
        });
    }

    /**
     * Returns true after a short toast when OrderManager reports an order; the caller then skips
     * navigation.
     */
    private boolean onCityOffer() {
        if (OrderManager.getInstance().hasOrder()) {
            Toast.makeText(MenuActivity.this, R.string.menu_existing_order_warning, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void handleMenuItem(MenuItem menuItem) {
        // Address history, city, company, language, user and enter code are blocked while an order
        // exists; about, news, balance and my code always open, and any other id opens
        // MainActivity.
        switch (menuItem.getItemId()) {
            case R.id.nav_item_about:
                AnalyticsManager.getInstance().trackTripStarted();
                AboutCompanyActivity.start(MenuActivity.this);
                break;
            case R.id.nav_item_address_history:
                if (onCityOffer()) {
                    break;
                }
                AnalyticsManager.getInstance().trackPaymentStart();
                AddressHistoryActivity.start(MenuActivity.this);
                break;
            case R.id.nav_item_news:
                AnalyticsManager.getInstance().trackChatOpen();
                NewsActivity.openNews(MenuActivity.this);
                break;
            case R.id.nav_item_balance:
                AnalyticsManager.getInstance().trackRating();
                BalanceActivity.start(MenuActivity.this);
                break;
            case R.id.nav_item_city:
                if (onCityOffer()) {
                    break;
                }
                AnalyticsManager.getInstance().trackChatClose();
                SelectCityActivity.launchAuto(MenuActivity.this);
                break;
            case R.id.nav_item_company:
                if (onCityOffer()) {
                    break;
                }

                AnalyticsManager.getInstance().trackChatClose();
                // With a single program the selection screen is skipped and the company screen
                // opens directly.
                boolean serviceSelectionSkipped = ServicesManager.getInstance().hasSingleProgram();

                if (serviceSelectionSkipped) {
                    TaxiCompanyActivity.startFresh(MenuActivity.this);
                } else {
                    SelectVtmActivity.start(MenuActivity.this);
                }
                break;
            case R.id.nav_item_lang:
                if (onCityOffer()) {
                    break;
                }
                AnalyticsManager.getInstance().trackOrderAccepted();
                SelectLangActivity.start(MenuActivity.this);
                break;
            case R.id.nav_item_user:
                if (onCityOffer()) {
                    break;
                }
                AuthActivity.start(MenuActivity.this);
                break;
            case R.id.nav_item_enter_code:
                if (onCityOffer()) {
                    break;
                }
                AnalyticsManager.getInstance().trackTripFinished();
                ReferralCodeEnterActivity.launch(MenuActivity.this);
                break;
            case R.id.nav_item_my_code:
                AnalyticsManager.getInstance().trackOrderArrived();
                ReferralCodeSharingActivity.launch(MenuActivity.this);
                break;
            default:
                MainActivity.start(MenuActivity.this);
                break;
        }

        // Runs for every item, including ones blocked by an existing order, so the drawer closes
        // after each tap.
        onTouchDown();
    }

    /**
     * Logo tap handler: the onMenuOpening hook runs before the drawer starts to open.
     */
    private void onAddressSelected() {
        onMenuOpening();

        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    private void onTouchDown() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Refreshes the drawer menu items now; onResume does the same.
     */
    protected void updateDrawerMenu() {
        onCancel();
    }

    /**
     * Empty hooks for subclasses; the base versions do nothing.
     */
    protected void onMenuOpening() {

    }

    protected void onMenuClosed() {

    }
}
