/*
 * Provides a configurable top bar with back buttons, a title, a preliminary-cost view and a themed
 * background. Setters only store values; onWindowAttached applies them all at once, and does so
 * only while isViewAttached() is true. Callers therefore set the flags and text first, then attach
 * or call onWindowAttached. The chosen height type drives both the root container's layout height
 * and this view's own measured height. Click and cost-visibility setters act on the child views
 * immediately.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;
import ru.zenrenix.taxophone.view.view.model.TextScale;

public class TopBarView extends ViewContainer {

    private View rootContainer;
    private View backgroundView;
    private View backButton;
    private View flippedBackButton;
    private TextView titleView;
    private MenuPreliminaryCostView costView;

    private String title;
    private ColorTheme backgroundType;
    private int titleGravity = Gravity.CENTER;
    private boolean showTitle;
    private boolean backButtonVisible;
    private boolean flippedBackButtonVisible;
    private TextScale topBarHeightType;

    public TopBarView(Context context) {
        super(context);
        initViews();
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TopBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public TopBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflating without attaching and then calling addView gives the same tree as attaching
        // directly. The two lookups made on this view find children of the added root.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar, this, false);
        addView(rootView);
        rootContainer = findViewById(R.id.top_bar_view_root_container);
        backButton = rootView.findViewById(R.id.top_bar_back_button_image_view);
        flippedBackButton = rootView.findViewById(R.id.top_bar_back_button_flipped_image_view);
        titleView = (TextView) rootView.findViewById(R.id.top_bar_title_text_view);
        costView = (MenuPreliminaryCostView) rootView.findViewById(R.id.top_bar_cost);
        backgroundView = findViewById(R.id.top_bar_background_view);
    }

    /**
     * Stored only; the buttons change on the next onWindowAttached.
     */
    public void setBackButtonFlags(boolean backButtonVisible, boolean flippedBackButtonVisible) {
        this.backButtonVisible = backButtonVisible;
        this.flippedBackButtonVisible = flippedBackButtonVisible;
    }

    public void configureTitle() {
        // Type 1 is uniform auto-sizing, so a long title shrinks to fit one line. If it still does
        // not fit, it is cut with an ellipsis at the end. This applies immediately, unlike the
        // other setters.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, 1);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void onWindowAttached() {
        if (!isViewAttached()) {
            return;
        }

        // At most one back button shows. Visible with flipped false shows the plain one, both true
        // shows the flipped one, and backButtonVisible false hides both whatever the flipped flag
        // says.
        backButton.setVisibility(backButtonVisible && !flippedBackButtonVisible ? View.VISIBLE : View.GONE);
        flippedBackButton.setVisibility(backButtonVisible && flippedBackButtonVisible ? View.VISIBLE : View.GONE);
        titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        titleView.setText(title);
        titleView.setGravity(titleGravity);
        // The embedded cost view is refreshed together with the bar.
        costView.onWindowAttached();

        // A null theme, or a theme without a case here, leaves the background and title colour as
        // they were.
        if (backgroundType != null) {
            switch (backgroundType) {
                case ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.accent, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    break;
                case SECONDARY_ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_accent_color, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    break;
                case DARK_TRANSPARENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.transparent, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    break;
                default:
                    break;
            }
        }

        // The root container's layout height is set to the matching header dimension, rounded to
        // whole pixels. requestLayout makes the new height take effect.
        if (topBarHeightType != null && rootContainer != null) {
            float resultHeight = 0;
            switch (topBarHeightType) {
                case NORMAL:
                    resultHeight = getResources().getDimension(R.dimen.header_view_height);
                    break;
                case INCREASED:
                    resultHeight = getResources().getDimension(R.dimen.header_view_height_increased);
                    break;
            }
            rootContainer.getLayoutParams().height = Math.round(resultHeight);
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The view itself measures to the header height that matches the height type.
        if (topBarHeightType != null) {
            // Normal uses the normal header height; any other type uses the increased height
            float resultHeight = topBarHeightType.equals(TextScale.NORMAL)
                    ? getResources().getDimension(R.dimen.header_view_height)
                    : getResources().getDimension(R.dimen.header_view_height_increased);
            // The width from the normal measurement is kept and only the height is replaced. For
            // example, a dimension of 56.4 px becomes 56.
            setMeasuredDimension(getMeasuredWidth(), Math.round(resultHeight));
        }
    }

    public void setBackgroundType(ColorTheme backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * One listener serves both the whole bar and the cost view, so a tap on either reaches the
     * same handler. It is set immediately, and rootContainer must already be found by initViews.
     */
    public void setClickListener(View.OnClickListener listener) {
        rootContainer.setOnClickListener(listener);
        costView.setClickListener(listener);
    }

    /**
     * Applied directly to the cost view; onWindowAttached does not change this visibility.
     */
    public void setCostViewVisibility(int visibility) {
        costView.setVisibility(visibility);
    }

    /**
     * This setter and the ones below only store the value until the next onWindowAttached.
     */
    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.showTitle = shouldShowTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleGravity(int gravity) {
        this.titleGravity = gravity;
    }

    public void setTopBarHeightType(TextScale topBarHeightType) {
        this.topBarHeightType = topBarHeightType;
    }
}
