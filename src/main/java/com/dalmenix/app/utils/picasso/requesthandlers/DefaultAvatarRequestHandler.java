/*
 * Picasso offers each request to canHandleRequest, and a matching URI is built in-process by load
 * rather than fetched. load decodes the mask resource named in the URI, copies it into a mutable
 * bitmap, draws the name's initial over it and returns it tagged as loaded from disk.
 */
package com.dalmenix.app.utils.picasso.requesthandlers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Serves {@code dalmenix_default_avatar://generate?mask=<drawable id>&user_name=<name>}: the mask
 * drawable with the first letter of the name drawn in its centre.
 */
public class DefaultAvatarRequestHandler extends RequestHandler {
    private static final String SCHEME = "dalmenix_default_avatar";

    private final Resources mResources;

    public DefaultAvatarRequestHandler(Resources resources) {
        mResources = resources;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Only the scheme is checked; the host and path are not read.
        return data.uri != null && SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Uri uri = request.uri;
        // mask must be a decimal resource id; a missing or non-numeric value throws
        // NumberFormatException rather than IOException.
        Bitmap mask = BitmapFactory.decodeResource(mResources, Integer.parseInt(uri.getQueryParameter("mask")));
        if (mask == null) {
            throw new IOException("Cannot decode avatar mask " + uri);
        }
        // decodeResource may return an immutable bitmap, and Canvas needs a mutable one, so it is
        // copied as ARGB_8888 before the original is recycled.
        Bitmap avatar = mask.copy(Bitmap.Config.ARGB_8888, true);
        mask.recycle();

        String name = uri.getQueryParameter("user_name");
        if (name != null && !name.trim().isEmpty()) {
            // Takes the first UTF-16 char of the trimmed name, uppercased in the default locale: "
            // anna" gives "A". A missing or blank name leaves the mask unmarked.
            String initial = name.trim().substring(0, 1).toUpperCase();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text is half the avatar's height.
            paint.setTextSize(avatar.getHeight() / 2f);
            // The baseline is moved down by half the glyph height so the letter sits in the middle.
            float y = avatar.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
            new Canvas(avatar).drawText(initial, avatar.getWidth() / 2f, y, paint);
        }
        // DISK is the source reported to Picasso for an image made locally.
        return new Result(avatar, Picasso.LoadedFrom.DISK);
    }
}
