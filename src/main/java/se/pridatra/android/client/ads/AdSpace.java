/*
 * Named ad placements, each with an optional ad unit id; every constant here passes null, so
 * hasAdUnitId is false for all four.
 */
package se.pridatra.android.client.ads;

public enum AdSpace {

    MAP_TOP_BANNER_AD_SPACE(null),
    SEARCH_LIST_BOTTOM_BANNER_AD_SPACE(null),
    DETAILS_BOTTOM_BANNER_AD_SPACE(null),
    ROUTE_INTERSTITIAL_AD_SPACE(null);

    private String adUnitId;

    private AdSpace(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean hasAdUnitId() {
        return adUnitId != null;
    }
}
