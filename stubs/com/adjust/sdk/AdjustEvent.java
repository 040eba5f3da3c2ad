// Stand-in for the Adjust SDK's event: it keeps its token and revenue, for Adjust's log.
package com.adjust.sdk;

public class AdjustEvent {
    private final String eventToken;
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return "eventToken=" + eventToken + " revenue=" + revenue + " currency=" + currency;
    }
}
