/*
 * Shows an HTML string either as a HighlightableTextView or, when the markup holds elements or
 * attributes listed in containsRichMedia, as a ContentWebView. Style values come from XML
 * attributes or defaults in the constructor, and from setters. setContent parses the text with
 * jsoup, picks the renderer, and builds one fresh child with the current style. Most setters only
 * store values, so they must run before setContent to affect the output. setMaxLines and
 * setOnClickListener also update the child that is already rendered.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.FloatRange;
import androidx.annotation.FontRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.Syncable;

import org.jsoup.nodes.Document;

public class ContentSmartView extends FrameLayout {

    /**
     * Passed to whichever renderer is built; null when not set in XML.
     */
    protected String mHighlightAttributeId;
    protected String mText;
    protected float mLineHeightMultiplier;
    protected float mTextAlpha = 1.0f;
    protected int mGravity;
    /**
     * Integer.MAX_VALUE means unlimited; in web mode that becomes WRAP_CONTENT height.
     */
    protected int mMaxLines = Integer.MAX_VALUE;
    protected int mTextColorInt;
    protected int mTextFontWeight;
    /**
     * Pixel size; the text view uses it directly as PX, and the web view converts it.
     */
    protected int mTextSize;
    /**
     * The "#RRGGBB" form used by the web view, kept in step with mTextColorInt by setTextColor.
     */
    protected String mTextColorString;
    protected int mTextStyle;
    protected Context mContext;
    protected boolean bStrikeThrough;
    /**
     * 0 means no font resource, so the renderer's default typeface is the base.
     */
    @FontRes
    protected int mFontFamilyResourceId;
    private Syncable mSyncable;
    private View.OnClickListener mOnClickListener;

    public ContentSmartView(Context context) {
        this(context, null);
    }

    public ContentSmartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Debug.v();

        // While clickable, onInterceptTouchEvent lets touches reach the child; otherwise this view
        // takes them.
        setClickable(true);

        mContext = context;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContentSmartView);
            // Default values match the no-attrs branch below. The exceptions are font family and
            // highlight id, which stay 0 and null there.
            mTextSize = a.getDimensionPixelSize(R.styleable.ContentSmartView_textSize, getResources().getDimensionPixelSize(R.dimen.text_smart_view_default));
            mLineHeightMultiplier = a.getFloat(R.styleable.ContentSmartView_android_lineSpacingMultiplier, 1.2f);
            mTextStyle = a.getInt(R.styleable.ContentSmartView_android_textStyle, Typeface.NORMAL);
            mTextFontWeight = a.getInt(R.styleable.ContentSmartView_android_textFontWeight, getResources().getInteger(R.integer.font_weight_normal));
            mTextColorInt = a.getColor(R.styleable.ContentSmartView_textColor, ContextCompat.getColor(mContext, R.color.text_secondary));
            mGravity = a.getInt(R.styleable.ContentSmartView_android_gravity, Gravity.NO_GRAVITY);
            mFontFamilyResourceId = a.getResourceId(R.styleable.ContentSmartView_android_fontFamily, 0);
            mHighlightAttributeId = a.getString(R.styleable.ContentSmartView_highlightAttributeId);
            // The TypedArray must be recycled after its values are read.
            a.recycle();
        } else {
            mTextColorInt = ContextCompat.getColor(context, R.color.text_secondary);
            mTextSize = getResources().getDimensionPixelSize(R.dimen.text_smart_view_default);
            mLineHeightMultiplier = 1.2f;
            mTextStyle = Typeface.NORMAL;
            mTextFontWeight = getResources().getInteger(R.integer.font_weight_normal);
            mGravity = Gravity.NO_GRAVITY;
        }

        mTextColorString = convertIntColorToString(mTextColorInt);
    }

    /**
     * Any listed element, or any element with a style or class attribute, selects the web view.
     * For example, text wrapped in a span always goes to the web view.
     */
    public static boolean containsRichMedia(Document pDocument) {
        Debug.v();

        return
            !pDocument.select("math").isEmpty() ||
            !pDocument.select("img").isEmpty() ||
            !pDocument.select("a").isEmpty() ||
            !pDocument.select("table").isEmpty() ||
            !pDocument.select("[style]").isEmpty() ||
            !pDocument.select("style").isEmpty() ||
            !pDocument.select("ol").isEmpty() ||
            !pDocument.select("ul").isEmpty() ||
            !pDocument.select("li").isEmpty() ||
            !pDocument.select("sup").isEmpty() ||
            !pDocument.select("sub").isEmpty() ||
            !pDocument.select("[class]").isEmpty() ||
            !pDocument.select("span").isEmpty() ||
            !pDocument.select("video").isEmpty() ||
            !pDocument.select("audio").isEmpty()
        ;
    }

    /**
     * Masks off the alpha byte of the stored text color and formats the other 24 bits as six
     * upper-case hex digits, so 0x80FF0000 gives "#FF0000". Alpha is applied separately through
     * mTextAlpha.
     */
    private String convertIntColorToString(int pColor) {
        String color = String.format("#%06X", (0xFFFFFF & mTextColorInt));
        Debug.v("Int color: %d, String color: %s", pColor, color);
        return color;
    }

    /**
     * Builds a new text view each time from the current style fields. This is why setters take
     * effect only on the next setContent.
     */
    private void setupAsTextView(@Nullable Syncable pSyncable, @NonNull String pText) {
        Debug.v();

        removeAllViews();

        HighlightableTextView textView = new HighlightableTextView(mContext, mHighlightAttributeId);

        textView.setTextColor(mTextColorInt);
        textView.setAlpha(mTextAlpha);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        textView.setMaxLines(mMaxLines);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setLineSpacing(0, mLineHeightMultiplier);

        Spanned spanned = Html.fromHtml(pText.trim(), Html.FROM_HTML_MODE_LEGACY);
        spanned = new android.text.SpannedString(Utils.trim(spanned));

        textView.setText(spanned, pSyncable);
        textView.setGravity(mGravity);

        Typeface baseTypeface;
        // A font resource, when set, replaces the text view's typeface as the base before weight
        // and style are applied.
        if (mFontFamilyResourceId != 0) {
            baseTypeface = ResourcesCompat.getFont(mContext, mFontFamilyResourceId);
        } else {
            baseTypeface = textView.getTypeface();
        }
        textView.setTypeface(Utils.createTypeface(baseTypeface, mTextFontWeight, mTextStyle));

        // Set only when true; it is never cleared here, because each call builds a new view.
        if (bStrikeThrough) {
            textView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }

        textView.setOnClickListener(mOnClickListener);

        addView(textView);
    }

    /**
     * Builds a new web view from the current style fields and hands it the parsed document.
     */
    private void setupAsWebView(@Nullable Syncable pSyncable, @NonNull Document pDocument) {
        Debug.v();

        removeAllViews();

        ContentWebView webView = new ContentWebView(mContext);
        // Added before setMaxLines because that method reads the rendered child's FrameLayout
        // params.
        addView(webView);

        setMaxLines(mMaxLines);

        float scaledDensity = this.getResources().getDisplayMetrics().scaledDensity;
        // Converts pixels to scaled units and truncates: 42px at scaledDensity 3 gives 14, and
        // 40px gives 13.
        int textSizeDp = (int) (mTextSize / scaledDensity);
        webView.setTextSize(textSizeDp);
        webView.setTextColor(mTextColorString);
        webView.setAlpha(mTextAlpha);
        webView.setStrikeThrough(bStrikeThrough);
        webView.setHighlightAttributeId(mHighlightAttributeId);
        webView.setVerticalScrollBarEnabled(false);
        webView.setFontFamilyResourceId(mFontFamilyResourceId);
        webView.setOnClickListener(mOnClickListener);
        webView.setContent(pSyncable, null, pDocument, mTextFontWeight);
    }

    /**
     * Returns the web view's own content in web mode, or the raw mText in text mode. Returns null
     * before any setContent.
     */
    public String getLoadedContent() {
        Debug.v();

        View view = getRenderedView();

        if (view != null) {
            if (view instanceof ContentWebView) {
                return ((ContentWebView) view).getContent();
            } else {
                return mText;
            }
        } else {
            return null;
        }
    }

    @Nullable
    public View getRenderedView() {
        Debug.v();

        // setContent leaves exactly one child, so index 0 is the renderer.
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public Syncable getSyncable() {
        return mSyncable;
    }

    public String getText() {
        return mText;
    }

    /**
     * When not clickable, every touch stops at this view, so the child's click listener never
     * fires.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercept touch if not clickable.

        if (isClickable()) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return true;
        }
    }

    /**
     * A null text is treated as empty. The raw string, markup included, is kept as mText and as
     * the content description.
     */
    public void setContent(@Nullable Syncable pSyncable, @Nullable String pText) {
        Debug.v(pText);
        Debug.v("text: %s", pText);

        if (pText == null) {
            pText = "";
        }

        mText = pText;
        mSyncable = pSyncable;

        Document document = Utils.createJsoupDocument(pText);

        boolean containsRichMedia = containsRichMedia(document);
        Debug.v("Rich media: %b", containsRichMedia);

        if (containsRichMedia) {
            setupAsWebView(mSyncable, document);
        } else {
            setupAsTextView(mSyncable, mText);
        }

        setContentDescription(pText);
    }

    /**
     * Stored only; it applies to the next setContent.
     */
    public void setGravity(int pGravity) {
        Debug.v(pGravity);
        mGravity = pGravity;
    }

    public void setLineHeightMultiplier(float pHeightMultiplier) {
        Debug.v(pHeightMultiplier);
        mLineHeightMultiplier = pHeightMultiplier;
    }

    /**
     * In web mode the height is estimated as lines × textSize × 1.365, so 3 lines at 40px gives
     * 163px.
     */
    public void setMaxLines(int pMaxLines) {
        Debug.v("maxLines: %d", pMaxLines);

        mMaxLines = pMaxLines;

        View view = getRenderedView();
        if (view instanceof TextView) {
            ((TextView) view).setMaxLines(mMaxLines);
        } else if (view instanceof ContentWebView) {
            FrameLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
            if (mMaxLines == Integer.MAX_VALUE) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params.height = (int) (mMaxLines * (mTextSize * 1.365f));
            }
            view.setLayoutParams(params);
        }
    }

    /**
     * The listener is stored for children built later and also set on the current child. super is
     * not called, so this view itself keeps no listener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener pOnClickListener) {
        mOnClickListener = pOnClickListener;

        View view = getRenderedView();
        if (view != null) {
            view.setOnClickListener(pOnClickListener);
        }
    }

    public void setStrikeThrough(boolean pStrikeThrough) {
        Debug.v("strikeThrough: %b", pStrikeThrough);

        bStrikeThrough = pStrikeThrough;
    }

    /**
     * Stored only; the next setContent applies it to either renderer.
     */
    public void setTextAlpha(@FloatRange(from = 0.0f, to = 1.0f) float pAlpha) {
        Debug.v(pAlpha);
        mTextAlpha = pAlpha;
    }

    public void setTextColor(int pColor) {
        Debug.v(pColor);
        mTextColorInt = pColor;
        mTextColorString = convertIntColorToString(pColor);
        Debug.v(mTextColorString);
    }

    /**
     * Weight and style are kept separately. Bold maps to Typeface.BOLD, and anything else maps to
     * NORMAL.
     */
    public void setTextFontWeight(int pFontWeight, boolean pIsBold) {
        Debug.v("textFontWeight: %s; isBold: %s", pFontWeight, pIsBold);
        mTextFontWeight = pFontWeight;
        mTextStyle = pIsBold ? Typeface.BOLD : Typeface.NORMAL;
    }

    /**
     * Pixel size, stored until the next setContent. setMaxLines in web mode reads it immediately.
     */
    public void setTextSize(int pSize) {
        Debug.v(pSize);
        mTextSize = pSize;
    }
}
