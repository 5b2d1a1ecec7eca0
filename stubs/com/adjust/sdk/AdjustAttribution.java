/* Stand-in for the Adjust SDK: an attribution; with no Adjust server every field is empty. */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken = "";
    public String trackerName = "";
    public String network = "";
    public String campaign = "";
    public String adgroup = "";
    public String creative = "";
    public String clickLabel = "";
    public String costType = "";
    public Double costAmount;
    public String costCurrency = "";
    public String fbInstallReferrer = "";

    @Override
    public String toString() {
        return "AdjustAttribution{trackerToken=" + trackerToken + ", network=" + network + "}";
    }
}
