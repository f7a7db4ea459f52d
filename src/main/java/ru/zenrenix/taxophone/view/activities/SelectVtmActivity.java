/*
 * Lists the companies available for the current city, or every company when no current city is
 * set, and hands the user's pick on to TaxiCompanyActivity. The static starters set or clear the
 * city-required flag in ServicesManager before launching, and that flag later decides where the
 * back button leads. onCreate sets up the top bar, creates the adapter and recycler, and only then
 * loads the list into the adapter.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.adapters.CompanyAdapter;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

public class SelectVtmActivity extends SimpleBaseActivity {

    private CompanyAdapter adapter;
    /**
     * Starts empty and is replaced in onSubmit; it must be the same list the adapter shows,
     * because click positions index into it.
     */
    private List<Company> vtms = Collections.emptyList();

    /**
     * Clears the city-required flag and copies the active city into the current city, so the list
     * is filtered by the active city.
     */
    public static void startRestoringCity(Context context) {
        ServicesManager.getInstance().setCityRequired(false);
        GeoObject city = ServicesManager.getInstance().getActiveCity();
        ServicesManager.getInstance().setCurrentCity(city);
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    /**
     * Clears the flag but leaves the current city as it is.
     */
    public static void startResetFlag(Context context) {
        ServicesManager.getInstance().setCityRequired(false);
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    /**
     * Sets the flag, so pressing back returns to city selection.
     */
    public static void startSetFlag(Context context) {
        ServicesManager.getInstance().setCityRequired(true);
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    /**
     * Leaves both the flag and the current city untouched.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    private void onCodeEntered() {
        TopBarView topBarView = (TopBarView) findViewById(R.id.top_bar_view);
        topBarView.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
        topBarView.setBackButtonFlags(true, false);
        topBarView.setShouldShowTitle(false);
        topBarView.setClickListener(v -> onBackPressed());
    }

    private void onNewsOpened() {
        adapter = new CompanyAdapter(this);
        // Marks the tapped company as the current program and sets the refresh flag;
        // TaxiCompanyActivity reads that flag to show this company along with its select button.
        adapter.setClickListener(position -> {
            ServicesManager.getInstance().setCurrentProgram(vtms.get(position));
            ServicesManager.getInstance().setNeedsRefresh(true);
            TaxiCompanyActivity.startResumed(SelectVtmActivity.this);
            finish();
        });
        RecyclerView recycler = (RecyclerView) findViewById(R.id.select_vtm_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
    }

    private void onSubmit() {
        GeoObject city = ServicesManager.getInstance().getCurrentCity();
        // A null city falls back to the full program list instead of a filtered one.
        vtms = city != null ? ServicesManager.getInstance().getProgramsForCity(city)
                : ServicesManager.getInstance().getAllPrograms();
        adapter.setCompanies(vtms);
    }

    @Override
    public void onBackPressed() {
        // When a city is required, the back press opens city selection and finishes this screen;
        // super.onBackPressed still runs afterwards.
        if (ServicesManager.getInstance().isCityRequired()) {
            SelectCityActivity.launch(this);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);
        // The adapter must already exist here, because onSubmit passes the companies straight to
        // it.
        onCodeEntered();
        onNewsOpened();
        onSubmit();
    }
}
