// Stand-in for the Localytics SDK (com.localytics.androidx, not served by Maven Central): the
// customer a login or registration is tagged with.
package com.localytics.androidx;

import androidx.annotation.Nullable;

public class Customer {

    private final String mCustomerId;

    private final String mEmailAddress;

    private final String mFirstName;

    private Customer(Builder builder) {
        mCustomerId = builder.mCustomerId;
        mEmailAddress = builder.mEmailAddress;
        mFirstName = builder.mFirstName;
    }

    @Nullable
    public String getCustomerId() {
        return mCustomerId;
    }

    @Nullable
    public String getEmailAddress() {
        return mEmailAddress;
    }

    @Nullable
    public String getFirstName() {
        return mFirstName;
    }

    public static class Builder {

        private String mCustomerId;

        private String mEmailAddress;

        private String mFirstName;

        public Builder setCustomerId(@Nullable String customerId) {
            mCustomerId = customerId;
            return this;
        }

        public Builder setEmailAddress(@Nullable String emailAddress) {
            mEmailAddress = emailAddress;
            return this;
        }

        public Builder setFirstName(@Nullable String firstName) {
            mFirstName = firstName;
            return this;
        }

        public Customer build() {
            return new Customer(this);
        }
    }
}
