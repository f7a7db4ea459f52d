/*
 * Shows news in one container, switching between a list fragment and a detail fragment. The static
 * entry points set the repository's loading flag: opening from a push sets it and goes straight to
 * the detail page, while a normal open clears it and shows the list. While that flag is set, back
 * finishes the activity instead of returning to the list. The top bar title comes from the title
 * field, but the list page always uses a fixed string.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.news.NewsRepository;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.fragments.NewsDetailFragment;
import ru.zenrenix.taxophone.view.fragments.NewsListFragment;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

public class NewsActivity extends SimpleBaseActivity implements NewsDetailFragment.NewsDetailListener, NewsListFragment.NewsListListener {
    private String title;
    private NewsPage currentPage = NewsPage.ListNews;
    private TopBarView topBar;
    private NewsDetailFragment newsDetailFragment;
    private NewsListFragment newsListFragment;

    public static void openNews(Context context) {
        NewsRepository.getInstance().setLoading(false);
        context.startActivity(new Intent(context, NewsActivity.class));
    }

    public static void openNewsFromPush(Context context) {
        NewsRepository.getInstance().setLoading(true);
        context.startActivity(new Intent(context, NewsActivity.class));
    }

    /**
     * On the list page, the fixed string replaces whatever title was reported, so only the detail
     * page shows a loaded title.
     */
    private void onSubmit() {
        if (this.topBar != null) {
            if (this.currentPage.equals(NewsPage.ListNews)) {
                this.title = this.getString(R.string.activity_news_title);
            }

            this.topBar.setTitle(this.title);
            this.topBar.onWindowAttached();
        }
    }

    /**
     * Finds and styles the top bar. It must run before any title update, which skips the bar while
     * it is null.
     */
    private void onCancel() {
        this.topBar = (TopBarView) this.findViewById(R.id.top_bar_view);
        this.topBar.setClickListener(view -> onBackPressed());
        this.topBar.setBackButtonFlags(true, false);
        this.topBar.setShouldShowTitle(true);
        this.topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
    }

    /**
     * Switches to the list page, resets the title and replaces the container with a new list
     * fragment.
     */
    private void onRetry() {
        this.currentPage = NewsPage.ListNews;
        this.onTitleLoaded(this.getString(R.string.activity_news_title));
        this.newsListFragment = new NewsListFragment();
        this.newsListFragment.setListener(this);
        this.replaceFragment(R.id.news_fragment_container, this.newsListFragment);
    }

    /**
     * Switches to the detail page with a new fragment; its title arrives later through
     * onTitleLoaded.
     */
    private void onNeutral() {
        this.currentPage = NewsPage.NewsDetail;
        this.newsDetailFragment = new NewsDetailFragment();
        this.newsDetailFragment.setListener(this);
        this.replaceFragment(R.id.news_fragment_container, this.newsDetailFragment);
    }

    @Override
    public void onTitleLoaded(String title) {
        this.title = title;
        this.onSubmit();
    }

    @Override
    public void onCodeEntered() {
        this.onRetry();
    }

    @Override
    public void onNewsOpened() {
        this.onNeutral();
    }

    @Override
    public void onBackPressed() {
        // Back from a visible detail page returns to the list, unless the activity was opened from
        // a push.
        if (this.newsDetailFragment != null && this.newsDetailFragment.isAdded() && !NewsRepository.getInstance().isLoading()) {
            this.onRetry();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_news);
        this.onCancel();
        // The repository flag set by the entry point decides whether the first page is the detail
        // or the list.
        if (NewsRepository.getInstance().isLoading()) {
            this.onNeutral();
        } else {
            this.onRetry();
        }
    }

    private enum NewsPage {
        ListNews,
        NewsDetail
    }
}
