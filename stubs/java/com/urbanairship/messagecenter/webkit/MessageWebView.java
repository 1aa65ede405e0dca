// Stand-in for the Airship (Urban Airship) message center (com.urbanairship, not served by Maven
// Central): a WebView that shows a message's body.
package com.urbanairship.messagecenter.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.urbanairship.messagecenter.Message;

public class MessageWebView extends WebView {

    public MessageWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the message body; a message without a body address leaves the view blank.
     */
    public void loadMessage(@NonNull Message message) {
        // Only the body address is loaded here; Airship's view also sends the inbox user's
        // credentials with the request.
        if (message.getBodyUrl() != null) {
            loadUrl(message.getBodyUrl());
        }
    }
}
