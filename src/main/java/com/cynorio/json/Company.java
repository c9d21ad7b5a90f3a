package com.cynorio.json;

/**
 * A taxi company of a city, as the web server sends it.
 */
public class Company {
    public int id;
    public String name;

    @Override
    public String toString() {
        // A company shows its name wherever it is turned into text.
        return name;
    }
}
