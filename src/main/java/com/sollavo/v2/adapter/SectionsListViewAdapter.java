package com.sollavo.v2.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list of sections, each shown as a header row followed by its items. For sections [a, b] and
 * [c] the rows are: header 0, a, b, header 1, c.
 */
public abstract class SectionsListViewAdapter extends BaseAdapter {
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ITEM = 1;

    private ArrayList<ArrayList<Object>> mSections = new ArrayList<ArrayList<Object>>();

    public void setSections(ArrayList<ArrayList<Object>> sections) {
        mSections = sections;
    }

    public abstract View getItemView(Object item, View convertView, ViewGroup parent, int index);

    public abstract View getSectionView(int index, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (ArrayList<Object> section : mSections) {
            count += section.size() + 1;
        }
        return count;
    }

    /**
     * The section index (an Integer) for a header row, the item otherwise.
     */
    @Override
    public Object getItem(int position) {
        int[] row = locate(position);
        return row[1] < 0 ? Integer.valueOf(row[0]) : mSections.get(row[0]).get(row[1]);
    }

    // Section index and index within it for a list position; -1 as the second for the header row.
    private int[] locate(int position) {
        int section = 0;
        while (position > mSections.get(section).size()) {
            position -= mSections.get(section).size() + 1;
            section++;
        }
        return new int[]{section, position - 1};
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] row = locate(position);
        if (row[1] < 0) {
            return getSectionView(row[0], convertView, parent);
        }
        return getItemView(mSections.get(row[0]).get(row[1]), convertView, parent, position);
    }
}
