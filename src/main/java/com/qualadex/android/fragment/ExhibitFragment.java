/*
 * Displays one topic's content in a ContentWebView. newInstance packs the navigation item and the
 * asset into the arguments, onCreate reads the asset back as a TopicAsset, and onCreateView hands
 * its content to the web view.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.ContentWebView;

public class ExhibitFragment extends BaseFragment {

    private static final String KEY_ASSET = "key_asset";

    private TopicAsset mTopicAsset;

    /**
     * Get ExhibitFragment instance.
     */
    public static ExhibitFragment newInstance(
            @NonNull NavigationItemAsset navigationItemAsset,
            @NonNull BaseAsset asset) {
        Debug.v();
        ExhibitFragment fragment = new ExhibitFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        // Accepted as any BaseAsset but read back in onCreate as a TopicAsset, so callers need to
        // pass a topic.
        bundle.putParcelable(KEY_ASSET, asset);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments mTopicAsset stays null and onCreateView dereferences it, so the
            // fragment must come from newInstance.
            mTopicAsset = bundle.getParcelable(KEY_ASSET);
        }

        Debug.v("asset: %s", mTopicAsset);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_exhibit, container, false);

        ContentWebView contentWebView = mView.findViewById(R.id.content_web_view);
        contentWebView.setContent(mTopicAsset, mTopicAsset.getContent());
        // Gives the web view an id-based label, for example exhibit_42 for a topic whose id is 42.
        contentWebView.setContentDescription("exhibit_" + mTopicAsset.getId());

        return mView;
    }
}
