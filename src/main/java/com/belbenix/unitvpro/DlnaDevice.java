/*
 * Holds one DLNA device's display name and two URLs. A null name becomes "TV"; the URLs are kept
 * as given, even null.
 */
package com.belbenix.unitvpro;

public final class DlnaDevice {
    public final String friendlyName;
    public final String locationUrl;
    public final String controlUrl;

    public DlnaDevice(String friendlyName, String locationUrl, String controlUrl) {
        this.friendlyName = friendlyName != null ? friendlyName : "TV";
        this.locationUrl = locationUrl;
        this.controlUrl = controlUrl;
    }
}
