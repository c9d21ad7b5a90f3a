/*
 * Callbacks of a taximeter; Taximeter.pause calls onStatusChanged and then onTaximeterUpdate for
 * each listener, on the thread that called pause.
 */
package com.cynorio.taximeter;

import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;

/**
 * Told of the taximeter's changes.
 */
public interface TaximeterUpdateListener {

    void onTariffZoneChanged(TariffZone zone);

    void onTariffChanged(Tariff tariff);

    void onTaximeterUpdate(Taximeter taximeter);

    void onStatusChanged(int status);

    void onIdleChanged(boolean hasIdle);
}
