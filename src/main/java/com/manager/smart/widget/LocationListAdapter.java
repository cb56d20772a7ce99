/*
 * Lists the kinds of location a user can add, one row per `LocationItem`. The two factories build
 * the cloud list or the remote-server list. A row's `FileType` chooses its icon, and its `data`
 * tells apart rows that share a type. The caller reads the tapped item back through
 * `getLocationItem`.
 */
package com.manager.smart.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.icon.IconResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of location a user can add: the cloud type(s) or the remote server protocols.
 */
public class LocationListAdapter extends BaseAdapter {

    /** Data of the FTP item that asks for FTPS (FTP over TLS). */
    public static final String DATA_FTPS = "ftps";

    /**
     * `type` and `data` together identify the choice: FTP appears with null data for plain FTP and
     * with `DATA_FTPS` for FTPS.
     */
    public static class LocationItem {
        public FileType type;
        public Object data;
        CharSequence label;

        LocationItem(FileType type, Object data, CharSequence label) {
            this.type = type;
            this.data = data;
            this.label = label;
        }
    }

    private final LayoutInflater inflater;
    private final List<LocationItem> items;

    /**
     * Package-private, so other code gets instances through the factories; the list is used as
     * given.
     */
    LocationListAdapter(Context context, List<LocationItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * The cloud list has a single row for `FileType.DRIVE`, labelled with its display name.
     */
    public static LocationListAdapter createCloudAdapter(Context context) {
        List<LocationItem> items = new ArrayList<LocationItem>();
        items.add(new LocationItem(FileType.DRIVE, null, FileType.DRIVE.getDisplayName(context)));
        return new LocationListAdapter(context, items);
    }

    /**
     * The rows appear in this order. The two FTP rows are told apart only by `data`.
     */
    public static LocationListAdapter createRemoteAdapter(Context context) {
        List<LocationItem> items = new ArrayList<LocationItem>();
        items.add(new LocationItem(FileType.FTP, null, context.getString(R.string.location_ftp)));
        items.add(new LocationItem(FileType.FTP, DATA_FTPS, context.getString(R.string.location_ftps)));
        items.add(new LocationItem(FileType.SFTP, null, context.getString(R.string.location_sftp)));
        items.add(new LocationItem(FileType.SMB, null, context.getString(R.string.location_lan)));
        items.add(new LocationItem(FileType.WEBDAV, null, context.getString(R.string.location_webdav)));
        return new LocationListAdapter(context, items);
    }

    public LocationItem getLocationItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getLocationItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused, but their child views are looked up on every bind.
        if (view == null) {
            view = inflater.inflate(R.layout.widget_location_type_row, parent, false);
        }
        LocationItem item = getLocationItem(position);
        ((ImageView) view.findViewById(R.id.location_type_icon))
                .setImageResource(IconResolver.getIconRes(item.type, null));
        ((TextView) view.findViewById(R.id.location_type_label)).setText(item.label);
        return view;
    }
}
