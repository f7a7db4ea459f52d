/*
 * Shows one news item chosen by the id and key that NewsRepository holds as its current session.
 * The item is read on an io thread and shown on the main thread; the title and text go into the
 * views and the formatted date goes to the listener. An unread item is then marked read, and a
 * failed load is logged and reported through onCodeEntered. Subscriptions are collected so
 * onDestroy can cancel any that are still running.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.news.NewsRepository;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class NewsDetailFragment extends BaseFragment {

    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Both are read from the repository session in onCreate, so the session must be set before
     * this fragment is created, as the news list's click handler does.
     */
    private Long newsId;

    private String newsKey;

    private TextView titleView;

    private TextView textView;

    private NewsDetailListener listener;

    private void loadNews() {
        // The views are bound before loadNews runs, so the success callback can write to them.
        Subscription newsSubscriber = NewsRepository.getInstance()
                .getItem(newsId, newsKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(newsItem -> {
                    titleView.setText(newsItem.getTitle());
                    textView.setText(newsItem.getText());
                    listener.onTitleLoaded(newsItem.getDateText(getContext()));
                    markNewsRead(newsItem);
                }, throwable -> {
                    AppLogger.getInstance().logError(throwable);
                    // Any load error is logged and then reported to the listener through this
                    // callback.
                    listener.onCodeEntered();
                });

        subscriptions.add(newsSubscriber);
    }

    private void markNewsRead(NewsItem news) {
        // Items that are already read are left alone. Otherwise the item is flagged, then removed
        // from the repository, and the key stored under its link is cleared.
        if (!news.isRead()) {
            news.setRead(true);
            NewsRepository.getInstance().removeItem(news);
            NewsRepository.getInstance().clearKey(news.getLink());
        }
    }

    public void setListener(NewsDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newsId = NewsRepository.getInstance().getSessionId();
        newsKey = NewsRepository.getInstance().getSessionKey();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_detail, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        // clear unsubscribes every pending load but leaves the composite usable.
        subscriptions.clear();

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.news_detail_title);
        textView = view.findViewById(R.id.news_detail_text);
        loadNews();
    }

    public interface NewsDetailListener {

        void onTitleLoaded(String date);

        void onCodeEntered();
    }
}
