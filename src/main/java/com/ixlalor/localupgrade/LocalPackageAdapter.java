/*
 * Keeps local upgrade packages in a list ordered newest first by version date and binds each one
 * to a row that shows its file name, formatted size and file modification date. addItem inserts at
 * the sorted position and notifies observers. refresh and clear change the list without notifying,
 * so the caller must call notifyDataSetChanged itself. getView reuses rows through a ViewHolder
 * stored as the view tag, and an item click only redraws the list.
 */
package com.ixlalor.localupgrade;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalPackageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private LayoutInflater mInflater;

    /** 本地升级ROM集合 */
    private ArrayList<LocalScanner.PackageInfo> mList;

    public LocalPackageAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mList = new ArrayList<LocalScanner.PackageInfo>();
    }

    /**
     * Inserts before the first entry with an older date, so the list stays newest first and equal
     * dates land after existing ones. Example: dates [30, 20] with new 25 gives i=1 and [30, 25,
     * 20]; new 10 finds no older entry, so i stays at the size and it is appended.
     */
    public void addItem(LocalScanner.PackageInfo packageInfo) {
        int i = mList.size();
        for (int index = 0; index < mList.size(); index++) {
            LocalScanner.PackageInfo mInfo = mList.get(index);
            if (mInfo.version.date < packageInfo.version.date) {
                // 由新到旧
                i = index;
                break;
            }
        }
        mList.add(i, packageInfo);
        notifyDataSetChanged();
    }

    /**
     * Copies the given list as is, with no sorting and no notify; a null argument leaves the
     * current contents. The raw List type means elements are only cast when read.
     */
    public void refresh(List aPackageInfos) {
        if (mList != null && aPackageInfos != null) {
            mList.clear();
            mList.addAll(aPackageInfos);
        }
    }

    /**
     * Observers are not notified.
     */
    public void clear() {
        mList.clear();
    }

    public LocalScanner.PackageInfo getSelectedPackage(int position) {
        if (position >= 0 && position < mList.size()) {
            return mList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < mList.size()) {
            return mList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView displayName;
        TextView displaySize;
        TextView displayDate;
    }

    @Override
    public View getView(int i, View aView, ViewGroup aParent) {
        ViewHolder holder;
        // Unlike getItem there is no bounds check here, so the position must be one the list
        // currently holds.
        final LocalScanner.PackageInfo mInfo = mList.get(i);
        if (aView == null) {
            aView = mInflater.inflate(R.layout.local_upgrade_package, null);
            holder = new ViewHolder();
            holder.displayName = aView.findViewById(R.id.display_name);
            holder.displaySize = aView.findViewById(R.id.display_size);
            holder.displayDate = aView.findViewById(R.id.display_date);
            aView.setTag(holder);
        } else {
            holder = (ViewHolder)aView.getTag();
        }
        
        String mName = pathToName(mInfo.path);
        holder.displayName.setText(mName);
        holder.displaySize.setText(mInfo.displaySize);
        // Shows the file's last-modified time, not the version date used for ordering in addItem.
        holder.displayDate.setText(DateFormat.format("yyyy.MM.dd", new File(mInfo.path).lastModified()));

        return aView;
    }

    /**
     * Returns the text after the last separator: "/sdcard/a.zip" gives "a.zip", a trailing
     * separator gives "", and a path with no separator comes back unchanged.
     */
    private String pathToName(String path) {
        String name = path;
        
        int index = path.lastIndexOf(File.separator);
        if (index >= 0) {
            index++;
            if (index >= path.length()) {
                name = "";
            } else {
                name = path.substring(index);
            }
        }

        return name;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click changes no data and only triggers a redraw.
        notifyDataSetChanged();
    }
}
