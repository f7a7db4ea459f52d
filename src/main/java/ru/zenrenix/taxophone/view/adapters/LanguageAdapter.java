/*
 * Lists app languages in a RecyclerView and decides for each row whether it is clickable. Each
 * holder checks once, when created, whether the system language is unsupported. If it is, rows are
 * bound in selectable mode, where only languages that are neither DEFAULT nor SYSTEM get a click
 * listener. Otherwise rows are bound in current mode, where every language except the current one
 * does. Row titles come from getLanguageTitle.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.language.LanguageManager;
import ru.zenrenix.taxophone.provider.language.model.Language;
import ru.zenrenix.taxophone.provider.language.model.Language.LanguageType;
import ru.zenrenix.taxophone.view.adapter.BaseClickAdapter;

public class LanguageAdapter extends BaseClickAdapter {

    private Context context;
    private List<Language> languages = new ArrayList<>();

    public LanguageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Builds the title from the locale's name in its own language. SYSTEM replaces it with a fixed
     * string, and DEFAULT wraps it in a format string. The first character is then upper-cased
     * with the default locale.
     */
    private String getLanguageTitle(Language language) {
        Locale locale = new Locale(language.getCode());
        String title = locale.getDisplayName(locale);

        switch (language.getType()) {
            case SYSTEM:
                title = context.getString(R.string.provider_locale_system_lang);
                break;
            case DEFAULT:
                title = context.getString(R.string.provider_locale_default_lang, title);
                break;
            default:
                break;
        }

        // Example: code "ru" gives "русский" from getDisplayName, which is returned as "Русский".
        return title.substring(0, 1).toUpperCase() + title.substring(1);
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLanguageViewHolder(parent, viewType);
    }

    public LanguageViewHolder createLanguageViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lang, parent, false);
        return new LanguageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLanguageViewHolder((LanguageViewHolder) holder, position);
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
        notifyDataSetChanged();
    }

    public void bindLanguageViewHolder(LanguageViewHolder holder, int position) {
        holder.bind(languages.get(position), position);
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private TextView titleView;
        /**
         * Read from LanguageManager once in the constructor, so a change while the holder exists
         * is seen only by holders created later.
         */
        private boolean selectionEnabled;

        LanguageViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView.findViewById(R.id.item_lang_view);
            titleView = (TextView) itemView.findViewById(R.id.item_lang_title);
            selectionEnabled = LanguageManager.getInstance().isSystemLanguageUnsupported();
        }

        void bind(Language language, int position) {
            String title = getLanguageTitle(language);

            titleView.setText(title);

            if (selectionEnabled) {
                bindSelectable(language, position);
            } else {
                bindCurrent(language, position);
            }
        }

        /**
         * DEFAULT rows get the accent color and SYSTEM rows the secondary color. All other rows
         * get the primary color and become clickable.
         */
        private void bindSelectable(Language language, int position) {
            LanguageType languageType = language.getType();

            if (languageType.equals(LanguageType.DEFAULT)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
            }

            if (languageType.equals(LanguageType.SYSTEM)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            }

            // Neither default nor system rows reach bindClickListener, so any listener a recycled
            // view kept from an earlier row is cleared.
            boolean defaultOrSystem = languageType.equals(LanguageType.DEFAULT) || languageType.equals(LanguageType.SYSTEM);

            if (!defaultOrSystem) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                bindClickListener(container, position);
            } else {
                container.setOnClickListener(null);
            }
        }

        /**
         * The current language gets the accent color and no click listener, so only other
         * languages can be picked. Every other row gets the primary color and a click listener.
         */
        private void bindCurrent(Language language, int position) {
            boolean isCurrentLanguage = LanguageManager.getInstance().isCurrentLanguage(language);

            if (isCurrentLanguage) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                // Holders are recycled, so a row that was clickable for another language would
                // otherwise keep its listener.
                container.setOnClickListener(null);
            } else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                bindClickListener(container, position);
            }
        }
    }
}
