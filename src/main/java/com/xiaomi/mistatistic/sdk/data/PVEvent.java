/*
 * Records one page view as category mistat_pv, with the page as the key and the referring page as
 * the stored value.
 */
package com.xiaomi.mistatistic.sdk.data;

/**
 * One view of a page, with the page the user came from.
 */
public class PVEvent extends AbstractEvent {
    private final String mPage;
    private final String mReferrer;

    public PVEvent(String page, String referrer) {
        mPage = page;
        mReferrer = referrer;
    }

    @Override
    public StatEventPojo toPojo() {
        return new StatEventPojo("mistat_pv", mPage, "pv", mReferrer, mTimestamp);
    }
}
