/*
 * Loads a contact's avatar into an ImageView through Picasso, falling back from the backend avatar
 * to the contact's photo URI to a generated default. The caller may pass a map keyed by contact
 * id; a backend failure is recorded there, and later calls with the same map skip the backend for
 * that contact. The backend and URI requests share the caller's transformation, size, placeholder
 * and error image. The default request gets only the placeholder and error image, and it is always
 * built, though it loads only when the other sources are absent or fail.
 */
package com.dalmenix.app.utils;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.entity.ContactEntity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.HashMap;

public class UserAvatarsUtil {

    private static final String TAG = UserAvatarsUtil.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * A resource id of 0 means "not set" for the size, placeholder and error arguments. A null
     * cache turns off failure tracking, and a null contact leads straight to the default avatar.
     */
    public static void loadAvatar(@Nullable final ContactEntity contact, @Nullable final HashMap<Long, Boolean> backEndAvatarsLoadingFailedCache,
                                  final ImageView into, int targetWidthRes, int targetHeightRes, int defaultAvatarBackgroundMask,
                                  int placeholderRes, int errorRes, Transformation transformation) {

        // All three requests are built up front, but nothing is fetched until into() is called on
        // one of them.
        final RequestCreator avatarFromBackEndPicassoCreator = getAvatarFromBackEndPicassoCreator(
                contact, backEndAvatarsLoadingFailedCache, into, targetWidthRes, targetHeightRes,
                placeholderRes, errorRes, transformation);
        final RequestCreator avatarFromUriPicassoCreator = getAvatarFromUriPicassoCreator(
                contact, into, targetWidthRes, targetHeightRes, placeholderRes, errorRes, transformation);
        final RequestCreator defaultAvatarPicassoCreator = getDefaultAvatarPicassoCreator(
                contact, into, defaultAvatarBackgroundMask, placeholderRes, errorRes);

        // Fallback chain: backend avatar, then contact photo URI, then generated default avatar
        if (avatarFromBackEndPicassoCreator != null) {
            avatarFromBackEndPicassoCreator.into(into, new Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError() {
                    // Only failures are written to the cache, and nothing here removes an entry,
                    // so the backend stays skipped for this contact for as long as the caller
                    // keeps the map.
                    if (backEndAvatarsLoadingFailedCache != null && contact != null) {
                        backEndAvatarsLoadingFailedCache.put(contact.getId(), true);
                    }
                    // After a backend failure, the URI request is tried if the contact has a
                    // photo; otherwise the default is loaded directly.
                    if (avatarFromUriPicassoCreator != null) {
                        avatarFromUriPicassoCreator.into(into, new Callback() {
                            @Override
                            public void onSuccess() {
                            }
                            @Override
                            public void onError() {
                                defaultAvatarPicassoCreator.into(into);
                            }
                        });
                    } else {
                        defaultAvatarPicassoCreator.into(into);
                    }
                }
            });
        }  else if (avatarFromUriPicassoCreator != null) {
            // With no backend request, the photo URI is tried first, and the default avatar is
            // used if it fails.
            avatarFromUriPicassoCreator.into(into, new Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError() {
                    defaultAvatarPicassoCreator.into(into);
                }
            });
        } else {
            // The default avatar is the last resort when neither of the other sources applies.
            defaultAvatarPicassoCreator.into(into);
        }

    }

    @Nullable
    private static RequestCreator getAvatarFromBackEndPicassoCreator(@Nullable ContactEntity contact, @Nullable
            HashMap<Long, Boolean> backEndAvatarsLoadingFailedCache, ImageView into, int targetWidthRes,
                                                                     int targetHeightRes, int placeholderRes, int errorRes, Transformation transformation) {
        boolean skipBackEndLoading = false;
        // The null check comes before the comparison because comparing the Boolean to true unboxes
        // it. An absent entry or a false entry both let the backend be tried.
        if (backEndAvatarsLoadingFailedCache != null && contact != null
                && backEndAvatarsLoadingFailedCache.get(contact.getId()) != null
                && backEndAvatarsLoadingFailedCache.get(contact.getId()) == true) {
            skipBackEndLoading = true;
        }

        RequestCreator avatarFromBackEndPicassoCreator = null;
        // Requested only for Dalmenix users. The URL is the storage base, then the jid, then
        // "/avatar".
        if (contact != null && contact.isDalmenixUser() && !skipBackEndLoading) {
            avatarFromBackEndPicassoCreator = Picasso.with(into.getContext())
                    .load(Config.BACKEND.GOOGLE_STORAGE + contact.getJid() + "/avatar");
            if (transformation != null) {
                avatarFromBackEndPicassoCreator.transform(transformation);
            }
            // The size is applied only when both dimension ids are set; one of them alone is
            // ignored.
            if (targetWidthRes != 0 && targetHeightRes != 0) {
                avatarFromBackEndPicassoCreator.resizeDimen(targetWidthRes, targetHeightRes);
            }
            if (placeholderRes != 0) {
                avatarFromBackEndPicassoCreator.placeholder(placeholderRes);
            }
            if (errorRes != 0) {
                avatarFromBackEndPicassoCreator.error(errorRes);
            }
        }
        return avatarFromBackEndPicassoCreator;
    }

    @Nullable
    private static RequestCreator getAvatarFromUriPicassoCreator(@Nullable ContactEntity contact, ImageView into,
                                                                 int targetWidthRes, int targetHeightRes, int placeholderRes, int errorRes, Transformation transformation) {
        RequestCreator avatarFromUriPicassoCreator = null;
        // Only contacts with a photo get a URI request; otherwise null is returned and the caller
        // skips this source.
        if (contact != null && contact.hasPhoto()) {
            avatarFromUriPicassoCreator = Picasso.with(into.getContext())
                    .load(contact.getPhotoUri());
            if (transformation != null) {
                avatarFromUriPicassoCreator.transform(transformation);
            }
            if (targetWidthRes != 0 && targetHeightRes != 0) {
                avatarFromUriPicassoCreator.resizeDimen(targetWidthRes, targetHeightRes);
            }
            if (placeholderRes != 0) {
                avatarFromUriPicassoCreator.placeholder(placeholderRes);
            }
            if (errorRes != 0) {
                avatarFromUriPicassoCreator.error(errorRes);
            }
        }
        return avatarFromUriPicassoCreator;
    }

    private static RequestCreator getDefaultAvatarPicassoCreator(@Nullable ContactEntity contact,
                                                                ImageView into, int defaultAvatarBackgroundMask, int placeholderRes, int errorRes) {
        RequestCreator defaultAvatarPicassoCreator;
        String name = contact != null ? contact.getName() : null;
        String defaultAvatarUri = String.format("dalmenix_default_avatar://generate?mask=%d&user_name=%s",
                defaultAvatarBackgroundMask,
                name
        );
        // No transformation or resize is applied to the default avatar, unlike the other two
        // sources.
        defaultAvatarPicassoCreator = Picasso.with(into.getContext())
                .load(defaultAvatarUri);

        if (placeholderRes != 0) {
            defaultAvatarPicassoCreator.placeholder(placeholderRes);
        }
        if (errorRes != 0) {
            defaultAvatarPicassoCreator.error(errorRes);
        }
        return defaultAvatarPicassoCreator;
    }
}
