package com.cynorio.json;

/**
 * App config from the web server; the app only checks that it arrived, so it reads no member.
 */
public class AppConfig {
}
