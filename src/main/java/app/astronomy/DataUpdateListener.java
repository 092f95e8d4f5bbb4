/*
 * Single-method callback that SkyCalculator invokes after location-dependent sky data is
 * recomputed.
 */
package app.astronomy;

public interface DataUpdateListener {
    void onDataUpdated();
}
