package com.cynorio.json;

/**
 * Employment settings from the web server: the companies a driver can register with.
 */
public class EmploymentSettings {
    /**
     * Null when the answer has no companyInfo; only its count is used.
     */
    public CompanyInfo[] companyInfo;
}
