/*
 * Runs a questionnaire flow against a web service. It loads a user's saved progress into a
 * Questionnaire, posts each answer to get the next question, steps back through recorded answers,
 * and on completion applies the resulting classification and grants purchase receipts. Every step
 * reads and rewrites one shared object: the Questionnaire's Question, which holds the
 * next-question id, the current state list and the loaded flashcard.
 * setupQuestionnaireWithUserData must run first because it creates that Question; getNextQuestion,
 * getPreviousQuestion and finalizeQuestionnaire all dereference it. Answers are also mirrored into
 * a local content provider, and saved responses are read back from it and turned into a text
 * summary.
 */
package com.qualadex.android;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileState;
import com.qualadex.android.model.questionnaire.Question;
import com.qualadex.android.model.questionnaire.Questionnaire;
import com.qualadex.android.model.questionnaire.QuestionnaireUserState;
import com.qualadex.android.model.questionnaire.State;
import com.qualadex.android.model.user.UserClassification;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncUserService;
import com.qualadex.android.sync.SyncUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.commons.lang3.time.DateFormatUtils;

public class QuestionnaireHelper {

    /**
     * Regex, not a literal, because it is passed to String.replaceAll; it matches the literal
     * token {answer} inside a rationale.
     */
    private static final String QUESTIONNAIRE_ANSWER_PLACEHOLDER = "\\{answer\\}";

    private static final String QUESTIONNAIRES_ENDPOINT = "/questionnaires";

    /**
     * Format argument 1 is the numeric questionnaire id.
     */
    private static final String QUESTIONNAIRES_ID_ENDPOINT = "/questionnaires/%1$s";

    /**
     * Argument 1 is the questionnaire id; getQuestionnaireUserState passes the same user id for
     * arguments 2 and 3.
     */
    private static final String QUESTIONNAIRE_STATES_ENDPOINT =
            "/questionnaire/%1$s/questionnaire_user_states?user_id=%2$s&hlt_user_id=%3$s";

    /**
     * Records a receipt locally for the given order and then schedules a user sync, which picks
     * the receipt up. No payment is involved: the platform receipt is a fresh random UUID, the
     * platform and payment-method values come from string resources, and the purchase time is the
     * current clock.
     */
    private static void createAndSavePurchaseReceipt(@NonNull Context context, int purchaseOrderId) {
        Debug.v("purchaseOrderId: %d", purchaseOrderId);
        PurchaseReceiptAsset purchaseReceiptAsset = new PurchaseReceiptAsset();
        purchaseReceiptAsset.setPurchaseOrderId(purchaseOrderId);
        purchaseReceiptAsset.setPlatformReceipt(UUID.randomUUID().toString());
        purchaseReceiptAsset.setPlatform(context.getString(R.string.api_purchase_receipt_platform_android));
        purchaseReceiptAsset.setPaymentMethod(context.getString(R.string.api_purchase_receipt_payment_method_unknown));
        purchaseReceiptAsset.setPurchasedAt(System.currentTimeMillis());
        AssetHelper.saveState(context, purchaseReceiptAsset);
        SyncUserService.schedule(context, 2);
    }

    /**
     * Appends the rationale with every {answer} token replaced by the response, and adds no
     * separator, so consecutive lines run together. For example, "You chose {answer}." with the
     * response "Yes" appends "You chose Yes.". quoteReplacement keeps any $ or \ in the response
     * literal instead of letting it act as a group reference.
     */
    private static void createFormattedAnswerLine(@NonNull StringBuilder builder, @NonNull String rationale,
                                                  @NonNull String response) {
        builder.append(rationale.replaceAll(QUESTIONNAIRE_ANSWER_PLACEHOLDER, Matcher.quoteReplacement(response)));
    }

    /**
     * Grants a receipt only when the free purchase order loaded for this user exists and carries a
     * non-empty classification; in every other case it does nothing.
     */
    @WorkerThread
    public static void createFreeClassificationPurchaseReceipt(@NonNull Context context,
                                                               @NonNull UserAsset userAsset) {
        Debug.v("Creating free purchase receipt");
        PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrderFree(context.getContentResolver(),
                userAsset);
        Debug.v("purchaseOrder: %s", purchaseOrderAsset);
        if (purchaseOrderAsset != null) {
            String purchaseClassification = purchaseOrderAsset.getUserClassification();
            if (!TextUtils.isEmpty(purchaseClassification)) {
                createAndSavePurchaseReceipt(context, purchaseOrderAsset.getId());
            }
        }
    }

    /**
     * Builds the summary text from the server's answer history. For each answered question it
     * loads that question's flashcard. It first appends the question-level rationale, filled with
     * all responses joined by commas. It then appends the rationale of each answer whose text
     * equals a response, ignoring case. Questions whose flashcard fails to load are skipped, and a
     * null user state yields an empty string.
     */
    @NonNull
    @WorkerThread
    private static String createQuestionnaireSummary(@NonNull Context context,
                                                     @Nullable QuestionnaireUserState questionnaireUserState) {
        Debug.v("questionnaireUserState: %s", questionnaireUserState);
        StringBuilder builder = new StringBuilder();

        if (questionnaireUserState != null) {
            ArrayList<State> state = questionnaireUserState.getState();
            if (state != null) {
                for (State stateItem : state) {
                    Debug.v("state: %s", stateItem);
                    FlashcardAsset flashcardAsset = AssetHelper.loadFlashcard(context, stateItem.getQuestionId(), 0,
                            false, false, false, false);
                    if (flashcardAsset != null) {
                        // The stored response may be a JSON array of strings or a single plain
                        // value; getResponses normalizes both forms to a list.
                        ArrayList<String> responses = QuestionnaireHelper.getResponses(stateItem.getResponse());
                        Debug.v("responses: %s", responses);

                        String rationale = flashcardAsset.getRationale();
                        if (!TextUtils.isEmpty(rationale)) {
                            createFormattedAnswerLine(builder, rationale,
                                    formatDateResponse(flashcardAsset, TextUtils.join(",", responses)));
                        }

                        ArrayList<AnswerAsset> answerAssets = flashcardAsset.getAnswers();
                        for (String response : responses) {
                            Debug.v("response: %s", response);
                            // A response that matches several answers adds one line per match, so
                            // duplicate rationales can appear.
                            for (AnswerAsset answerAsset : answerAssets) {
                                String answerRationale = answerAsset.getRawRationale();
                                String answerText = answerAsset.getText();
                                // NOTE: not checking if answer rationale is same between multiple answers
                                if (!TextUtils.isEmpty(answerRationale) && !TextUtils.isEmpty(answerText)
                                        && answerText.equalsIgnoreCase(response)) {
                                    createFormattedAnswerLine(builder, answerRationale,
                                            formatDateResponse(flashcardAsset, response));
                                }
                            }
                        }
                    }
                }
            }
        }

        String summary = builder.toString();
        Debug.v("summary: %s", summary);
        return summary;
    }

    /**
     * Wraps the value under a single key named after the response type: ("text", "Yes") gives
     * {"text":"Yes"}. Gson's JsonObject.add stores a null element as JsonNull.
     */
    @NonNull
    public static JsonElement createResponseJsonElement(@NonNull String responseType,
                                                        @Nullable JsonElement jsonElement) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add(responseType, jsonElement);
        return jsonObject;
    }

    /**
     * Refreshes only the user record; downloadUserRelatedData also refreshes the profile state and
     * purchase receipts.
     */
    public static void downloadUserOnlyData(@NonNull Context context,
                                            @NonNull UserAsset userAsset) {
        Debug.v("Re-downloading user data from the api");
        SyncUtils.downloadStates(context, userAsset, UserAsset.class);
    }

    public static void downloadUserRelatedData(@NonNull Context context,
                                               @NonNull UserAsset userAsset) {
        Debug.v("Re-downloading user data from the api");
        SyncUtils.downloadStates(context, userAsset, UserAsset.class);
        SyncUtils.downloadStates(context, userAsset, UserProfileState.class);
        SyncUtils.downloadStates(context, userAsset, PurchaseReceiptAsset.class);
    }

    /**
     * Runs once the last question is answered. The user is looked up by the Question's hlt user
     * id. If the user is not found, the questionnaire is returned unchanged with no side effects.
     * Otherwise the classification is applied, user data is refreshed, and the steps specific to
     * the type run. A user refresh and an analytics identify call follow only when the
     * questionnaire was successful.
     */
    @NonNull
    @WorkerThread
    public static Questionnaire finalizeQuestionnaire(@NonNull Context context,
                                                      @NonNull Questionnaire questionnaire,
                                                      @NonNull String type,
                                                      @Nullable CatalogPageAsset catalogPageAsset) {
        Debug.v("type: %s", type);

        Question question = questionnaire.getQuestion();
        UserAsset userAsset = AssetHelper.loadUser(context, question.getHltUserId());
        Debug.v("userAsset: %s", userAsset);
        String classification = question.getClassification();
        Debug.v("classification: %s", classification);
        if (userAsset != null) {
            String previousUserClassification = userAsset.getClassification();
            Debug.v("previousClassification: %s", previousUserClassification);

            if (!TextUtils.isEmpty(classification)) {
                // Runs before the re-download below; both are synchronous calls on this thread, so
                // the PUT completes first.
                updateUserClassification(context, userAsset, classification);
            }

            // Re-download user data
            downloadUserRelatedData(context, userAsset);

            // Handle events per questionnaire
            boolean wasSuccessfulQuestionnaire = questionnaire.getQuestion().getSuccessful();
            Debug.v("successful: %b", wasSuccessfulQuestionnaire);

            // Only the two literal type strings below have effects; any other type skips straight
            // to the shared success handling.
            switch (type) {
                // Upon completion, this will create a free purchase receipt for the newly classified user.
                case "Onboarding":
                    Debug.v("User completed onboarding questionnaire");

                    if (wasSuccessfulQuestionnaire) {
                        // Receipts are created before the active user is reloaded, so the
                        // rate-limit session is initialized from the reloaded user record.
                        createFreeClassificationPurchaseReceipt(context, userAsset);
                        processPurchaserOrders(context, question.getPurchaseOrders());

                        // Init session class with new user's data
                        UserAsset loadedUserAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
                        RateLimitHelper.getInstance(context).initUserSession(loadedUserAsset);
                    }

                    // Runs whether or not the questionnaire succeeded, so the local states and the
                    // summary are refreshed in both cases.
                    updateStateAndSummaryPage(context, questionnaire, question);
                    break;

                // If a user has completed the questionnaire and ended up with a purchase order, then create a dummy
                // purchase receipt, which will unlock that order's product.
                case "Catalog":
                    Debug.v("User completed catalog questionnaire");

                    // Needs the catalog page, because the free order to unlock comes from its
                    // purchase order id; without a page nothing is granted.
                    if (wasSuccessfulQuestionnaire && catalogPageAsset != null) {
                        Debug.v("Creating free purchase order");

                        // Dummy purchase order by default
                        BaseAsset purchaseOrder = AssetHelper
                                .loadPurchaseOrderCatalogFree(context, catalogPageAsset.getPurchaseOrderId());
                        Debug.v("purchaseOrder: %s", purchaseOrder);

                        if (purchaseOrder != null) {
                            createAndSavePurchaseReceipt(context, purchaseOrder.getId());
                        }

                        //noinspection ConstantConditions
                        processPurchaserOrders(context, question.getPurchaseOrders());

                        ChecklistHelper.createNewClassificationChecklistState(context, "AddOn");
                    }
                    break;
                default:
                    break;
            }

            if (wasSuccessfulQuestionnaire) {
                // Re-download user data
                downloadUserOnlyData(context, userAsset);

                Analytics.identify(context, new HashMap<>());
            }
        }

        return questionnaire;
    }

    /**
     * Only "Date Picker" questions are reformatted. There the value is parsed as ISO 8601 and
     * re-rendered with the date pattern of the first answer. A missing pattern, a failed parse or
     * any other question type returns the data unchanged.
     */
    private static String formatDateResponse(@NonNull FlashcardAsset flashcardAsset, String data) {
        Debug.v(flashcardAsset.getQuestionType());
        if ("Date Picker".equals(flashcardAsset.getQuestionType())) {
            String dateFormat = flashcardAsset.getAnswers().get(0).getAnswerAsDateFormat();
            if (dateFormat != null) {
                Calendar calendar = Utils.parseISO8601StringAsCalendar(data);
                if (calendar != null) {
                    return DateFormatUtils.format(calendar, dateFormat);
                }
            }
        }

        return data;
    }

    /**
     * Posts the current Question, including its state, to the questionnaires endpoint, then copies
     * the server's reply into the same object. Before the post it clears the next-question id, the
     * flashcard and the success flag. If the request fails, those cleared values remain, so
     * isQuestionAvailable returns false afterwards.
     */
    @NonNull
    @WorkerThread
    public static Questionnaire getNextQuestion(@NonNull Context context,
                                                @NonNull Questionnaire questionnaire) {
        Debug.v("questionnaire: %s", questionnaire);
        boolean success = false;

        Question question = questionnaire.getQuestion();
        question.setNextQuestion(0);
        question.setFlashcardAsset(null);
        question.setSuccessful(false);

        String jsonString = AssetFactory.createJsonFromAsset(question);

        Debug.v("jsonString: %s", jsonString);
        Response response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.POST)
                .setRequestBody(jsonString)
                .setUrl("https://web-service.example/api/v3" + QUESTIONNAIRES_ENDPOINT)
                .buildAndRunSynchronously();

        Debug.v("response: %s", response);
        success = response.successful;
        Debug.v("successful: %b", success);

        // finalizeQuestionnaire reads this flag, so a failed post also marks the questionnaire as
        // unsuccessful.
        question.setSuccessful(success);

        if (success) {
            Question responseQuestion = AssetFactory.createAssetFromResponse(Question.class, response.content);
            Debug.v("responseQuestion: %s", responseQuestion);

            if (responseQuestion != null) {
                int nextQuestionId = responseQuestion.getNextQuestion();

                // Classification and purchase orders replace earlier values only when the reply
                // carries non-empty ones, so values from earlier steps persist. The current state,
                // by contrast, is always replaced, even with null.
                String classification = responseQuestion.getClassification();
                if (!TextUtils.isEmpty(classification)) {
                    question.setClassification(classification);
                }

                question.setCurrentState(responseQuestion.getCurrentState());
                ArrayList<Integer> purchaseOrders = responseQuestion.getPurchaseOrders();
                if (purchaseOrders != null && !purchaseOrders.isEmpty()) {
                    question.setPurchaseOrders(purchaseOrders);
                }

                // Loads the flashcard for the returned id. A returned id of 0 leaves no available
                // question, which is how the end of the questionnaire shows.
                setQuestionData(context, questionnaire, nextQuestionId);
            }
        }

        Debug.v("questionnaire: %s", questionnaire);
        return questionnaire;
    }

    /**
     * Steps back one question using only the locally held state list; no request is made.
     */
    @NonNull
    @WorkerThread
    public static Questionnaire getPreviousQuestion(@NonNull Context context,
                                                    @NonNull Questionnaire questionnaire) {
        Debug.v("questionnaire: %s", questionnaire);
        int previousQuestionId = getPreviousQuestionId(questionnaire);
        Debug.v("previousQuestionId: %d", previousQuestionId);

        if (previousQuestionId == 0) {
            // If we hit 0 (welcome screen) when going back, this clears the user state.
            questionnaire.getQuestion().setCurrentState(null);
        }

        setQuestionData(context, questionnaire, previousQuestionId);

        Debug.v("questionnaire: %s", questionnaire);
        return questionnaire;
    }

    /**
     * Finds the id of the question answered just before the current one. Take a state list with
     * question ids [5, 8, 12]. If the next question is 12, the match is at index 2, so the method
     * returns 8. A next id of 0, or an id not in the list, falls back to the last entry and
     * returns 12. A next id of 5 matches at index 0, which gives index -1 and returns 0, the
     * welcome screen. A null state also returns 0.
     */
    public static int getPreviousQuestionId(@NonNull Questionnaire questionnaire) {
        Debug.v();

        Question question = questionnaire.getQuestion();
        int nextQuestionId = question.getNextQuestion();
        Debug.v("nextQuestionId: %d", nextQuestionId);
        int questionIndex = 0;
        int previousQuestionId = 0;

        // Handle case where on last question
        ArrayList<State> currentState = question.getCurrentState();
        if (currentState != null) {
            // Default for being past the last question: the last answered question becomes the one
            // to go back to.
            questionIndex = currentState.size() - 1;

            // Attempt find current question id's index
            if (nextQuestionId > 0) {
                for (int i = 0; i < currentState.size(); i++) {
                    if (nextQuestionId == currentState.get(i).getQuestionId()) {
                        questionIndex = i - 1;
                        break;
                    }
                }
            }
        }

        Debug.v("questionIndex: %d", questionIndex);
        if (currentState != null && (questionIndex >= 0 && currentState.size() > questionIndex)) {
            previousQuestionId = currentState.get(questionIndex).getQuestionId();
        }

        Debug.v("previousQuestionId: %d", previousQuestionId);
        return previousQuestionId;
    }

    @WorkerThread
    @Nullable
    public static NavigationItemAsset getQuestionnaireNavigationItem(@NonNull Context context,
                                                                     @NonNull UserAsset userAsset) {
        Debug.v();
        return getQuestionnaireNavigationItem(context, userAsset, null);
    }

    @NonNull
    public static ArrayList<String> getQuestionnaireStateLocalResponses(@NonNull Context context,
                                                                        int hltUserId, int questionId) {
        return getQuestionnaireStateLocalResponses(context, hltUserId, null,
                questionId);
    }

    /**
     * Reads every stored state row for this user and questionnaire, in cursor order. It returns an
     * empty list when nothing is stored or the query returns no cursor.
     */
    @NonNull
    public static ArrayList<State> getQuestionnaireStatesLocal(@NonNull Context context,
                                                               int hltUserId,
                                                               @NonNull String questionnaireId) {
        ArrayList<State> state = new ArrayList<>();

        Uri uri = DatabaseContract.QuestionnaireState.buildStateUri(String.valueOf(hltUserId), questionnaireId);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                state.add(new State(cursor));
            }

            cursor.close();
        }

        return state;
    }

    /**
     * Fetches the user's answer history for one questionnaire from the server. It returns null
     * when the request fails or the reply cannot be parsed into a Questionnaire.
     */
    @Nullable
    private static QuestionnaireUserState getQuestionnaireUserState(@NonNull Context context,
                                                                    @NonNull String questionnaireId,
                                                                    @NonNull String userId) {
        Debug.v("questionnaireId: %s, userId: %s", questionnaireId, userId);

        QuestionnaireUserState questionnaireUserState = null;
        Response response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.GET)
                .setUrl("https://web-service.example/api/v3" + String.format(Locale.getDefault(),
                        QUESTIONNAIRE_STATES_ENDPOINT, questionnaireId, userId, userId))
                .buildAndRunSynchronously();

        Debug.v("response: %s", response);

        if (response.successful) {
            Questionnaire responseQuestionnaire = AssetFactory.createAssetFromResponse(Questionnaire.class, response.content);
            Debug.v("responseQuestionnaire: %s", responseQuestionnaire);

            if (responseQuestionnaire != null) {
                questionnaireUserState = responseQuestionnaire.getQuestionnaireUserState();
            }
        }

        Debug.v("questionnaireUserState: %s", questionnaireUserState);
        return questionnaireUserState;
    }

    /**
     * Parses a stored response. A JSON array of strings such as ["A","B"] gives [A, B]. Text that
     * is not an array, such as Yes, makes Gson throw, and the catch stores the raw text as one
     * entry. An empty string gives a one-entry list holding that empty string. Null gives an empty
     * list.
     */
    @NonNull
    public static ArrayList<String> getResponses(@Nullable String responseString) {
        Debug.v("response: %s", responseString);
        ArrayList<String> responses = new ArrayList<>();

        if (responseString != null) {
            if (!TextUtils.isEmpty(responseString)) {
                try {
                    Type listType = new TypeToken<List<String>>() {}.getType();
                    responses = new Gson().fromJson(responseString, listType);
                } catch (Exception e) {
                    responses.add(responseString);
                }
            } else {
                responses.add(responseString);
            }
        }

        Debug.v("responses: %s", responses);
        return responses;
    }

    /**
     * True only while the Question points at a real next question (id above 0).
     */
    public static boolean isQuestionAvailable(@Nullable Questionnaire questionnaire) {
        boolean available = false;

        if (questionnaire != null) {
            Question question = questionnaire.getQuestion();

            if (question != null && question.getNextQuestion() > 0) {
                available = true;
            }
        }

        Debug.v("isQuestionAvailable: %b", available);
        return available;
    }

    /**
     * The welcome screen is the state before the first answer: no next question and no recorded
     * answers.
     */
    public static boolean isWelcomeScreen(@Nullable Questionnaire questionnaire) {
        Debug.v();
        boolean isWelcomeScreen = false;

        if (questionnaire != null) {
            Question question = questionnaire.getQuestion();
            ArrayList<State> currentState = question.getCurrentState();

            if (question.getNextQuestion() == 0 && CollectionUtils.isEmpty(currentState)) {
                isWelcomeScreen = true;
            }
        }

        Debug.v("isWelcomeScreen: %b", isWelcomeScreen);
        return isWelcomeScreen;
    }

    /**
     * Grants receipts for server-supplied order ids. It skips null ids and any order that already
     * has an active receipt, so repeated calls do not duplicate receipts. For example, with [3,
     * null, 7] and an active receipt for 7, only order 3 gets a new one.
     */
    private static void processPurchaserOrders(@NonNull Context context,
                                               @Nullable ArrayList<Integer> purchaseOrders) {
        Debug.v("purchaseOrders: %s", purchaseOrders);
        if (purchaseOrders != null && !purchaseOrders.isEmpty()) {
            for (Integer purchaseOrderId : purchaseOrders) {
                if (purchaseOrderId != null) {
                    PurchaseReceiptAsset purchaseReceiptAsset =
                            AssetHelper.loadPurchaseReceiptActive(context, purchaseOrderId);
                    Debug.v("purchaseReceiptAsset: %s", purchaseReceiptAsset);
                    if (purchaseReceiptAsset == null) {
                        createAndSavePurchaseReceipt(context, purchaseOrderId);
                    }
                }
            }
        }
    }

    /**
     * Replaces the stored states for this user and questionnaire. The batch deletes the existing
     * rows first, then inserts one row per state, so null or empty states just clear them. Any
     * failure from applyBatch is logged and swallowed, so callers get no error signal.
     */
    public static void saveQuestionnaireStatesLocal(@NonNull Context context, int hltUserId,
                                                    @NonNull String questionnaireId,
                                                    @Nullable ArrayList<State> states) {
        Debug.v("hlt_user_id: %d, questionnaire_id: %s, states: %s", hltUserId,
                questionnaireId, states);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = DatabaseContract.QuestionnaireState.buildStateUri(String.valueOf(hltUserId), questionnaireId);
        operations.add(ContentProviderOperation.newDelete(uri).build());

        if (states != null) {
            for (State stateItem : states) {
                ContentValues values = new ContentValues();
                values.put("question_id", stateItem.getQuestionId());
                values.put("timestamp", stateItem.getTimestamp());
                values.put("response", stateItem.getResponse());
                values.put("hlt_user_id", hltUserId);
                values.put("questionnaire_id", questionnaireId);

                operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
            }
        }

        try {
            context.getContentResolver().applyBatch("com.qualadex.agnpcertification.provider.DatabaseProvider",
                    operations);
        } catch (Exception e) {
            Debug.v(e);
        }
    }

    /**
     * Moves the Question to the given id and loads its flashcard. Callers must already have set a
     * Question on the questionnaire.
     */
    private static void setQuestionData(Context context, Questionnaire questionnaire, int nextQuestionId) {
        Debug.v("questionId: %d", nextQuestionId);
        Question question = questionnaire.getQuestion();
        question.setNextQuestion(nextQuestionId);
        question.setFlashcardAsset(AssetHelper.loadFlashcard(context, nextQuestionId,
                0, false, false, false, false));
    }

    /**
     * Gives the questionnaire a fresh Question tied to the user; the same user id fills both the
     * string user id and the numeric hlt user id. It restores server progress only when no catalog
     * page is given. Nothing happens if the questionnaire or the user is null.
     */
    @WorkerThread
    public static void setupQuestionnaireWithUserData(@NonNull Context context,
                                                      @Nullable Questionnaire questionnaire,
                                                      @Nullable UserAsset userAsset,
                                                      @Nullable CatalogPageAsset catalogPageAsset) {
        Debug.v();
        if (questionnaire != null && userAsset != null) {
            Question question = new Question();
            question.setId(String.valueOf(questionnaire.getId()));

            String userFirstName = userAsset.getFirstName();
            int userId = userAsset.getId();

            QuestionnaireUserState questionnaireUserState = null;

            // The questionnaire state from the api is only fetched when not coming from a catalog page.
            if (catalogPageAsset == null) {
                questionnaireUserState =
                        QuestionnaireHelper.getQuestionnaireUserState(context, String.valueOf(questionnaire.getId()),
                                String.valueOf(userId));
            }
            Debug.v("questionnaireUserState: %s", questionnaireUserState);

            question.setUserId(String.valueOf(userId));
            question.setHltUserId(userId);

            questionnaire.setUserFirstName(userFirstName);
            questionnaire.setQuestionnaireUserState(questionnaireUserState);
            // The Question has to be attached before setQuestionData below, because
            // setQuestionData reads it back from the questionnaire.
            questionnaire.setQuestion(question);

            if (questionnaireUserState != null) {
                QuestionnaireHelper.setQuestionData(context, questionnaire,
                        questionnaireUserState.getLastDeliveredQuestionId());
                // The current state is set after setQuestionData, so going back starts from the
                // last delivered question with the server's answer list.
                question.setCurrentState(questionnaireUserState.getState());
            }
        }
    }

    /**
     * With no user state, as after a failed fetch or on the catalog path, it returns true. It
     * returns false when the last delivered id is 0 or below and answers exist, which is the
     * finished case.
     */
    public static boolean shouldDisplayQuestionnaire(@Nullable Questionnaire questionnaire) {
        Debug.v("questionnaire: %s", questionnaire);
        boolean displayQuestionnaire = false;

        if (questionnaire != null) {
            QuestionnaireUserState questionnaireUserState = questionnaire.getQuestionnaireUserState();

            // Should display questionnaire either:
            //  1.) If there is an available question
            //  2.) Or, if there is no available question and the user hasn't answered any questions yet.
            displayQuestionnaire = questionnaireUserState == null
                    || questionnaireUserState.getLastDeliveredQuestionId() > 0
                    || (questionnaireUserState.getLastDeliveredQuestionId() == 0
                    && CollectionUtils.isEmpty(questionnaireUserState.getState()));
        }

        Debug.v("displayQuestionnaire: %b", displayQuestionnaire);
        return displayQuestionnaire;
    }

    /**
     * The summary is built from the freshly fetched history. If the fetch fails, local states stay
     * untouched and the summary becomes an empty string.
     */
    private static void updateStateAndSummaryPage(@NonNull Context context,
                                                  @NonNull Questionnaire questionnaire,
                                                  @NonNull Question question) {
        Debug.v();
        QuestionnaireUserState questionnaireUserState =
                QuestionnaireHelper.getQuestionnaireUserState(context, question.getId(), question.getUserId());
        Debug.v("questionnaireUserState: %s", questionnaireUserState);

        if (questionnaireUserState != null) {
            Debug.v("Saving questionnaire local states");
            QuestionnaireHelper.saveQuestionnaireStatesLocal(context, question.getHltUserId(),
                    question.getId(), questionnaireUserState.getState());
        }

        Debug.v("Creating questionnaire summary text");
        String summary = createQuestionnaireSummary(context, questionnaireUserState);
        questionnaire.setSummary(summary);
    }

    /**
     * Sends the new classification to the user endpoint, whose path comes from UserAsset's Api
     * annotation. The reply is only logged. The analytics dimension and attribute are then set to
     * the new classification without checking that reply.
     */
    @WorkerThread
    public static void updateUserClassification(@NonNull Context context,
                                                @NonNull UserAsset userAsset,
                                                @NonNull String classification) {
        Debug.v("classification %s", classification);
        UserClassification userClassification = new UserClassification(classification);

        Debug.v("userClassification: %s", userClassification.toString());
        Response response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.PUT)
                .setRequestBody(userClassification.toString())
                .setUserAsset(userAsset)
                .setUrl("https://web-service.example/api/v3/" + UserAsset.class.getAnnotation(Api.class).path())
                .buildAndRunSynchronously();

        Debug.v("response: %s", response);

        Analytics.setLocalyticsCustomDimension(Analytics.LocalyticsCustomDimensions.USER_CLASSIFICATION, classification);
        Analytics.setAirshipAttribute(context.getString(R.string.property_user_classification), classification);
    }

    /**
     * Returns the responses saved for one question, taking only the first matching row. An empty
     * questionnaire id is replaced by "%" when the URI is built. No row, or no cursor, gives an
     * empty list.
     */
    @NonNull
    public static ArrayList<String> getQuestionnaireStateLocalResponses(@NonNull Context context,
                                                                        int hltUserId,
                                                                        @Nullable String questionnaireId,
                                                                        int questionId) {
        ArrayList<String> responses = new ArrayList<>();

        if (TextUtils.isEmpty(questionnaireId)) {
            questionnaireId = "%";
        }

        Uri uri = DatabaseContract.QuestionnaireState.buildStateUri(String.valueOf(hltUserId), questionnaireId,
                String.valueOf(questionId));
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                State state = new State(cursor);
                responses = getResponses(state.getResponse());
            }

            cursor.close();
        }

        return responses;
    }

    /**
     * Offers the onboarding questionnaire as a navigation entry, and only for users whose
     * classification id is 0. The entry is built when the questionnaire id product variable is
     * positive, the questionnaire downloads, and shouldDisplayQuestionnaire agrees. Otherwise the
     * method returns null; when the questionnaire downloaded but is not shown, it may first copy
     * the server's answers into local storage.
     */
    @WorkerThread
    @Nullable
    public static NavigationItemAsset getQuestionnaireNavigationItem(@NonNull Context context,
                                                                     @NonNull UserAsset userAsset,
                                                                     @Nullable CatalogPageAsset catalogPageAsset) {
        Debug.v();
        NavigationItemAsset navigationItemAsset = null;

        // If the user has a classification, we don't need to do anything.
        int userClassificationId = userAsset.getClassificationId();
        Debug.v("userClassificationId: %d", userClassificationId);
        if (userClassificationId == 0) {
            int questionnaireId = AssetHelper.loadProductVar(context,
                    context.getString(R.string.onboarding_questionnaire), 0);
            Debug.v("questionnaireId: %d", questionnaireId);
            if (questionnaireId > 0) {
                Response response = new NetworkClient.Builder(context)
                        .setMethod(NetworkClient.Method.GET)
                        .setUserAsset(userAsset)
                        .setUrl("https://web-service.example/api/v3" + String.format(Locale.getDefault(),
                                QUESTIONNAIRES_ID_ENDPOINT, questionnaireId))
                        .buildAndRunSynchronously();

                Debug.v("questionnaire response: %s", response);

                if (response.successful) {
                    ResponseData responseData = AssetFactory.createAssetsFromResponse(Questionnaire.class,
                            response.content);
                    // Only the first parsed questionnaire is used; an empty result leaves the
                    // navigation item null.
                    if (responseData.assets.size() > 0) {
                        Questionnaire questionnaire = (Questionnaire) responseData.assets.get(0);
                        Debug.v("questionnaire: %s", questionnaire);

                        setupQuestionnaireWithUserData(context, questionnaire, userAsset, catalogPageAsset);

                        // If new questions are available, then show this navigation menu item.
                        if (shouldDisplayQuestionnaire(questionnaire)) {
                            navigationItemAsset = new NavigationItemAsset();
                            navigationItemAsset.setName(questionnaire.getName());
                            navigationItemAsset.setNavigationDestination("questionnaire");
                            navigationItemAsset.setResourceId(questionnaire.getId());
                            // These keys and the "Onboarding" type are read by the destination
                            // screen; the type must match the case handled in
                            // finalizeQuestionnaire.
                            navigationItemAsset.getExtraBundle().putString("key_type", "Onboarding");
                            navigationItemAsset.getExtraBundle().putParcelable("args_extra_bundle_questionnaire",
                                    questionnaire);
                        } else {
                            // Store the remote questionnaire states locally if there aren't any local states yet.
                            String questionnaireIdString = String.valueOf(questionnaire.getId());
                            int userId = userAsset.getId();
                            ArrayList<State> localStates = getQuestionnaireStatesLocal(context, userId,
                                    questionnaireIdString);

                            // Local states win: remote states are fetched and saved only when
                            // nothing is stored locally yet, and an empty remote list is not
                            // written.
                            if (localStates.isEmpty()) {
                                QuestionnaireUserState questionnaireUserState =
                                        getQuestionnaireUserState(context, questionnaireIdString,
                                                String.valueOf(userId));
                                if (questionnaireUserState != null) {
                                    localStates = questionnaireUserState.getState();
                                    if (localStates != null && !localStates.isEmpty()) {
                                        QuestionnaireHelper.saveQuestionnaireStatesLocal(context, userId,
                                                questionnaireIdString, localStates);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return navigationItemAsset;
    }

    /**
     * Flattens a JSON response into strings. A primitive gives its string value, and arrays are
     * flattened recursively. Anything else, including objects and JsonNull, is kept as its JSON
     * text: ["a", ["b", 3]] gives [a, b, 3], and {"x":1} gives the single entry {"x":1}.
     */
    @NonNull
    public static ArrayList<String> getResponses(@Nullable JsonElement responseJsonElement) {
        Debug.v("jsonElement: %s", responseJsonElement);
        ArrayList<String> responses = new ArrayList<>();

        if (responseJsonElement != null) {
            if (responseJsonElement.isJsonPrimitive()) {
                responses.add(responseJsonElement.getAsString());
            } else if (responseJsonElement.isJsonArray()) {
                JsonArray jsonArray = responseJsonElement.getAsJsonArray();

                for (JsonElement element : jsonArray) {
                    Debug.v("element: %s", element);
                    responses.addAll(getResponses(element));
                }
            } else {
                responses.add(responseJsonElement.toString());
            }
        }

        Debug.v("responses: %s", responses);
        return responses;
    }
}
