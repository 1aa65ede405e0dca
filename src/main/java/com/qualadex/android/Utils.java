/*
 * Static helpers shared across the app, grouped around a few flows. Deeplinks are built by
 * createDeeplinkUri and parsed back by getNavigationItemAssetFromIntent and
 * getNavigationItemAssetFromUri into NavigationItemAsset objects, while the open* methods turn
 * assets into NavigationItemAsset values and hand them to FragmentFactory or to dialog fragments.
 * Flashcard helpers render Mustache question templates as HTML, restore saved answer selections
 * and grade answers by question type. Images are cached on external storage under the SHA1 of
 * their URL, so getImagePathIfExists, verifyImageDownloaded and getImagePreviewUrl must all hash
 * the same URL string. The nested builder assembles a support email with device details and a
 * screenshot taken through saveScreenshot and saveImage.
 */
package com.qualadex.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.AVDialogFragment;
import com.qualadex.android.dialog.ImagesDialogFragment;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AnswerNumericEntry;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CardConfig;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.MatrixGridEntry;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.WordUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Holds no instance state: every field, method and the nested builder is static, so callers use
 * the members directly without creating a Utils.
 */
public class Utils {
    public static final int sqliteArgsLimit = 70;

    public static final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";

    /**
     * Hashes the ISO-8859-1 bytes of the string and returns the 40-character lowercase hex digest.
     * ISO-8859-1 gives one byte per char, so string.length() covers the whole byte array, and
     * characters outside that charset are replaced with '?' before hashing. If anything throws,
     * the input is returned unchanged. The result names cached image files; see
     * getImagePathIfExists.
     */
    public static String SHA1(String string) {
        String result = string;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(string.getBytes(StandardCharsets.ISO_8859_1), 0, string.length());
            byte[] rawHmac = digest.digest();
            result = BaseEncoding.base16().lowerCase().encode(rawHmac);
        } catch (Exception e) {
            Debug.e(e);
        }

        Debug.v(result);

        return result;
    }

    /**
     * Copies every non-null value of the item's extra bundle into eventProperties as its
     * toString(), overwriting any entry that has the same key. A null bundle leaves the map
     * untouched. The untyped Bundle.get is used so values of any type are accepted.
     */
    public static void addBundleExtras(@NonNull NavigationItemAsset navigationItem, @NonNull HashMap<String, String> eventProperties) {
        Debug.v();

        Bundle bundle = navigationItem.getExtraBundle();

        if (bundle != null) {
            Set<String> bundleKeys = bundle.keySet();

            for (String key : bundleKeys) {
                Object value = bundle.get(key);

                if (value != null) {
                    eventProperties.put(key, value.toString());
                }
            }
        }
    }

    /**
     * Two bundles are equal only when they have the same size, every key of b1 exists in b2, and
     * each pair of values passes Objects.equals. Two nulls are equal, but one null is not. A pair
     * of nested bundles is first checked recursively, so a mismatch inside them returns false
     * early.
     */
    public static boolean bundleEquals(Bundle b1, Bundle b2) {
        if (b1 == b2) {
            return true;
        }

        if ((b1 == null) || (b2 == null)) {
            return false;
        }

        // Checking the size first means the key loop only needs to look one way: with equal sizes,
        // every key of b1 being found in b2 means the key sets match.
        if (b1.size() != b2.size()) {
            return false;
        }

        for (String key : b1.keySet()) {
            if (!b2.containsKey(key)) {
                return false;
            }

            // Compare values
            Object val1 = b1.get(key);
            Object val2 = b2.get(key);
            if (val1 instanceof Bundle && val2 instanceof Bundle &&
                    !bundleEquals((Bundle) val1, (Bundle) val2)) {
                return false;
            }

            if (!Objects.equals(val1, val2)) {
                return false;
            }
        }

        return true;
    }

    public static boolean canReadFromExternalStorage() {
        String state = Environment.getExternalStorageState();
        // Storage is readable when it is mounted either read-write or read-only.
        boolean result = state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) || state.equals(Environment.MEDIA_MOUNTED);

        Debug.v("Media mounted: %b", result);

        return result;
    }

    public static boolean canWriteToExternalStorage() {
        // Storage is writable only when mounted read-write; MEDIA_MOUNTED_READ_ONLY gives false.
        boolean result = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        Debug.v("Media mounted: %b", result);

        return result;
    }

    /**
     * Linear blend of one channel: alpha 1 keeps the color and alpha 0 keeps the background.
     * Example: red 200 over 100 at alpha 128/255 ≈ 0.502 gives round(100.4 + 49.8) = 150.
     */
    private static int convertARGBComponentToRGB(int colorValue, int backgroundColorValue, float alpha) {
        return Math.round(colorValue * alpha + backgroundColorValue * (1.0f - alpha));
    }

    /**
     * Flattens a translucent color onto a background and returns a fully opaque color that looks
     * the same. The background's own alpha is ignored; only its RGB channels are used.
     */
    public static @ColorInt int convertARGBToRGB(@ColorInt int color, @ColorInt int backgroundColor) {
        float alpha = Color.alpha(color) / 255f;

        return Color.argb(
                255, // alpha (max)
                convertARGBComponentToRGB(Color.red(color), Color.red(backgroundColor), alpha), // red
                convertARGBComponentToRGB(Color.green(color), Color.green(backgroundColor), alpha), // green
                convertARGBComponentToRGB(Color.blue(color), Color.blue(backgroundColor), alpha) // blue
        );
    }

    /**
     * Null or empty input is returned as is. Example with '_': "WATER_FOWL" is capitalized fully
     * to "Water_Fowl", the delimiters are removed to give "WaterFowl", and the first char is
     * lowercased to give "waterFowl".
     */
    public static String convertToCamelcase(@Nullable String string, final char delimiter) {
        Debug.v("string: '%s', delimiter: '%s'", string, delimiter);

        if (!TextUtils.isEmpty(string)) {
            // Convert to camelcase (water_fowl -> WaterFowl)
            string = WordUtils.capitalizeFully(string, delimiter).replaceAll(Character.toString(delimiter), "");

            // Make the first character lowercase
            if (!TextUtils.isEmpty(string)) {
                string = Character.toString(string.charAt(0)).toLowerCase() + string.substring(1);
            }
        }

        Debug.v("result: %s", string);

        return string;
    }

    public static void copyDashboardNameBundleExtra(@NonNull NavigationItemAsset sourceNavigationItem, @NonNull NavigationItemAsset targetNavigationItem) {
        // Copies only the "key_dashboard_name" string. A missing key copies null into the target
        // and overwrites any name the target had.
        String dashboardName = sourceNavigationItem.getExtraBundle().getString("key_dashboard_name");

        targetNavigationItem.getExtraBundle().putString("key_dashboard_name", dashboardName);
    }

    /**
     * Renders a cloze/dropdown question as HTML. Answers are grouped under their
     * "dropdown-"-prefixed identifier, each group becomes one span, and the question text is then
     * compiled as a Mustache template whose tags are looked up by those identifiers. Returns null
     * if compiling or executing the template throws.
     */
    public static @Nullable String createClozeDropdownAnswers(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, boolean interactive) {
        Debug.v();

        Map<String, String> question = new HashMap<>();

        HashMap<String, ArrayList<AnswerAsset>> clozeDropdownAnswers = getAnswerMapForCloseDropdown(flashcardAsset.getAnswers());

        // One entry per dropdown. The groups are already sorted by sort order, but only the first
        // selected answer in each group is used.
        for (Map.Entry<String, ArrayList<AnswerAsset>> entry : clozeDropdownAnswers.entrySet()) {
            String identifier = entry.getKey();
            Debug.v("identifier: %s", identifier);

            AnswerAsset answerAsset = null;
            for (AnswerAsset answer : entry.getValue()) {
                if (answer.isSelected()) {
                    answerAsset = answer;
                    break;
                }
            }

            String answerText;

            if (answerAsset != null) {
                answerText = answerAsset.getText();
            } else {
                // With no selection, the prompt string is shown instead of an answer.
                answerText = context.getString(R.string.cloze_dropdown_select);
            }

            String spanHtml;

            // Interactive spans call the JavaScript function Android.onClickClozeDropdown with the
            // identifier, and their class tells selected from unselected. Html.fromHtml turns the
            // answer's markup into a Spanned, and %s inserts its plain text.
            if (interactive) {
                spanHtml = String.format("<span onclick=\"Android.onClickClozeDropdown('%1$s')\" class=\"%2$s\">%3$s</span>",
                        identifier,
                        (answerAsset != null) ? "cloze-selected-v2" : "cloze-unselected-v2",
                        Html.fromHtml(answerText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                // Review mode starts as incorrect, so an unselected dropdown and a wrong selection
                // render the same way; only a selected correct answer switches to the correct
                // classes.
                String checkClass = "highlight-checkmark-incorrect";
                String textClass = "cloze-incorrect-v2";

                if (answerAsset != null && answerAsset.isSelected()) {
                    if (answerAsset.getCorrect()) {
                        checkClass = "highlight-checkmark-correct";
                        textClass = "cloze-correct-v2";
                    }
                }

                spanHtml = String.format("<span class=\"%1$s\"></span><span class=\"%2$s\">%3$s</span>",
                        checkClass,
                        textClass,
                        Html.fromHtml(answerText, Html.FROM_HTML_MODE_LEGACY));
            }

            question.put(identifier, spanHtml);
        }

        String text = null;

        try {
            // escapeHTML(false) keeps the generated span markup intact, and defaultValue("")
            // renders any tag without a matching identifier as empty instead of throwing.
            Mustache.Compiler defaultMustacheCompiler = Mustache.compiler().escapeHTML(false).defaultValue("");
            Template template = defaultMustacheCompiler.compile(flashcardAsset.getQuestion());
            text = template.execute(question);
        } catch (Exception e) {
            Debug.v(e);
        }

        return text;
    }

    /**
     * Builds an https deeplink of the form host/deeplinks/<fixed
     * number>/<destination>[/<resourceId>], which isDeeplinkUri accepts and
     * getNavigationItemAssetFromUri parses back by path-segment position. Of the extra bundle,
     * only a CategoryAsset is encoded, as bundle_asset_type=Category plus bundle_asset_id. Other
     * bundle contents and the item name are not carried.
     */
    public static @NonNull Uri createDeeplinkUri(@NonNull NavigationItemAsset navigationItem) {
        Debug.v("navigationItem: %s", navigationItem);

        StringBuilder builder = new StringBuilder();
        builder.append("https");
        builder.append("://");
        builder.append("app.studyapp.example");
        builder.append("/deeplinks/");
        builder.append(965029864);
        builder.append("/");
        builder.append(navigationItem.getNavigationDestination());

        // A resource id of 0 is left out; the parser sets a resource id only when a fourth segment
        // exists.
        if (navigationItem.getResourceId() != 0) {
            builder.append("/");
            builder.append(navigationItem.getResourceId());
        }

        Parcelable bundleAssetParcelable = navigationItem.getExtraBundle().getParcelable("key_extra_bundle_asset");

        if (bundleAssetParcelable instanceof CategoryAsset) {
            CategoryAsset categoryAsset = (CategoryAsset) bundleAssetParcelable;
            builder.append("?");
            builder.append("bundle_asset_type=Category");
            builder.append("&");
            builder.append("bundle_asset_id=");
            builder.append(categoryAsset.getId());
        }

        Uri uri = Uri.parse(builder.toString());
        Debug.v("uri: %s", uri);

        return uri;
    }

    /**
     * Builds HTML for a highlight question. Each answer is mapped to a span keyed
     * "highlight-<sortOrder+1>", and the question's Mustache template is filled with those keys.
     * Returns null if the template fails.
     */
    public static @Nullable String createHighlightQuestion(@NonNull FlashcardAsset flashcardAsset, boolean interactive) {
        Debug.v();

        Map<String, String> question = new HashMap<>();

        for (AnswerAsset answerAsset : flashcardAsset.getAnswers()) {
            // Example: sortOrder 0 gives the key and element id "highlight-1", while the click
            // handler below still receives the zero-based 0.
            String elementId = "highlight-" + String.valueOf(answerAsset.getSortOrder() + 1);
            String elementHtml;

            // Interactive spans report the click to Android.onClickHighlight and flip their own
            // class between selected and non-selected in the page, so the shown state changes
            // without rendering again.
            if (interactive) {
                String elementClass = answerAsset.isSelected() ? "highlight-selected" :  "highlight-non-selected";

                elementHtml = String.format(Locale.getDefault(),
                        "<span id=\"%1$s\" class=\"%2$s\" onclick=\"Android.onClickHighlight('%3$d'); (function() { var el=getElementById('%4$s'); el.className = el.className === 'highlight-selected' ? 'highlight-non-selected' : 'highlight-selected'; }());\">%5$s</span>",
                        elementId,                           // id
                        elementClass,                        // class
                        answerAsset.getSortOrder(),          // index
                        elementId,                           // id
                        answerAsset.getText()                // text
                );
            } else {
                // Review mode: correct answers get the correct checkmark whether selected or not,
                // and wrong selections get the incorrect one. Unselected wrong answers keep an
                // empty checkmark class and the plain non-selected style.
                String checkMarkClass = "";
                String elementClass = "highlight-non-selected";

                if (answerAsset.getCorrect()) {
                    if (answerAsset.isSelected()) {
                        // Correct && selected
                        checkMarkClass = "highlight-checkmark-correct";
                        elementClass = "highlight-selected-correct";
                    } else {
                        // Correct && not selected
                        checkMarkClass = "highlight-checkmark-correct";
                        elementClass = "highlight-non-selected-correct";
                    }
                } else {
                    if (answerAsset.isSelected()) {
                        // Not correct && selected
                        checkMarkClass = "highlight-checkmark-incorrect";
                        elementClass = "highlight-selected-incorrect";
                    }
                }

                elementHtml = String.format(Locale.getDefault(),
                        "<span class=\"%1$s\"></span><span id=\"%2$s\" class=\"%3$s\">%4$s</span>",
                        checkMarkClass,               // checkmark class
                        elementId,                    // id
                        elementClass,                 // class
                        answerAsset.getText()         // text
                );
            }

            question.put(elementId, elementHtml);
        }

        String text = null;

        try {
            // Same compiler settings as the cloze renderer: markup is not escaped and unknown tags
            // render empty.
            Mustache.Compiler defaultMustacheCompiler = Mustache.compiler().escapeHTML(false).defaultValue("");
            Template template = defaultMustacheCompiler.compile(flashcardAsset.getQuestion());
            text = template.execute(question);
        } catch (Exception e) {
            Debug.v(e);
        }

        return text;
    }

    /**
     * Parses possibly null HTML into a Jsoup document, treating null as empty. Pretty printing is
     * off, so serializing the document back keeps the original whitespace instead of reindenting
     * it.
     */
    public static @NonNull Document createJsoupDocument(@Nullable String question) {
        if (question == null) {
            question = "";
        }

        Document doc = Jsoup.parse(question);

        Document.OutputSettings outputSettings = new Document.OutputSettings();
        outputSettings.prettyPrint(false);

        doc.outputSettings(outputSettings);

        return doc;
    }

    /**
     * Collects the ids of selected answers in list order. When none are selected the result is an
     * empty array, not null.
     */
    public static int[] createSelectedAnswersIds(@NonNull ArrayList<AnswerAsset> answers) {
        Debug.v();

        ArrayList<Integer> selectedAnswerIds = new ArrayList<>();

        for (AnswerAsset answer : answers) {
            if (answer.isSelected()) {
                selectedAnswerIds.add(answer.getId());
            }
        }

        int count = selectedAnswerIds.size();

        int[] answerIdsArray = new int[count];

        for (int i = 0; i < count; i++) {
            answerIdsArray[i] = selectedAnswerIds.get(i);
        }

        return answerIdsArray;
    }

    /**
     * On API 28 and above the weight (0–1000) is applied, and only a style exactly equal to
     * Typeface.ITALIC turns italic. BOLD_ITALIC counts as not italic there, so boldness must come
     * from the weight. Below API 28 the weight is ignored and the style is used as given.
     */
    public static Typeface createTypeface(@Nullable Typeface baseTypeface, @IntRange(from = 0,to = 1000) int weight, int style) {
        Typeface typeface;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            typeface = Typeface.create(baseTypeface, weight, style == Typeface.ITALIC);
        } else {
            typeface = Typeface.create(baseTypeface, style);
        }

        return typeface;
    }

    @VisibleForTesting
    @WorkerThread
    public static boolean downloadImage(@NonNull Context context, @NonNull String url) {
        // Blocking download through a NetworkClient Bitmap request; returns that request's
        // successful flag. The @WorkerThread annotation marks it for background threads only.
        return new NetworkClient.Builder(context)
                .setUrl(url)
                .setType(NetworkClient.Type.Bitmap)
                .buildAndRunSynchronously().successful;
    }

    /**
     * Formats as "yyyy-MM-dd" or "yyyy-MM-dd'T'HH:mm:ss", with no zone suffix in either case. With
     * utc the calendar is rendered in UTC; otherwise no zone is passed to DateFormatUtils.
     */
    public static String formatCalendarAsISO8601(Calendar calendar, boolean utc, boolean dateOnly) {
        String format = dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss";
        TimeZone timeZone = utc ? TimeZone.getTimeZone("UTC") : null;
        String date = DateFormatUtils.format(calendar, format, timeZone);
        Debug.v("Formatted date: %s", date);
        return date;
    }

    /**
     * Shortens counts with a k/m/b/t suffix: exp is the floor of log base 1000, capped at 4, and
     * the scaled value is rounded. Example: 1500 gives exp 1, and 1.5 rounds to 2, so the result
     * is "2k". 2,500,000 gives exp 2, and 2.5 rounds to 3, so the result is "3m". Values under
     * 1000, negatives included, are printed unchanged.
     */
    public static String formatLongWithSuffix(final long point) {
        long num = point;

        if (num < 1000) {
            return String.valueOf(num);
        }

        int exp = (int) (Math.log(num) / Math.log(1000));

        // Do not exceed the tera value.
        if (exp > 4) {
            // The cap keeps the index within the four suffix letters; larger values are shown as a
            // multiple of 10^12 with "t".
            exp = 4;
        }

        // exp is at least 1 here, so charAt(exp - 1) picks 'k' for 1 through 't' for 4.
        return String.valueOf(Math.round(num / Math.pow(1000, exp))) + "kmbt".charAt(exp - 1);
    }

    /**
     * Returns "Category Path:<br><br>" followed by names from the root down, joined by " -> ". For
     * a leaf two levels deep this is "Root -> Child -> Leaf". Returns an empty string when the
     * category is null or the include_category_names product variable is false.
     */
    public static @NonNull String generateCategoryPathString(@NonNull Context context, CategoryAsset categoryAsset) {
        if (categoryAsset != null && AssetHelper.loadProductVar(context, context.getString(R.string.include_category_names), false)) {
            StringBuilder sb = new StringBuilder(categoryAsset.getName());

            // Walks up parent ids until one is 0. A parent that fails to load stops the walk, so
            // the path then starts from the last category that did load.
            while (categoryAsset.getParentCategoryId() != 0) {
                categoryAsset = AssetHelper.loadCategory(context, categoryAsset.getParentCategoryId(), false, false);
                if (categoryAsset == null) {
                    break;
                }
                sb.insert(0, categoryAsset.getName() + " -> ");
            }

            return "Category Path:<br><br>" + sb;
        }

        return "";
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. Returns null when the chain ends
     * at a context that is not a wrapper without passing an Activity.
     */
    public static @Nullable Activity getActivity(@NonNull Context context) {
        Debug.v();

        Activity activity = null;

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                activity = (Activity) context;
                break;
            }

            context = ((ContextWrapper) context).getBaseContext();
        }

        return activity;
    }

    public static HashMap<String, ArrayList<AnswerAsset>> getAnswerMapForBowtie(@NonNull ArrayList<AnswerAsset> answers) {
        // Bowtie groups use the raw identifiers, with no prefix.
        return getAnswerMapForDropDownIdentifier(answers, "");
    }

    public static HashMap<String, ArrayList<AnswerAsset>> getAnswerMapForCloseDropdown(@NonNull ArrayList<AnswerAsset> answers) {
        // Cloze groups prefix identifiers with "dropdown-", the form that
        // createClozeDropdownAnswers uses as template keys.
        return getAnswerMapForDropDownIdentifier(answers, "dropdown-");
    }

    /**
     * Buckets answers by prefix plus drop-down identifier, then sorts each bucket by sort order.
     * Example with the cloze prefix: identifier 1 with sort orders 2 and 0, and identifier 2 with
     * sort order 1, give {"dropdown-1": [0, 2], "dropdown-2": [1]}. An empty list gives an empty
     * map.
     */
    private static HashMap<String, ArrayList<AnswerAsset>> getAnswerMapForDropDownIdentifier(@NonNull ArrayList<AnswerAsset> answers, String prefix) {
        HashMap<String, ArrayList<AnswerAsset>> answerMap = new HashMap<>();

        for (AnswerAsset answerAsset : answers) {
            String dropDownIdentifier = prefix + answerAsset.getDropDownIdentifier();
            ArrayList<AnswerAsset> answerAssetArrayList = (ArrayList) answerMap.computeIfAbsent(
                    dropDownIdentifier, key -> new ArrayList<>());
            answerAssetArrayList.add(answerAsset);
        }

        // Sort the answers of each identifier by their sort order
        for (Map.Entry<String, ArrayList<AnswerAsset>> entry : answerMap.entrySet()) {
            ArrayList<AnswerAsset> values = entry.getValue();
            values.sort(Comparator.comparingInt(AnswerAsset::getSortOrder));
        }

        return answerMap;
    }

    /**
     * Builds an HTML paragraph of label/value lines for support email: app name and build, owned
     * upgrades, device, API level, battery percent, available memory percent, account email and
     * user id. Missing user data renders as empty strings. Each %d%% prints the number followed by
     * a literal percent sign.
     */
    public static String getAppAndDeviceInfo(@NonNull Context context) {
        String format = "<p>%s %s %s<br>%s %s<br>%s %s<br>%s %d<br>%s %d%%<br>%s %d%%<br>%s %s<br>%s %s<br></p>";

        int userId = UserHelper.getActiveUser(context);

        UserAsset userAsset = AssetHelper.loadUser(context, userId);

        String upgrades = userAsset == null ? "" : UserHelper.getOwnedPackagesString(context, userAsset);

        return String.format(Locale.getDefault(), format,
                context.getString(R.string.app), com.qualadex.android.model.App.getInstance(context).getProductName(), "9.02.6676",
                context.getString(R.string.upgrades), upgrades,
                context.getString(R.string.device), getDeviceName(),
                context.getString(R.string.api), Build.VERSION.SDK_INT,
                context.getString(R.string.battery_level), getBatteryLevel(context),
                context.getString(R.string.memory_usage), getMemoryUsage(context),
                context.getString(R.string.contact_us_account), userAsset != null ? userAsset.getEmail() : "",
                context.getString(R.string.user_id), userId
        );
    }

    /**
     * Returns the first install time in seconds since the epoch (PackageInfo gives milliseconds),
     * or 0 if the package lookup throws.
     */
    public static long getAppInstallTime(@NonNull Context context) {
        long appInstallTime = 0;

        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            appInstallTime = pkgInfo.firstInstallTime / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appInstallTime;
    }

    /**
     * Returns the ids in list order; a null list gives an empty array.
     */
    public static int[] getAssetIdsArray(ArrayList<? extends BaseAsset> assetList) {
        Debug.v();

        if (assetList != null) {
            int size = assetList.size();
            int[] results = new int[size];

            for (int i = 0; i < size; i++) {
                results[i] = assetList.get(i).getId();
            }

            return results;
        } else {
            return new int[0];
        }
    }

    /**
     * Reads "duration" from the metadata object as a string of seconds, drops the fraction and
     * converts to milliseconds: "95.7" becomes 95 s, which is 95000 ms. Null metadata, a missing
     * key or a non-numeric value all end in the catch and give 0.
     */
    public static long getAttachmentDurationMillis(@Nullable JsonElement contentMetadata) {
        long durationInSeconds;

        try {
            durationInSeconds = (long) Double.parseDouble(contentMetadata.getAsJsonObject().get("duration").getAsString());
        } catch (Exception e) {
            Debug.v(e);
            durationInSeconds = 0;
        }

        return TimeUnit.SECONDS.toMillis(durationInSeconds);
    }

    /**
     * Shows the remaining time while playback is partway through. With duration 120000 ms and
     * position 30000 ms, progress is 25, so 90000 ms is formatted as "01:30". With no saved
     * position, zero duration, or progress of 100 or more, the full duration is shown.
     */
    public static String getAttachmentDurationProgressString(@NonNull AttachmentAsset attachmentAsset) {
        long duration = attachmentAsset.getDuration();

        Integer progress = getAttachmentStateProgress(attachmentAsset);

        if ((progress != null) && (progress < 100)) {
            duration = attachmentAsset.getDuration() - attachmentAsset.getAttachmentState().getCurrentTimestampAsMillis();
        }

        return getAttachmentDurationString(duration);
    }

    public static String getAttachmentDurationString(@Nullable JsonElement contentMetadata) {
        return getAttachmentDurationString(getAttachmentDurationMillis(contentMetadata));
    }

    public static String getAttachmentDurationString(long durationMillis) {
        // The "mm:ss" pattern has no hour field, so minutes keep counting past 59: 3725000 ms
        // formats as "62:05".
        return DurationFormatUtils.formatDuration(durationMillis, "mm:ss");
    }

    /**
     * Gives the percent of the duration reached by the saved position, rounded to the nearest int;
     * 45000 of 60000 ms gives 75. Returns null when there is no saved position or the duration is
     * not positive, so callers can tell "no position" from 0. A position past the end gives more
     * than 100.
     */
    public static @Nullable Integer getAttachmentStateProgress(@NonNull AttachmentAsset attachmentAsset) {
        Integer progress = null;

        Long currentTimestamp = attachmentAsset.getAttachmentState().getCurrentTimestampAsMillis();
        long duration = attachmentAsset.getDuration();
        if ((currentTimestamp != null) && (duration > 0)) {
            double percentage = (double) currentTimestamp * 100 / duration;
            progress = (int) Math.round(percentage);
        }

        return progress;
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast. Passing a null receiver registers nothing
     * and only returns the last broadcast value. Level over scale is turned into a truncated
     * percent, so 37 of 50 gives 74. If either extra is missing, 50 is returned.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return 50;
        }

        return (int) (((float) level / (float) scale) * 100.0f);
    }

    /**
     * Columns 1 and 2 have their own strings; any other index, not only 3, maps to the third
     * string.
     */
    public static @StringRes int getBowtieColumnHeaderStringRes(@IntRange(from = 1, to = 3) int columnIndex) {
        if (columnIndex == 1) {
            return R.string.action_to_take;
        } else if (columnIndex == 2) {
            return R.string.potential_conditions;
        } else {
            return R.string.parameters_to_monitor;
        }
    }

    /**
     * Differs from the header strings only for column 2, which uses the longer placeholder
     * wording; any index other than 1 or 2 maps to the third string.
     */
    public static @StringRes int getBowtieColumnPlaceHolderStringRes(@IntRange(from = 1, to = 3) int columnIndex) {
        if (columnIndex == 1) {
            return R.string.action_to_take;
        } else if (columnIndex == 2) {
            return R.string.conditions_most_likely_experiencing;
        } else {
            return R.string.parameters_to_monitor;
        }
    }

    /**
     * Any page other than 1 or 2 maps to the parameters tab.
     */
    public static @StringRes int getBowtieTabStringRes(@IntRange(from = 1, to = 3) int page) {
        if (page == 1) {
            return R.string.actions;
        } else if (page == 2) {
            return R.string.condition;
        } else {
            return R.string.parameters;
        }
    }

    /**
     * Builds a display name. When the model already starts with the manufacturer (case-sensitive),
     * only the model is used so the name is not doubled. Only the first letter is capitalized, and
     * null build fields become empty.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;

        if (manufacturer == null) {
            manufacturer = "";
        }

        String model = Build.MODEL;

        if (model == null) {
            model = "";
        }

        if (model.startsWith(manufacturer)) {
            return StringUtils.capitalize(model);
        } else {
            return StringUtils.capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns the app-specific "images" directory on external storage, creating it if needed, or
     * null when external storage is unavailable. mkdirs returns false when the directory already
     * exists, so dirCreated is only logged and is not treated as a failure.
     */
    public static @Nullable File getExternalStorageImageDirectory(@NonNull Context context) {
        File file = context.getExternalFilesDir("images");

        if (file == null) {
            return null;
        }

        boolean dirCreated = file.mkdirs();

        Debug.v("Dir created: %b, can write: %b", dirCreated, file.canWrite());

        return file;
    }

    /**
     * Builds analytics properties for a flashcard: its type, id and category id, plus the category
     * name when that category loads. A null flashcard gives an empty map.
     */
    public static @NonNull HashMap<String, String> getFlashcardEventProperties(@NonNull Context context, @Nullable FlashcardAsset flashcardAsset) {
        HashMap<String, String> eventProperties = new HashMap<>();

        if (flashcardAsset != null) {
            eventProperties.put(context.getString(R.string.property_source_type), flashcardAsset.getType());
            eventProperties.put(context.getString(R.string.property_source_id), String.valueOf(flashcardAsset.getId()));
            eventProperties.put(context.getString(R.string.property_source_category_id), String.valueOf(flashcardAsset.getCategoryId()));

            CategoryAsset categoryAsset = AssetHelper.loadCategory(context, flashcardAsset.getCategoryId(), false, false);
            if (categoryAsset != null) {
                eventProperties.put(context.getString(R.string.property_source_category), categoryAsset.getName());
            }
        }

        return eventProperties;
    }

    /**
     * Reads a JSON array of navigation item ids from the hiddenNavItemIdsTieredUsers product
     * variable, so "[3, 7]" gives [3, 7]. Subscription users, a missing variable or JSON that
     * fails to parse all give an empty list.
     */
    public static @NonNull List<Integer> getHiddenNavItemIdsTieredUsers(@NonNull Context context) {
        List<Integer> navItemIds = new ArrayList<>();
        String hiddenNavItemIdsTieredUsers = AssetHelper.loadProductVar(context, context.getString(R.string.hiddenNavItemIdsTieredUsers), null);

        if ((hiddenNavItemIdsTieredUsers != null) && !UserHelper.isSubscriptionUser(context)) {
            try {
                Type type = new TypeToken<List<Integer>>() {}.getType();
                navItemIds = new Gson().fromJson(hiddenNavItemIdsTieredUsers, type);
            } catch (Exception e) {
                // Nothing to do
            }
        }

        return navItemIds;
    }

    public static @Nullable String getImagePathIfExists(@NonNull Context context, @Nullable String url, boolean prefix) {
        String path = null;

        if (!TextUtils.isEmpty(url) && canReadFromExternalStorage()) {
            String hash = Utils.SHA1(url);

            Debug.v("Checking for image %s in external storage", hash);

            File dir = Utils.getExternalStorageImageDirectory(context);

            if (dir != null) {
                File file = new File(dir.getPath(), hash);

                if (file.exists()) {
                    path = (prefix ? "file://" : "") + file.getPath();
                }
            }
        }

        Debug.v(path);

        return path;
    }

    public static @NonNull String getImagePathWithUrlAsDefault(@NonNull Context context, @NonNull String url) {
        // Falls back to the remote URL itself when no cached copy is found.
        String imagePath = Utils.getImagePathIfExists(context, url, true);
        if (imagePath == null) {
            imagePath = url;
        }

        return imagePath;
    }

    /**
     * previewSize 0 picks the small preserved-ratio URL, falling back to the small content URL. 1
     * picks the large custom preview, falling back to the large content URL. Any other size
     * returns null. A chosen URL is then replaced by its cached file path when one exists.
     */
    public static @Nullable String getImagePreviewUrl(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset, int previewSize) {
        String result = null;

        switch (previewSize) {
            case 0: {
                if (!TextUtils.isEmpty(attachmentAsset.getSmallPreservedRatioUrl())) {
                    result = attachmentAsset.getSmallPreservedRatioUrl();
                } else {
                    result = attachmentAsset.getSmallContentUrl();
                }
                break;
            }

            case 1: {
                if (!TextUtils.isEmpty(attachmentAsset.getLargeCustomPreviewUrl())) {
                    result = attachmentAsset.getLargeCustomPreviewUrl();
                } else {
                    result = attachmentAsset.getLargeContentUrl();
                }

                break;
            }
        }

        if (!TextUtils.isEmpty(result)) {
            result = Utils.getImagePathWithUrlAsDefault(context, result);
        }

        Debug.v("url: %s", result);

        return result;
    }

    /**
     * Returns the share of total device memory that is still available, as a truncated percent:
     * 1.5 GB free of 4 GB gives 37.
     */
    public static int getMemoryUsage(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(memoryInfo);

        float availableMemorySizePercent = memoryInfo.availMem * 100.0f / memoryInfo.totalMem;

        return (int) availableMemorySizePercent;
    }

    /**
     * Tries the intent's data URI first. If that is not a supported deeplink, it tries a URI
     * string from the "deeplink" extra.
     */
    public static @Nullable NavigationItemAsset getNavigationItemAssetFromIntent(@NonNull Context context, @NonNull Intent intent) {
        Debug.v();

        NavigationItemAsset result = getNavigationItemAssetFromUri(context, intent.getData());

        if (result == null) {
            Bundle bundle = intent.getExtras();

            if ((bundle != null) && (bundle.containsKey("deeplink"))) {
                result = getNavigationItemAssetFromUri(context, Uri.parse(bundle.getString("deeplink")));
            }
        }

        return result;
    }

    /**
     * Parses a deeplink into a NavigationItemAsset by reading path segments by position. Example:
     * /deeplinks/<app>/flashcard/42?discussionId=9 gives destination
     * "internal_discussion_flashcard", resource 42, and a DiscussionAsset with id 9 in the extra
     * bundle. Returns null for URIs that are not deeplinks and for destinations that
     * NavigationDestination does not support.
     */
    public static @Nullable NavigationItemAsset getNavigationItemAssetFromUri(@NonNull Context context, @Nullable Uri data) {
        Debug.v("data: %s", data);

        NavigationItemAsset result = null;

        // Is deeplink
        if (data != null && isDeeplinkUri(data)) {
            result = new NavigationItemAsset();

            // Name
            result.setName(data.getQueryParameter("name"));

            // Navigation destination, resource ID
            List<String> segments = data.getPathSegments();

            if (segments != null) {
                int size = segments.size();

                // Segments 0 and 1 are "deeplinks" and the app segment that isDeeplinkUri checked;
                // segment 2 is the destination.
                if (size > 2) {
                    result.setNavigationDestination(segments.get(2));
                }

                // A non-numeric resource segment is ignored, and the destination is still used.
                if (size > 3) {
                    try {
                        int resourceId = Integer.parseInt(segments.get(3));
                        result.setResourceId(resourceId);
                    } catch (NumberFormatException e) {
                        // Nothing to do here
                    }
                }

                // Extra bundle
                String bundleAssetType = data.getQueryParameter("bundle_asset_type");
                String bundleAssetId = data.getQueryParameter("bundle_asset_id");

                // Both query parameters must be present. Only the "Category" type is recognised;
                // other types are ignored.
                if (!TextUtils.isEmpty(bundleAssetType) && !TextUtils.isEmpty(bundleAssetId)) {
                    // Category
                    if ("Category".equals(bundleAssetType)) {
                        CategoryAsset categoryAsset = new CategoryAsset();
                        // A non-numeric bundle_asset_id leaves the extra bundle without a category.
                        try {
                            categoryAsset.setId(Integer.parseInt(bundleAssetId));

                            result.getExtraBundle().putParcelable("key_extra_bundle_asset", categoryAsset);
                        } catch (NumberFormatException e) {
                            // Nothing to do here
                        }
                    }
                }

                // In-app discussion flashcard
                if ("flashcard".equals(result.getNavigationDestination())) {
                    String discussionId = data.getQueryParameter("discussionId");

                    // A numeric discussionId replaces any category stored under the same bundle
                    // key and switches the destination to the internal discussion screen, so the
                    // support check below tests that internal destination.
                    if (!TextUtils.isEmpty(discussionId)) {
                        DiscussionAsset discussionAsset = new DiscussionAsset();
                        try {
                            discussionAsset.setId(Integer.parseInt(discussionId));

                            result.getExtraBundle().putParcelable("key_extra_bundle_asset", discussionAsset);

                            result.setNavigationDestination("internal_discussion_flashcard");
                        } catch (NumberFormatException e) {
                            // Nothing to do here
                        }
                    }
                }
            }

            Debug.v("Deeplink destination: %s, resource: %s", result.getNavigationDestination(), result.getResourceId());

            // Ensure it's supported
            if (!NavigationDestination.isSupported(context, result.getNavigationDestination())) {
                // An unsupported destination discards the whole parsed item, bundle included.
                result = null;
            }
        }

        Debug.v("navItem: %s", result);

        return result;
    }

    public static @ColorInt int getNavigationItemColor(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        return getNavigationItemColor(context, navigationItemAsset, R.color.primary);
    }

    /**
     * Resolves the item's theme color key as a color resource name. An empty key, or a name with
     * no matching resource (identifier 0), keeps the given default resource.
     */
    public static @ColorInt int getNavigationItemColor(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @ColorRes int defaultColor) {
        String themeColorKey = navigationItemAsset.getThemeColorKey();

        if (!TextUtils.isEmpty(themeColorKey)) {
            int colorId = Utils.getResourceColorFromString(context, themeColorKey);

            if (colorId != 0) {
                defaultColor = colorId;
            }
        }

        return ContextCompat.getColor(context, defaultColor);
    }

    public static int getNumRequiredAnswersForBowtieColumn(@IntRange(from = 1, to = 3) int page) {
        // Columns 1 and 3 require two answers, column 2 requires one.
        return (page % 2) + 1;
    }

    /**
     * Returns the current question-of-the-day date in UTC. At 02:30 UTC on the 10th the calendar
     * moves to the 9th, and with truncation it becomes 03:00:00.000 on the 9th. At 15:00 on the
     * 10th it becomes 03:00 on the 10th. Without truncation the current time of day is kept.
     */
    public static Calendar getQuestionOfTheDayCalendar(boolean truncateTimeToCutoff) {
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        Calendar todaysDate = Calendar.getInstance(utcTimeZone, Locale.US);

        // Before 03:00 UTC the previous day's question is still current
        if (todaysDate.get(Calendar.HOUR_OF_DAY) < 3) {
            todaysDate.add(Calendar.DAY_OF_MONTH, -1);
        }

        if (truncateTimeToCutoff) {
            // Set to the 03:00 UTC cutoff
            todaysDate.set(Calendar.HOUR_OF_DAY, 3);
            todaysDate.set(Calendar.MINUTE, 0);
            todaysDate.set(Calendar.SECOND, 0);
            todaysDate.set(Calendar.MILLISECOND, 0);
        }

        return todaysDate;
    }

    public static int getResourceColorFromString(@NonNull Context context, @NonNull String str) {
        // getIdentifier returns 0 when no color of that name exists in the app package, and
        // callers test for 0.
        return context.getResources().getIdentifier(str, "color", context.getPackageName());
    }

    public static int getResourceDrawableFromString(@NonNull Context context, @NonNull String str) {
        // Returns 0 when no drawable of that name exists; setResourceDrawableFromString relies on
        // that.
        return context.getResources().getIdentifier(str, "drawable", context.getPackageName());
    }

    /**
     * Parses the search_widget_color product variable as a color string. If parsing throws for any
     * reason, the fixed default color is used.
     */
    public static @ColorInt int getSearchWidgetColor(@NonNull Context context) {
        String defaultSearchWidgetColor = "#FF8A1A";
        int defaultColorInt = Color.parseColor(defaultSearchWidgetColor);
        int resultColorInt;

        try {
            resultColorInt = Color.parseColor(AssetHelper.loadProductVar(context, context.getString(R.string.search_widget_color), null));
        } catch (Exception resultException) {
            resultColorInt = defaultColorInt;
        }

        return resultColorInt;
    }

    /**
     * Formats the category status with bold HTML. With no items available, or all of them
     * available, one count is shown, and that count picks the singular or plural wording: 0
     * available of 1 shows 1 with singleString. In the partial case both available and total are
     * shown with the plural wording, as in 3 of 10.
     */
    public static Spanned getStatusText(@NonNull Context context, @NonNull String singleString, @NonNull String multipleString, int availableCount, int totalCount) {
        Debug.v("available: %d, total: %d", availableCount, totalCount);

        final Spanned spanned;

        if (availableCount == 0) {
            final String questionOrQuestions = (totalCount == 1) ? singleString : multipleString;

            final String statusText = context.getString(R.string.category_status_bold,
                    totalCount, questionOrQuestions
            );

            spanned = Html.fromHtml(statusText, Html.FROM_HTML_MODE_COMPACT);
        } else if (totalCount == availableCount) {
            final String questionOrQuestions = (availableCount == 1) ? singleString : multipleString;

            final String statusText = context.getString(R.string.category_status_bold,
                    availableCount, questionOrQuestions
            );

            spanned = Html.fromHtml(statusText, Html.FROM_HTML_MODE_COMPACT);
        } else {
            final String statusText = context.getString(R.string.category_status_partial_free_bold,
                    availableCount, totalCount, multipleString
            );

            spanned = Html.fromHtml(statusText, Html.FROM_HTML_MODE_COMPACT);
        }

        Debug.v(spanned);

        return spanned;
    }

    public static String getTimeRelativeToNow(Context context, long timestamp) {
        long now = System.currentTimeMillis();
        // Timestamps less than a minute old, including any timestamp in the future, show the
        // just-now string; older ones use the abbreviated relative span text.
        if (now - timestamp < DateUtils.MINUTE_IN_MILLIS) {
            return context.getResources().getString(R.string.just_now);
        } else {
            return (String) DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.FORMAT_ABBREV_RELATIVE);
        }
    }

    /**
     * Stops at the second correct answer found. Zero or one correct answer gives false.
     */
    public static boolean hasMultipleCorrectAnswers(@NonNull FlashcardAsset flashcardAsset) {
        Debug.v();

        int correctAnswersCounter = 0;

        for (AnswerAsset answerAsset : flashcardAsset.getAnswers()) {
            if (answerAsset.getCorrect()) {
                correctAnswersCounter++;

                if (correctAnswersCounter > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same order of checks as bundleEquals: identity, null, size, then every key of m1 must exist
     * in m2 with an Objects.equals value. Equal sizes make the one-way key check enough.
     */
    public static <K, V> boolean hashMapEquals(HashMap<K, V> m1, HashMap<?, ?> m2) {
        if (m1 == m2) {
            return true;
        }

        if ((m1 == null) || (m2 == null)) {
            return false;
        }

        if (m1.size() != m2.size()) {
            return false;
        }

        for (K key : m1.keySet()) {
            if (!m2.containsKey(key)) {
                return false;
            }

            // Compare values
            if (!Objects.equals(m1.get(key), m2.get(key))) {
                return false;
            }
        }

        return true;
    }

    public static void hideKeyboard(@NonNull Context context, @Nullable View view) {
        Debug.v();

        // With no view given, falls back to the Activity's focused view. If nothing has focus, or
        // the context is not an Activity, nothing happens.
        if (view == null && context instanceof Activity) {
            view = ((Activity) context).getCurrentFocus();
        }

        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * True only for a deeplink whose last path segment is exactly "login".
     */
    public static boolean isAdminLoginDeeplinkUri(@Nullable Uri uri) {
        boolean result = false;

        if (uri != null && isDeeplinkUri(uri)) {
            // login
            String path = uri.getLastPathSegment();

            if ("login".equals(path)) {
                Debug.v("Admin login deeplink");

                result = true;
            }
        }

        return result;
    }

    /**
     * Grades a flashcard by question type. Types are first mapped to local codes, and types 5–11
     * and any unknown type (such as "Highlight") share the default rule. Numeric types compare
     * against the first answer within a 1e-6 tolerance, and hotspot delegates to the saved hotspot
     * entry. Ordered response and matrix grid have their own checks.
     */
    public static boolean isAnsweredCorrectly(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset) {
        Debug.v();

        ArrayList<AnswerAsset> answerAssetArray = flashcardAsset.getAnswers();
        String questionType = flashcardAsset.getQuestionType();

        int type;

        // questionType must be non-null, because a switch on a null String throws a
        // NullPointerException.
        switch (questionType) {
            case "Fractional Numeric Entry":
                type = 0;
                break;
            case "Numeric Entry":
                type = 1;
                break;
            case "Hotspot":
                type = 2;
                break;
            case "Ordered Response":
                type = 3;
                break;
            case "Matrix Grid":
                type = 4;
                break;
            case "Blank Text Completion":
                type = 5;
                break;
            case "Multiple Choice":
                type = 6;
                break;
            case "Single Correct SATA":
                type = 7;
                break;
            case "SATA":
                type = 8;
                break;
            case "Cloze / Dropdown":
                type = 9;
                break;
            case "Drag and Drop":
                type = 10;
                break;
            case "Bowtie":
                type = 11;
                break;
            default:
                type = -1;
                break;
        }

        switch (type) {
            case 0: // Fractional numeric entry
            case 1: { // Numeric entry
                // Numeric types keep the correct value on the first answer, so with no answers the
                // result is false.
                AnswerAsset correctAnswer = null;
                if(!answerAssetArray.isEmpty()){
                    correctAnswer = answerAssetArray.get(0);
                }

                if (correctAnswer != null) {
                    AnswerNumericEntry correctAnswerAsNumericEntry = correctAnswer.getAnswerAsNumericEntry();
                    AnswerNumericEntry userInput = new AnswerNumericEntry();

                    // Without saved state, an empty entry is used in place of the user's input.
                    if (flashcardAsset.getFlashcardState() != null)
                        userInput = flashcardAsset.getFlashcardState().getRawAnswerDataAsNumericEntry();

                    if ("Numeric Entry".equals(flashcardAsset.getQuestionType())) {
                        if (correctAnswerAsNumericEntry.hasValidNumericEntryData() && userInput.hasValidNumericEntryData()) {
                            double difference = Math.abs(Double.parseDouble(correctAnswerAsNumericEntry.getNumeric()) - Double.parseDouble(userInput.getNumeric()));
                            return difference < 0.000001;
                        }
                    } else {
                        if (correctAnswerAsNumericEntry.hasValidFractionalEntryData() && userInput.hasValidFractionalEntryData()) {
                            // Fractions are compared by value, so 1/2 and 2/4 both give 0.5 and
                            // count as correct.
                            double difference = Math.abs(Double.parseDouble(correctAnswerAsNumericEntry.getNumerator()) / Double.parseDouble(correctAnswerAsNumericEntry.getDenominator())
                                    - Double.parseDouble(userInput.getNumerator()) / Double.parseDouble(userInput.getDenominator()));
                            return difference < 0.000001;
                        }
                    }

                }
                return false;
            }

            case 2: { // Hotspot
                FlashcardState flashcardState = flashcardAsset.getFlashcardState();
                if (flashcardState != null) {
                    return flashcardState.getRawAnswerDataAsHotspotEntry().isAnsweredCorrectly(
                            AssetHelper.loadHotspot(context.getContentResolver(), flashcardAsset.getId()));
                } else {
                    return false;
                }
            }

            case 3: { // Ordered response
                // Answers are walked in list order, and their correctOrder must strictly increase:
                // 1,2,3 passes, 1,3,2 fails at 2, and a repeated value fails. An empty list
                // returns true.
                int lastCorrectOrder = -1;

                for (AnswerAsset answerAsset : answerAssetArray) {
                    int correctOrder = answerAsset.getCorrectOrder();
                    if (lastCorrectOrder < correctOrder) {
                        lastCorrectOrder = correctOrder;
                    } else {
                        return false;
                    }
                }

                return true;
            }

            case 4: { // Matrix grid
                return isMatrixGridAnsweredCorrectly(answerAssetArray);
            }

            default: {
                // Default rule: every answer's selection must match its correctness exactly, so
                // one missed correct answer or one wrong selection fails. An empty list returns
                // true.
                for (AnswerAsset answerAsset : answerAssetArray) {
                    if ((answerAsset.getCorrect() && !answerAsset.isSelected()) || (!answerAsset.getCorrect() && answerAsset.isSelected())) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    /**
     * Looks for any network with the internet capability; with isWifi, that network must also use
     * Wi-Fi transport. A network with the capability on another transport resets the flag, so the
     * loop keeps checking later networks.
     */
    private static boolean isConnected(@NonNull Context context, final boolean isWifi) {
        Debug.v();

        boolean isConnected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network[] networks = connectivityManager.getAllNetworks();

            for (Network network : networks) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

                if (networkCapabilities != null) {
                    if (!isConnected && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        isConnected = true;

                        if (isWifi && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            isConnected = false;
                        }
                    }

                    // Stops at the first network that qualifies.
                    if (isConnected) {
                        break;
                    }
                }
            }
        }

        Debug.v("mustUseWifi: %b, isConnected: %b", isWifi, isConnected);

        return isConnected;
    }

    /**
     * A deeplink needs scheme https, the app's fixed host, and a path under /deeplinks/ followed
     * by either the package-style segment or the numeric segment that createDeeplinkUri writes.
     * Any other URI, and null, give false.
     */
    public static boolean isDeeplinkUri(@Nullable Uri uri) {
        Debug.v("uri: %s", uri);

        boolean result = false;

        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            String query = uri.getQuery();

            Debug.v("scheme: %s", scheme);
            Debug.v("host: %s", host);
            Debug.v("path: %s", path);
            Debug.v("query: %s", query);

            if (scheme != null && host != null && path != null) {
                if (scheme.equals("https") && host.equals("app.studyapp.example")
                        && (path.startsWith("/deeplinks/com.example.studyapp/") || path.startsWith("/deeplinks/965029864/"))) {
                    result = true;
                }
            }
        }

        Debug.v("isDeeplink: %b", result);

        return result;
    }

    /**
     * True only when the list is not empty and every answer's grid selection equals its correct
     * grid.
     */
    public static boolean isMatrixGridAnsweredCorrectly(@NonNull ArrayList<AnswerAsset> answers) {
        boolean correct = false;

        int correctCounter = 0;
        for (AnswerAsset answer : answers) {
            if (isSingleMatrixGridAnswerCorrect(answer)) {
                correctCounter++;
            }
        }

        if (!answers.isEmpty() && correctCounter == answers.size()) {
            correct = true;
        }

        return correct;
    }

    public static boolean isNetworkAvailable(@NonNull Context context) {
        Debug.v();

        return isConnected(context, false);
    }

    /**
     * Matches a "dashboard" item whose resource id equals the preferred id, or a "dashboard_group"
     * any of whose inner dashboards match, searching nested groups recursively. An id of 0 or
     * below never matches.
     */
    public static boolean isPreferredDashboard(@NonNull NavigationItemAsset navigationItemAsset, int preferredDashboardId) {
        Debug.v("preferredDashboardId: %d, navigationItemAsset: %s", preferredDashboardId, navigationItemAsset);

        if (preferredDashboardId > 0) {
            switch (navigationItemAsset.getNavigationDestination()) {
                case "dashboard_group": {
                    ArrayList<NavigationItemAsset> innerDashboards = navigationItemAsset.getExtraBundle().getParcelableArrayList("bundle_extra_inner_dashboards");

                    for (NavigationItemAsset innerNavigationItemAsset : innerDashboards) {
                        if (isPreferredDashboard(innerNavigationItemAsset, preferredDashboardId)) {
                            return true;
                        }
                    }

                    break;
                }

                case "dashboard": {
                    if (preferredDashboardId == navigationItemAsset.getResourceId()) {
                        return true;
                    }

                    break;
                }
            }
        }

        return false;
    }

    /**
     * Compares the selected and correct boolean lists with List.equals, so the sizes and every
     * position must match. A null correct list counts as wrong.
     */
    public static boolean isSingleMatrixGridAnswerCorrect(@NonNull AnswerAsset answer) {
        boolean correct = false;

        ArrayList<Boolean> selectedMatrixGridCorrect = answer.getMatrixGridCorrect();
        ArrayList<Boolean> selectedMatrixGridSelected = answer.getMatrixGridSelected();

        if (selectedMatrixGridCorrect != null && selectedMatrixGridCorrect.equals(selectedMatrixGridSelected)) {
            correct = true;
        }

        return correct;
    }

    public static boolean isWifiConnected(@NonNull Context context) {
        return isConnected(context, true);
    }

    /**
     * Concatenates the arrays in argument order, keeping duplicates; with no arguments the result
     * is an empty array.
     */
    public static String[] mergeStringArrays(String[]... stringArrays) {
        List<String> result = new ArrayList<>();

        for (String[] array : stringArrays) {
            result.addAll(Arrays.asList(array));
        }

        return result.toArray(new String[0]);
    }

    /**
     * Routes an associable to the matching open method; types other than attachment, flashcard and
     * topic are ignored.
     */
    public static void openAssetAssociation(@NonNull Context context, @NonNull AssetAssociable assetAssociable) {
        Debug.v();

        if (assetAssociable instanceof AttachmentAsset) {
            AttachmentAsset attachmentAsset = (AttachmentAsset) assetAssociable;
            openAttachment(context, attachmentAsset, true);
        } else if (assetAssociable instanceof FlashcardAsset) {
            FlashcardAsset flashcardAsset = (FlashcardAsset) assetAssociable;
            openFlashcardAsset(context, flashcardAsset);
        } else if (assetAssociable instanceof TopicAsset) {
            TopicAsset topicAsset = (TopicAsset) assetAssociable;
            openTopicAsset(context, topicAsset);
        }
    }

    /**
     * Images open in ImagesDialogFragment, and audio or video opens in AVDialogFragment only when
     * not streaming fullscreen. Everything else, fullscreen audio/video included, goes to
     * MediaHelper. The dialog branches need a FragmentActivity in the context chain and do nothing
     * otherwise.
     */
    public static void openAttachment(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset, boolean shouldStreamAudioVideoInFullscreen) {
        Debug.v();

        if (MediaHelper.isMediaTypeImage(attachmentAsset.getContentContentType())) {
            Activity activity = getActivity(context);
            if (activity instanceof FragmentActivity) {
                ImagesDialogFragment.newInstance(attachmentAsset).show((FragmentActivity) activity);
            }
        } else if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset.getContentContentType()) && !shouldStreamAudioVideoInFullscreen) {
            Activity activity = Utils.getActivity(context);
            if (activity instanceof FragmentActivity) {
                AVDialogFragment.newInstance(attachmentAsset.getId()).show((FragmentActivity) activity);
            }
        } else {
            MediaHelper.startMediaAttachments(context, attachmentAsset, null);
        }
    }

    /**
     * Turns a dashboard card into navigation based on its asset type and, for categories and
     * category types, on its configured destination. Several branches cast context straight to
     * Activity, so callers must pass an Activity context. A null card, type or asset, an unknown
     * type, or an asset of the wrong class does nothing.
     */
    public static void openCardAsset(@NonNull Context context, @Nullable CardAsset cardAsset) {
        Debug.v("cardAsset: %s", cardAsset);

        if (cardAsset != null && cardAsset.getAssetType() != null && cardAsset.getAsset() != null) {
            switch (cardAsset.getAssetType()) {
                case "LearningModule": {
                    if (cardAsset.getAsset() instanceof LearningModuleAsset) {
                        LearningModuleAsset learningModuleAsset = (LearningModuleAsset) cardAsset.getAsset();

                        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

                        navigationItemAsset.setResourceId(learningModuleAsset.getId());
                        navigationItemAsset.setNavigationDestination("learning_module");

                        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
                    }

                    break;
                }

                case "Category": {
                    if (cardAsset.getAsset() instanceof CategoryAsset) {
                        CategoryAsset categoryAsset = (CategoryAsset) cardAsset.getAsset();

                        CardConfig cardConfig = cardAsset.getCardConfig();

                        if (cardConfig != null && !TextUtils.isEmpty(cardConfig.navigation_destination)) {
                            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

                            // Content destinations check purchase access first and show the
                            // upgrade screen when the category is neither free nor bought. The
                            // *_categories destinations open without that check, rooted at the
                            // category's type, with the category id in the extras.
                            switch (cardConfig.navigation_destination) {
                                case "flashcard_categories": {
                                    navigationItemAsset.setNavigationDestination("flashcard_categories");
                                    navigationItemAsset.setResourceId(categoryAsset.getCategoryTypeId());
                                    navigationItemAsset.getExtraBundle().putInt("extra_categories_category_id", cardAsset.getAssetId());

                                    FragmentFactory.setFragment((Activity) context, navigationItemAsset);
                                    break;
                                }

                                case "terminology": {
                                    if (categoryAsset.isPurchaseOrderFree(context) || categoryAsset.isPurchaseOrderPremiumPurchased()) {
                                        ArrayList<FlashcardAsset> flashcardAssetList = AssetHelper.loadFlashcards(context, cardAsset.getAssetId(), false);

                                        // An accessible category with no flashcards opens nothing.
                                        if (!flashcardAssetList.isEmpty()) {
                                            navigationItemAsset.setNavigationDestination("terminology");

                                            FlashcardStatus flashcardStatus = FlashcardStatus.getInstance(context);

                                            ProgressMeterData progressMeterData = new ProgressMeterData(context, flashcardAssetList.size(), 0, 0, 0, false, flashcardStatus.unanswered);

                                            FragmentFactory.setFragment((Activity) context, navigationItemAsset, flashcardAssetList, progressMeterData);
                                        }
                                    } else {
                                        FragmentFactory.showUpgradeScreen(context);
                                    }
                                    break;
                                }

                                case "flashcards": {
                                    if (categoryAsset.isPurchaseOrderFree(context) || categoryAsset.isPurchaseOrderPremiumPurchased()) {
                                        ArrayList<FlashcardAsset> flashcardAssetList = AssetHelper.loadFlashcards(context, cardAsset.getAssetId(), false);

                                        if (!flashcardAssetList.isEmpty()) {
                                            navigationItemAsset.setNavigationDestination("flashcards");

                                            FlashcardStatus flashcardStatus = FlashcardStatus.getInstance(context);

                                            ProgressMeterData progressMeterData = new ProgressMeterData(context, flashcardAssetList.size(), 0, 0, 0, false, flashcardStatus.unanswered);

                                            FragmentFactory.setFragment((Activity) context, navigationItemAsset, flashcardAssetList, progressMeterData);
                                        }
                                    } else {
                                        FragmentFactory.showUpgradeScreen(context);
                                    }
                                    break;
                                }
                                case "topics": {
                                    if (categoryAsset.isPurchaseOrderFree(context) || categoryAsset.isPurchaseOrderPremiumPurchased()) {
                                        navigationItemAsset.setNavigationDestination("topics");
                                        navigationItemAsset.getExtraBundle().putInt("extra_search_category_id", cardAsset.getAssetId());

                                        FragmentFactory.startSearchActivity((Activity) context, navigationItemAsset);

                                    } else {
                                        FragmentFactory.showUpgradeScreen(context);
                                    }
                                    break;
                                }

                                case "attachments": {
                                    if (categoryAsset.isPurchaseOrderFree(context) || categoryAsset.isPurchaseOrderPremiumPurchased()) {
                                        // Attachments open in the generic asset-description list
                                        // screen; an empty result opens nothing.
                                        ArrayList<AttachmentAsset> attachmentAssetList = AssetHelper.loadSupportedAttachmentsForCategories(context, new int[]{cardAsset.getAssetId()});

                                        if (!attachmentAssetList.isEmpty()) {
                                            navigationItemAsset.setNavigationDestination("internal_asset_description_list");
                                            navigationItemAsset.getExtraBundle().putParcelableArrayList("key_asset_descriptions_list", attachmentAssetList);

                                            FragmentFactory.setFragment((Activity) context, navigationItemAsset);
                                        }
                                    } else {
                                        FragmentFactory.showUpgradeScreen(context);
                                    }
                                    break;
                                }

                                case "term_categories":
                                    navigationItemAsset.setNavigationDestination("term_categories");
                                    navigationItemAsset.setResourceId(categoryAsset.getCategoryTypeId());
                                    navigationItemAsset.getExtraBundle().putInt("extra_categories_category_id", cardAsset.getAssetId());

                                    FragmentFactory.setFragment((Activity) context, navigationItemAsset);
                                    break;

                                case "attachment_categories":
                                    navigationItemAsset.setNavigationDestination("attachment_categories");
                                    navigationItemAsset.setResourceId(categoryAsset.getCategoryTypeId());
                                    navigationItemAsset.getExtraBundle().putInt("extra_categories_category_id", cardAsset.getAssetId());

                                    FragmentFactory.setFragment((Activity) context, navigationItemAsset);
                                    break;

                                case "topic_categories":
                                    navigationItemAsset.setNavigationDestination("topic_categories");
                                    navigationItemAsset.setResourceId(categoryAsset.getCategoryTypeId());
                                    navigationItemAsset.getExtraBundle().putInt("extra_categories_category_id", cardAsset.getAssetId());

                                    FragmentFactory.setFragment((Activity) context, navigationItemAsset);
                                    break;
                            }
                        }
                    }

                    break;
                }

                case "CategoryType": {
                    if (cardAsset.getAsset() instanceof CategoryTypeAsset) {
                        CategoryTypeAsset categoryTypeAsset = (CategoryTypeAsset) cardAsset.getAsset();

                        CardConfig cardConfig = cardAsset.getCardConfig();

                        if (cardConfig != null && !TextUtils.isEmpty(cardConfig.navigation_destination)) {
                            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

                            // Category types pass the configured destination through unchecked,
                            // with the type id as the resource.
                            navigationItemAsset.setNavigationDestination(cardConfig.navigation_destination);
                            navigationItemAsset.setResourceId(categoryTypeAsset.getId());

                            FragmentFactory.setFragment((Activity) context, navigationItemAsset);
                        }
                    }

                    break;
                }

                case "Grouping": {
                    if (cardAsset.getAsset() instanceof GroupingAsset) {
                        GroupingAsset groupingAsset = (GroupingAsset) cardAsset.getAsset();

                        // The card title replaces the grouping's name on the asset object itself
                        // before it is opened.
                        groupingAsset.setName(cardAsset.getTitle());

                        openGrouping(context, groupingAsset);
                    }

                    break;
                }

                case "Deck": {
                    if (cardAsset.getAsset() instanceof DeckAsset) {
                        DeckAsset deckAsset = (DeckAsset) cardAsset.getAsset();

                        openDeckAsset(context, deckAsset);
                    }

                    break;
                }

                case "Attachment": {
                    if (cardAsset.getAsset() instanceof AttachmentAsset) {
                        AttachmentAsset attachmentAsset = (AttachmentAsset) cardAsset.getAsset();

                        MediaHelper.startMediaAttachments(context, attachmentAsset, null);
                    }

                    break;
                }

                case "Topic": {
                    // Topic cards accept any AssetAssociable, so openAssetAssociation picks the
                    // screen from the asset's actual class.
                    if (cardAsset.getAsset() instanceof AssetAssociable) {
                        AssetAssociable assetAssociable = (AssetAssociable) cardAsset.getAsset();

                        openAssetAssociation(context, assetAssociable);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Opens the description screen with a one-item list at index 0. The double-brace list is an
     * anonymous ArrayList subclass.
     */
    public static void openDeckAsset(@NonNull Context context, @NonNull DeckAsset deckAsset) {
        Debug.v();

        ArrayList<AssetDescription> assetDescriptionArrayList = new ArrayList<AssetDescription>() {{
            add(deckAsset);
        }};

        FragmentFactory.startAssetDescriptionActivity(context, assetDescriptionArrayList, 0);
    }

    /**
     * Flipcard questions open the term screen and all others the flashcard screen, with the
     * flashcard id as the resource. Nothing happens without an Activity in the context chain.
     */
    public static void openFlashcardAsset(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset) {
        Debug.v();

        String navigationDestination = "flashcard";

        // If flipcard question type use term navigation destination.
        if ("Flipcard".equals(flashcardAsset.getQuestionType())) {
            navigationDestination = "term";
        }

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination(navigationDestination);
        navigationItemAsset.setResourceId(flashcardAsset.getId());

        Activity activity = getActivity(context);
        if (activity != null) {
            FragmentFactory.setFragment(activity, navigationItemAsset);
        }
    }

    /**
     * Routes a grouping by its type. "Progress" needs the Progress feature purchased and shows the
     * upgrade screen otherwise. "Quiz" goes through QuizUtils and assumes the asset is a
     * QuizGroupingAsset. Every other type opens the interactive case study; the default label sits
     * before "Quiz", but Java still matches "Quiz" to its own case. Context is cast to Activity in
     * two branches.
     */
    public static void openGrouping(@NonNull Context context, @Nullable GroupingAsset groupingAsset) {
        Debug.v("groupingAsset: %s", groupingAsset);

        if (groupingAsset != null && groupingAsset.getGroupingType() != null) {
            switch (groupingAsset.getGroupingType()) {
                case "Progress": {
                    PurchaseOrderHelper purchaseOrderHelper = PurchaseOrderHelper.getInstance(context);

                    if (purchaseOrderHelper.getPurchaseData().purchasedFeatures.contains("Progress")) {
                        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

                        navigationItemAsset.setNavigationDestination("progress_grouping");
                        navigationItemAsset.setResourceId(groupingAsset.getId());

                        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
                    } else {
                        FragmentFactory.showUpgradeScreen(context);
                    }

                    break;
                }

                default: {
                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

                    navigationItemAsset.setNavigationDestination("interactive_case_study");
                    navigationItemAsset.setResourceId(groupingAsset.getId());

                    FragmentFactory.setFragment((Activity) context, navigationItemAsset);

                    break;
                }

                case "Quiz": {
                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

                    navigationItemAsset.setName(groupingAsset.getName());
                    navigationItemAsset.setNavigationDestination("internal_quiz_grouping");
                    navigationItemAsset.setResourceId(groupingAsset.getId());

                    QuizUtils.checkForGroupingQuizStart(context, navigationItemAsset, (QuizGroupingAsset) groupingAsset);

                    break;
                }
            }
        }
    }

    /**
     * Wraps a bare URL in a throwaway AttachmentAsset with every URL field set to it, so each URL
     * field the image dialog may read holds the same address. A null context, or no
     * FragmentActivity in the chain, does nothing.
     */
    public static void openImageUrlInFullscreen(Context context, String imageUrl) {
        Debug.v("url: %s", imageUrl);

        if (context != null) {
            AttachmentAsset assetDescription = new AttachmentAsset();
            assetDescription.setUrl(imageUrl);
            assetDescription.setSmallContentUrl(imageUrl);
            assetDescription.setLargeContentUrl(imageUrl);
            assetDescription.setSmallPreservedRatioUrl(imageUrl);
            assetDescription.setDisplayAttachmentUrl(imageUrl);

            Activity activity = getActivity(context);
            if (activity instanceof FragmentActivity) {
                ImagesDialogFragment.newInstance(assetDescription).show((FragmentActivity) activity);
            }
        }
    }

    /**
     * Opens search and logs the nav-item event with widget type "search"; the context must be an
     * Activity.
     */
    public static void openSearchViaWidget(@NonNull Context context) {
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

        navigationItemAsset.setNavigationDestination("search");

        FragmentFactory.setFragment((Activity) context, navigationItemAsset);

        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put(context.getString(R.string.property_widget_type), "search");

        Analytics.trackEvent(context.getString(R.string.event_selected_nav_item), eventProperties);
    }

    /**
     * Case-study topics also carry the full asset in the extra bundle; other topics pass only
     * their id.
     */
    public static void openTopicAsset(@NonNull Context context, @NonNull TopicAsset topicAsset) {
        Debug.v();

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

        navigationItemAsset.setNavigationDestination("topic");
        navigationItemAsset.setResourceId(topicAsset.getId());

        if ("Case Study".equals(topicAsset.getTopicType())) {
            navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", topicAsset);
        }

        Activity activity = getActivity(context);
        if (activity != null) {
            FragmentFactory.setFragment(activity, navigationItemAsset);
        }
    }

    /**
     * Logs the click with its source and URL before launching, so the event is recorded even when
     * the launch then fails. Launch errors are caught and logged. A null context or empty URL does
     * nothing.
     */
    public static void openUrlInCustomTabs(Context context, String url, String source) {
        Debug.v("url: %s", url);

        if (context != null && !TextUtils.isEmpty(url)) {
            HashMap<String, String> eventProperties = new HashMap<>();
            eventProperties.put(context.getString(R.string.property_source), source);
            eventProperties.put(context.getString(R.string.property_link_destination), url);

            Analytics.trackEvent(context.getString(R.string.event_clicked_hyperlink), eventProperties);

            CustomTabsIntent customTabsIntent;

            try {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                builder.setToolbarColor(ContextCompat.getColor(context, R.color.primary));

                customTabsIntent = builder.build();

                customTabsIntent.launchUrl(context, Uri.parse(url));
            } catch (Exception e) {
                Debug.e(e);
            }
        }
    }

    /**
     * Tries the date-time pattern first, then the date-only one, in the default time zone; a
     * date-only string gives midnight. Returns null, after printing the stack trace, when neither
     * pattern matches.
     */
    public static @Nullable Calendar parseISO8601StringAsCalendar(@NonNull String string) {
        Calendar calendar;

        try {
            Date date = org.apache.commons.lang3.time.DateUtils.parseDate(string, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd");

            calendar = org.apache.commons.lang3.time.DateUtils.toCalendar(date);
        } catch (Exception e) {
            e.printStackTrace();

            calendar = null;
        }

        return calendar;
    }

    /**
     * Replaces {name} placeholders from values. "{name|fallback}" uses the fallback when the name
     * is missing, and a '$' before the brace keeps it literal, so "${name}" gives "{name}".
     * Unknown names without a fallback stay as written. Null text returns null.
     */
    public static String processTextSubstitutions(@Nullable String text, @NonNull Map<String, String> values) {
        Debug.v();

        if (text == null) {
            return null;
        }

        final StringSubstitutor stringSubstitutor = new StringSubstitutor(values, "{", "}", '$', "|");

        return stringSubstitutor.replace(text);
    }

    public static ArrayList<FlashcardAsset> randomizeFlashcards(@NonNull Context context, @NonNull ArrayList<FlashcardAsset> flashcards) {
        // Shuffles with no limit.
        return randomizeFlashcards(context, flashcards, 0);
    }

    /**
     * Shuffles flashcards while keeping the cards of one grouping together. Each card is drawn at
     * random, tagged with its grouping from the asset associations and bucketed by grouping id;
     * ungrouped cards get a unique negative key. The buckets are then drawn in random order, and
     * grouped ones are sorted by association order. The input list is not reordered, but its
     * cards' grouping fields may be set. A positive limit keeps the first limit cards, which can
     * cut a group short.
     */
    public static ArrayList<FlashcardAsset> randomizeFlashcards(@NonNull Context context, @NonNull ArrayList<FlashcardAsset> flashcards, int limit) {
        Debug.v("limit: %d", limit);

        ArrayList<FlashcardAsset> randomizedFlashcards = new ArrayList<>();
        HashMap<Integer, AssetAssociation> assetAssociations = AssetHelper.loadAssetAssociationsForFlashcardGroupings(context);
        ArrayList<FlashcardAsset> remainingFlashcards = new ArrayList<>(flashcards);
        SparseArray<ArrayList<FlashcardAsset>> groups = new SparseArray<>();

        // Pick flashcards in random order and bucket them by grouping, ungrouped flashcards get a unique negative key
        for (int size = remainingFlashcards.size(); size > 0; size--) {
            // size equals the remaining count, so nextInt(size) picks uniformly among the cards
            // not yet drawn.
            FlashcardAsset flashcardAsset = remainingFlashcards.remove(new Random().nextInt(size));

            if (assetAssociations.size() > 0) {
                AssetAssociation assetAssociation = assetAssociations.get(flashcardAsset.getId());

                if (assetAssociation != null) {
                    flashcardAsset.setGroupingId(assetAssociation.getAssetAId());
                    flashcardAsset.setAssetAssociationOrder(assetAssociation.getOrder());
                }
            }

            int groupingId = flashcardAsset.getGroupingId();
            ArrayList<FlashcardAsset> group;

            // -size differs on every pass because size drops by one each time, so each ungrouped
            // card forms its own bucket; with 3 cards the ungrouped ones get -3, -2 or -1.
            if (groupingId == 0) {
                groupingId = -size;
                group = null;
            } else {
                group = groups.get(groupingId);
            }

            if (group == null) {
                group = new ArrayList<>();
            }

            group.add(flashcardAsset);
            groups.put(groupingId, group);
        }

        // Add the groups in random order, grouped flashcards keep their association order
        for (int size = groups.size(); size > 0; size--) {
            // Picks a random position among the remaining buckets. Removing the chosen key
            // afterwards keeps size equal to the number of buckets left.
            int groupKey = groups.keyAt(new Random().nextInt(size));
            ArrayList<FlashcardAsset> group = groups.get(groupKey);

            // Only positive keys are real groupings; single-card negative buckets need no sort.
            // Grouping ids are equal within a bucket, so the order falls to ascending association
            // order.
            if (groupKey > 0) {
                group.sort((first, second) -> {
                    int compare = Integer.compare(second.getGroupingId(), first.getGroupingId());
                    return compare == 0 ? Integer.compare(first.getAssetAssociationOrder(), second.getAssetAssociationOrder()) : compare;
                });
            }

            randomizedFlashcards.addAll(group);
            groups.remove(groupKey);
        }

        int size = randomizedFlashcards.size();

        // A limit of 0 or less, or one not below the size, returns the full list; otherwise a copy
        // of the first limit cards is returned.
        return limit > 0 && size > limit ? new ArrayList<>(randomizedFlashcards.subList(0, limit)) : randomizedFlashcards;
    }

    /**
     * Requests the Play in-app review flow and launches it when the request succeeds; failures are
     * only logged. Both steps run asynchronously, so the analytics event is tracked right away,
     * whatever the outcome.
     */
    public static void requestAppRating(@NonNull Activity activity, boolean trackEvent) {
        Debug.v();

        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            boolean reviewFlowStarted = task.isSuccessful();
            Debug.v("successful: %b", reviewFlowStarted);

            if (reviewFlowStarted) {
                ReviewInfo reviewInfo = task.getResult();

                manager.launchReviewFlow(activity, reviewInfo)
                        .addOnCompleteListener(task1 -> Debug.v("completed"));
            } else {
                Debug.v("review error: %s", task.getException());
            }
        });

        if (trackEvent) {
            Analytics.trackEvent(activity.getString(R.string.event_tapped_on_rate_this_app));
        }
    }

    /**
     * Treats a 13-digit value as milliseconds and divides it by 1000, so 1700000000123 becomes
     * 1700000000. A value of any other length is returned unchanged as seconds.
     */
    public static long requireSeconds(long timestamp) {
        String value = String.valueOf(timestamp);
        int numDigits = value.length();

        if (numDigits == 13) {
            // Milliseconds
            return timestamp / 1000;
        }

        // Seconds
        return timestamp;
    }

    /**
     * Marks answers whose ids appear in the saved state as selected. It never clears a selection,
     * so answers that are already selected stay selected. Matrix grid answers take their saved
     * selection list only when the answer count matches the saved selection count and, for each
     * answer, the list sizes match. Other question types are left alone.
     */
    public static void restoreAnswerSelectionFromState(@NonNull FlashcardAsset flashcardAsset) {
        Debug.v();

        FlashcardState flashcardState = flashcardAsset.getFlashcardState();

        if (flashcardState != null && flashcardAsset.getQuestionType() != null) {
            switch (flashcardAsset.getQuestionType()) {
                case "Multiple Choice":
                case "Single Correct SATA":
                case "SATA":
                case "Cloze / Dropdown":
                case "Highlight":
                case "Bowtie":
                case "Blank Text Completion":
                case "Drag and Drop": {
                    // We match the answers saved to the state to these current flashcard layer answers
                    // and flag them as selected if there is a match.
                    for (AnswerAsset answerAsset : flashcardAsset.getAnswers()) {
                        for (int id : flashcardState.getAnswerIds()) {
                            if (answerAsset.getId() == id) {
                                answerAsset.setSelected(true);
                                break;
                            }
                        }
                    }
                    break;
                }

                case "Matrix Grid": {
                    MatrixGridEntry matrixGridEntry = flashcardState.getRawAnswerDataAsMatrixGridEntry();
                    ArrayList<AnswerAsset> currentFlashcardAnswers = flashcardAsset.getAnswers();

                    if (currentFlashcardAnswers.size() == matrixGridEntry.matrix_grid_selections.size()) {
                        for (AnswerAsset answerAsset : currentFlashcardAnswers) {
                            for (MatrixGridEntry.Selection selection : matrixGridEntry.matrix_grid_selections) {
                                if (answerAsset.getId() == (selection.answer_id)) {
                                    ArrayList<Boolean> currentFlashcardMatrixGridSelected = answerAsset.getMatrixGridSelected();

                                    if (currentFlashcardMatrixGridSelected != null && selection.selections != null && currentFlashcardMatrixGridSelected.size() == selection.selections.size()) {
                                        answerAsset.setMatrixGridSelected(selection.selections);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }

                default:
            }
        }
    }

    /**
     * Writes the bitmap to fullPath: PNG at full quality when it has an alpha channel, so
     * transparency is kept, otherwise JPEG at quality 90. Returns false when the file cannot be
     * opened. The stream is closed whenever it was opened.
     */
    public static boolean saveImage(@NonNull Bitmap finalBitmap, @NonNull String fullPath) {
        FileOutputStream out = null;
        boolean saved = false;

        try {
            out = new FileOutputStream(fullPath);
            boolean hasAlpha = finalBitmap.hasAlpha();
            Debug.v("Bitmap has alpha: %b", hasAlpha);

            if (hasAlpha) {
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            saved = true;

            Debug.v("Image Saved to %s", fullPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Debug.e("Image Could not save Image " + fullPath);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return saved;
    }

    /**
     * Captures the window's root view through its drawing cache and saves it. The cache is turned
     * off only after saveImage has written the bitmap, because disabling the cache destroys it.
     */
    public static boolean saveScreenshot(@NonNull Activity activity, @NonNull String screenshotFileOutputPath) {
        Debug.v();

        boolean isSuccess = false;

        View view = activity.getWindow().getDecorView().getRootView();

        if (view != null) {
            view.setDrawingCacheEnabled(true);

            Bitmap bitmap = view.getDrawingCache();

            if (bitmap != null) {
                isSuccess = saveImage(bitmap, screenshotFileOutputPath);
            }

            view.setDrawingCacheEnabled(false);
        }

        return isSuccess;
    }

    /**
     * Looks up a drawable by name; returns false and leaves the view unchanged when no such
     * drawable exists.
     */
    public static boolean setResourceDrawableFromString(@NonNull Context context, @NonNull ImageView imageView, @NonNull String str) {
        int resourceId = Utils.getResourceDrawableFromString(context, str);

        Debug.v("ResourceId: %s", resourceId);

        if (resourceId != 0) {
            imageView.setImageResource(resourceId);
            return true;
        }

        return false;
    }

    public static void showKeyboard(@NonNull Context context, @NonNull View view) {
        Debug.v();

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            // SHOW_IMPLICIT asks for the keyboard as an implicit request, not a forced one.
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Splits the list into consecutive chunks of partitionSize, of which the last may be shorter:
     * 150 items in chunks of 70 give 70, 70 and 10. The chunks are subList views backed by the
     * input list. An empty list gives no chunks.
     */
    public static <T> ArrayList<List<T>> split(List<T> list, int partitionSize) {
        ArrayList<List<T>> partitions = new ArrayList<>();

        for (int i = 0; i < list.size(); i += partitionSize) {
            partitions.add(list.subList(i, Math.min(list.size(), i + partitionSize)));
        }

        return partitions;
    }

    /**
     * Trims Character.isWhitespace chars from both ends without copying; null or empty input
     * returns "". Example: "  ab " gives start 2 and end 3, so the result is "ab". An
     * all-whitespace input moves start past end and returns "".
     */
    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s == null ? 0 : s.length();

        if (end == 0) {
            return "";
        }

        --end;

        for(int length = end + 1; start < length && Character.isWhitespace(s.charAt(start)); ++start) {
            // Nothing to do here
        }

        // end stops at 0, since the forward scan has already covered the first char.
        while((end > 0) && Character.isWhitespace(s.charAt(end))) {
            --end;
        }

        return (end < start) ? "" : s.subSequence(start, end + 1);
    }

    public static void verifyImageDownloaded(@NonNull Context context, @Nullable String url) {
        Debug.v(url);

        // Downloads the image when it is missing.
        verifyImageDownloaded(context, url, true);
    }

    /**
     * Checks the cache by the SHA1 file name. If the file is absent and download is true, it
     * downloads synchronously, so that path belongs on a worker thread.
     */
    public static void verifyImageDownloaded(@NonNull Context context, @Nullable String url, boolean download) {
        Debug.v(url);

        if (!TextUtils.isEmpty(url)) {
            String imagePath = getImagePathIfExists(context, url, false);

            boolean exists = imagePath != null;

            Debug.v("Image verification (exists: %b, url:%s)", exists, url);

            if (!exists && download) {
                downloadImage(context, url);
            }
        }
    }

    /**
     * Builds an ACTION_SENDTO mailto intent for support email. The constructor fills in the
     * recipient, the subject, a body from getAppAndDeviceInfo and a screenshot attachment. setBody
     * and setSubject can then overwrite those extras, and startIntent shows a chooser.
     */
    public static class SupportEmailIntentBuilder {
        /**
         * Used to read resources, take the screenshot and start the chooser.
         */
        Activity mActivity;

        Intent mSupportEmailIntent;

        public SupportEmailIntentBuilder(@NonNull Activity activity) {
            mActivity = activity;

            // Base "To" address and "Subject" for support emails
            mSupportEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            mSupportEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ com.qualadex.android.model.App.getInstance(activity).getProductEmail() });

            String subject = activity.getString(R.string.app_feedback, com.qualadex.android.model.App.getInstance(activity).getProductName());
            setSubject(subject);

            // Provide some pre-defined information about their device
            String body = activity.getString(R.string.email_intro, Utils.getAppAndDeviceInfo(activity));
            setBody(body);

            // Attach screenshot
            attachScreenshot();
        }

        /**
         * Writes the screenshot to <cacheDir>/screenshot and attaches a content URI for it; when
         * saving fails, EXTRA_STREAM is set to null instead.
         */
        private void attachScreenshot() {
            // Take screenshot into the cache dir and attach it
            File cacheDir = mActivity.getCacheDir();
            boolean saved = (cacheDir != null) && Utils.saveScreenshot(mActivity, cacheDir.getPath() + "/screenshot");
            mSupportEmailIntent.putExtra(Intent.EXTRA_STREAM, saved ? Uri.parse("content://com.example.studyapp.cache" + File.separator + "/screenshot") : null);
        }

        public SupportEmailIntentBuilder setBody(@NonNull String body) {
            // Converts the HTML body to a Spanned, so the text extra carries styled text rather
            // than raw tags.
            mSupportEmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
            return this;
        }

        public SupportEmailIntentBuilder setSubject(@NonNull String subject) {
            mSupportEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            return this;
        }

        /**
         * Replaces the "mailto:" data set in the constructor.
         */
        @SuppressWarnings("UnusedReturnValue")
        public SupportEmailIntentBuilder setUri(@NonNull Uri uri) {
            mSupportEmailIntent.setData(uri);
            return this;
        }

        public void startIntent() {
            // A null chooser title leaves the system default title in place.
            mActivity.startActivity(Intent.createChooser(mSupportEmailIntent, null));
        }
    }
}
