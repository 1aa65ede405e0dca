/*
 * Sorts destination strings into named groups by exact, case-sensitive membership in fixed sets.
 * Each static test checks one private HashSet that set() builds once. The sets are never exposed
 * or changed after the class loads, so a given string always gets the same answer. Groups overlap,
 * so one string can pass several tests: internal_quiz_grouping_review counts as a quiz, a quiz
 * review, a quiz grouping, category indifferent and shown inside a tab. The last two sets split
 * the supported destinations between tabs and screens of their own.
 */
package com.qualadex.android.model;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Groups of navigation destinations (NavigationItemAsset.getNavigationDestination()), with the
 * destination strings FragmentFactory and the navigation items use. A null destination belongs to
 * no group.
 * Quiz groups include their reviews, quiz groupings and user quizzes in quiz style; the
 * practice question group includes user quizzes in questions style and a learning module's questions.
 */
public final class NavigationDestination {

    //region Constants
    private static final Set<String> PLAIN_PRACTICE_QUESTION = set(
            "flashcard", "flashcards", "flashcard_category", "flashcard_categories", "flashcard_quickstart");
    /**
     * A subset of PLAIN_PRACTICE_QUESTION, which lies wholly within FLASHCARD, so a category
     * destination passes all three tests.
     */
    private static final Set<String> PRACTICE_QUESTION_CATEGORY = set(
            "flashcard_category", "flashcard_categories");
    /**
     * Holds every plain practice question plus four internal destinations and qotd. Of USER_QUIZ
     * only the questions style entry is here; the quiz style entry sits in QUIZ.
     */
    private static final Set<String> FLASHCARD = set(
            "flashcard", "flashcards", "flashcard_category", "flashcard_categories", "flashcard_quickstart",
            "internal_discussion_flashcard", "internal_user_quiz_item_questions_style", "qotd",
            "internal_learning_module_asset");
    /**
     * Shares no string with the other group sets, so a terminology destination passes no
     * flashcard, quiz or topic test.
     */
    private static final Set<String> TERMINOLOGY = set(
            "term", "terminology", "term_categories");
    /**
     * Every review here is also in QUIZ, and internal_custom_quiz_review is in USER_QUIZ as well.
     */
    private static final Set<String> QUIZ_REVIEW = set(
            "internal_quiz_review", "internal_custom_quiz_review", "internal_quiz_grouping_review");
    private static final Set<String> QUIZ_GROUPING = set(
            "internal_quiz_grouping", "internal_quiz_grouping_review");
    private static final Set<String> QUIZ = set(
            "quiz", "quizzes", "quiz_categories", "internal_quiz_grouping", "internal_user_quiz_item_quiz_style",
            "internal_quiz_review", "internal_custom_quiz_review", "internal_quiz_grouping_review");
    /**
     * Also contained in SCENARIO, so a scenario review passes isScenario too.
     */
    private static final Set<String> SCENARIO_REVIEW = set(
            "internal_scenario_review");
    /**
     * scenario opens its own screen, while scenario_categories and the review are shown inside a
     * tab.
     */
    private static final Set<String> SCENARIO = set(
            "scenario", "scenario_categories", "internal_scenario_review");
    /**
     * Its entries split across groups: the quiz style entry is a quiz, the questions style entry
     * is a flashcard, and the custom review is a quiz review.
     */
    private static final Set<String> USER_QUIZ = set(
            "internal_user_quiz_item_quiz_style", "internal_user_quiz_item_questions_style", "internal_custom_quiz_review");
    private static final Set<String> CUSTOM_QUIZZES = set(
            "custom_quiz", "custom_quiz_grouping");
    /**
     * qotd is also in FLASHCARD and CATEGORY_INDIFFERENT, but not in the plain practice set.
     */
    private static final Set<String> QUESTION_OF_THE_DAY = set(
            "qotd");
    /**
     * internal_learning_module_asset also belongs to FLASHCARD and NO_CATEGORY.
     */
    private static final Set<String> LEARNING_MODULE = set(
            "learning_module", "learning_modules", "learning_module_categories", "internal_learning_module_asset");
    /**
     * topic is shown inside a tab, while topics and topic_categories open a screen of their own.
     */
    private static final Set<String> TOPIC = set(
            "topic", "topics", "topic_categories");
    /**
     * attachment opens its own screen, while attachments and attachment_categories are shown
     * inside a tab.
     */
    private static final Set<String> ATTACHMENT = set(
            "attachment", "attachments", "attachment_categories");
    /**
     * Both entries are destinations shown inside a tab.
     */
    private static final Set<String> HOME = set(
            "home", "home_reference");
    private static final Set<String> DASHBOARD = set(
            "dashboard");
    /**
     * Three of these destinations are shown inside a tab and the other five open a screen of their
     * own.
     */
    private static final Set<String> UPGRADE = set(
            "upgrade", "upgrade_subscription", "purchase_order",
            "internal_upgrade_fragment_inapp_catalog", "internal_upgrade_fragment_inapp_tiers",
            "internal_upgrade_fragment_subs_options", "internal_upgrade_fragment_subs_preferred",
            "internal_upgrade_fragment_subs_tiered");
    /** Flashcards opened outside their category: loaded from whichever category holds them. */
    private static final Set<String> CATEGORY_INDIFFERENT = set(
            "qotd", "internal_discussion_flashcard", "internal_quiz_grouping", "internal_quiz_grouping_review",
            "internal_user_quiz_item_quiz_style", "internal_user_quiz_item_questions_style", "internal_custom_quiz_review");
    /** Flashcards opened with no category at all. */
    private static final Set<String> NO_CATEGORY = set(
            "internal_learning_module_asset");
    /** The destinations FragmentFactory.getFragment builds a fragment for. */
    private static final Set<String> INSIDE_TAB = set(
            "home_reference", "dashboard", "dashboard_group", "home", "internal_player", "internal_asset_description_list",
            "internal_message", "library", "internal_library_list", "navigation_group", "messages",
            "user_account", "attachments", "interactive_case_studies", "grouping_categories",
            "scenario_categories", "flashcard_categories", "term_categories", "quiz_categories", "quizzes",
            "topic", "interactive_case_study", "discussions", "attachment_categories",
            "learning_module_categories", "internal_start_widget_expanded", "progress_grouping", "progress",
            "todo_list", "catalog", "catalog_page", "learning_modules", "custom_quiz", "custom_quiz_grouping",
            "internal_user_quiz_builder", "internal_quiz_review", "internal_custom_quiz_review",
            "internal_quiz_grouping_review", "internal_upgrade_fragment_inapp_catalog",
            "internal_upgrade_fragment_subs_preferred", "internal_upgrade_fragment_subs_options",
            "internal_checklist", "internal_study_goal", "internal_social_proof_details",
            "internal_content_source", "internal_scenario_review");
    /** The destinations FragmentFactory opens in a screen of their own. */
    private static final Set<String> OWN_SCREEN = set(
            "flashcard", "term", "internal_discussion_flashcard", "flashcard_category", "flashcard_quickstart",
            "qotd", "deck", "card", "attachment", "internal_rete_limit_questions", "topics", "topic_categories",
            "bookmarks", "internal_user_quiz_item_quiz_style", "internal_user_quiz_item_questions_style",
            "quiz", "scenario", "internal_asset_description", "search", "questionnaire",
            "internal_catalog_questionnaire", "learning_module", "email", "upgrade", "upgrade_subscription",
            "purchase_order", "internal_upgrade_fragment_inapp_tiers", "internal_upgrade_fragment_subs_tiered");
    //endregion

    private NavigationDestination() {}

    /**
     * Builds a mutable HashSet. contains on it is constant time on average and returns false for
     * null, since no null entry is ever added.
     */
    private static Set<String> set(String... destinations) {
        return new HashSet<>(Arrays.asList(destinations));
    }

    //region Tests
    public static boolean isFlashcard(@Nullable String destination) {
        // Only an exact match counts: flashcards and flashcard pass, but Flashcard or a string
        // with a trailing space does not.
        return FLASHCARD.contains(destination);
    }
    /**
     * Practice questions of the question bank: no question of the day, quiz, scenario, review,
     * user quiz or discussion.
     */
    public static boolean isPlainPracticeQuestion(@Nullable String destination) {
        return PLAIN_PRACTICE_QUESTION.contains(destination);
    }
    public static boolean isPracticeQuestionCategory(@Nullable String destination) {
        return PRACTICE_QUESTION_CATEGORY.contains(destination);
    }
    public static boolean isTerminology(@Nullable String destination) {
        return TERMINOLOGY.contains(destination);
    }
    public static boolean isQuiz(@Nullable String destination) {
        // Also true for reviews, groupings and quiz style user quizzes, so this test cannot tell a
        // plain quiz from those; the narrower tests can.
        return QUIZ.contains(destination);
    }
    public static boolean isQuizReview(@Nullable String destination) {
        return QUIZ_REVIEW.contains(destination);
    }
    public static boolean isQuizGrouping(@Nullable String destination) {
        return QUIZ_GROUPING.contains(destination);
    }
    public static boolean isScenario(@Nullable String destination) {
        return SCENARIO.contains(destination);
    }
    public static boolean isScenarioReview(@Nullable String destination) {
        return SCENARIO_REVIEW.contains(destination);
    }
    public static boolean isUserQuiz(@Nullable String destination) {
        return USER_QUIZ.contains(destination);
    }
    public static boolean isCustomQuizzes(@Nullable String destination) {
        return CUSTOM_QUIZZES.contains(destination);
    }
    public static boolean isQuestionOfTheDay(@Nullable String destination) {
        return QUESTION_OF_THE_DAY.contains(destination);
    }
    public static boolean isLearningModule(@Nullable String destination) {
        return LEARNING_MODULE.contains(destination);
    }
    public static boolean isTopic(@Nullable String destination) {
        return TOPIC.contains(destination);
    }
    public static boolean isAttachment(@Nullable String destination) {
        return ATTACHMENT.contains(destination);
    }
    public static boolean isHome(@Nullable String destination) {
        return HOME.contains(destination);
    }
    public static boolean isDashboard(@Nullable String destination) {
        return DASHBOARD.contains(destination);
    }
    public static boolean isUpgradeDestination(@Nullable String destination) {
        return UPGRADE.contains(destination);
    }
    public static boolean isCategoryIndifferentDestination(@Nullable String destination) {
        // No string is in both this set and NO_CATEGORY, so at most one of the two tests is true.
        return CATEGORY_INDIFFERENT.contains(destination);
    }
    public static boolean isNoCategoryDestination(@Nullable String destination) {
        return NO_CATEGORY.contains(destination);
    }
    public static boolean isNavigationItemSupportedInsideTab(@Nullable String destination) {
        // No string is in both this set and OWN_SCREEN, so a supported destination is inside a tab
        // or in its own screen, never both; for example topic is inside a tab while topics opens
        // its own screen.
        return INSIDE_TAB.contains(destination);
    }
    /**
     * Whether FragmentFactory can open the destination at all, in a tab or a screen of its own.
     * The context is not needed for this.
     */
    public static boolean isSupported(@Nullable Context context, @Nullable String destination) {
        // Group membership does not imply support: flashcards, terminology and
        // internal_learning_module_asset pass their group tests but are in neither set, so this
        // returns false for them.
        return INSIDE_TAB.contains(destination) || OWN_SCREEN.contains(destination);
    }
    //endregion
}
