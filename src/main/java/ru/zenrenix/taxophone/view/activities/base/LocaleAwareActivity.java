/*
 * Passes the base context through LanguageManager.wrapContext, records the saved language code in
 * onCreate, and on each resume recreates the activity if the saved code has changed since, so the
 * wrap runs again with the new code.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.taxophone.provider.language.LanguageManager;

@SuppressLint("Registered")
class LocaleAwareActivity extends ReferralLinkActivity {

    /**
     * Текущий выбранный язык программы для отслеживания его изменения.
     */
    private String appliedLanguage;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.getInstance().wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appliedLanguage = LanguageManager.getInstance().getSavedLanguageCode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null code recorded in onCreate turns the check off for the life of this instance.
        if (appliedLanguage == null) {
            return;
        }

        String currentLanguage = LanguageManager.getInstance().getSavedLanguageCode(this);

        // E.g. created with ru, resumed after en was saved: the codes differ, recreate runs, and
        // the new instance is wrapped and records en.
        if (!appliedLanguage.equals(currentLanguage)) {
            recreate();
        }
    }
}
