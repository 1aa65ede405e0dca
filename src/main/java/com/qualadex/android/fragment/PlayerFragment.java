/*
 * Plays the audio and video attachments of the host's asset list, or one standalone attachment,
 * through a MediaController connected to MediaService. It also turns player callbacks into
 * analytics events. onCreate builds the playlist and starts the controller connection. initPlayer
 * does its work only once both the controller and the PlayerView exist, so it is called both from
 * onViewCreated and when the connection completes. Button presses that reach the ForwardingPlayer
 * wrapper, track transitions and ready or pause changes all go through playerStateChanged. That
 * method times listening per media item in mVideoEventTimes, keeps the host's current index in
 * step, saves attachment progress and sends the event. Media item indexes map back to assets by
 * media id, and host indexes map to media indexes through getMediaIndex.
 */
package com.qualadex.android.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.qualadex.android.AssetDescriptionChildNotifications;
import com.qualadex.android.AssetDescriptionHostNotifications;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.MediaService;
import com.qualadex.android.R;
import com.qualadex.android.RatingHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.AttachmentState;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Fragment used to display Player based content.
 */
public class PlayerFragment extends BaseFragment implements
        Player.Listener,
        PlayerView.ControllerVisibilityListener,
        AssetDescriptionChildNotifications {

    /**
     * Set in onAttach only when the activity implements the host interface; null means the
     * fragment runs standalone on mIsolatedAttachment, with content info and fullscreen hidden.
     */
    private @Nullable AssetDescriptionHostNotifications mAssetDescriptionHostNotifications;
    /**
     * Keyed by media item index, not host index; an entry lives from a STARTED or RESUME event
     * until ENDED removes it.
     */
    private final SparseArray<EventTimes> mVideoEventTimes = new SparseArray<>();
    /**
     * Holds only the audio and video assets, in the order getAllAssets returns them; each media id
     * is the asset id as a string, which getAssetAtIndex matches to find the asset again.
     */
    private final @NonNull ArrayList<MediaItem> mMediaItems = new ArrayList<>();
    /**
     * Released together with the controller in releaseMediaController on destroy.
     */
    private ListenableFuture<MediaController> mControllerFuture;
    /**
     * Null until the connection future completes and again after onDestroy; the player callbacks
     * use it without a null check, relying on being registered only after it is set.
     */
    private MediaController mMediaController;
    /**
     * Only used by getAllAssets when there is no host.
     */
    private AttachmentAsset mIsolatedAttachment;

    // region UI Vars
    private PlayerView mPlayerView;
    private View mPlayerOverlay;
    private View mPlayerInfo;
    private View mContentInfo;
    private View mBookmarkHolder;
    private ImageView mBookmarkImage;
    private ImageView mFullscreen;
    private ImageView mUpvote;
    private ImageView mDownvote;
    private TextView mPlayerTitle;
    /**
     * The last state passed to playerStateChanged; onPlayerReady reads it to choose between
     * logging STARTED, RESUME or nothing.
     */
    @PlayerState
    private int mCurrentState = PlayerState.STARTED;
    // endregion

    // region Nested Types
    public @interface PlayerState {

        // playerState values.
        int STARTED = R.string.event_viewed_av_track;
        /**
         * Each state value is a string resource id, and playerStateChanged passes it to getString
         * as the analytics event name, so a new state needs its own event string.
         */
        int ENDED = R.string.event_ended_av_track;
        int RESUME = R.string.event_tapped_on_play_button_on_av_track;
        int PAUSE = R.string.event_tapped_on_pause_button_on_av_track;
        int FAST_FORWARD = R.string.event_jumped_av_forward;
        int REWIND = R.string.event_jumped_av_backwards;
        int NEXT = R.string.event_tapped_on_next_av_track;
        int PREVIOUS = R.string.event_tapped_on_previous_av_track;
    }

    /**
     * Listening time record for one media item: timeStart is the wall-clock ms of the last start,
     * resume or pause; timeTotal is accumulated ms; finalPosition is the content position in ms
     * recorded when leaving the track.
     */
    public static class EventTimes {
        public long timeStart;
        public long timeTotal;
        public long finalPosition;

        public EventTimes(long timeStart) {
            this.timeStart = timeStart;
        }

        /**
         * Used only for debug logging.
         */
        @NonNull
        @Override
        public String toString() {
            return "timeStart: " + timeStart +
                    ", timeTotal: " + timeTotal +
                    ", finalPosition: " + finalPosition;
        }
    }
    // endregion

    public static PlayerFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        Bundle bundle = new Bundle();
        // The navigation asset travels in the fragment arguments under this key.
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        PlayerFragment fragment = new PlayerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Debug.v();

        // Get reference to host callback.
        if (context instanceof AssetDescriptionHostNotifications) {
            mAssetDescriptionHostNotifications = (AssetDescriptionHostNotifications) context;
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Read before getAllAssets below, because without a host that list consists of this
        // attachment alone.
        mIsolatedAttachment = mNavigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset");
        for (AttachmentAsset attachmentAsset : getAllAssets()) {
            // Non-media attachments are skipped, so media item indexes can differ from host
            // indexes; getMediaIndex converts between them.
            if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset)) {
                Debug.v("attachmentAsset: %s", attachmentAsset);

                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(attachmentAsset.getUrl())
                        .setMediaId(String.valueOf(attachmentAsset.getId()))
                        .setMediaMetadata(
                                new MediaMetadata.Builder()
                                        .setTitle(attachmentAsset.getDisplayTitle())
                                        .setArtworkUri(!TextUtils.isEmpty(attachmentAsset.getDisplayAttachmentUrl()) ? Uri.parse(attachmentAsset.getDisplayAttachmentUrl()) : null)
                                        .build()
                        ).build();

                mMediaItems.add(mediaItem);
            }
        }

        // Media items size.
        Debug.v("size: %d", mMediaItems.size());

        // The connection completes asynchronously and may finish before or after onViewCreated;
        // initPlayer is written to cope with either order.
        setupMediaController();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Also stored in mView.
        return (mView = inflater.inflate(R.layout.fragment_player, container, false));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Initialize UI variables.
        mPlayerOverlay = view.findViewById(R.id.player_overlay);
        mPlayerTitle = view.findViewById(R.id.player_title);
        mPlayerInfo = view.findViewById(R.id.player_info);
        mFullscreen = view.findViewById(R.id.fullscreen);
        mContentInfo = view.findViewById(R.id.content_info);
        mBookmarkImage = view.findViewById(R.id.image_bookmark);
        mBookmarkHolder = view.findViewById(R.id.image_bookmark_holder);
        mUpvote = view.findViewById(R.id.upvote);
        mDownvote = view.findViewById(R.id.downvote);
        mPlayerView = view.findViewById(R.id.player_view);
        // Focus lets the player view receive key events right away.
        mPlayerView.requestFocus();
        // Does nothing if the controller is not connected yet; the connection listener calls it
        // again.
        initPlayer();

        // Get current bookmark asset & apply states.
        mBookmarkHolder.setOnClickListener(v -> {
            Debug.v();

            AttachmentAsset currentAsset = getCurrentAsset();
            if (currentAsset != null) {
                boolean isBookmarked = mBookmarkImage.isSelected();
                mBookmarkImage.setSelected(!isBookmarked);
                AssetHelper.updateBookmarkState(mContext, currentAsset, null, mNavigationItemAsset, null, isBookmarked);
            }
        });

        // Up and down rating on click.
        View.OnClickListener onClickListener = v -> {
            Debug.v();

            // Notify that a rating request is received to the host.
            if (mAssetDescriptionHostNotifications != null) {
                mAssetDescriptionHostNotifications.saveRating(
                        v.isSelected(), v.getId() == mUpvote.getId());
            }
        };
        mUpvote.setOnClickListener(onClickListener);
        mDownvote.setOnClickListener(onClickListener);

        // Change orientation on fullscreen request.
        mFullscreen.setOnClickListener(v -> {
            Debug.v("fullscreen button clicked");

            if (mAssetDescriptionHostNotifications != null) {
                mAssetDescriptionHostNotifications.requestOrientation(
                        getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_PORTRAIT ?
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

        // Force an orientation ui view update.
        updateOrientationUi(getResources().getConfiguration().orientation);

        // Hide content info and fullscreen mode if we don't have a parent host.
        if (mAssetDescriptionHostNotifications == null) {
            mContentInfo.setVisibility(View.INVISIBLE);
            mFullscreen.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug.v();

        // Update UI for orientation changes.
        updateOrientationUi(newConfig.orientation);
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.v();
        // Releasing here rather than in onDestroyView keeps the playlist and connection for the
        // fragment's whole lifetime.
        releaseMediaController();
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    public void onMediaMetadataChanged(@NonNull MediaMetadata mediaMetaData) {
        Debug.v("mediaMetaData: %s", mediaMetaData);

        // The title is set first because the artwork callback below compares against it.
        mPlayerTitle.setText(mediaMetaData.title);
        mPlayerView.setDefaultArtwork(null); // Remove artwork to not make confusion with the previous one.
        // The load is asynchronous, so by the time it finishes another track may be showing.
        Glide.with(mContext)
                .asDrawable()
                .load(mediaMetaData.artworkUri)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // Check if we are in the correct track.
                        if (mPlayerView != null && mPlayerTitle.getText().equals(mediaMetaData.title)) {
                            mPlayerView.setDefaultArtwork(resource); // Only apply if the track is the right one.
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {}
                });
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Debug.v("playbackState: %d", playbackState);

        // Both idle and ended notify the host that playback is finished; notifyFinish's stop()
        // moves the player to idle and so also reaches finish.
        switch (playbackState) {
            case Player.STATE_IDLE: {
                Debug.v("Player is idle.");
                finish();
                break;
            }
            case Player.STATE_BUFFERING: {
                Debug.v("Player is buffering.");
                break;
            }
            case Player.STATE_READY: {
                Debug.v("Player is ready to play.");
                // Playback can become ready with playWhenReady false, so the current flag decides
                // between a start, resume or pause event.
                onPlayerReady(mMediaController.getPlayWhenReady());
                break;
            }
            case Player.STATE_ENDED: {
                Debug.v("Player ended playback.");
                finish();
                break;
            }
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
        // The second argument is only logged.
        Debug.v("playWhenReady: %b; reason: %d", playWhenReady, playbackState);

        // Changes made while buffering are skipped here; the later switch to ready calls
        // onPlayerReady with the flag at that time.
        if (mMediaController.getPlaybackState() == Player.STATE_READY) {
            onPlayerReady(playWhenReady);
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        Debug.v("error: %s", error);

        // Only a message is shown; no state or analytics change is made here.
        Toast.makeText(mContext, R.string.player_error_unable_to_play, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        Debug.v("reason: %d", reason);

        switch(reason) {
            case Player.DISCONTINUITY_REASON_AUTO_TRANSITION: {
                Debug.v("Player is in transition to the next track");

                // Force play auto play content transitions.
                startNextAttachmentInProgress(newPosition.mediaItemIndex);
                // The old track ended naturally, so its final position is its full duration; ENDED
                // is logged before STARTED so the old track's timing closes first.
                AttachmentAsset transitionAsset = getAssetAtIndex(oldPosition.mediaItemIndex);
                if (transitionAsset != null) {
                    setEndPosition(oldPosition.mediaItemIndex, transitionAsset.getDuration());
                    playerStateChanged(PlayerState.ENDED, oldPosition.mediaItemIndex);
                    playerStateChanged(PlayerState.STARTED, newPosition.mediaItemIndex);
                }
                break;
            }
            case Player.DISCONTINUITY_REASON_SEEK: {
                Debug.v("Player is in seek");
                // Seeks made through the controller are followed by a forced resume of playback.
                mMediaController.setPlayWhenReady(true); // Force play to true after a seek.
                Debug.v("oldIndex: %d, newIndex: %d", oldPosition.mediaItemIndex, newPosition.mediaItemIndex);

                // Ensure we do not handle on idle.
                if (mMediaController.getPlaybackState() != Player.STATE_IDLE) {
                    // A seek into a later item, for example index 1 to 2, logs ENDED for 1 and
                    // NEXT for 2; an earlier item logs PREVIOUS. Seeks within one item log nothing
                    // here, because the ForwardingPlayer's seekTo already logged FAST_FORWARD or
                    // REWIND.
                    if (oldPosition.mediaItemIndex < newPosition.mediaItemIndex) {

                        // Log end & start for prev and next track.
                        playerStateChanged(PlayerState.ENDED, oldPosition.mediaItemIndex);
                        playerStateChanged(PlayerState.NEXT, newPosition.mediaItemIndex);
                    } else if (oldPosition.mediaItemIndex > newPosition.mediaItemIndex) {

                        // Log end & start for prev and next track.
                        playerStateChanged(PlayerState.ENDED, oldPosition.mediaItemIndex);
                        playerStateChanged(PlayerState.PREVIOUS, newPosition.mediaItemIndex);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        Debug.v("visibility: %d", visibility);

        // Keep the overlay in sync with the controller visibility.
        if (mPlayerOverlay != null) {
            // The controller's visibility value is applied directly, so the overlay shows and
            // hides with the controls.
            mPlayerOverlay.setVisibility(visibility);
        }
    }

    /**
     * Notify the host that playback has finished.
     */
    private void finish() {
        Debug.v();

        if (mAssetDescriptionHostNotifications != null) {
            mAssetDescriptionHostNotifications.onFinished();
        }
    }

    /**
     * A listener for the player ready state.
     * It does not necessarily mean that audio/video is playing.
     */
    private void onPlayerReady(boolean isPlayWhenReady) {
        int index = mMediaController.getCurrentMediaItemIndex();

        if (isPlayWhenReady) {
            if (mCurrentState == PlayerState.STARTED ||
                    mCurrentState == PlayerState.NEXT ||
                    mCurrentState == PlayerState.PREVIOUS) {

                // Treat as a player start event.
                playerStateChanged(PlayerState.STARTED, index);
            } else if (mCurrentState == PlayerState.PAUSE ||
                    mCurrentState == PlayerState.FAST_FORWARD ||
                    mCurrentState == PlayerState.REWIND) {
                playerStateChanged(PlayerState.RESUME, index);
            }
        } else {
            playerStateChanged(PlayerState.PAUSE, index);
        }
    }

    /**
     * Initialize the player.
     */
    @OptIn(markerClass = UnstableApi.class)
    private void initPlayer() {
        // Guarded because both onViewCreated and the connection listener call this, and only the
        // later of the two has both objects.
        if (mMediaController != null && mPlayerView != null) {

            // Autoplay media.
            mMediaController.setPlayWhenReady(true);

            // Registers this fragment for the playback, discontinuity, metadata and error
            // callbacks above.
            mMediaController.addListener(this);

            // Force wrap the player so we can catch back and forward button events.
            mPlayerView.setPlayer(new ForwardingPlayer(mMediaController) {

                @Override
                public void seekToNext() {
                    // Records where the current track was left before moving on. If the next track
                    // has saved progress, it is resumed there, paused, instead of the default
                    // seek.
                    PlayerFragment.applyEndPosition(PlayerFragment.this, getCurrentMediaItemIndex(), getContentPosition());
                    if (!PlayerFragment.startNextInProgress(PlayerFragment.this, getNextMediaItemIndex())) {
                        super.seekToNext();
                    }
                }

                @Override
                public void seekBack() {
                    // Logged before the seek, so the event's timestamp is the position before
                    // rewinding.
                    PlayerFragment.notifyPlayerStateChanged(PlayerFragment.this, PlayerState.REWIND, getCurrentMediaItemIndex());
                    super.seekBack();
                }

                @Override
                public void seekForward() {
                    PlayerFragment.notifyPlayerStateChanged(PlayerFragment.this, PlayerState.FAST_FORWARD, getCurrentMediaItemIndex());
                    super.seekForward();
                }

                @Override
                public void seekTo(int windowIndex, long positionMs) {
                    int currentWindowIndex = getCurrentMediaItemIndex();
                    Debug.v("seekWindowIndex: %d, currentWindowIndex: %d, positionMs: %s",
                            windowIndex, currentWindowIndex, positionMs);

                    // Check if we are in the same window.
                    boolean isSameWindow = currentWindowIndex == windowIndex;

                    // Handle end position of current window.
                    PlayerFragment.applyEndPosition(PlayerFragment.this, currentWindowIndex, isSameWindow ? positionMs : getContentPosition());

                    // Apply rewind & fastForward events if in the same window.
                    if (isSameWindow) {
                        // Compares the target to the current position: at 30 000 ms, a seek to 90
                        // 000 logs FAST_FORWARD, while a seek to 10 000 or to 30 000 itself logs
                        // REWIND.
                        PlayerFragment.notifyPlayerStateChanged(PlayerFragment.this, getContentPosition() < positionMs ?
                                PlayerState.FAST_FORWARD : PlayerState.REWIND, currentWindowIndex);
                    } else {
                        // Seeking into another item ignores the requested position and uses that
                        // item's saved resume position instead.
                        positionMs = PlayerFragment.startPositionOf(PlayerFragment.this, windowIndex);
                    }

                    super.seekTo(windowIndex, positionMs);
                }
            });
            mPlayerView.setControllerVisibilityListener(this);

            // False keeps the current position rather than resetting it; the explicit seek below
            // chooses where to start.
            mMediaController.setMediaItems(mMediaItems, false);

            mMediaController.prepare(); // Call after setting the media items.

            // Apply startAt functionality.
            int startIndex = getMediaIndex(getCurrentHostIndex());
            Debug.v("index: %d", startIndex);
            mMediaController.seekTo(startIndex, getStartPosition(startIndex));

            // Update initial rating.
            ratingUpdated();
        }
    }

    /**
     * Update the UI for the given orientation.
     */
    private void updateOrientationUi(int orientation) {
        Debug.v("orientation: %d", orientation);

        // Restrict ui based on orientation changes.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                mFullscreen.setImageResource(R.drawable.ic_fab_close);
                mPlayerInfo.setVisibility(View.VISIBLE);
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                mFullscreen.setImageResource(R.drawable.icon_fullscreen);
                mPlayerInfo.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Set the end position of the player.
     */
    private void setEndPosition(int index, long positionMillis) {
        // Only changes a record already stored for the index; when there is none, the value goes
        // into a fresh record that is not added to mVideoEventTimes.
        mVideoEventTimes.get(index, new EventTimes(System.currentTimeMillis())).finalPosition = positionMillis;
    }

    /**
     * Trigger an analytics update.
     *
     * @param playerState The state for the player.
     */
    private void playerStateChanged(@PlayerState int playerState, int windowIndex) {
        Debug.v("playerState: %d, mediaIndex: %d", playerState, windowIndex);

        // Stored first so that onPlayerReady sees this event even if a callback comes in during
        // the work below.
        mCurrentState = playerState; // Set internal state.
        // This is the position in the controller's current item, which need not be windowIndex;
        // ENDED replaces it below for other items.
        long currentPosition = mMediaController.getContentPosition();
        Debug.v("contentPosition: %s", currentPosition);

        // Both stay null except for STARTED and ENDED, so their properties are only added to those
        // events.
        Boolean isReturnedTo = null;
        Long seconds = null;
        if (playerState == PlayerState.STARTED) {
            Debug.v("Player event started");
            AttachmentAsset attachmentAsset = getAssetAtIndex(windowIndex);

            if (mAssetDescriptionHostNotifications != null) {
                // Converts the asset to a host index and pushes it to the host when it differs, so
                // the host follows playback moved by auto transitions or next and previous.
                int currentIndex = mAssetDescriptionHostNotifications.getAllAssets().indexOf(attachmentAsset);
                if (getCurrentHostIndex() != currentIndex) {
                    mAssetDescriptionHostNotifications.setCurrentIndex(currentIndex); // Update index to keep them in sync.
                }
            }

            long currentTime = System.currentTimeMillis();
            // An existing record is kept, so a repeated STARTED without an ENDED keeps its first
            // timeStart.
            EventTimes eventTimes = mVideoEventTimes.get(windowIndex, new EventTimes(currentTime));
            mVideoEventTimes.append(windowIndex, eventTimes);

            if (attachmentAsset != null) {

                // Whether the asset was returned to.
                isReturnedTo = attachmentAsset.getAttachmentState().getCurrentTimestamp() != null;

                // Restore previous bookmark state.
                BaseState bookmarkState = AssetHelper.loadBookmarkState(mContext, attachmentAsset, null);
                // The bookmark shows as selected unless the stored state is marked deleted.
                mBookmarkImage.setSelected(!bookmarkState.isDeleted());
            }

            // Show content info.
            if (mAssetDescriptionHostNotifications != null) {
                mContentInfo.setVisibility(View.VISIBLE);
            }
            mPlayerTitle.setVisibility(View.VISIBLE);
        } else {
            if (playerState == PlayerState.ENDED) {
                Debug.v("Player event ended");
                long currentTime = System.currentTimeMillis();
                EventTimes eventTimes = mVideoEventTimes.get(windowIndex, new EventTimes(currentTime));
                // Time accumulates per track from timeStart to now. For example, a start at 10 000
                // ms and an end at 70 000 ms add 60 000 ms, which becomes 60 seconds below. A
                // pause followed by an end with no resume in between counts the paused interval
                // too, because PAUSE moves timeStart to the pause.
                eventTimes.timeTotal += (currentTime - eventTimes.timeStart);
                // Removed so that the next STARTED for this index begins a fresh record.
                mVideoEventTimes.remove(windowIndex);

                // Get seconds spent listening.
                seconds = TimeUnit.MILLISECONDS.toSeconds(eventTimes.timeTotal);

                // Use the stored final position for a track other than the current one.
                if (windowIndex != mMediaController.getCurrentMediaItemIndex()) {
                    currentPosition = eventTimes.finalPosition;
                    Debug.v("contentPosition: %s", currentPosition);
                }
            } else {
                if (playerState == PlayerState.RESUME) {
                    Debug.v("Player event resumed");
                    long currentTime = System.currentTimeMillis();
                    EventTimes eventTimes = mVideoEventTimes.get(windowIndex, new EventTimes(currentTime));
                    // Restarts timing without adding anything, so time spent paused is excluded.
                    eventTimes.timeStart = currentTime;
                    mVideoEventTimes.append(windowIndex, eventTimes);
                } else if (playerState == PlayerState.PAUSE) {
                    Debug.v("Player event paused");
                    long currentTime = System.currentTimeMillis();
                    EventTimes eventTimes = mVideoEventTimes.get(windowIndex, new EventTimes(currentTime));
                    // Adds the played interval and moves the start: resumed at 100 000 ms and
                    // paused at 130 000 ms adds 30 000 ms.
                    eventTimes.timeTotal += (currentTime - eventTimes.timeStart);
                    eventTimes.timeStart = currentTime;
                    mVideoEventTimes.append(windowIndex, eventTimes);
                } else  if (playerState == PlayerState.NEXT) {
                    Debug.v("Player event next");
                    // Title and info stay hidden until the STARTED event for the new track shows
                    // them again.
                    mContentInfo.setVisibility(View.INVISIBLE);
                    mPlayerTitle.setVisibility(View.INVISIBLE);
                } else if (playerState == PlayerState.PREVIOUS) {
                    Debug.v("Player event previous");
                    mContentInfo.setVisibility(View.INVISIBLE);
                    mPlayerTitle.setVisibility(View.INVISIBLE);
                } else if (playerState == PlayerState.FAST_FORWARD) {
                    Debug.v("Player event fast forward");
                } else if (playerState == PlayerState.REWIND) {
                    Debug.v("Player event rewind");
                }
            }
        }

        // Dispatch analytics event.
        AttachmentAsset attachmentAsset = getAssetAtIndex(windowIndex);
        if (attachmentAsset != null) {
            Debug.v("attachmentAsset: %s", attachmentAsset);

            // Get properties.
            Map<String, String> properties = new HashMap<>(attachmentAsset.getSourceProperties());
            properties.put(mContext.getString(R.string.property_av_id), String.valueOf(attachmentAsset.getId()));
            properties.put(mContext.getString(R.string.property_av_title), attachmentAsset.getDisplayTitle());
            // Always sent as true.
            properties.put(mContext.getString(R.string.property_av_autoplay), String.valueOf(true));
            // Sent in milliseconds, whereas the saved state below stores seconds.
            properties.put(mContext.getString(R.string.property_av_timestamp), String.valueOf(currentPosition));

            if (isReturnedTo != null) {
                properties.put(mContext.getString(R.string.property_returned_to), String.valueOf(isReturnedTo));
            }

            // Only ENDED sets seconds, so progress is saved once per track visit. Elapsed seconds
            // accumulate, and the timestamp is stored in whole seconds: an end at 95 500 ms saves
            // 95.
            if (seconds != null) {
                properties.put(mContext.getString(R.string.property_time_spent_listening), String.valueOf(seconds));
                AttachmentState attachmentState = attachmentAsset.getAttachmentState();
                attachmentState.setAttachmentId(attachmentAsset.getId()); // Make sure we set the attachment id.

                // Store seconds spent listening.
                attachmentState.setElapsedSeconds(attachmentState.getElapsedSeconds() + seconds.intValue());

                // Store current timestamp.
                attachmentState.setCurrentTimestamp((int) TimeUnit.MILLISECONDS.toSeconds(currentPosition));

                // Save updated state.
                attachmentState.setMobileCreatedAt(System.currentTimeMillis());
                AssetHelper.saveState(mContext, attachmentState);

                Debug.v("attachmentState: %s", attachmentState);
            }

            // Dispatch event.
            Analytics.trackEvent(mContext.getString(playerState), properties);
        }
    }

    /**
     * Null until the controller connects and after it is released.
     */
    @Nullable
    private AttachmentAsset getCurrentAsset() {
        if (mMediaController != null) {
            return getAssetAtIndex(mMediaController.getCurrentMediaItemIndex());
        }
        return null;
    }

    /**
     * Get the current host index.
     */
    private int getCurrentHostIndex() {
        return mAssetDescriptionHostNotifications != null ? mAssetDescriptionHostNotifications.getCurrentIndex() : 0;
    }

    /**
     * The media item index of the host's asset at the given index. The host's list may also hold
     * assets that are not audio or video, which mMediaItems leaves out, so those are not counted.
     */
    private int getMediaIndex(int hostIndex) {
        // Standalone mode always maps to 0; with a host, hostIndex must not exceed the host list
        // size.
        int mediaIndex = 0;
        if (mAssetDescriptionHostNotifications != null) {
            ArrayList<AssetDescription> hostAssets = mAssetDescriptionHostNotifications.getAllAssets();
            for (int i = 0; i < hostIndex; i++) {
                if (hostAssets.get(i) instanceof AttachmentAsset && MediaHelper.isAttachmentMediaTypeAudioVideo((AttachmentAsset) hostAssets.get(i))) {
                    mediaIndex++;
                }
            }
        }
        return mediaIndex;
    }

    /**
     * Get the all asset list.
     */
    private ArrayList<AttachmentAsset> getAllAssets() {
        ArrayList<AttachmentAsset> result = new ArrayList<>();
        if (mAssetDescriptionHostNotifications != null) {
            for (AssetDescription asset : mAssetDescriptionHostNotifications.getAllAssets()) {
                if (asset instanceof AttachmentAsset) {
                    result.add((AttachmentAsset) asset);
                }
            }
        } else {
            if (mIsolatedAttachment != null) {
                result.add(mIsolatedAttachment);
            }
        }
        return result;
    }

    /**
     * The index must be within mMediaItems. Returns null when no current asset has that id, for
     * example if the host list changed after onCreate.
     */
    @Nullable
    private AttachmentAsset getAssetAtIndex(int index) {
        String mediaId = mMediaItems.get(index).mediaId;

        for (AttachmentAsset attachmentAsset: getAllAssets()) {
            if (String.valueOf(attachmentAsset.getId()).equals(mediaId)) {
                return attachmentAsset;
            }
        }

        return null;
    }

    /**
     * Get the playback position in milliseconds.
     *
     * @return The position in milliseconds at which playback will start.
     */
    private long getStartPosition(int index) {
        Debug.v("index: %d", index);

        long startPosition = 0;
        AttachmentAsset attachmentAsset = getAssetAtIndex(index);
        if (attachmentAsset != null) {
            long durationMillis = attachmentAsset.getDuration();
            Long currentTimestampMillis = attachmentAsset.getAttachmentState().getCurrentTimestampAsMillis();
            Debug.v("duration: %s; currentTimestampMillis: %s", durationMillis, currentTimestampMillis);

            // If end of content, return zero, otherwise return start position.
            startPosition = (currentTimestampMillis != null && durationMillis > currentTimestampMillis) ?
                    currentTimestampMillis : 0L;
        }
        Debug.v("startPosition: %s", startPosition);
        return startPosition;
    }

    /**
     * This host notification and the next two are only logged by this fragment.
     */
    public void indexUpdated() {
        Debug.v();
    }

    /**
     * Trigger stop event handling.
     */
    public void notifyFinish() {
        Debug.v();

        if (mMediaController != null) {

            // Handle stop event.
            Debug.v("Stopping player");
            playerStateChanged(PlayerState.ENDED, mMediaController.getCurrentMediaItemIndex());
            mMediaController.stop();
        }
    }

    public void contentSourceUpdated() {
        Debug.v();
    }

    /**
     * Asset views data callback.
     * Provides a callback to support asset view refresh.
     *
     * @see AssetDescriptionChildNotifications#assetViewsUpdated()
     */
    public void assetViewsUpdated() {
        Debug.v();
    }

    /**
     * Rating data callback.
     * Provides a callback to support rating refresh.
     *
     * @see AssetDescriptionChildNotifications#ratingUpdated()
     */
    public void ratingUpdated() {
        Debug.v();

        Integer rating = null;
        AttachmentAsset currentAsset = getCurrentAsset();
        if (currentAsset != null) {
            rating = currentAsset.getRatingState().getRating();
        }

        // Update rating UI.
        RatingHelper.updateUpDownRatingUI(mUpvote, mDownvote, rating);
    }

    /**
     * Set the desired player position to start at.
     *
     * @param hostIndex The index of the screen to set the time on.
     */
    public void startNextAttachment(int hostIndex) {
        Debug.v("index: %d", hostIndex);

        // Past the last audio or video (only other assets follow) there is no track to start.
        int index = getMediaIndex(hostIndex);
        AttachmentAsset attachmentAsset = index < mMediaItems.size() ? getAssetAtIndex(index) : null;
        if (attachmentAsset != null && mMediaController != null) {
            long duration = attachmentAsset.getDuration();
            long startPosition = getStartPosition(index);
            if (startPosition >= duration) {
                startPosition = 0; // So that we actually start the video at the very beginning and not just skip video.
            }
            // Seeks the controller directly, so the ForwardingPlayer's seek logging is skipped;
            // the resulting discontinuity is handled in onPositionDiscontinuity.
            mMediaController.setPlayWhenReady(false); // Force pause it, so it does not get auto triggered.
            mMediaController.seekTo(index, startPosition);
        }
    }

    /**
     * Safe to call again: a second call finds the controller null and releases a null future.
     */
    private void releaseMediaController() {

        // Clear all items.
        if (mMediaController != null) {
            mMediaController.clearMediaItems();
        }

        // Clean service.
        MediaController.releaseFuture(mControllerFuture);
        mControllerFuture = null;
        mMediaController = null;
    }

    /**
     * Accessor for {@link #playerStateChanged(int, int)}.
     *
     * @param playerIndex The player state.
     * @param seekIndex The media item index.
     */
    public static void notifyPlayerStateChanged(PlayerFragment playerFragment, int playerIndex, int seekIndex) {
        playerFragment.playerStateChanged(playerIndex, seekIndex);
    }

    /**
     * Check if we should start playing the asset.
     *
     * @param index The index to start the next attachment with.
     * @return Whether the attachment in progress should be started or not.
     */
    private boolean startNextAttachmentInProgress(int index) {
        Debug.v("index: %d", index);
        boolean result = false;

        AttachmentAsset attachmentAsset = getAssetAtIndex(index);
        if (attachmentAsset != null && mMediaController != null) {
            long duration = attachmentAsset.getDuration();
            long startPosition = getStartPosition(index);
            if (startPosition > 0L && startPosition < duration) {
                mMediaController.setPlayWhenReady(false); // Force pause.
                mMediaController.seekTo(index, startPosition); // Resume from the saved position.
                result = true;
            }
        }
        return result;
    }

    /**
     * The session targets MediaService inside this app.
     */
    private void setupMediaController() {

        // Setup media controller instance.
        SessionToken sessionToken = new SessionToken(mContext, new ComponentName(mContext, MediaService.class));
        mControllerFuture = new MediaController.Builder(mContext, sessionToken).buildAsync();
        // The listener runs on whatever thread completes the future, because of the direct
        // executor.
        mControllerFuture.addListener(
                () -> {
                    try {
                        // If get throws, mMediaController stays null and initPlayer returns
                        // without doing anything.
                        mMediaController = mControllerFuture.get();
                    } catch (Exception ignored) {}
                    Debug.v("mediaController: %s", mMediaController);

                    // Initialize player when media controller is ready.
                    initPlayer();
                },
                MoreExecutors.directExecutor()
        );
    }

    /**
     * Accessor for {@link #setEndPosition(int, long)}.
     *
     * @param startPosition The end position of the audio/video play.
     * @param windowIndex The media item index.
     */
    public static void applyEndPosition(PlayerFragment playerFragment, int windowIndex, long startPosition) {
        playerFragment.setEndPosition(windowIndex, startPosition);
    }

    /**
     * Accessor for {@link #getStartPosition(int)}.
     *
     * @param windowIndex The media item index.
     */
    public static long startPositionOf(PlayerFragment playerFragment, int windowIndex) {
        return playerFragment.getStartPosition(windowIndex);
    }

    /**
     * Returns whether a saved position was resumed, which tells seekToNext to skip the default
     * seek.
     */
    public static boolean startNextInProgress(PlayerFragment playerFragment, int newWindowIndex) {
        return playerFragment.startNextAttachmentInProgress(newWindowIndex);
    }

    /**
     * Null before onViewCreated.
     */
    public static PlayerView getPlayerView(PlayerFragment playerFragment) {
        return playerFragment.mPlayerView;
    }

    public static TextView getPlayerTitle(PlayerFragment playerFragment) {
        return playerFragment.mPlayerTitle;
    }
}
