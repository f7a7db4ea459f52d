/*
 * Shows the app languages in a list and applies the one tapped. The list loads asynchronously from
 * LanguageManager on an IO thread and arrives on the main thread, where it is stored and handed to
 * the adapter. Tapping a row sets that language, opens MainActivity and closes this screen. The
 * load subscription lives in a composite that is cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.language.LanguageManager;
import ru.zenrenix.taxophone.provider.language.model.Language;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.adapters.LanguageAdapter;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SelectLangActivity extends SimpleBaseActivity {

    /**
     * Holds the load subscription so that onDestroy can unsubscribe it and no result reaches a
     * destroyed screen.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private LanguageAdapter adapter;
    /**
     * The same list the adapter shows, so a clicked row position indexes it directly. It stays
     * null until loading succeeds.
     */
    private List<Language> languages;

    private TopBarView topBar;

    public static void start(Context context) {
        Intent intent = new Intent(context, SelectLangActivity.class);
        context.startActivity(intent);
    }

    private void initTopBar() {
        topBar = (TopBarView) findViewById(R.id.top_bar_view);

        topBar.setClickListener(v -> onBackPressed());
        topBar.setBackButtonFlags(true, false);
        topBar.setShouldShowTitle(true);

        updateTitle();

        topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
    }

    private void updateTitle() {
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_select_lang_title));
            // Called after setTitle so the bar redraws with the new title.
            topBar.onWindowAttached();
        }
    }

    private void initLanguageList() {
        adapter = new LanguageAdapter(this);
        adapter.setClickListener(position -> {
            // The position comes from the adapter, which holds this same list.
            LanguageManager.getInstance().setLanguage(languages.get(position));
            MainActivity.start(this);
            finish();
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.select_lang_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter(adapter);
    }

    private void loadLanguages() {
        Subscription subscription = LanguageManager.getInstance().observeLanguages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(qrLanguages -> {
                    languages = qrLanguages;

                    adapter.setLanguages(languages);
                }, throwable -> {
                    // Errors are only logged; no languages reach the adapter and the list stays
                    // empty.
                    AppLogger.getInstance().logError(throwable);
                });

        subscriptions.add(subscription);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lang);

        initTopBar();
        initLanguageList();
        loadLanguages();
    }

    @Override
    protected void onDestroy() {
        subscriptions.clear();
        super.onDestroy();
    }
}
