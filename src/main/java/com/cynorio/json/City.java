package com.cynorio.json;

/**
 * A city served by the company, as the web server sends it.
 */
public class City {
    public int id;
    public String name;

    @Override
    public String toString() {
        // A city shows its name wherever it is turned into text.
        return name;
    }
}
