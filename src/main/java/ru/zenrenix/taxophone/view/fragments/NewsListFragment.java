/*
 * Lists the news for the currently selected program and opens an item by storing its id and link
 * as the repository session before telling the listener. The list loads once the view is created,
 * and again on every emission from the repository's update stream, which is subscribed in
 * onCreate. All loads run on an io thread with results handled on the main thread, and onDestroy
 * cancels every subscription.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.news.NewsRepository;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.view.adapters.NewsAdapter;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class NewsListFragment extends BaseFragment {

    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Holds the last non-empty result, so that click positions from the adapter can be mapped back
     * to items.
     */
    private List<NewsItem> newsItems = new ArrayList<>();

    private TextView emptyView;

    private RecyclerView recyclerView;

    private NewsAdapter adapter;

    private NewsListListener listener;

    private void setupRecycler() {
        setEmptyText();
        adapter = new NewsAdapter(getContext());
        adapter.setClickListener(position -> {
            // The position indexes newsItems, which is replaced in step with the adapter's items
            // in loadNews.
            Long id = newsItems.get(position).getId();
            String link = newsItems.get(position).getLink();
            // The session must be stored before onNewsOpened, because the detail fragment reads it
            // when it is created.
            NewsRepository.getInstance().setSession(id, link);
            listener.onNewsOpened();
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void loadNews() {
        // The program key is read again on each load, so a reload after an update picks up any
        // newly selected program.
        String programKey = ServicesManager.getInstance().getSelectedProgramKey();
        Subscription newsSubscriber = NewsRepository.getInstance()
                .getItems(programKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(newsItems -> {
                    // On an empty result only the views are switched. The previous items stay in
                    // newsItems and the adapter but are hidden.
                    if (newsItems.size() > 0) {
                        this.newsItems = newsItems;
                        this.adapter.setItems(newsItems);
                        this.recyclerView.setVisibility(View.VISIBLE);
                        this.emptyView.setVisibility(View.GONE);
                    } else {
                        this.recyclerView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }, throwable -> {
                    // Errors are only logged, so the views keep whatever state they had.
                    AppLogger.getInstance().logError(throwable);
                });

        subscriptions.add(newsSubscriber);
    }

    public void setEmptyText() {
        if (emptyView != null) {
            emptyView.setText(R.string.fragment_news_list_empty_msg);
        }
    }

    public void setListener(NewsListListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every update emission triggers a full reload. An emission that arrives before the view
        // is created would reach loadNews while the view fields are still null.
        Subscription updatesSubscriber = NewsRepository.getInstance()
                .getUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updates -> {
                    loadNews();
                }, throwable -> {
                    AppLogger.getInstance().logError(throwable);
                });

        subscriptions.add(updatesSubscriber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        subscriptions.clear();

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.news_list_empty);
        recyclerView = view.findViewById(R.id.news_list_recycler);
        // The adapter is set up before the first load so that setItems has a target.
        setupRecycler();

        loadNews();
    }

    public interface NewsListListener {

        void onNewsOpened();
    }
}
