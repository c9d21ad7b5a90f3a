package com.cynorio.db;

/**
 * A taximeter tariff; only its type is used.
 */
public class Tariff {
}
