/*
 * Displays a static information page whose toolbar title and body both come from the navigation
 * item's extra bundle, read under KEY_TOOLBAR_TITLE and KEY_CONTENT. The title is set once in
 * onCreate, and the body is handed to a ContentSmartView when the view is created. Nothing is
 * loaded or observed.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentSmartView;

public class InformationFragment extends BaseFragment {

    /**
     * Public so that code building the navigation item's extra bundle can store the body text
     * under the same key that onViewCreated reads.
     */
    public static final String KEY_CONTENT = "key_content";
    public static final String KEY_TOOLBAR_TITLE = "key_toolbar_title";

    public static InformationFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        // Arguments
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);

        // Create
        InformationFragment fragment = new InformationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set title
        String toolbarTitle = mNavigationItemAsset.getExtraBundle().getString(KEY_TOOLBAR_TITLE);
        // If the title key is absent, getString returns null and that null is passed on unchanged.
        setToolbarTitle(toolbarTitle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ContentSmartView contentSmartView = view.findViewById(R.id.content);
        String informationContent = mNavigationItemAsset.getExtraBundle().getString(KEY_CONTENT);
        // The content is read again on each view creation, so a re-created view shows the same
        // text.
        contentSmartView.setContent(null, informationContent);
    }
}
