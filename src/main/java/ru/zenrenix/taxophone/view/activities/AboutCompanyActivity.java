/*
 * Shows the company info screen with a location switch, a push switch and two links. The push
 * switch is filled from PushProvider and writes each toggle back to it. The location switch only
 * mirrors whether either location permission is granted; while the screen is resumed, toggling it
 * opens this app's system settings page. The personal-data link opens a mail app addressed to the
 * selected company's email, and the privacy link opens PrivacyPolicyActivity.
 */
package ru.zenrenix.taxophone.view.activities;

import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.about.AboutManager;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

public class AboutCompanyActivity extends SimpleBaseActivity{

  private SwitchCompat gpsSwitch;
  private SwitchCompat pushSwitch;

  public static void start(Context context) {
    context.startActivity(new Intent(context, AboutCompanyActivity.class));
  }

  /**
   * Replaces the location switch's listener. With enabled false the new listener ignores changes,
   * so setChecked calls made while paused open no settings page.
   */
  private void onPrivacyChecked(boolean enabled) {
    gpsSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
      if (enabled){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme with this app's package name points the settings page at this app's
        // own details.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
      }
    });
  }

  private void onCodeEntered() {
    // The value is set before the listener is attached, so filling in the switch does not write
    // the same value back to PushProvider.
    pushSwitch.setChecked(PushProvider.getInstance().areNotificationsAvailable());
    pushSwitch.setOnCheckedChangeListener((compoundButton, check) -> PushProvider.getInstance().setPushNotificationsAvailable(check));
  }

  private void onNewsOpened() {
    // Either permission counts: the switch is on if fine or coarse location is granted.
    int fineGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
    int coarseGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    gpsSwitch.setChecked(fineGranted == PackageManager.PERMISSION_GRANTED ||
        coarseGranted == PackageManager.PERMISSION_GRANTED);
  }

  private void onSubmit() {
    TopBarView topBar = findViewById(R.id.top_bar_view);
    topBar.setShouldShowTitle(true);
    topBar.setBackButtonFlags(true, false);
    topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
    topBar.setTitle(getString(R.string.activity_about_company_title));
    topBar.setClickListener(v -> onBackPressed());
  }

  private void onCancel() {
    // The address comes from the about data of the currently selected program; "mailto:" plus that
    // address lets any mail app handle the intent.
    Company selectedProgram = ServicesManager.getInstance().getSelectedProgram();
    String email = AboutManager.getInstance().getAboutFor(selectedProgram).getItem().getEmail();
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email)));
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about_company);

    ((TextView) findViewById(R.id.privacy_content)).setOnClickListener((v) -> {
      PrivacyPolicyActivity.launch(this);
    });

    ((TextView) findViewById(R.id.personal_data_request)).setOnClickListener((v) ->{
      onCancel();
    });

    gpsSwitch = findViewById(R.id.gps_request_switcher);
    pushSwitch = findViewById(R.id.push_request_switcher);

    onSubmit();
    onCodeEntered();
  }

  @Override protected void onPause() {
    super.onPause();
    onPrivacyChecked(false);
  }

  @Override protected void onResume() {
    super.onResume();
    // The switch is synced before the settings listener is attached, so this programmatic
    // setChecked does not itself launch the settings page.
    onNewsOpened();
    onPrivacyChecked(true);
  }
}
