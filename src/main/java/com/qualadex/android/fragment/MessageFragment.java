/*
 * Displays one Message Center inbox message in an Airship web view and marks it read. newInstance
 * stores the navigation asset in the arguments. onCreateView inflates the layout into mView.
 * onViewCreated then reads the message id from the asset's extra bundle, looks the message up in
 * the shared inbox and loads it. onResume only sets the toolbar title.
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
import com.qualadex.android.model.NavigationItemAsset;
import com.urbanairship.messagecenter.Message;
import com.urbanairship.messagecenter.MessageCenter;
import com.urbanairship.messagecenter.webkit.MessageWebView;
import com.urbanairship.webkit.AirshipWebChromeClient;

public class MessageFragment extends BaseFragment {
    /**
     * Key in the navigation asset's extra bundle that holds the Message Center id of the message
     * to show.
     */
    public static final String KEY_MESSAGE_ID = "key_message_id";

    private MessageWebView mAirshipWebView;

    @NonNull
    public static MessageFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        MessageFragment fragment = new MessageFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        mView = inflater.inflate(R.layout.fragment_message, container, false);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        setToolbarTitle(mContext.getString(R.string.notification));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        mAirshipWebView = mView.findViewById(R.id.airship_message_webview);
        // With multiple windows enabled, a page's requests to open a new window go to the chrome
        // client set on the next line instead of loading in this view.
        mAirshipWebView.getSettings().setSupportMultipleWindows(true);
        mAirshipWebView.setWebChromeClient(new AirshipWebChromeClient(getActivity()));

        String messageId = mNavigationItemAsset.getExtraBundle().getString(KEY_MESSAGE_ID);
        Message message = MessageCenter.shared().getInbox().getMessage(messageId);

        // A missing id, or a message no longer in the inbox, leaves the web view blank and marks
        // nothing read.
        if (message != null) {
            mAirshipWebView.loadMessage(message);
            message.markRead();
        }
    }
}
