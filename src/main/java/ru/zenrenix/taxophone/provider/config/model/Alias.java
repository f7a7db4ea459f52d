/*
 * Mutable holder of one string value with a getter and setter.
 */
package ru.zenrenix.taxophone.provider.config.model;

public class Alias {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
