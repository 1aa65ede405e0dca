// Stand-in for the Airship (Urban Airship) SDK (com.urbanairship, not served by Maven Central): how
// an email address is registered: when the user opted in to commercial mail (null: not opted in)
// and whether a confirmation mail is needed.
package com.urbanairship.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

public class EmailRegistrationOptions {

    @Nullable
    private final Date mCommercialOptedIn;

    private final boolean mDoubleOptIn;

    private EmailRegistrationOptions(@Nullable Date commercialOptedIn, boolean doubleOptIn) {
        mCommercialOptedIn = commercialOptedIn;
        mDoubleOptIn = doubleOptIn;
    }

    @NonNull
    public static EmailRegistrationOptions options(@Nullable Date commercialOptedIn, boolean doubleOptIn) {
        return new EmailRegistrationOptions(commercialOptedIn, doubleOptIn);
    }
}
