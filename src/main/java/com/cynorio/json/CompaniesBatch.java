package com.cynorio.json;

/**
 * The web server's answer to a companies request: the companies and the city they belong to.
 */
public class CompaniesBatch {
    /**
     * Either member is null when the server's answer leaves it out.
     */
    public Company[] companies;
    public City city;
}
