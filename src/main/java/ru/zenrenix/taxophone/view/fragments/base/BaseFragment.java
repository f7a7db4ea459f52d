/*
 * Empty subclass of InputFragment; fragments extending it inherit KeyboardFragment's keyboard
 * helpers.
 */
package ru.zenrenix.taxophone.view.fragments.base;

public class BaseFragment extends InputFragment {

}
