/*
 * Reads the app's about text from InfoRepository under the key about_app.
 */
package ru.zenrenix.taxophone.provider.about.data;

import ru.zenrenix.taxophone.provider.info.InfoRepository;

public class AboutApp {
    public static String getAboutText() {
        return InfoRepository.getInstance().getString("about_app");
    }
}
