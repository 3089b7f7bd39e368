/*
 * A schedule row that shows one show's name, start-to-end time and thumbnail. The layout is
 * inflated once in the constructor, and configure fills it for each show. The times are formatted
 * in the device's time style, and the thumbnail falls back to the station logo while loading or
 * when loading fails.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;

/**
 * A schedule row for one show: thumbnail, name and time range.
 */
public class ShowCellView extends LinearLayout {
    private ImageView mIvThumbnail;
    private TextView mTvName;
    private TextView mTvTimeRange;

    public ShowCellView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_show_cell, this, true);
        mIvThumbnail = (ImageView) findViewById(R.id.cellThumbnailImage);
        mTvName = (TextView) findViewById(R.id.show_cell_name);
        mTvTimeRange = (TextView) findViewById(R.id.show_cell_time_range);
    }

    public void configure(ShowModel show) {
        mTvName.setText(show.getName());
        // timeRange never throws ParseException out; a bad time gives an empty string.
        mTvTimeRange.setText(timeRange(show));
        // The same logo serves as placeholder and error image, so the row always has a picture.
        int logo = SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId();
        Picasso.with(getContext()).load(show.getImageUrl()).placeholder(logo).error(logo).into(mIvThumbnail);
    }

    /**
     * "10:00 - 12:00" in the device's time format; only the start when the show has no end, and
     * empty when a time does not parse.
     */
    private String timeRange(ShowModel show) {
        // Follows the device's 12- or 24-hour setting, so the same show can read "10:00" or "10:00
        // AM".
        java.text.DateFormat format = DateFormat.getTimeFormat(getContext());
        try {
            // DateHelper.calendar throws ParseException for a start time it cannot parse.
            String range = format.format(DateHelper.calendar(show.getStartTime()).getTime());
            if (show.getEndTime() != null) {
                // The range is built only after the start parses, so if the end fails the whole
                // range is dropped and the catch returns an empty string.
                range += " - " + format.format(DateHelper.calendar(show.getEndTime()).getTime());
            }
            return range;
        } catch (ParseException e) {
            Logger.logE("Failed to parse show times", e);
            return "";
        }
    }
}
