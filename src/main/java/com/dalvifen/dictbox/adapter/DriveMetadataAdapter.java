/*
 * Shows each Google Drive Metadata entry from a DataBufferAdapter as a two-line system list row,
 * with the title on top and the modified date below. The constructor sets up the inflater and the
 * date pattern once. getView reuses the row the list hands back and inflates a new one only when
 * none is given.
 */
package com.dalvifen.dictbox.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.widget.DataBufferAdapter;

import java.text.SimpleDateFormat;

public class DriveMetadataAdapter extends DataBufferAdapter<Metadata> {

    LayoutInflater inflater;
    int layoutId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
            ? android.R.layout.simple_list_item_activated_2
            : android.R.layout.simple_list_item_2;
    SimpleDateFormat dateFormat;

    public DriveMetadataAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The pattern gives weekday, day, month name, year, 24-hour time and numeric zone offset.
        // It uses the default locale, so day and month names follow the device language.
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null)
        {
            // On Honeycomb and later, the activated variant lets the row show an activated
            // highlight. Older releases fall back to the plain two-line layout.
            int layoutId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    ? android.R.layout.simple_list_item_activated_2
                    : android.R.layout.simple_list_item_2;
            convertView = inflater.inflate(layoutId, parent, false);
        }

        Metadata metadata = getItem(position);
        TextView titleView = (TextView) convertView.findViewById(android.R.id.text1);
        titleView.setText(metadata.getTitle());
        TextView subtitleView = (TextView) convertView.findViewById(android.R.id.text2);
        subtitleView.setText(dateFormat.format(metadata.getModifiedDate()));

        // Both text views are enabled on every bind, so a reused row shows enabled text whatever
        // state it had before.
        titleView.setEnabled(true);
        subtitleView.setEnabled(true);

        return convertView;
    }

}
