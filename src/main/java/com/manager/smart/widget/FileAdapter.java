/*
 * Lists saved cloud and server entries, one row each with icon, title, optional subtitle and a
 * check control. `setEntries` copies the given list and redraws. `getView` binds each row through
 * a `RowHolder` cached in the row's tag. Check taps are passed to the listener as a position; the
 * owner keeps the checked state.
 */
package com.manager.smart.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.icon.IconResolver;
import com.manager.smart.model.CloudEntry;
import com.manager.smart.user.UserInfo;
import com.manager.smart.util.ConnectionRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the saved cloud accounts and remote servers. A checked row shows through its activated
 * state; tapping the check control reports the row to the {@link OnItemCheckListener}.
 */
public class FileAdapter extends BaseAdapter {

    public interface OnItemCheckListener {
        void onItemCheck(int position);
    }

    private final LayoutInflater inflater;
    private final OnItemCheckListener checkListener;
    /**
     * Always a private copy, never the caller's list.
     */
    private List<CloudEntry> entries = new ArrayList<CloudEntry>();

    /** The user is taken for the callers' signature; the rows do not depend on it. */
    public FileAdapter(Context context, OnItemCheckListener checkListener, UserInfo user) {
        this.inflater = LayoutInflater.from(context);
        this.checkListener = checkListener;
    }

    public void setEntries(List<CloudEntry> list) {
        // The list is copied, so later changes to the caller's list only appear after another
        // call; null gives an empty list.
        entries = list != null ? new ArrayList<CloudEntry>(list) : new ArrayList<CloudEntry>();
        notifyDataSetChanged();
    }

    public void setData(List<CloudEntry> list) {
        setEntries(list);
    }

    public CloudEntry getEntry(int position) {
        return entries.get(position);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable across `setEntries`.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        RowHolder holder;
        // Rows are recycled: a new row gets its holder stored in its tag, a reused row reads it
        // back.
        if (view == null) {
            view = inflater.inflate(R.layout.widget_location_entry_row, parent, false);
            holder = new RowHolder(view);
            view.setTag(holder);
        } else {
            holder = (RowHolder) view.getTag();
        }

        CloudEntry entry = getEntry(position);
        ConnectionRequest request = entry.getConnection();
        // A connection's type chooses the icon; without a connection, resource 0 clears the image
        // so a recycled row keeps no old icon.
        holder.icon.setImageResource(
                request != null ? IconResolver.getIconRes(request.getType(), null) : 0);
        holder.title.setText(entry.getTitle());
        CharSequence subtitle = entry.getSubtitle();
        holder.subtitle.setText(subtitle);
        // A null or empty subtitle hides its line, so the title is shown alone.
        holder.subtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        // A new listener is set on every bind, so a recycled row reports its current position, not
        // the one it was first made for.
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener from the constructor is called without a null check, so it must be
                // given.
                checkListener.onItemCheck(position);
            }
        });
        return view;
    }

    /**
     * Keeps the four child views of a row so binding does not search the row each time.
     */
    private static class RowHolder {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final View check;

        RowHolder(View row) {
            icon = (ImageView) row.findViewById(R.id.location_entry_icon);
            title = (TextView) row.findViewById(R.id.location_entry_title);
            subtitle = (TextView) row.findViewById(R.id.location_entry_subtitle);
            check = row.findViewById(R.id.location_entry_check);
        }
    }
}
