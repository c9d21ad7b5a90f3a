package com.cynorio.json;

/**
 * One entry of the employment settings; the app only counts them, so it reads no member.
 */
public class CompanyInfo {
}
