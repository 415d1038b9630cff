/*
 * Lists a List<File> for one FileCategory as checkable rows, reusing row views through a
 * ViewHolder kept in the view's tag. checked[] holds the state per position; selectedFiles mirrors
 * it with the File or null, and selectedCount is recounted from checked[] on each toggle. Both
 * arrays are sized once from the list, so the list must not change size after construction.
 */
package com.pe.videodownloader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pe.videodownloader.FileUtils;
import com.pe.videodownloader.R;
import com.pe.videodownloader.type.FileCategory;

import java.io.File;
import java.util.List;

public class ListFileExplorerAdapter extends BaseAdapter {
    public interface SelectionListener {
        public void onSelectionChanged(boolean selectedSomething);
    }

    private int selectedCount = 0;
    private Context context;
    private List<File> files;
    private File[] selectedFiles = null;
    private boolean[] checked;
    private FileCategory category;
    private SelectionListener listener;

    public ListFileExplorerAdapter(Context context, List<File> files, SelectionListener l, FileCategory category) {
        this.context = context;
        this.files = files;
        this.listener = l;
        this.category = category;
        selectedFiles = new File[files.size()];

        checked = new boolean[files.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
    }

    /**
     * Full scan per toggle, so the count always equals the number of true entries.
     */
    private int countChecked() {
        int cCount = 0;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                cCount++;
            }
        }
        return cCount;
    }

    /**
     * checked[] and selectedFiles change here, for rows off screen too, and the listener is not
     * called.
     */
    public void selectAll(boolean select) {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = select;
            selectedFiles[i] = select ? files.get(i) : null;
        }
        if (select) {
            selectedCount = checked.length;
        } else {
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    public File[] getSelectedFiles() {
        return selectedFiles;
    }

    public int getCount() {
        return files != null ? files.size() : 0;

    }

    public Object getItem(int i) {
        return files.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Inflate and look up views only when no recycled row is given; otherwise reuse the holder
        // stored in its tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.file_item_explorer, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.tvFileName);
            viewHolder.sizeView = (TextView) view.findViewById(R.id.tvFileSize);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.imgFileType);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.chkSelected);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.nameView.setText(files.get(position).getName());
        // File.length() gives 0 for a missing file, so such a row shows the formatted zero size.
        String size = FileUtils.formatFileSize(files.get(position).length());
        viewHolder.sizeView.setText(size);
        // Categories without a case leave the icon untouched, so a recycled row keeps the icon it
        // last showed.
        switch (category) {
            case Music:
                viewHolder.iconView.setImageResource(R.drawable.audio_ico);
                break;
            case Programs:
                viewHolder.iconView.setImageResource(R.drawable.software_ico);
                break;
            case Compressed:
                viewHolder.iconView.setImageResource(R.drawable.zip_ico);
                break;
            case Document:
                viewHolder.iconView.setImageResource(R.drawable.document_ico);
                break;
            default:
                break;
        }
        // The new listener is attached before setChecked below because a recycled checkbox still
        // holds the old row's listener, which would write this row's state into the old position.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked[position] = isChecked;

                if (isChecked) {
                    selectedFiles[position] = files.get(position);
                } else {
                    selectedFiles[position] = null;
                }
                selectedCount = countChecked();
                // Listener must not be null; it gets true while any row is checked.
                listener.onSelectionChanged(selectedCount > 0);
            }
        });

        // If the recycled box's state differs, this fires the listener just set, which writes back
        // the same value and reports the current selection.
        viewHolder.checkBox.setChecked(checked[position]);
        // Re-syncs selectedFiles for this position on every bind, keeping it aligned with
        // checked[].
        if (checked[position]) {
            selectedFiles[position] = files.get(position);
        } else {
            selectedFiles[position] = null;
        }

        return view;
    }

    /**
     * Holds the four child views so each bind skips findViewById.
     */
    private class ViewHolder {
        TextView nameView, sizeView;
        ImageView iconView;
        CheckBox checkBox;
    }
}
