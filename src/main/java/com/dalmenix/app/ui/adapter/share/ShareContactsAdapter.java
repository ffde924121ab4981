/*
 * Binds a mixed list of share targets, choosing the binding by the runtime type of each IContact.
 * ContactEntity rows load their avatar through UserAvatarsUtil, which is given a failure cache and
 * a circle transform that the adapter owns. All other rows are cast to the AdditionalContact enum
 * and get a fixed name and icon. Send state lives in two id sets that are kept apart from the
 * list, so it survives swapContacts. Every mutator rebinds the whole grid.
 */
package com.dalmenix.app.ui.adapter.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.AdditionalContact;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.data.entity.IContact;
import com.dalmenix.app.utils.UserAvatarsUtil;
import com.dalmenix.app.utils.picasso.transformations.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Share targets in a grid: additional contacts (social networks, save to gallery) with their own
 * icons, and contacts with their avatars. A pending send shows the sending mark, a done one the
 * sent mark; both are kept by contact id.
 */
public class ShareContactsAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * One instance is shared by every avatar load.
     */
    private final CircleTransform mCircleTransform = new CircleTransform();
    /**
     * Handed to UserAvatarsUtil.loadAvatar on every bind and kept for the adapter's lifetime,
     * including across swapContacts.
     */
    private final HashMap<Long, Boolean> mBackEndAvatarsLoadingFailedCache = new HashMap<>();
    /**
     * An id can be in both sets, for example through addSentContactIds; getView then shows the
     * sending mark.
     */
    private final HashSet<Long> mSendingIds = new HashSet<>();
    private final HashSet<Long> mSentIds = new HashSet<>();
    private List<IContact> mContacts = new ArrayList<>();

    public ShareContactsAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void swapContacts(List<IContact> contacts) {
        mContacts = contacts;
        notifyDataSetChanged();
    }

    /**
     * Does not remove the id from the sent set, and sending takes precedence in getView.
     */
    public void addSending(long id) {
        mSendingIds.add(id);
        notifyDataSetChanged();
    }

    /**
     * Does not mark the contact as sent; the sent mark still shows if the id was added as sent
     * earlier, otherwise no mark shows.
     */
    public void removeSending(long id) {
        mSendingIds.remove(id);
        notifyDataSetChanged();
    }

    /**
     * A sent contact is no longer sending.
     */
    public void addSent(long id) {
        mSendingIds.remove(id);
        mSentIds.add(id);
        notifyDataSetChanged();
    }

    public void removeSent(long id) {
        mSentIds.remove(id);
        notifyDataSetChanged();
    }

    /**
     * Ids not in the current list are kept and take effect if such a contact appears later.
     */
    public void addSentContactIds(HashSet<Long> ids) {
        mSentIds.addAll(ids);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public IContact getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Contact ids are also the keys of both mark sets.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycles convertView, so every view below is fully rebound.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.share_contact_item, parent, false);
        ImageView avatar = (ImageView) view.findViewById(R.id.share_contact_avatar);
        ImageView mark = (ImageView) view.findViewById(R.id.share_contact_mark);
        TextView name = (TextView) view.findViewById(R.id.share_contact_name);

        IContact contact = getItem(position);
        // Every element that is not a ContactEntity must be an AdditionalContact, or the cast in
        // the else branch fails.
        if (contact instanceof ContactEntity) {
            name.setText(((ContactEntity) contact).getName());
            // The same mask drawable serves as both placeholder and error image, sized square from
            // one dimen.
            UserAvatarsUtil.loadAvatar((ContactEntity) contact, mBackEndAvatarsLoadingFailedCache, avatar,
                    R.dimen.share_contact_avatar_size, R.dimen.share_contact_avatar_size,
                    R.drawable.share_default_avatar_mask, R.drawable.share_default_avatar_mask, 0, mCircleTransform);
        } else {
            // A recycled tile may still have an avatar request running for it.
            Picasso.with(mContext).cancelRequest(avatar);
            bindAdditionalContact((AdditionalContact) contact, avatar, name);
        }

        // Sending is checked first: if id 5 is in both sets, the sending mark shows.
        if (mSendingIds.contains(contact.getId())) {
            mark.setImageResource(R.drawable.share_mark_sending);
            mark.setVisibility(View.VISIBLE);
        } else if (mSentIds.contains(contact.getId())) {
            mark.setImageResource(R.drawable.share_mark_sent);
            mark.setVisibility(View.VISIBLE);
        } else {
            // Hides the mark left on a recycled tile.
            mark.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * SAVE_TO_GALLERY shares the default branch, so any constant not listed gets the
     * save-to-gallery name and icon.
     */
    private static void bindAdditionalContact(AdditionalContact contact, ImageView icon, TextView name) {
        int nameRes;
        int iconRes;
        switch (contact) {
            case WECHAT:
                nameRes = R.string.SHARE_NAME_WECHAT;
                iconRes = R.drawable.share_wechat;
                break;
            case VK:
                nameRes = R.string.SHARE_NAME_VK;
                iconRes = R.drawable.share_vk;
                break;
            case FACEBOOK:
                nameRes = R.string.SHARE_NAME_FACEBOOK;
                iconRes = R.drawable.share_facebook;
                break;
            case INSTAGRAM:
                nameRes = R.string.SHARE_NAME_INSTAGRAM;
                iconRes = R.drawable.share_instagram;
                break;
            case WHATS_APP:
                nameRes = R.string.SHARE_NAME_WHATSAPP;
                iconRes = R.drawable.share_whatsapp;
                break;
            case SAVE_TO_GALLERY:
            default:
                nameRes = R.string.SHARE_NAME_SAVE_TO_GALLERY;
                iconRes = R.drawable.share_save_to_gallery;
                break;
        }
        name.setText(nameRes);
        icon.setImageResource(iconRes);
    }
}
