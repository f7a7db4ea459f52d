/*
 * Lets the user pick a city from a list, or take the city that contains their current location.
 * launchManual and launchAuto set ServicesManager's switch-allowed flag, and onRetry reads it to
 * decide whether the top bar gets a working back button. Selecting a city stores it as the current
 * city and then branches. If the city is ambiguous, SelectVtmActivity opens. Otherwise the city
 * and a single program are selected, sync is refreshed and InitialActivity starts. The activity
 * finishes in both branches.
 */
package ru.zenrenix.taxophone.view.activities;

import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.location.support.LocationCallbackWrapper;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.geo.GeoUtils;
import ru.zenrenix.taxophone.view.adapters.CityAdapter;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

public class SelectCityActivity extends SimpleBaseActivity {

    /*package */TextView currentLocationTitle;
    /*package */TextView locationText;
    /*package */TextView manualSelectionTitle;
    /*package */TopBarView topBar;
    private CityAdapter adapter;
    /**
     * The list shown by the adapter, and the adapter's click positions index into it, so both must
     * be set together.
     */
    private List<GeoObject> cities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);
        currentLocationTitle = findViewById(R.id.select_city_activity_current_location_title);
        manualSelectionTitle = findViewById(R.id.select_city_activity_manual_selection_title);
        onNewsOpened();
        onSubmit();
        onRetry();
        onNeutral();
        onCityOffer();
        // Must run after onCityOffer, which creates the adapter that this step fills.
        onAddressSelected();
    }

    public static void launchManual(Context context) {
        // With the flag false, onRetry hides the back button and sets no click listener on the
        // bar.
        ServicesManager.getInstance().setSwitchAllowed(false);
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    public static void launchAuto(Context context) {
        ServicesManager.getInstance().setSwitchAllowed(true);
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    /**
     * Leaves the switch-allowed flag as the last launch set it.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    private void onCodeEntered() {
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_select_city_title));
            topBar.onWindowAttached();
        }
    }

    private void onNewsOpened() {
        if (currentLocationTitle != null) {
            currentLocationTitle.setText(R.string.activity_select_city_location_title);
        }
    }

    private void onSubmit() {
        if (manualSelectionTitle != null) {
            manualSelectionTitle.setText(R.string.activity_select_city_list_title);
        }
    }

    private void onCancel() {
        if (locationText != null) {
            locationText.setText(R.string.activity_select_city_location_default);
        }
    }

    private void onRetry() {
        topBar = findViewById(R.id.top_bar_view);
        topBar.setBackgroundType(ColorTheme.ACCENT);
        topBar.setShouldShowTitle(true);
        topBar.setTitleGravity(Gravity.START);
        onCodeEntered();
        // Read once here, so a later change to the flag does not affect a screen that is already
        // open.
        if (ServicesManager.getInstance().isSwitchAllowed()) {
            topBar.setBackButtonFlags(true, false);
            topBar.setClickListener(view -> onBackPressed());
        } else {
            topBar.setBackButtonFlags(false, false);
        }

    }

    private void onNeutral() {
        // Assigned before onCancel so the default text is shown while the location request is
        // pending.
        locationText = findViewById(R.id.select_city_activity_location);
        onCancel();
        requestSingleLocation(new LocationCallbackWrapper(new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Location location = locationResult.getLastLocation();
                // Offer the city whose area contains the current location
                for (GeoObject city : ServicesManager.getInstance().getAvailableCities(false)) {
                    // The loop does not stop at the first match, so when several zones contain the
                    // point, the last matching city sets the text and click target.
                    if (GeoUtils.isInZone(location.getLatitude(),
                                   location.getLongitude(),
                                   city.getType(),
                                   city.getDetails())) {
                        locationText.setText(city.getName());
                        // The text colour is only ever set to accent here and never set back for a
                        // non-favourite match.
                        if (city.isFavorite()) {
                            locationText.setTextColor(ContextCompat.getColor(SelectCityActivity.this,
                                    R.color.accent));
                        }
                        // Tapping the detected city selects it just as a tap on a list row does.
                        locationText.setOnClickListener(view -> selectCity(city));
                    }
                }

            }
        }), false);
    }

    private void onCityOffer() {
        adapter = new CityAdapter(this);
        adapter.setClickListener(position -> {
            // The adapter position indexes the list stored in onAddressSelected.
            GeoObject city = cities.get(position);
            selectCity(city);
        });
        RecyclerView cityRecycler = findViewById(R.id.select_city_recycler);
        cityRecycler.setLayoutManager(new LinearLayoutManager(this));
        cityRecycler.setAdapter(adapter);
    }

    private void onAddressSelected() {
        cities = ServicesManager.getInstance().getAvailableCities(true);
        adapter.setCities(cities);
    }

    private void selectCity(GeoObject city) {
        ServicesManager.getInstance().setCurrentCity(city);
        // Checked after setCurrentCity, so the result reflects the city just chosen.
        if (ServicesManager.getInstance().hasAmbiguousCity()) {
            SelectVtmActivity.startSetFlag(this);
        } else {
            ServicesManager.getInstance().selectCity(city);
            ServicesManager.getInstance().selectSingleProgram();
            DataSyncManager.getInstance().refresh();
            InitialActivity.start(this);
        }
        // Runs in both branches, so this screen never stays on the back stack after a choice.
        finish();
    }

}
