// Stand-in for the Localytics SDK (com.localytics.androidx, not served by Maven Central): an
// analytics listener that does nothing, to override only what is needed.
package com.localytics.androidx;

public class AnalyticsListenerAdapter implements AnalyticsListener {

    @Override
    public void localyticsSessionWillOpen(boolean isFirst, boolean isUpgrade, boolean isResume) {
    }
}
