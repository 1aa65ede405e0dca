/*
 * Renders HTML content in a WebView after rewriting it with jsoup, and routes the page's script
 * events back into the app. Each setContent call hides the view. A shared single-thread executor
 * then wraps or extends the document with fonts, click hooks, cached MathML images or MathJax,
 * highlighter scripts, CSS and saved highlights, and posts the serialized HTML to the main thread
 * for loading. Page scripts call the bridge registered as Android, whose handlers post to the main
 * thread to open images or annotations, show highlight menus, report selections and record
 * analytics. A media start event is kept per URL until a matching stop, or destroy, turns it into
 * a playback-time event.
 */
package com.qualadex.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.FontRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.mathml.MathmlUtils;
import com.qualadex.android.model.AnnotationAsset;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.HighlightState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.provider.DatabaseContract;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * The font, color, strike-through, CMS CSS, style override and highlight id setters should run
 * before setContent, because the background job reads those fields when it runs, not when
 * setContent is called.
 */
public class ContentWebView extends WebView {

    /**
     * Back of a cloze dropdown: %1$s is the icon span's CSS class, %2$s the text span's class, for
     * example a HtmlClozeDropdownCssClassNames value, and %3$s the answer text, inserted as
     * markup.
     */
    public static final String HTML_CLOZE_DROPDOWN_X_CSSCLASS_X_TEXT_BACK_ANSWER = "<span class=\"%1$s\"></span><span class=\"%2$s\">%3$s</span>";
    /**
     * Front of a cloze dropdown: a click calls the bridge's onClickClozeDropdown with %1$s, which
     * reaches WebViewCallback.onValueSelected on the main thread. %1$s sits inside single quotes
     * in script, so it must not contain a quote.
     */
    public static final String HTML_CLOZE_DROPDOWN_X_CLICKIDENTIFIER_X_CSSCLASS_X_TEXT_FRONT = "<span onclick=\"Android.onClickClozeDropdown('%1$s')\" class=\"%2$s\">%3$s</span>";
    /**
     * Legend with three rows, each a checkmark icon span followed by a label: %1$s for selected
     * correct, %2$s for selected incorrect, and %3$s for correct items that were not selected.
     */
    public static final String HTML_HIGHLIGHT_LEGEND_X_X_X = "<span class=\"highlight-checkmark-correct\"></span><span style=\"line-height: 2.5;\" class=\"highlight-selected-correct\">%1$s</span><br/><span class=\"highlight-checkmark-incorrect\"></span><span style=\"line-height: 2.5;\" class=\"highlight-selected-incorrect\">%2$s</span><br/><span class=\"highlight-checkmark-correct\"></span><span style=\"line-height: 2.5;\" class=\"highlight-non-selected-correct\">%3$s</span>";
    /**
     * Front of a highlight choice: %3$d takes an integer and reaches the bridge's onClickHighlight
     * as a string. The inline function then flips the span found by %4$s between
     * highlight-selected and highlight-non-selected, so %4$s has to match the id in %1$s for the
     * clicked span to toggle.
     */
    public static final String HTML_HIGHLIGHT_X_IDENTIFIER_X_CSSCLASS_X_CLICKIDENTIFIER_X_IDENTIFIER_X_TEXT_FRONT = "<span id=\"%1$s\" class=\"%2$s\" onclick=\"Android.onClickHighlight('%3$d'); (function() { var el=getElementById('%4$s'); el.className = el.className === 'highlight-selected' ? 'highlight-non-selected' : 'highlight-selected'; }());\">%5$s</span>";
    /**
     * Back of a highlight choice: %1$s is an icon class from HtmlHighlightCssClassNames (IconNone
     * gives an empty class), %2$s the span id, %3$s its text class and %4$s the text.
     */
    public static final String HTML_HIGHLIGHT_X_ICONCSSCLASS_X_IDENTIFIER_X_CSSCLASS_X_TEXT_BACK = "<span class=\"%1$s\"></span><span id=\"%2$s\" class=\"%3$s\">%4$s</span>";

    /**
     * Appended to head when setContent gets a non-zero fontWeight; %s takes that integer, so 600
     * gives body {font-weight: 600; ...}.
     */
    private static final String CSS_FONT_WEIGHT = "<style>body {font-weight: %s; vertical-align: -0.650ex}path {stroke-width: 40}</style>";
    /**
     * Filled with the text color twice, once for body text and once for links. The %% becomes a
     * literal percent, so line-height renders as 142%.
     */
    private static final String CSS_HTML_STYLE_OVERRIDE = "<style>body {color:%s; margin:0; padding:0; line-height:142%%;}a {color:%s; opacity:0.6}</style>";

    public static final String PROPERTY_MEDIA_AUDIO = "Audio";
    public static final String PROPERTY_MEDIA_TYPE = "Media Type";
    public static final String PROPERTY_MEDIA_VIDEO = "Video";
    public static final String PROPERTY_TIME_END = "Time End";
    public static final String PROPERTY_TIME_START = "Time Start";

    /**
     * Run on the page when the Highlight action is chosen; the script's result is JSON read by
     * HighlightState.fromHighlighterJson.
     */
    public static final String JS_CREATE_HIGHLIGHT = "Highlighter.createHighlight();";
    /**
     * %s is the highlight id from the highlighter's click callback, placed inside single quotes.
     * The script's result is the removed highlight's JSON, which goes to deleteHighlight.
     */
    public static final String JS_REMOVE_HIGHLIGHT = "Highlighter.removeHighlight('%s');";

    /**
     * Injected into head by setClickListeners. Image and annotation handlers call it to stop the
     * event from bubbling, so the body's Android.onClick does not also fire; it then forwards
     * type, data and text to the bridge.
     */
    private static final String JS_ONCLICK = "<script>function onClickStopPropagate(e, type, data, textContent) { var evt = e ? e:window.event; if (evt.stopPropagation) evt.stopPropagation(); if (evt.cancelBubble!=null) evt.cancelBubble = true; Android.onClickElement(type, data, textContent);}</script>";
    /**
     * Run after each page finishes loading: if an element with id showMore exists, its clicks
     * reach onClickElement as show_more.
     */
    private static final String JS_ON_SHOW_MORE_CLICK = "(function() { var element = document.getElementById(\"showMore\"); if (element) {  console.log(\"Found element id: showMore\");  element.addEventListener(\"click\",    function() {    Android.onClickElement('show_more', '', '');   }  ); }}())";
    /**
     * Used by pauseEmbeddedMedia to pause every audio and video element on the page.
     */
    private static final String JS_PAUSE_EMBEDDED_MEDIA = "(function() { var medias = document.querySelectorAll('audio, video'); medias.forEach(function(media) {  media.pause(); })}())";
    private static final String JS_HIGHLIGHTER = "<script type='text/javascript' src='highlighter/highlighter.js'></script>";
    /**
     * Added only when some math element has no cached image. MathJax renders the remaining MathML,
     * and its queued callback then calls onMathJaxRenderCompleted, which makes the view visible.
     */
    private static final String JS_MATHML_SUPPORT = "<script type='text/x-mathjax-config'>MathJax.Hub.Config({ showMathMenu:false,messageStyle:'none',jax:['input/MathML','output/HTML-CSS'],extensions:['mml2jax.js'],'HTML-CSS':{linebreaks:{automatic:true}}});MathJax.Hub.Queue(function() { Android.onMathJaxRenderCompleted(); });</script><script type='text/javascript' src='MathJax/MathJax.js'></script>";
    /**
     * Placed in the body before its first script, or at the end of the body if it has none. It
     * initializes the highlighter with a click handler that sends the highlight id to
     * onClickElement as highlight.
     */
    private static final String JS_RESTORE_HIGHLIGHTS = "<script type='text/javascript'> Highlighter.init({  onClick: function(hid) {   Android.onClickElement('highlight', hid, '');  } }); </script>";

    /**
     * Maps the crimson_text family's weights 400, 600 and 700, each upright and italic, to font
     * files in the app's resources, and gives the body a transparent background so the view's own
     * transparent background shows through.
     */
    private static final String DEFAULT_CSS_CRIMSON_TEXT = "@font-face {" +
            "    font-family: \"crimson_text\";" +
            "    src: url(\"file:///android_res/font/crimson_text_regular.ttf\");" +
            "    font-weight: 400;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"crimson_text\";" +
            "    src: url(\"file:///android_res/font/crimson_text_italic.ttf\");" +
            "    font-weight: 400;" +
            "    font-style: italic;" +
            "}" +
            "@font-face {" +
            "    font-family: \"crimson_text\";" +
            "    src: url(\"file:///android_res/font/crimson_text_semi_bold.ttf\");" +
            "    font-weight: 600;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"crimson_text\";" +
            "    src: url(\"file:///android_res/font/crimson_text_semi_bold_italic.ttf\");" +
            "    font-weight: 600;" +
            "    font-style: italic;" +
            "}" +
            "@font-face {" +
            "    font-family: \"crimson_text\";" +
            "    src: url(\"file:///android_res/font/crimson_text_bold.ttf\");" +
            "    font-weight: 700;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"crimson_text\";" +
            "    src: url(\"file:///android_res/font/crimson_text_bold_italic.ttf\");" +
            "    font-weight: 700;" +
            "    font-style: italic;" +
            "}" +
            "body {" +
            "    font-family: 'crimson_text';" +
            "    background-color: transparent;" +
            "}";

    /**
     * Same structure for the inter family across weights 100 to 900 in steps of 100, upright and
     * italic. It is used whenever the chosen font resource is not R.font.crimson_text.
     */
    private static final String DEFAULT_CSS_INTER = "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_thin.ttf\");" +
            "    font-weight: 100;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_thin_italic.ttf\");" +
            "    font-weight: 100;" +
            "    font-style: italic;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_extra_light.ttf\");" +
            "    font-weight: 200;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_extra_light_italic.ttf\");" +
            "    font-weight: 200;" +
            "    font-style: italic;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_light.ttf\");" +
            "    font-weight: 300;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_light_italic.ttf\");" +
            "    font-weight: 300;" +
            "    font-style: italic;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_regular.ttf\");" +
            "    font-weight: 400;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_italic.ttf\");" +
            "    font-weight: 400;" +
            "    font-style: italic;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_medium.ttf\");" +
            "    font-weight: 500;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_medium_italic.ttf\");" +
            "    font-weight: 500;" +
            "    font-style: italic;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_semi_bold.ttf\");" +
            "    font-weight: 600;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_semi_bold_italic.ttf\");" +
            "    font-weight: 600;" +
            "    font-style: italic;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_bold.ttf\");" +
            "    font-weight: 700;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_bold_italic.ttf\");" +
            "    font-weight: 700;" +
            "    font-style: italic;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_extra_bold.ttf\");" +
            "    font-weight: 800;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_extra_bold_italic.ttf\");" +
            "    font-weight: 800;" +
            "    font-style: italic;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_black.ttf\");" +
            "    font-weight: 900;" +
            "    font-style: normal;" +
            "}" +
            "@font-face {" +
            "    font-family: \"inter\";" +
            "    src: url(\"file:///android_res/font/inter_black_italic.ttf\");" +
            "    font-weight: 900;" +
            "    font-style: italic;" +
            "}" +
            "body {" +
            "    font-family: 'inter';" +
            "    background-color: transparent;" +
            "}";

    /**
     * Static, so every instance shares one worker: page preparation jobs from all views run one at
     * a time, in the order they were submitted.
     */
    private static final ExecutorService sExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Bound to the thread that creates the view. Bridge methods and the executor job post UI work
     * through it.
     */
    protected Handler mHandler = new Handler();
    protected Context mContext;

    /**
     * Serialized HTML of the last prepared document, written by the executor job just before it
     * posts loadContent.
     */
    protected String mContent;
    /**
     * Chooses the font CSS: R.font.crimson_text selects the crimson rules, and any other value,
     * including the default 0, selects inter.
     */
    @FontRes
    protected int mFontFamilyResourceId;
    /**
     * Used in the override CSS and to tint cached math images.
     */
    protected String mTextColorString;
    /**
     * When non-null, set as data-highlightable-id on the body so the whole body can carry saved
     * highlights for that id.
     */
    protected String mHighlightAttributeId;
    /**
     * When true, each direct child element of body is wrapped in an s element.
     */
    protected boolean bStrikeThrough;

    private View.OnClickListener mOnClickListener;
    /**
     * Receives cloze and highlight choices from the page, always on the main thread through
     * mHandler.
     */
    private WebViewCallback mWebViewCallback;
    /**
     * Set by setContent. When non-null it enables highlight menus, highlight loading and asset ids
     * in analytics.
     */
    private Syncable mSyncableAsset;
    /**
     * Extra analytics properties from setContent. They are merged into every tracked event and
     * override same-named keys from the event itself.
     */
    private HashMap<String, String> mProperties;
    /**
     * Raw screen coordinates of the last touch down, used to anchor the floating remove-highlight
     * menu.
     */
    private float mTouchX;
    private float mTouchY;
    private boolean mImageClickEnabled = true;
    private boolean mStyleOverrideEnabled = true;
    /**
     * When true, the theme CSS from App is not added to the page.
     */
    private boolean mExcludeCmsCss = false;

    /**
     * Keyed by media URL. Each value holds one entry, keyed by the start event's string resource
     * id, with the properties saved when playback started. A stop for the same URL removes and
     * reports it, and destroy reports whatever is left.
     */
    private final HashMap<String, SparseArray<HashMap<String, String>>> mMediaEvents = new HashMap<>();

    /**
     * Forwards HTML5 full-screen video requests to the host activity; nothing happens when the
     * activity is not a BaseActivity.
     */
    public class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onHideCustomView() {
            Debug.v();
            Activity activity = Utils.getActivity(mContext);
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).hideHTML5FullscreenVideo();
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Debug.v();
            Activity activity = Utils.getActivity(mContext);
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).showHTML5FullscreenVideo(view, callback);
            }
        }
    }

    /**
     * Shows the view once a page is drawn or finished, and handles every link outside the WebView.
     */
    public class WebClient extends WebViewClient {
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            Debug.v();
            // Makes the view visible again after setContent hid it; onPageFinished does the same.
            view.setVisibility(VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hooks up the page's show-more element, if there is one, once loading finishes.
            evaluateJavascript(JS_ON_SHOW_MORE_CLICK, null);
            view.setVisibility(VISIBLE);
        }

        /**
         * Always returns true, so the WebView never follows a link itself. A deep link opens its
         * navigation item, a mailto link starts an email intent, and anything else opens in a
         * custom tab, including either case when no activity is found.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            Debug.v("url: %s", url.toString());
            Context context = view.getContext();
            Activity activity = Utils.getActivity(context);
            NavigationItemAsset navigationItemAsset = Utils.getNavigationItemAssetFromUri(context, url);
            Debug.v("navigationItemAsset: %s", navigationItemAsset);
            if (activity != null && navigationItemAsset != null) {
                FragmentFactory.startDeeplinkNavigationItem(activity, navigationItemAsset);
            } else if (activity != null && "mailto".equalsIgnoreCase(url.getScheme())) {
                new Utils.SupportEmailIntentBuilder(activity)
                        .setUri(url)
                        .startIntent();
            } else {
                Utils.openUrlInCustomTabs(context, url.toString(), mContext.getString(R.string.value_web_view));
            }
            return true;
        }
    }

    /**
     * Receives the value from a clicked cloze dropdown or highlight choice.
     */
    public interface WebViewCallback {
        void onValueSelected(String value);
    }

    /**
     * Type strings that page scripts pass as the first argument of onClickElement; each one is
     * matched by a case there.
     */
    public static class DataType {
        public static final String ANNOTATION = "annotation";
        public static final String AUDIO = "audio";
        public static final String AUDIO_PLAY = "audio_play";
        public static final String AUDIO_STOP = "audio_stop";
        public static final String HIGHLIGHT = "highlight";
        public static final String IMAGE = "image";
        public static final String SHOW_MORE = "show_more";
        public static final String VIDEO = "video";
        public static final String VIDEO_PLAY = "video_play";
        public static final String VIDEO_STOP = "video_stop";
    }

    /**
     * CSS class names used with the cloze format strings above.
     */
    public @interface HtmlClozeDropdownCssClassNames {
        String Correct = "cloze-correct-v2";
        String Incorrect = "cloze-incorrect-v2";
        String Selected = "cloze-selected-v2";
        String Unselected = "cloze-unselected-v2";
    }

    /**
     * CSS class names used with the highlight format strings; IconNone leaves the icon span
     * without a class.
     */
    public @interface HtmlHighlightCssClassNames {
        String IconCorrect = "highlight-checkmark-correct";
        String IconIncorrect = "highlight-checkmark-incorrect";
        String IconNone = "";
        String TextNonSelected = "highlight-non-selected";
        String TextNonSelectedCorrect = "highlight-non-selected-correct";
        String TextSelected = "highlight-selected";
        String TextSelectedCorrect = "highlight-selected-correct";
        String TextSelectedIncorrect = "highlight-selected-incorrect";
    }

    /**
     * Exposed to page scripts as Android. Its methods are called on a WebView bridge thread, not
     * the main thread, so each UI action is posted to mHandler or to the view.
     */
    public class WebInterface {
        private final WebView webView;
        public WebInterface(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void onMathJaxRenderCompleted() {
            Debug.v();
            final View finalWebView = this.webView;
            if (finalWebView != null) {
                // Posted because setVisibility has to run on the main thread.
                finalWebView.post(() -> finalWebView.setVisibility(VISIBLE));
            }
        }

        @JavascriptInterface
        public void onClick() {
            Debug.v();
            if (mOnClickListener != null) {
                // Passes the WebView itself, which lets a listener tell this body click apart from
                // the show-more click further down.
                mHandler.post(() -> mOnClickListener.onClick(webView));
            }
        }

        @JavascriptInterface
        public void onClickClozeDropdown(@Nullable final String value) {
            Debug.v("value: %s", value);
            if (mWebViewCallback != null) {
                mHandler.post(() -> mWebViewCallback.onValueSelected(value));
            }
        }

        @JavascriptInterface
        public void onClickHighlight(@Nullable final String value) {
            Debug.v("value: %s", value);
            if (mWebViewCallback != null) {
                mHandler.post(() -> mWebViewCallback.onValueSelected(value));
            }
        }

        @JavascriptInterface
        public void onClickElement(final String type, final String data, final String textContent) {
            Debug.v("type: %s, data: %s, textContent: %s", type, data, textContent);
            switch (type) {
                case DataType.IMAGE:
                    Debug.v("imageClickEnabled: %b, url: %s", mImageClickEnabled, data);
                    if (mImageClickEnabled) {
                        mHandler.post(() -> Utils.openImageUrlInFullscreen(mContext, data));
                    }
                    break;

                case DataType.ANNOTATION:
                    // data must be a decimal annotation id, because Integer.parseInt throws
                    // otherwise. The overlay also needs mContext itself to be a BaseActivity.
                    final AnnotationAsset annotation = AssetHelper.loadAnnotation(mContext.getContentResolver(), Integer.parseInt(data));
                    Debug.v("annotation: %s", annotation);
                    if (annotation != null && mContext instanceof BaseActivity) {
                        mHandler.post(() -> ((BaseActivity) mContext).showAnnotationOverlay(annotation, textContent, mSyncableAsset));
                    }
                    break;

                // Requires a Syncable and a non-empty highlight id. The posted block starts a
                // floating action mode on the host activity, and the callback replaces its menu
                // with remove and close items.
                case DataType.HIGHLIGHT:
                    if (mSyncableAsset != null && !TextUtils.isEmpty(data)) {
                        mHandler.post(() -> {
                            ActionMode.Callback callback = new ActionMode.Callback2() {
                                @Override
                                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                                    addRemoveHighlightActionMode(actionMode, data);
                                    return true;
                                }

                                @Override
                                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                                    return false;
                                }

                                @Override
                                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                                    return false;
                                }

                                @Override
                                public void onDestroyActionMode(ActionMode actionMode) {

                                }

                                @Override
                                public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                                    super.onGetContentRect(mode, view, outRect);
                                    // A zero-size rectangle at the last touch-down point, so the
                                    // floating menu appears where the highlight was tapped.
                                    outRect.set((int)mTouchX, (int)mTouchY, (int)mTouchX, (int)mTouchY);
                                }
                            };

                            Activity activity = Utils.getActivity(mContext);
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).startActionMode(callback, ActionMode.TYPE_FLOATING);
                            }
                        });
                    }
                    break;

                // Plain clicks on media are only logged; playback is tracked through the play and
                // stop types below.
                case DataType.AUDIO:
                    Debug.v("onAudioClick");
                    break;

                case DataType.VIDEO:
                    Debug.v("onVideoClick");
                    break;

                // For media, data is the escaped source URL and textContent the attachment id,
                // both set up in setClickListeners.
                case DataType.AUDIO_PLAY:
                    Debug.v("onAudioPlay url: %s", data);
                    trackAnalyticsEvent(R.string.event_viewed_av_track, createEmbeddedMediaUrlProperties(data, textContent, PROPERTY_MEDIA_AUDIO, PROPERTY_TIME_START));
                    break;

                case DataType.AUDIO_STOP:
                    Debug.v("onAudioStop url: %s", data);
                    trackAnalyticsEvent(R.string.event_ended_av_track, createEmbeddedMediaUrlProperties(data, textContent, PROPERTY_MEDIA_AUDIO, PROPERTY_TIME_END));
                    break;

                case DataType.VIDEO_PLAY:
                    Debug.v("onVideoPlay url: %s", data);
                    trackAnalyticsEvent(R.string.event_viewed_av_track, createEmbeddedMediaUrlProperties(data, textContent, PROPERTY_MEDIA_VIDEO, PROPERTY_TIME_START));
                    break;

                case DataType.VIDEO_STOP:
                    Debug.v("onVideoStop url: %s", data);
                    trackAnalyticsEvent(R.string.event_ended_av_track, createEmbeddedMediaUrlProperties(data, textContent, PROPERTY_MEDIA_VIDEO, PROPERTY_TIME_END));
                    break;

                // A new View with id R.id.more stands in as the click source, so the listener can
                // tell a show-more click from a body click, which passes the WebView.
                case DataType.SHOW_MORE:
                    Debug.v("Clicked Show More button");
                    if (mOnClickListener != null) {
                        final View showMoreMarker = new View(mContext);
                        showMoreMarker.setId(R.id.more);
                        mHandler.post(() -> mOnClickListener.onClick(showMoreMarker));
                    }
                    break;
            }
        }

        /**
         * Called from page script. It deletes with fromActionMode false, so a failure shows no
         * toast.
         */
        @JavascriptInterface
        public void removeHighlight(final String highlight) {
            mHandler.post(() -> deleteHighlight(highlight, false));
        }
    }

    /**
     * All three constructors end with setupView, which configures the WebView and registers the
     * bridge.
     */
    public ContentWebView(Context context) {
        super(context);
        setupView(context);
    }

    public ContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public ContentWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    /**
     * Builds the base map for a media play or stop event: the media name is the URL, timingKey
     * holds the current time in milliseconds, and the media type is added. With a non-empty
     * mediaId it also adds the AV id and, when the attachment loads, its name as the title. Any
     * exception while loading only leaves the title out.
     */
    private HashMap<String, String> createEmbeddedMediaUrlProperties(final String mediaUrl, final String mediaId, final String sMediaType, final String timingKey) {
        Debug.v("url: %s, attachmentId: %s", mediaUrl, mediaId);
        HashMap<String, String> properties = new HashMap<>();
        properties.put(mContext.getString(R.string.property_media_name), mediaUrl);
        // trackAnalyticsEvent tells a start from a stop by which timing key is present.
        properties.put(timingKey, String.valueOf(System.currentTimeMillis()));
        properties.put(PROPERTY_MEDIA_TYPE, sMediaType);
        if (!TextUtils.isEmpty(mediaId)) {
            properties.put(mContext.getString(R.string.property_av_id), mediaId);
            try {
                final AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(mContext, Integer.parseInt(mediaId));
                Debug.v("attachmentAsset: %s", attachmentAsset);
                if (attachmentAsset != null) {
                    properties.put(mContext.getString(R.string.property_av_title), attachmentAsset.getName());
                }
            } catch (Exception e) {
            }
        }
        return properties;
    }

    /**
     * Adds the script hooks that tie page events to the bridge. Images and annotation spans whose
     * data-hlt-ignore is true (in any letter case) get no click handler.
     */
    private Document setClickListeners(@NonNull Document document) {
        Debug.v("Document: %s", document);
        Element element = document.body();
        if (element != null) {
            // A click that bubbles up to the body reports a generic click.
            element.attr("onClick", "Android.onClick()");
        }
        element = document.head();
        if (element != null) {
            element.appendChild(new DataNode(JS_ONCLICK));
        }
        for (Element img : document.getElementsByTag("img")) {
            if (!Boolean.parseBoolean(img.attr("data-hlt-ignore"))) {
                img.attr("onClick", "onClickStopPropagate(event, '" + DataType.IMAGE + "', this.src)");
            }
            Debug.v("element: %s", img);
        }
        // The attribute selector matches only when class is exactly annotation, so spans with
        // extra classes are skipped.
        for (Element span : document.select("span[class=annotation]")) {
            if (!Boolean.parseBoolean(span.attr("data-hlt-ignore"))) {
                // Sends the span's data-id and its text; onClickElement parses the id as an
                // annotation id.
                span.attr("onClick", "onClickStopPropagate(event, '" + DataType.ANNOTATION + "', getAttribute('data-id'), this.textContent)");
            }
            Debug.v("element: %s", span);
        }
        // Only the first source child supplies the URL and attachment id; without one, both stay
        // empty strings.
        for (Element video : document.getElementsByTag("video")) {
            Node source = video.getElementsByTag("source").first();
            String url = "";
            String id = "";
            if (source != null) {
                // Escaped because the values are placed inside single-quoted script strings within
                // attribute values.
                url = escapeJsString(source.attr("src"));
                id = escapeJsString(source.attr("data-hlt-attachment-id"));
            }
            // Pause and end both report a stop. Once one stop has removed the URL's saved start, a
            // second stop finds nothing to report.
            video.attr("onPlay", "Android.onClickElement('" + DataType.VIDEO_PLAY + "', '" + url + "', '" + id + "')");
            video.attr("onPause", "Android.onClickElement('" + DataType.VIDEO_STOP + "', '" + url + "', '" + id + "')");
            video.attr("onEnded", "Android.onClickElement('" + DataType.VIDEO_STOP + "', '" + url + "', '" + id + "')");
            video.attr("onClick", "onClickStopPropagate(event, '" + DataType.VIDEO + "', '')");
        }
        for (Element audio : document.getElementsByTag("audio")) {
            Node source = audio.getElementsByTag("source").first();
            String url = "";
            String id = "";
            if (source != null) {
                url = escapeJsString(source.attr("src"));
                id = escapeJsString(source.attr("data-hlt-attachment-id"));
            }
            audio.attr("onPlay", "Android.onClickElement('" + DataType.AUDIO_PLAY + "', '" + url + "', '" + id + "')");
            audio.attr("onPause", "Android.onClickElement('" + DataType.AUDIO_STOP + "', '" + url + "', '" + id + "')");
            audio.attr("onEnded", "Android.onClickElement('" + DataType.AUDIO_STOP + "', '" + url + "', '" + id + "')");
            audio.attr("onClick", "onClickStopPropagate(event, '" + DataType.AUDIO + "', '')");
        }
        return document;
    }

    private static String escapeJsString(@NonNull String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * In the layout editor only mContext is set. Otherwise it registers the bridge under the name
     * Android, which all injected scripts call, enables JavaScript and file access for asset
     * scripts and fonts, and turns off caching.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupView(Context context) {
        Debug.v();
        setFocusable(false);

        mContext = context;
        if (!isInEditMode()) {
            setWebChromeClient(new ChromeClient());
            setWebViewClient(new WebClient());
            setBackgroundColor(Color.TRANSPARENT);
            // Wrap-content height lets the view grow to fit the page.
            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addJavascriptInterface(new WebInterface(this), "Android");

            WebSettings webSettings = getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    /**
     * Adds a Highlight item to the selection menu, which runs the create script. The result is
     * saved and tracked only if a Syncable is set and the result parses with error code 0 and
     * non-empty text. Otherwise a toast appears, with a specific message for code 100. The action
     * mode ends either way.
     */
    private void addCreateHighlightActionMode(@NonNull ActionMode actionMode, Menu menu) {
        Debug.v();
        if (menu != null) {
            menu.add(R.string.highlight)
                    .setOnMenuItemClickListener(menuItem -> {
                        evaluateJavascript(JS_CREATE_HIGHLIGHT, highlight -> {
                            Debug.v("highlight: %s; highlightableAsset: %s", highlight, mSyncableAsset);
                            HighlightState result = HighlightState.fromHighlighterJson(highlight);
                            Debug.v("highlightState: %s", result);
                            if (mSyncableAsset == null || result == null || result.getJsErrorCode() != 0 || TextUtils.isEmpty(result.getHighlightText())) {
                                // Error code 100: the selection spans more than one section
                                int errorMsgId = (result != null && result.getJsErrorCode() == 100) ? R.string.cannot_highlight_multiple_sections : R.string.cannot_save_highlight;
                                Toast.makeText(mContext, errorMsgId, Toast.LENGTH_SHORT).show();
                            } else {
                                AssetHelper.updateHighlight(mContext, result, mSyncableAsset, false);
                                trackAnalyticsEvent(R.string.event_highlighted_text);
                            }
                            actionMode.finish();
                        });
                        return true;
                    });
        }
    }

    /**
     * Replaces the menu with remove and close items. Remove asks the page to drop the highlight
     * with id data, then passes the script's result to deleteHighlight with fromActionMode true.
     */
    private void addRemoveHighlightActionMode(@NonNull ActionMode actionMode, @NonNull final String data) {
        Debug.v(data);
        Menu menu = actionMode.getMenu();
        if (menu != null) {
            menu.clear();
            menu.add(R.string.remove_highlight)
                    .setOnMenuItemClickListener(menuItem -> {
                        evaluateJavascript(String.format(JS_REMOVE_HIGHLIGHT, data), highlightToDelete -> {
                            deleteHighlight(highlightToDelete, true);
                            actionMode.finish();
                        });
                        return true;
                    });
            menu.add(R.string.close)
                    .setIcon(R.drawable.icon_close)
                    .setOnMenuItemClickListener(menuItem -> {
                        actionMode.finish();
                        return true;
                    });
        }
    }

    /**
     * Saves the removal through AssetHelper.updateHighlight with true and tracks it when a
     * Syncable is set and the JSON parses to a state with text. Otherwise only the action-mode
     * path shows a toast.
     */
    private void deleteHighlight(final String highlightToDelete, final boolean fromActionMode) {
        Debug.v("Highlight to delete: %s", highlightToDelete);
        HighlightState result = HighlightState.fromHighlighterJson(highlightToDelete);
        if (mSyncableAsset == null || result == null || TextUtils.isEmpty(result.getHighlightText())) {
            if (fromActionMode) {
                Toast.makeText(mContext, mContext.getString(R.string.cannot_delete_highlight), Toast.LENGTH_SHORT).show();
            }
        } else {
            AssetHelper.updateHighlight(mContext, result, mSyncableAsset, true);
            trackAnalyticsEvent(R.string.event_remove_highlighted_text);
        }
    }

    /**
     * Fallback page for content without html, head or body: a non-zoomable viewport, the chosen
     * font CSS, and an empty body that setContent fills.
     */
    private static String createDefaultHtmlTemplate(@FontRes int fontFamilyResourceId) {
        Debug.v("fontFamilyResourceId: %d", fontFamilyResourceId);
        return "<html><head><meta name='viewport' content='width=device-width, user-scalable=no'><style>" + (R.font.crimson_text == fontFamilyResourceId ? DEFAULT_CSS_CRIMSON_TEXT : DEFAULT_CSS_INTER) + "</style></head><body></body></html>";
    }

    /**
     * Highlight menus are offered only for a highlightable Syncable; otherwise setContent blocks
     * long presses.
     */
    private boolean supportsActionMenu() {
        return mSyncableAsset != null && mSyncableAsset.isHighlightable();
    }

    private void trackAnalyticsEvent(@StringRes final int eventStringResourceId) {
        trackAnalyticsEvent(eventStringResourceId, null);
    }

    /**
     * Merges the event's properties first and then mProperties, so mProperties wins on duplicate
     * keys. A time-start key marks a media start and a time-end key a media stop. Any other event
     * gets the asset id and type and is tracked at once.
     */
    private void trackAnalyticsEvent(@StringRes final int eventStringResourceId, @Nullable HashMap<String, String> properties) {
        Debug.v();

        HashMap<String, String> finalProperties = new HashMap<>();
        if (properties != null) {
            finalProperties.putAll(properties);
        }
        if (mProperties != null) {
            finalProperties.putAll(mProperties);
        }

        boolean mediaEventStart = false;
        boolean mediaEventEnd = false;
        String mediaUrl = null;
        if (properties != null) {
            mediaEventStart = properties.containsKey(PROPERTY_TIME_START);
            mediaEventEnd = properties.containsKey(PROPERTY_TIME_END);
            mediaUrl = properties.get(mContext.getString(R.string.property_media_name));
        }
        Debug.v("mediaEventStart: %b, mediaEventEnd: %b, mediaUrl: %s", mediaEventStart, mediaEventEnd, mediaUrl);
        // Media events carry the asset under the AV resource keys rather than the asset keys used
        // for other events.
        if (mediaEventStart || mediaEventEnd) {
            if (mSyncableAsset != null) {
                finalProperties.put(mContext.getString(R.string.property_av_resource_id), String.valueOf(mSyncableAsset.getId()));
                finalProperties.put(mContext.getString(R.string.property_av_resource_type), mSyncableAsset.getType());
            }
            if (mediaEventStart) {
                // Saves the full start properties, including media type and start time, under the
                // URL. A second start for the same URL replaces the first.
                final SparseArray<HashMap<String, String>> media = new SparseArray<>();
                media.append(eventStringResourceId, finalProperties);
                mMediaEvents.put(mediaUrl, media);

                // Don't include the media event properties if starting a track
                HashMap<String, String> mediaProperties = new HashMap<>(finalProperties);
                mediaProperties.remove(PROPERTY_MEDIA_TYPE);
                mediaProperties.remove(PROPERTY_TIME_START);

                Analytics.trackEvent(mContext.getString(eventStringResourceId), mediaProperties);
            }

            if (mediaEventEnd) {
                // A stop with no saved start gives null, and trackMediaEndEvent then sends
                // nothing.
                final SparseArray<HashMap<String, String>> media = mMediaEvents.remove(mediaUrl);
                // Taken out of the caller's map. The stop's own properties are not sent; only the
                // saved start properties are.
                final String timeEndValue = properties.remove(PROPERTY_TIME_END);
                // A missing end time becomes 0, which leaves out the playback-time property.
                trackMediaEndEvent(eventStringResourceId, media, timeEndValue != null ? Long.parseLong(timeEndValue) : 0);
            }
        } else {
            if (mSyncableAsset != null) {
                finalProperties.put(mContext.getString(R.string.property_asset_id), String.valueOf(mSyncableAsset.getId()));
                finalProperties.put(mContext.getString(R.string.property_asset_type), mSyncableAsset.getType());
            }

            Analytics.trackEvent(mContext.getString(eventStringResourceId), finalProperties);
        }
    }

    /**
     * Sends the end event using the properties saved at start. Playback time is added only when
     * both times are positive, in whole seconds rounded down: start 1000 and end 61500 give 60500
     * ms, reported as 60 under listening or viewing time depending on the media type. Start time
     * and media type are removed from the saved map before sending.
     */
    private void trackMediaEndEvent(@StringRes final int eventStringResourceId, @Nullable SparseArray<HashMap<String, String>> media, long timeEnd) {
        Debug.v("eventResId: %s, mediaEvent: %s", eventStringResourceId, media);
        if (media != null) {
            long timeStart = 0;
            // Only the first entry is read; the map saved at start holds exactly one.
            int id = media.keyAt(0);
            HashMap<String, String> properties = media.get(id);
            String timeStartValue = properties.remove(PROPERTY_TIME_START);
            if (timeStartValue != null) {
                timeStart = Long.parseLong(timeStartValue);
            }

            Debug.v("eventTimeStart: %s, eventTimeEnd: %s", timeStart, timeEnd);
            if (timeStart > 0 && timeEnd > 0) {
                final long mediaPlaybackTime = TimeUnit.MILLISECONDS.toSeconds(timeEnd - timeStart);
                Debug.v("mediaPlaybackTime: %d", mediaPlaybackTime);
                final String mediaType = properties.remove(PROPERTY_MEDIA_TYPE);
                Debug.v("mediaType: %s", mediaType);
                if (mediaType != null) {
                    switch (mediaType) {
                        case PROPERTY_MEDIA_AUDIO:
                            properties.put(mContext.getString(R.string.property_time_spent_listening), String.valueOf(mediaPlaybackTime));
                            break;

                        case PROPERTY_MEDIA_VIDEO:
                            properties.put(mContext.getString(R.string.property_time_spent_viewing), String.valueOf(mediaPlaybackTime));
                            break;
                    }
                }
            }
            Analytics.trackEvent(mContext.getString(eventStringResourceId), media.get(id));
        }
    }

    /**
     * Before teardown, reports each media track still playing as ended now, using its saved start
     * properties.
     */
    @Override
    public void destroy() {
        Debug.v();
        // Iterate over a copy since entries are removed inside the loop
        for (String key : new ArrayList<>(mMediaEvents.keySet())) {
            final SparseArray<HashMap<String, String>> media = mMediaEvents.remove(key);
            if (media != null) {
                int id = media.keyAt(0);
                // Only entries started under the viewed-track event are reported.
                if (id == R.string.event_viewed_av_track) {
                    trackMediaEndEvent(R.string.event_ended_av_track, media, System.currentTimeMillis());
                }
            }
        }
        super.destroy();
    }

    public void disableCmsCss(boolean disable) {
        mExcludeCmsCss = disable;
    }

    /**
     * Takes effect on the next image click, since onClickElement checks the flag each time.
     */
    public void disableImageClick(boolean disable) {
        Debug.v("disable: %b", disable);
        mImageClickEnabled = !disable;
    }

    public void disableStyleOverride(boolean disable) {
        Debug.v("disable: %b", disable);
        mStyleOverrideEnabled = !disable;
    }

    public String getContent() {
        return mContent;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener onClickListener) {
        Debug.v();
        mOnClickListener = onClickListener;
    }

    /**
     * Records the raw position of each touch down before normal handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchX = event.getRawX();
            mTouchY = event.getRawY();
        }
        return super.onTouchEvent(event);
    }

    public void pauseEmbeddedMedia() {
        Debug.v();
        evaluateJavascript(JS_PAUSE_EMBEDDED_MEDIA, null);
    }

    /**
     * The overloads all lead to the Document version: missing properties become null, a missing
     * font weight becomes 0, and null HTML becomes an empty string.
     */
    public void setContent(@Nullable final Syncable syncable, @Nullable String htmlContent) {
        setContent(syncable, null, htmlContent);
    }

    public void setFontFamilyResourceId(@FontRes int fontFamilyResourceId) {
        Debug.v("fontFamilyResourceId: %s", fontFamilyResourceId);
        mFontFamilyResourceId = fontFamilyResourceId;
    }

    public void setHighlightAttributeId(String highlightId) {
        Debug.v(highlightId);
        mHighlightAttributeId = highlightId;
    }

    public void setStrikeThrough(boolean strike) {
        Debug.v(strike);
        bStrikeThrough = strike;
    }

    public void setTextColor(String htmlColorCode) {
        Debug.v(htmlColorCode);
        mTextColorString = htmlColorCode;
    }

    public void setTextSize(int px) {
        Debug.v(px);
        getSettings().setDefaultFontSize(px);
    }

    public void setWebViewCallback(@Nullable WebViewCallback callback) {
        Debug.v();
        mWebViewCallback = callback;
    }

    /**
     * Ignores the caller's callback and supplies one that only adds the Highlight item, so text
     * selection in this view offers highlighting.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        Debug.v();
        return super.startActionMode(new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                addCreateHighlightActionMode(actionMode, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        }, type);
    }

    /**
     * Only hides the view; passing false leaves visibility unchanged. The view becomes visible
     * again through the page callbacks or when MathJax finishes.
     */
    public void useMathmlFallback(boolean useFallback) {
        Debug.v(useFallback);
        if (useFallback) {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * The asset base URL lets relative script sources such as highlighter/highlighter.js and
     * MathJax/MathJax.js resolve to the app's assets.
     */
    private void loadContent(@NonNull String content, boolean useMathmlFallback) {
        Debug.v();
        useMathmlFallback(useMathmlFallback);
        loadDataWithBaseURL("file:///android_asset/", content, null, null, null);
    }

    public void setContent(@Nullable final Syncable syncable, @Nullable final HashMap<String, String> properties, @Nullable String htmlContent) {
        setContent(syncable, properties, htmlContent, 0);
    }

    public void setContent(@Nullable Syncable syncable, @Nullable String htmlContent, int fontWeight) {
        setContent(syncable, null, htmlContent, fontWeight);
    }

    public void setContent(@Nullable final Syncable syncable, @Nullable final HashMap<String, String> properties, @Nullable String htmlContent, final int fontWeight) {
        Debug.v(htmlContent);
        setContent(syncable, properties, Utils.createJsoupDocument(htmlContent != null ? htmlContent : ""), fontWeight);
    }

    /**
     * Hides the view until the page appears, stores the asset and properties, builds the page on
     * the shared executor, and loads it on the main thread. When the given document already has
     * structure, it is changed in place.
     */
    public void setContent(@Nullable final Syncable syncable, @Nullable final HashMap<String, String> properties, @NonNull final Document document, final int fontWeight) {
        Debug.v();
        setVisibility(INVISIBLE);
        mSyncableAsset = syncable;
        mProperties = properties;

        // Without highlighting, long presses are consumed and give no haptic feedback, so no
        // selection menu starts.
        if (!supportsActionMenu()) {
            setLongClickable(false);
            setOnLongClickListener(v -> true);
            setHapticFeedbackEnabled(false);
        }

        sExecutorService.submit(() -> {
            Debug.v();
            Document finalDocument;
            if (document.html() == null && document.head() == null && document.body() == null) {
                // If content did not come with html, body, or head tags; build an HTML template and append content to body
                finalDocument = Utils.createJsoupDocument(createDefaultHtmlTemplate(mFontFamilyResourceId));
                // The content is appended into the template's empty body.
                finalDocument.body().appendChild(document);
            } else {
                finalDocument = document;

                // Select first style tag, creating one in the head if none exists
                Element style = finalDocument.select("style").first();
                // With no style element anywhere, one is created in head so the font rules have
                // somewhere to go.
                if (style == null) {
                    finalDocument.head().appendElement("style");
                    style = finalDocument.select("style").first();
                }
                if (style != null) {
                    // Append the default font-face rules
                    style.append(R.font.crimson_text == mFontFamilyResourceId ? DEFAULT_CSS_CRIMSON_TEXT : DEFAULT_CSS_INTER);
                }
            }

            finalDocument = setClickListeners(finalDocument);

            // jsoup returns a separate list, so replacing elements inside the loop does not
            // disturb the iteration.
            AbstractCollection mathtags = finalDocument.getElementsByTag("math");
            boolean needsFallback = false;

            if (mathtags.size() > 0) {
                for (Element current : (Iterable<Element>) mathtags) {
                    // The cache key is the MD5 of the math element's markup, so identical formulas
                    // share one cached image.
                    String md5 = MathmlUtils.getMD5Hash(current.toString());
                    boolean needImage = true;
                    if (md5 != null) {
                        Cursor cursor = mContext.getContentResolver().query(DatabaseContract.MathmlImages.buildMathmlImageUri(md5), null, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // we have a cached image, lets colorify and use it instead of mathml
                                int index = cursor.getColumnIndex("content");
                                if (index != -1) {
                                    // Cached images are recolored with the current text color
                                    // before use.
                                    String img = MathmlUtils.getColoredImage(cursor.getString(index), mTextColorString);
                                    if (!TextUtils.isEmpty(img)) {
                                        DataNode dn = new DataNode(img);
                                        current.replaceWith(dn);
                                        needImage = false;

                                    }
                                }
                            }
                            cursor.close();
                        }
                    }
                    // At the first formula without a usable image the loop stops and MathJax is
                    // loaded. Formulas already replaced stay as images, and the rest stay as
                    // MathML.
                    if (needImage) {
                        needsFallback = true;
                        break;
                    }
                }
            }

            Element head = finalDocument.head();

            if (head != null) {
                if (needsFallback) {
                    DataNode javascript = new DataNode(JS_MATHML_SUPPORT);
                    head.appendChild(javascript);
                }

                if (mSyncableAsset != null) {
                    DataNode javascript = new DataNode(JS_HIGHLIGHTER);
                    head.appendChild(javascript);
                }

                // A null theme CSS still adds an empty style element.
                if (!mExcludeCmsCss) {
                    String cmsCss = App.getInstance(mContext).getThemeContentCss();
                    if (cmsCss == null) {
                        cmsCss = "";
                    }
                    Element css = new Element("style").append(cmsCss);
                    head.appendChild(css);
                }

                if (fontWeight != 0) {
                    String fontWeightCss = String.format(CSS_FONT_WEIGHT, fontWeight);
                    DataNode css = new DataNode(fontWeightCss);
                    head.appendChild(css);
                }

                // Appended after the CMS and font-weight styles, so its color and spacing rules
                // come last and win over earlier rules of equal specificity.
                if (mStyleOverrideEnabled) {
                    String cssOverrideString = String.format(Locale.getDefault(), CSS_HTML_STYLE_OVERRIDE, mTextColorString, mTextColorString);
                    DataNode css = new DataNode(cssOverrideString);
                    head.appendChild(css);
                }
            }

            if (bStrikeThrough) {
                // Only element children are wrapped; bare text directly under body is not.
                finalDocument.body().children().wrap("<s></s>");
            }

            if (mSyncableAsset != null) {
                // Saved highlights are grouped by highlightable id. Each element with a matching
                // data-highlightable-id gets its highlights as JSON in data-highlights, for the
                // restore script to read.
                HashMap<String, ArrayList<HighlightState>> highlightMap = AssetHelper.loadHighlightStatesForHighlightableAsset(mContext.getContentResolver(), null, mSyncableAsset);
                Element body = finalDocument.body();
                if (mHighlightAttributeId != null) {
                    body.attr("data-highlightable-id", mHighlightAttributeId);
                }
                for (Element current : body.getElementsByAttribute("data-highlightable-id")) {
                    ArrayList<HighlightState> highlights = highlightMap.get(current.attr("data-highlightable-id"));
                    if (highlights != null) {
                        current.attr("data-highlights", HighlightState.toHighlighterJson(highlights));
                    }
                }

                // The restore script goes before the first body script, or at the end of the body
                // when it has none.
                Elements scripts = body.getElementsByTag("script");
                if (scripts.size() != 0) {
                    Element firstScript = scripts.first();
                    firstScript.before(JS_RESTORE_HIGHLIGHTS);
                } else {
                    body.append(JS_RESTORE_HIGHLIGHTS);
                }
            }

            // Serialized on the worker thread; the posted load reads mContent on the main thread.
            mContent = finalDocument.toString();

            final boolean useFallback = needsFallback;
            mHandler.post(() -> {
                Debug.v();
                loadContent(mContent, useFallback);
            });
        });
    }
}
