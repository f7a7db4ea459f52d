/*
 * Lists the saved addresses that AddressCache reports as valid and lets the user pick or delete
 * them. onCreate wires the top bar and adapter before loading. With no device id, an empty result
 * or an error, the load falls back to the empty message. Tapping an address stores it as selected
 * in AddressCache and opens AddressHistoryDialog; the dialog then calls onAccept or onArrive,
 * which update OrderManager and close the screen. A second listener deletes an address from both
 * the cache and the shown list.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.addresses.AddressCache;
import ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.adapters.AddressHistoryAdapter;
import ru.zenrenix.taxophone.view.adapter.BaseClickAdapter;
import ru.zenrenix.taxophone.view.adapter.ItemClickAdapter;
import ru.zenrenix.taxophone.view.dialogs.AddressHistoryDialog;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AddressHistoryActivity extends SimpleBaseActivity
  implements AddressHistoryDialog.AddressHistoryListener {

  /**
   * Cleared in onDestroy so that the load callback is unsubscribed when the activity is destroyed.
   */
  private CompositeSubscription subscriptions3 = new CompositeSubscription();

  private TopBarView topBar;
  private RecyclerView recyclerView;
  private AddressHistoryAdapter historyAdapter;

  private TextView emptyView;
  private ProgressBar progressBar;
  /**
   * Set only when a load returns a non-empty result; both click handlers index into it by adapter
   * position.
   */
  private List<HistoryAddress> addresses;

  public static void start(Context context) {
    context.startActivity(new Intent(context, AddressHistoryActivity.class));
  }

  private void onCodeEntered() {
    if (topBar != null) {
      topBar.setTitle(getString(R.string.activity_address_history_title));
      topBar.onWindowAttached();
    }
  }

  private void onNewsOpened() {
    if (emptyView != null){
      emptyView.setText(R.string.activity_address_history_empty_msg);
    }
  }

  private void onSubmit() {
    topBar.setClickListener(v-> onBackPressed());
    topBar.setBackButtonFlags(true, false);
    topBar.setShouldShowTitle(true);
    onCodeEntered();
    topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
  }

  private void onCancel() {
    recyclerView = findViewById(R.id.address_history_recycler);
    historyAdapter = new AddressHistoryAdapter();
    // Both listener interfaces have one int method, so the casts choose which setClickListener
    // overload each lambda binds to: the tap listener goes to BaseClickAdapter and the delete
    // listener to ItemClickAdapter.
    historyAdapter.setClickListener((BaseClickAdapter.ClickListener) i -> {
      AddressCache.getInstance().setSelectedAddress(addresses.get(i));
      final AddressHistoryDialog dialog = new AddressHistoryDialog();
      dialog.setListener(this);
      dialog.show(getSupportFragmentManager(), "ADDRESS_HISTORY_DIALOG_TAG");
    });

    historyAdapter.setClickListener((ItemClickAdapter.ItemClickListener) position -> {
      // The cache entry is deleted first, then remove(int) drops the entry at that position and
      // the list is sent to the adapter again. Deleting the last entry switches to the empty
      // message.
      AddressCache.getInstance().deleteAddress(addresses.get(position));
      addresses.remove(position);
      historyAdapter.setItems(addresses);
      if (addresses.size() == 0){
        onNeutral();
      }
    });

    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(historyAdapter);
  }

  private void onRetry() {
    // Without a device id no request is made and the empty state is shown directly.
    if (!AuthManager.getInstance().hasDeviceId()) {
      onNeutral();
      return;
    }
    Subscription subscription = AddressCache.getInstance()
        .getValidAddresses()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            result -> {
              // An empty result is handled like an error, by showing the empty view rather than an
              // empty list.
              if (result.size() > 0) {
                this.addresses = result;
                historyAdapter.setItems(result);
                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
              } else {
                onNeutral();
              }
            },
            error -> {
              AppLogger.getInstance().logError(error);
              onNeutral();
            }
        );
    subscriptions3.add(subscription);
  }

  private void onNeutral() {
    progressBar.setVisibility(View.GONE);
    recyclerView.setVisibility(View.GONE);
    emptyView.setVisibility(View.VISIBLE);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_address_history);
    topBar = findViewById(R.id.top_bar_view);
    emptyView = findViewById(R.id.address_history_empty);
    progressBar = findViewById(R.id.address_history_progress);

    // onSubmit needs topBar, and the load callbacks need emptyView, progressBar and the adapter
    // from onCancel, so these calls come after the findViewById lookups.
    onSubmit();
    onCancel();
    onRetry();
    onNewsOpened();
  }

  @Override public void onAccept(AddressItem address) {
    // The chosen address becomes the departure, AddressCache is given the DEPARTURE stage, and the
    // arrival is cleared.
    OrderManager.getInstance().setDeparture(address);
    AddressCache.getInstance().setListener(RoutePointStage.DEPARTURE);
    OrderManager.getInstance().setArrival(null);
    finish();
  }

  @Override public void onArrive(AddressItem address) {
    // The dialog has already put the address last in the route; the arrival field is cleared.
    AddressCache.getInstance().setListener(RoutePointStage.ARRIVAL);
    OrderManager.getInstance().setArrival(null);
    finish();
  }

  @Override protected void onDestroy() {
    subscriptions3.clear();
    super.onDestroy();
  }
}
