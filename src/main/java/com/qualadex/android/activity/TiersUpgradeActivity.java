/*
 * Shows tiered upgrade products as swipeable pages, plus a countdown banner while a trial is
 * active. onCreate reads the requested purchase order id, observes the ViewModel and starts
 * loading. Each delivered list goes to updateUI, which fills the adapter and picks the starting
 * page. The toolbar title follows the selected page through onPageSelectedBehavior. The trial
 * timer lives between onResume, which rebuilds it from the current upgrade status, and onPause,
 * which cancels it.
 */
package com.qualadex.android.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.TrialCountDownTimer;
import com.qualadex.android.UserHelper;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.adapter.TiersUpgradeAdapter;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.viewmodel.PurchaseOrderUpgradeViewModel;

import java.util.ArrayList;
import java.util.Locale;

public class TiersUpgradeActivity extends BasePagerActivity {

    private PurchaseOrderUpgradeViewModel mPurchaseOrderUpgradeViewModel;
    /**
     * Id of the purchase order to open on load; zero or less asks for no particular order, so the
     * last page is shown.
     */
    private int mPurchaseOrderId;
    /**
     * Holds the one running trial timer; it is cancelled on pause and replaced on each resume.
     */
    private CountDownTimer mCountDownTimer;
    private TextView mTrialBanner;

    @Override
    public int getContentView() {
        return R.layout.activity_upgrade_tiers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        mPurchaseOrderId = mNavigationItemAsset.getResourceId();
        Debug.v("Requested Purchase Order Id: %s", mPurchaseOrderId);

        // Track trial time remaining
        mTrialBanner = findViewById(R.id.trial_banner);

        setToolbarTitle(getString(R.string.action_upgrade));

        // Set ViewModel
        mPurchaseOrderUpgradeViewModel = new ViewModelProvider(this).get(PurchaseOrderUpgradeViewModel.class);
        // The observer runs for each new product list while the activity is at least started, so
        // updateUI may run more than once.
        mPurchaseOrderUpgradeViewModel.getData().observe(this, products -> updateUI(products));

        // Load purchase order models
        mPurchaseOrderUpgradeViewModel.loadData(mContext, "Tiered Pricing");
    }


    private void updateUI(ArrayList<PurchaseOrderAsset> products) {
        Debug.v("purchase orders: %d", products.size());
        mAdapter.setAssets(products);

        // Tabs appear only for two or more products; with one or none the tab strip is hidden and
        // the pager position is left as it is.
        final int count = products.size();
        if (count > 1) {
            mTabLayout.setVisibility(View.VISIBLE);
            setTabIcons();
            // Example: with product ids 5, 8 and 12, a requested id of 8 selects page 1, while a
            // requested id of 0 or 20 leaves page 2, the last.
            int selectedItem = count - 1; // initially select last item
            if (mPurchaseOrderId > 0) {
                // check for selected product
                for (int i = 0; i < count; i++) {
                    PurchaseOrderAsset purchaseOrderAsset = products.get(i);
                    if (purchaseOrderAsset.getId() == mPurchaseOrderId) {
                        selectedItem = i;
                        Debug.v("Select item: %d", selectedItem);
                        break;
                    }
                }
            }
            Debug.v("Sliding to page: %d", selectedItem);
            mPager.setCurrentItem(selectedItem);
        } else {
            mTabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public BasePagerAdapter setupAdapter() {
        return new TiersUpgradeAdapter((FragmentActivity) mContext, mNavigationItemAsset);
    }

    @Override
    public void onPageSelectedBehavior(int position) {
        Debug.v(position);
        // The title is the upgrade string filled with the selected page's tab title, fetched with
        // the second argument true.
        setToolbarTitle(String.format(mContext.getString(R.string.upgrade_x_version), mAdapter.getTabTitle(position, true)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Track trial time remaining
        setupTrialBanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops ticks while the activity is not visible; onResume starts a fresh timer.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Shows the banner only while the upgrade status is an active trial, counting down to the
     * receipt expiry of the highest active trial order.
     */
    private void setupTrialBanner() {
        Debug.v();

        // Cancel count down timer if running
        if (mCountDownTimer != null) {
            // Cancelling first keeps repeated resumes from leaving two timers writing to the same
            // banner.
            mCountDownTimer.cancel();
        }

        UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(mContext);
        int v;
        if (upgradeStatus.status.equals(UserHelper.UpgradeStatus.Status.TRIAL_ACTIVE)) {
            // Trial Banner
            v = View.VISIBLE;

            final String trialName = upgradeStatus.highestTrialActivePurchaseOrder.getName();
            final long expiresAt = upgradeStatus.highestTrialActivePurchaseOrder.getPurchaseReceipt().getExpiresAt();
            // Milliseconds left in the trial; an expiry 90,000 ms after now gives a diff of 90000.
            long diff = expiresAt - System.currentTimeMillis();
            mCountDownTimer = new TrialCountDownTimer(diff) {

                @Override
                public void updateTimerView(@NonNull TrialCountDownTimer.TimeHolder timeHolder) {
                    if (mTrialBanner != null) {
                        // The formatted string is parsed as HTML, so markup in the resource text
                        // can style the time and trial name.
                        mTrialBanner.setText(Html.fromHtml(String.format(Locale.getDefault(), mContext.getString(R.string.time_remaining_on_trial), timeHolder, trialName), Html.FROM_HTML_MODE_LEGACY));
                    }
                }

                @Override
                public void onFinish() {
                    if (mTrialBanner != null) {
                        Debug.v("Times up");
                        // Hides the banner as soon as the countdown ends, without waiting for the
                        // next resume.
                        mTrialBanner.setVisibility(View.GONE);
                    }
                }
            };
            mCountDownTimer.start();

        } else {
            // No Banner
            v = View.GONE;
        }
        // Applied after the timer starts, so a trial banner becomes visible and any other status
        // hides it.
        mTrialBanner.setVisibility(v);
    }
}
