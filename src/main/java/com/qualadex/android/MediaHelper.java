/*
 * Sorts attachment content types into audio, video or image by comparing only the top-level type
 * of the parsed MediaType against three wildcard constants. The same three constants feed a
 * SQL-style selection clause and isSupportedMediaType. startMediaAttachments is the entry point.
 * It sends a clicked attachment to a gallery of same-category assets, or hands other types to a
 * system ACTION_VIEW intent, and then records a viewed-attachment analytics event. The event is
 * recorded in every case, even when nothing was opened.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;

public class MediaHelper {
    // region Private Members

    private static final MediaType MEDIA_TYPE_AUDIO = MediaType.parse("audio/*");
    private static final MediaType MEDIA_TYPE_VIDEO = MediaType.parse("video/*");
    private static final MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");

    /**
     * Filled once in the static initializer; its order sets the order of the OR terms in the query
     * selection, and its entries decide isSupportedMediaType.
     */
    private static final ArrayList<MediaType> sSupportedMediaTypes = new ArrayList<>();

    // endregion

    // region Static Initializer

    static {
        sSupportedMediaTypes.add(MEDIA_TYPE_AUDIO);
        sSupportedMediaTypes.add(MEDIA_TYPE_VIDEO);
        sSupportedMediaTypes.add(MEDIA_TYPE_IMAGE);
    }

    // endregion

    // region Public Methods

    public static String getCategoriesSupportedAttachmentsQuerySelection() {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (int index = 0; index < sSupportedMediaTypes.size(); index++) {
            MediaType mediaType = sSupportedMediaTypes.get(index);
            // The first term gets no separator, so the result is "(content_content_type LIKE
            // 'audio%' OR content_content_type LIKE 'video%' OR content_content_type LIKE
            // 'image%')"; only the top-level type is used, so the LIKE prefix matches any subtype.
            builder.append(index == 0 ? "" : " OR ")
                    .append("content_content_type").append(" LIKE '")
                    .append(mediaType.type()).append("%'");
        }
        // With an empty list the clause would be just "()".
        builder.append(")");
        return builder.toString();
    }

    public static String getMediaTitle(@NonNull AttachmentAsset attachmentAsset) {
        return attachmentAsset.getName();
    }

    @Nullable
    public static MediaType getMediaTypeFromContentType(@Nullable String contentType) {
        Debug.v(contentType);
        // A null content type yields null, and so does a string that MediaType.parse cannot read;
        // callers treat both as no match.
        return contentType != null ? MediaType.parse(contentType) : null;
    }

    public static String getMediaTypeText(@NonNull Context context, @Nullable String contentType) {
        if (MediaHelper.isMediaTypeAudio(contentType)) {
            return context.getString(R.string.value_audio);
        } else if (MediaHelper.isMediaTypeVideo(contentType)) {
            return context.getString(R.string.value_video);
        } else if (MediaHelper.isMediaTypeImage(contentType)) {
            return context.getString(R.string.value_image);
        }
        // Reached for any type outside the three categories, for example "application/pdf", or for
        // null input.
        return null;
    }

    public static String getMediaUrl(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset) {
        return Utils.getImagePreviewUrl(context, attachmentAsset, 0);
    }

    public static boolean isAttachmentMediaTypeAudioVideo(@Nullable AttachmentAsset attachmentAsset) {
        // An asset without a URL is not treated as audio/video even if its content type matches,
        // so startMediaAttachments falls through to its final branch, which also needs a URL.
        return attachmentAsset != null && attachmentAsset.getUrl() != null
                && isAttachmentMediaTypeAudioVideo(attachmentAsset.getContentContentType());
    }

    public static boolean isAttachmentMediaTypeImage(@Nullable AttachmentAsset attachmentAsset) {
        return attachmentAsset != null && attachmentAsset.getUrl() != null
                && isMediaTypeImage(attachmentAsset.getContentContentType());
    }

    public static boolean isMediaTypeAudio(@Nullable String type) {
        boolean isAudio = false;

        if (MEDIA_TYPE_AUDIO != null) {
            MediaType mediaType = getMediaTypeFromContentType(type);
            if (mediaType != null) {
                // Only the top-level type is compared, so "audio/mpeg" and "audio/ogg" both count
                // as audio.
                if (MEDIA_TYPE_AUDIO.type().equals(mediaType.type())) {
                    isAudio = true;
                }
            }
        }

        Debug.v("isMediaTypeAudio: (type: %s, isAudio: %b)", type, isAudio);

        return isAudio;
    }

    public static boolean isMediaTypeImage(@Nullable String type) {
        boolean isImage = false;

        if (MEDIA_TYPE_IMAGE != null) {
            MediaType mediaType = getMediaTypeFromContentType(type);
            if (mediaType != null) {
                if (MEDIA_TYPE_IMAGE.type().equals(mediaType.type())) {
                    isImage = true;
                }
            }
        }

        Debug.v("isMediaTypeImage: (type: %s, isImage: %b)", type, isImage);

        return isImage;
    }

    public static boolean isMediaTypeVideo(@Nullable String type) {
        boolean isVideo = false;

        if (MEDIA_TYPE_VIDEO != null) {
            MediaType mediaType = getMediaTypeFromContentType(type);
            if (mediaType != null) {
                if (MEDIA_TYPE_VIDEO.type().equals(mediaType.type())) {
                    isVideo = true;
                }
            }
        }

        Debug.v("isMediaTypeVideo: (type: %s, isVideo: %b)", type, isVideo);

        return isVideo;
    }

    public static boolean isSupportedMediaType(@Nullable String type) {
        boolean isCategoriesSupportedMediaType = false;

        MediaType mediaType = getMediaTypeFromContentType(type);
        if (mediaType != null) {
            for (MediaType supportedMediaType : sSupportedMediaTypes) {
                // A supported entry matches when its type is equal and its subtype is either "*"
                // or equal; because all three entries use "*", "image/png" matches the image entry
                // and returns true, while "text/plain" matches none and returns false.
                if (supportedMediaType.type().equals(mediaType.type())) {
                    if (supportedMediaType.subtype().equals("*") ||
                            supportedMediaType.subtype().equals(mediaType.subtype())) {
                        isCategoriesSupportedMediaType = true;
                        break;
                    }
                }
            }
        }

        Debug.v("isCategoriesSupportedMediaType: (type: %s, isCategoriesSupportedMediaType: %b)", type, isCategoriesSupportedMediaType);

        return isCategoriesSupportedMediaType;
    }

    /**
     * Starts an Activity capable of opening the Uri with a specific MIME type.
     *
     * @param context      Calling Context.
     * @param uri          Uri to open.
     * @param mimeType     MIME type of the Uri.
     */
    private static void startIntentForUriAndMimeType(@NonNull Context context, @NonNull Uri uri, @NonNull String mimeType) {
        // Callers must pass an Activity, because the dialog's positive button casts the context to
        // Activity to build the support email.
        Debug.v("Creating a %s intent for %s", mimeType, uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Lets the receiving app read content URIs that this app owns.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no installed app handles this URI and MIME type, startActivity is skipped and a
        // dialog offers to email support with the URI and type in the body.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            final CustomDialogFragment.Builder dialogBuilder = new CustomDialogFragment.Builder(context);

            dialogBuilder.setSubTitle(R.string.unable_to_open_file)

                    // YES
                    .setPositiveButton(R.string.contact_us, (dialog, _which) -> {
                        new Utils.SupportEmailIntentBuilder((Activity) context)
                                .setBody(context.getString(R.string.file_error_x_x, uri, mimeType))
                                .startIntent();
                    })

                    // CANCEL
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        dialog.dismiss();
                    });

            dialogBuilder.create().show();
        }
    }

    /**
     * Starts the correct media Activity and tracks the view Media event.
     */
    public static void startMediaAttachments(@NonNull Context context,
                                             @NonNull AttachmentAsset attachmentAsset,
                                             @Nullable ArrayList<AttachmentAsset> attachmentsAssets) {
        Debug.v();

        // Audio/video is checked before image, and both checks require a non-null URL.
        if (isAttachmentMediaTypeAudioVideo(attachmentAsset)) { // video/audio
            final ArrayList<AssetDescription> assetDescriptions = new ArrayList<>();

            // With no list, the gallery holds only the clicked asset, at index 0.
            if (attachmentsAssets == null) {
                assetDescriptions.add(attachmentAsset);
            } else {
                for (AttachmentAsset asset : attachmentsAssets) {
                    if (isAttachmentMediaTypeAudioVideo(asset)) {
                        assetDescriptions.add(asset);
                        // Copies the clicked asset's source properties into each matching asset in
                        // the caller's list, changing those objects; the clicked asset, if
                        // present, copies onto itself.
                        asset.getSourceProperties().putAll(attachmentAsset.getSourceProperties());
                    }
                }
            }

            // indexOf gives the clicked asset's position in the filtered list, or -1 if the list
            // passed in does not contain it.
            FragmentFactory.startAssetDescriptionActivity(
                    context, assetDescriptions, assetDescriptions.indexOf(attachmentAsset)
            );
        } else if (isAttachmentMediaTypeImage(attachmentAsset)) { // image
            final ArrayList<AssetDescription> assetDescriptions = new ArrayList<>();

            if (attachmentsAssets == null) {
                assetDescriptions.add(attachmentAsset);
            } else {
                for (AttachmentAsset asset : attachmentsAssets) {
                    if (isAttachmentMediaTypeImage(asset)) {
                        assetDescriptions.add(asset);
                        asset.getSourceProperties().putAll(attachmentAsset.getSourceProperties());
                    }
                }
            }

            FragmentFactory.startAssetDescriptionActivity(
                    context, assetDescriptions, assetDescriptions.indexOf(attachmentAsset)
            );
        } else { // other
            // Other content types are opened through the system only when both the content type
            // and the URL are present; otherwise nothing opens.
            if (attachmentAsset.getContentContentType() != null &&
                    attachmentAsset.getUrl() != null) { // handle complex type of file
                Uri contentUri = Uri.parse(attachmentAsset.getUrl());
                startIntentForUriAndMimeType(context, contentUri, attachmentAsset.getContentContentType());
            }
        }

        // TRACK EVENT

        final HashMap<String, String> eventProperties = new HashMap<>();
        // Reached after every branch, so a view event is tracked even when no screen was started;
        // the type property may hold null.
        eventProperties.put(
                context.getString(R.string.property_attachment_id),
                String.valueOf(attachmentAsset.getId())
        );
        eventProperties.put(
                context.getString(R.string.property_attachment_type),
                attachmentAsset.getContentContentType()
        );
        eventProperties.put(
                context.getString(R.string.property_attachment_title),
                attachmentAsset.getDisplayTitle()
        );
        Analytics.trackEvent(
                context.getString(R.string.event_viewed_attachment),
                eventProperties
        );
    }

    public static boolean isAttachmentMediaTypeAudioVideo(@Nullable String type) {
        // String form of the audio/video check; unlike the AttachmentAsset overload, it does not
        // look at any URL.
        return isMediaTypeAudio(type) || isMediaTypeVideo(type);
    }

    // endregion
}
