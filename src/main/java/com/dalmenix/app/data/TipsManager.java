package com.dalmenix.app.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmenix.app.R;
import com.dalmenix.app.ui.widget.Hints;

import javax.inject.Inject;

/**
 * The camera's first-use tips: which filter to tap, the first new message, and where saved items
 * went (armed by setGalleryTipNeedShow, shown once). The filter and message tips come back until
 * the user does what they say. One tip shows at a time and only while the screen is resumed.
 */
public class TipsManager {

    private final DalmenixPreferences mPrefs;

    private PopupWindow mTip;
    private boolean mResumed;

    @Inject
    public TipsManager(DalmenixPreferences prefs) {
        mPrefs = prefs;
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
        dismissTip();
    }

    /**
     * Shows the gallery tip below the gallery button, with the hint image beside it until the tip
     * is closed.
     */
    public void checkGalleryHint(final Activity activity, final ViewGroup rootView,
            final ImageView galleryButton, final ImageView hintImage) {
        if (!mPrefs.shouldShowGalleryTip()) {
            return;
        }

        showTip(galleryButton, new TipFactory() {
            @Override
            public PopupWindow show() {
                mPrefs.setGalleryTipShowed();
                PopupWindow tip = Hints.showBelow(activity, rootView, galleryButton,
                        R.string.TIP_GALLERY);
                hintImage.setVisibility(View.VISIBLE);
                tip.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        hintImage.setVisibility(View.GONE);
                    }
                });
                return tip;
            }
        });
    }

    public void tipMessageAccepted() {
        mPrefs.setMessageTipShowed();
        dismissTip();
    }

    public void checkFirstMessage(final Activity activity, final ViewGroup rootView,
            final TextView messagesButton) {
        if (mPrefs.shouldShowMessageTip()) {
            showTip(messagesButton, new TipFactory() {
                @Override
                public PopupWindow show() {
                    return Hints.showAbove(activity, rootView, messagesButton,
                            R.string.TIP_FIRST_MESSAGE);
                }
            });
        }
    }

    public void tipFilterSelectAccepted() {
        mPrefs.setFilterSelectionTipShowed();
        dismissTip();
    }

    /**
     * filterView is the filter item the tip points at; null shows nothing.
     */
    public void checkFirstFilterSelection(final Activity activity, final ViewGroup rootView,
            final View filterView) {
        if (filterView != null && mPrefs.shouldShowFilterSelectionTip()) {
            showTip(filterView, new TipFactory() {
                @Override
                public PopupWindow show() {
                    return Hints.showAbove(activity, rootView, filterView,
                            R.string.TIP_FIRST_FILTER_SELECTION);
                }
            });
        }
    }

    public void setGalleryTipNeedShow() {
        mPrefs.setGalleryTipNeedShow();
    }

    private interface TipFactory {
        PopupWindow show();
    }

    /**
     * Posted to the anchor, because a popup needs the window attached and the views laid out.
     */
    private void showTip(View anchor, final TipFactory factory) {
        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (mResumed && (mTip == null || !mTip.isShowing())) {
                    mTip = factory.show();
                }
            }
        });
    }

    private void dismissTip() {
        if (mTip != null) {
            mTip.dismiss();
            mTip = null;
        }
    }
}
