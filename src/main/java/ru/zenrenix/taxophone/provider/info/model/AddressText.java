package ru.zenrenix.taxophone.provider.info.model;

/**
 * Класс, который представляет из себя текст адреса. Не подразумевает, что у адреса есть координаты.
 */
public class AddressText {

    /**
     * All three parts start as null and are stored as given.
     */
    private String street;
    private String house;
    private String locality;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }
}
