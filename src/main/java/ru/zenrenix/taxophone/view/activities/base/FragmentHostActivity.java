package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * Базовый класс активити для работы с фрагментами
 */

@SuppressLint("Registered")
public class FragmentHostActivity extends FragmentBaseActivity {

    /**
     * Интерфейс для удобного переключения фрагментов в активити
     */
    protected void replaceFragment(int containerId, Fragment fragment) {
        // Replaces whatever fragment occupies the container with the given one and commits the
        // transaction.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment);
        transaction.commit();
    }
}
