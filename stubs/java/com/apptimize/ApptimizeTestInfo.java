// Stand-in for the Apptimize A/B testing SDK (com.apptimize, not served by Maven Central): a test
// the user is enrolled in.
package com.apptimize;

public interface ApptimizeTestInfo {

    String getTestName();

    String getEnrolledVariantName();
}
