package com.cynorio.db;

/**
 * A taximeter tariff zone; only its type is used.
 */
public class TariffZone {
}
