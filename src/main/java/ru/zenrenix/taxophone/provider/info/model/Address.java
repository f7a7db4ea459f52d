/*
 * Holds a name, city and province as plain mutable strings with no validation or defaults, so each
 * field stays null until its setter is called.
 */
package ru.zenrenix.taxophone.provider.info.model;

public class Address {
    private String name;
    private String city;
    private String province;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
