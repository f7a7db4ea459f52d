/*
 * Empty subclass of KeyboardFragment; it only passes on the keyboard helpers.
 */
package ru.zenrenix.taxophone.view.fragments.base;

public class InputFragment extends KeyboardFragment {

}
