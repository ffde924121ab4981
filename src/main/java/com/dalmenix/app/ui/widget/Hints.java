/*
 * Shows hint popups next to an anchor view, placed from the anchor's on-screen position.
 * showToastAbove builds a toast-like bar that spans the root width minus a side offset and sits
 * above the anchor. showPopup builds an arrow hint sized to its text, centred on the anchor,
 * clamped inside the root's side margins, and closed by any touch. Both size the popup from
 * rootView.getWidth(), so the root must already be laid out when they are called.
 */
package com.dalmenix.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmenix.app.R;

import hugo.weaving.DebugLog;

public class Hints {
    private static final String TAG = Hints.class.getSimpleName();

    /**
     * Fraction of the root width left empty on each side of the toast by default.
     */
    private static final float TOAST_OFFSET = 0.04f;
    private static final int TOAST_BOTTOM_MARGIN = 40;

    /**
     * Pixel gaps kept between an arrow hint and the root's left and right edges; they are added
     * directly to measured pixel sizes.
     */
    private static final int HINT_LEFT_MARGIN = 40;
    private static final int HINT_RIGHT_MARGIN = 40;
    /**
     * Padding in pixels on each side of the hint text, used when no padding dimension is given.
     */
    private static final int HINT_PADDING = 20;

    public static PopupWindow showToastAbove(Context context, ViewGroup rootView,
                                             View bindingView, int hintResId, int imageResId) {

        // Uses the default 4% side offset, the rounded hint_bottom_margin dimension as the gap
        // above the anchor, and the share_hint background.
        return showToastAbove(context, rootView, bindingView, context.getString(hintResId),
                imageResId, TOAST_OFFSET,
                Math.round(context.getResources().getDimension(R.dimen.hint_bottom_margin)),
                R.drawable.share_hint);
    }

    @DebugLog
    public static PopupWindow showToastAbove(Context context, ViewGroup rootView, View bindingView,
                                             String hint, int imageResId,
                                             float offsetPercent, int bottomMarginDp,
                                             int backgroundResId) {

        // Both 0 and 1 are accepted.
        if ((offsetPercent > 1) || (offsetPercent < 0)) {
            throw new IllegalArgumentException("offsetPercent - should be from 0 to 1");
        }


        // The root supplies layout params, but the view is not attached to it; the popup hosts it
        // instead.
        View toastLayout = LayoutInflater.from(context).inflate(R.layout.notification_layout,
                rootView, false);

        ImageView image = (ImageView) toastLayout.findViewById(R.id.toast_image);
        image.setImageResource(imageResId);

        TextView textView = (TextView) toastLayout.findViewById(R.id.toast_text);
        textView.setText(hint);

        LinearLayout innerLayout = (LinearLayout)toastLayout.findViewById(R.id.toast_inner_layout);
        innerLayout.setBackgroundResource(backgroundResId);

        // With a root 1000 px wide and offsetPercent 0.04, offset is 40 and the toast is 920 px
        // wide, starting 40 px from the left.
        int offset = Math.round(rootView.getWidth() * offsetPercent);
        int width = rootView.getWidth() - 2 * offset;

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) innerLayout.getLayoutParams();
        lp.width = width;
        innerLayout.setLayoutParams(lp);
        // Measured at that width, so the height counts every line the text wraps to.
        innerLayout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);

        // Only the anchor's top edge is used here.
        Rect location = getViewLocation(bindingView);

        final PopupWindow hintPopup = new PopupWindow(context);
        hintPopup.setContentView(toastLayout);

        hintPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        hintPopup.setWidth(width);
        // The popup is exactly as tall as the measured inner layout, so no extra space is
        // reserved.
        hintPopup.setHeight(innerLayout.getMeasuredHeight());
        // Coordinates are screen positions, and the toast ends bottomMarginDp above the anchor:
        // with the anchor top at 1500, a height of 200 and a margin of 40, y is 1260.
        hintPopup.showAtLocation(toastLayout,
                Gravity.NO_GRAVITY, // use default value for gravity
                offset,
                location.top - innerLayout.getMeasuredHeight() - bottomMarginDp
        );

        return hintPopup;
    }

    public static PopupWindow showAbove(final Activity context, final ViewGroup rootView,
                                        final View bindingView, int hintResId) {
        // Pads the text by the tip_padding dimension.
        return showPopup(context, rootView, bindingView,
                context.getString(hintResId), R.layout.hint_above_layout, true, R.dimen.tip_padding, 0);
    }

    public static PopupWindow showBelow(final Activity context, final ViewGroup rootView,
                                        final View bindingView, String hint) {
        // A padding id of 0 makes showPopup fall back to HINT_PADDING.
        return showPopup(context, rootView, bindingView, hint, R.layout.hint_below_layout, false, 0, 0);
    }

    public static PopupWindow showAbove(final Activity context, final ViewGroup rootView,
            final View bindingView, int hintResId, int paddingDimenResId) {
        return showPopup(context, rootView, bindingView,
                context.getString(hintResId), R.layout.hint_above_layout, true, paddingDimenResId, 0);
    }

    public static PopupWindow showBelow(final Activity context, final ViewGroup rootView,
                                        final View bindingView, int hintResId) {
        return showPopup(context, rootView, bindingView,
                context.getString(hintResId), R.layout.hint_below_layout, false, 0, 0);
    }

    public static PopupWindow showBelow(final Activity context, final ViewGroup rootView,
                                        final View bindingView, int hintResId, int paddingDpCorrection) {
        // paddingDpCorrection is subtracted from the popup's top, moving a below-hint up by that
        // many pixels.
        return showPopup(context, rootView, bindingView,
                context.getString(hintResId), R.layout.hint_below_layout, false, 0, paddingDpCorrection);
    }

    @DebugLog
    private static PopupWindow showPopup(final Activity context,
                                         final ViewGroup rootView, final View bindingView,
                                         String hint, int layoutResId, boolean above,
                                         int paddingDimenResId,
                                         int top) {

        // The dimension is read in pixels and rounded; otherwise the 20 px default is used.
        int padding = Math.round(paddingDimenResId != 0 ? context.getResources().getDimension(paddingDimenResId) : HINT_PADDING);

        final PopupWindow hintPopup = new PopupWindow(context);
        final LayoutInflater layoutInflater
                = LayoutInflater.from(context);
        final View popupLayout = layoutInflater
                .inflate(layoutResId, rootView, false);

        TextView textView = (TextView) popupLayout.findViewById(R.id.hint_text_view);
        textView.setText(hint);
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);


        ImageView imageView = (ImageView) popupLayout.findViewById(R.id.arrow_view);
        imageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);


        // Only half the arrow's height is added because the other half overlaps the anchor (see
        // popupTop below).
        int popupHeight = textView.getMeasuredHeight() + padding + padding  + imageView.getMeasuredHeight()/2;
        int popupWidth = textView.getMeasuredWidth() + padding + padding;
        // If the padded text is wider than the root minus both margins, the width is capped to
        // that space and the text wraps.
        if (rootView.getWidth() - HINT_LEFT_MARGIN - HINT_RIGHT_MARGIN < popupWidth) {
            popupWidth = rootView.getWidth() - HINT_LEFT_MARGIN - HINT_RIGHT_MARGIN;
            // The text wraps at the capped width, so its height is measured again there.
            textView.measure(View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.UNSPECIFIED);
            popupHeight = textView.getMeasuredHeight() + padding + padding  + imageView.getMeasuredHeight()/2;
        }

        Rect location = getViewLocation(bindingView);
        int left = location.left;

        int popupTop ;
        if (above) {
            // The popup's bottom lands half an arrow below the anchor's top, so the arrow's tip
            // overlaps the anchor.
            popupTop = location.top - popupHeight + imageView.getMeasuredHeight()/2;
        }
        else {
            // The top starts half an arrow above the anchor's bottom, then is raised by the
            // caller's correction.
            popupTop = location.bottom - imageView.getMeasuredHeight()/2 - top;
        }
        // Centres the popup on the anchor before it is clamped.
        left += bindingView.getWidth()/2 - popupWidth/2;

        // The left clamp runs first and the right clamp second. Because the width was capped to
        // fit between the margins, both can hold at once.
        if (left < HINT_LEFT_MARGIN) {
            left = HINT_LEFT_MARGIN;
        }

        if (left + popupWidth > rootView.getWidth() - HINT_RIGHT_MARGIN) {
            left = rootView.getWidth() - HINT_RIGHT_MARGIN - popupWidth;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // Shifts the arrow so its centre stays at the anchor's centre after clamping. With the
        // anchor at x 900 and 100 wide, and a popup 340 wide in a 1000 px root, left is clamped
        // from 780 to 620 and the arrow margin is 330 minus half the arrow width.
        lp.leftMargin = bindingView.getWidth()/2 + location.left - left - imageView.getMeasuredWidth()/2;
        imageView.setLayoutParams(lp);

        hintPopup.setContentView(popupLayout);
        hintPopup.setWidth(popupWidth);
        hintPopup.setHeight(popupHeight);
        hintPopup.setTouchable(true);

        hintPopup.setOutsideTouchable(true);
        hintPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Any touch, inside or outside the popup, dismisses it and is consumed, so the hint's
        // content never receives touches.
        hintPopup.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hintPopup.dismiss();
                return true;
            }

        });

        // The computed left and popupTop are treated as screen coordinates.
        hintPopup.showAtLocation(popupLayout,
                Gravity.NO_GRAVITY, // use default value for gravity
                left,
                popupTop);


        return hintPopup;
    }

    /**
     * Builds a Rect from the view's on-screen position: left and top are screen coordinates,
     * bottom is top plus the height, and right is left plus half the width. In this class, callers
     * read only left, top and bottom.
     */
    private static Rect getViewLocation(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);

        Rect location = new Rect();
        location.left = loc[0];
        location.top = loc[1];
        location.right = location.left + v.getWidth()/2;
        location.bottom = location.top + v.getHeight();
        return location;
    }


}
