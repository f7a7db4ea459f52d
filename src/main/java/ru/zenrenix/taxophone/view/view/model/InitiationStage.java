/*
 * Tells the first initialization apart from every later one.
 */
package ru.zenrenix.taxophone.view.view.model;

public enum InitiationStage {

    FIRST_INITIATING,
    AFTER_FIRST_INITIATING

}
