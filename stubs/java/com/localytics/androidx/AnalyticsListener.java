// Stand-in for the Localytics SDK (com.localytics.androidx, not served by Maven Central): told
// before a session opens.
package com.localytics.androidx;

public interface AnalyticsListener {

    void localyticsSessionWillOpen(boolean isFirst, boolean isUpgrade, boolean isResume);
}
