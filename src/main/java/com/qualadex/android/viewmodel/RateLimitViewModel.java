/*
 * Each doWork call builds a new RateLimitData that starts hidden with zero credits. It fills the
 * data in only when the rate-limit helper is enabled and the user's upgrade status permits an
 * upgrade. RateLimitData compares by value, so results with the same visibility and credit count
 * are equal.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.UserHelper;

import java.util.Objects;

/***
 * Model that provides rate limit visibility and the remaining credits.
 */
public class RateLimitViewModel extends BaseViewModel<RateLimitViewModel.RateLimitData> {

    /***
     * Rate limit data is only visible when rate limiting is enabled and an upgrade is available.
     */
    @Override
    public RateLimitData doWork(@NonNull final Context context) {
        Debug.v();

        RateLimitData rateLimitData = new RateLimitData();
        if (RateLimitHelper.getInstance(context).isRateLimitEnabled()) {
            UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(context);
            // Any upgrade status other than these two counts as upgradeable and makes the data
            // visible.
            if (!UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(upgradeStatus.status) &&
                    !UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(upgradeStatus.status)) {
                rateLimitData.visible = true;
                // Credits are read only when the data is visible; hidden data keeps
                // creditsRemaining at 0.
                rateLimitData.creditsRemaining = RateLimitHelper.getInstance(context).getCurrentCredits();
            }
        }

        return rateLimitData;
    }

    public static class RateLimitData {

        public boolean visible;
        public int creditsRemaining;

        /**
         * Compares both fields; the getClass check means a subclass instance is never equal to
         * this class.
         */
        @Override
        public boolean equals(Object o) {

            if (this == o)
                return true;

            if (o == null || getClass() != o.getClass())
                return false;

            RateLimitData that = (RateLimitData) o;

            return visible == that.visible && creditsRemaining == that.creditsRemaining;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, keeping the two methods consistent.
            return Objects.hash(visible, creditsRemaining);
        }
    }
}
