/*
 * Lists DownloadFile entries as checkable rows showing each file's name and formatted size, with
 * selection kept per position. It follows ListFileExplorerAdapter's scheme: checked[] per
 * position, selectedFiles with the File or null, and a count recomputed on each toggle that drives
 * the listener. Views are recycled through a ViewHolder in the tag, and both arrays are sized once
 * from the list.
 */
package com.pe.videodownloader.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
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
import com.pe.videodownloader.data.DownloadFile;
import com.pe.videodownloader.type.FileCategory;

import java.io.File;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {
    public interface SelectionListener {
        void onSelectionChanged(boolean selectedSomething);
    }

    /**
     * inSampleSize 8 makes BitmapFactory decode at one eighth of the width and height, 1/64 of the
     * pixels.
     */
    BitmapFactory.Options thumbOptions;
    private int selectedCount = 0;
    private Context context;
    private List<DownloadFile> videos;
    private File[] selectedFiles = null;
    private boolean[] checked;
    private FileCategory category;
    private SelectionListener listener;

    public VideoListAdapter(Context context, List<DownloadFile> videoArr, SelectionListener l, FileCategory category) {
        this.context = context;
        this.videos = videoArr;
        System.out.println("TotalFiles: " + videoArr.size());
        this.listener = l;
        this.category = category;
        // Sized from the list once; if the list grows later, positions past this length throw.
        selectedFiles = new File[videoArr.size()];

        checked = new boolean[videoArr.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }

        thumbOptions = new BitmapFactory.Options();
        thumbOptions.inSampleSize = 8;
    }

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
     * checked[], selectedFiles and the counter change here, for rows off screen too, and the
     * listener is not called.
     */
    public void selectAll(boolean select) {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = select;
            // Holds getFile() of each entry, not the DownloadFile itself.
            selectedFiles[i] = select ? videos.get(i).getFile() : null;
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
        return videos != null ? videos.size() : 0;

    }

    public Object getItem(int i) {
        return videos.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflation and view lookup happen only for a new row; a recycled row reuses its
            // holder.
            view = inflater.inflate(R.layout.file_video_item_explorer, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.tvFileName);
            viewHolder.sizeView = (TextView) view.findViewById(R.id.tvFileSize);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.imgFileType);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.chkSelected);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Name and size each have their own try, so a failure in one still lets the other be set.
        try {
            viewHolder.nameView.setText(videos.get(position).getFile().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A missing file reports length 0.
            String size = FileUtils.formatFileSize(videos.get(position).getFile().length());
            viewHolder.sizeView.setText(size);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on the calling thread, since run() is invoked directly
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only Video rows ask FileUtils for a thumbnail, passing the entry's id cast
                    // to int; other categories only read the dimension.
                    if (category == FileCategory.Video) {
                        context.getResources().getDimensionPixelSize(R.dimen.dp_60);
                        FileUtils.getVideoThumbnail(context, (int) videos.get(position).getId());
                    } else {
                        context.getResources().getDimensionPixelSize(R.dimen.dp_60);
                    }
                } catch (Exception e) {
                }
            }
        }).run();
        // Attached before setChecked so a recycled checkbox cannot fire the previous row's
        // listener and write into that row's position.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked[position] = isChecked;

                if (isChecked) {
                    selectedFiles[position] = videos.get(position).getFile();
                } else {
                    selectedFiles[position] = null;
                }
                selectedCount = countChecked();
                // Reports true while at least one row is checked; listener must not be null.
                listener.onSelectionChanged(selectedCount > 0);
            }
        });

        // May fire the listener just attached, which writes the same value back and reports the
        // current selection.
        viewHolder.checkBox.setChecked(checked[position]);
        // Keeps selectedFiles in step with checked[] each time the row is bound.
        if (checked[position]) {
            selectedFiles[position] = videos.get(position).getFile();
        } else {
            selectedFiles[position] = null;
        }

        return view;
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    private static class ViewHolder {
        TextView nameView, sizeView;
        ImageView iconView;
        CheckBox checkBox;
    }
}
