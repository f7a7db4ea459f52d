/*
 * Plain mutable holder of a code string and a name string, each with its own getter and setter.
 */
package ru.zenrenix.taxophone.provider.config.model;

public class GeoDetails {

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
