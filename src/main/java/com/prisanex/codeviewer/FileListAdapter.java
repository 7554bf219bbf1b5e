/*
 * Binds FileItem entries to recycled two-line rows, coloring the name with navigationState color 0
 * and the detail line with color 4.
 */
package com.prisanex.codeviewer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class FileListAdapter extends ArrayAdapter {
    private final CodeViewerActivity activity;

    FileListAdapter(CodeViewerActivity activity, List list) {
        super(activity, R.layout.ab, list);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no view to recycle.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.ab, null);
        }
        TextView name = convertView.findViewById(R.id.ab);
        TextView info = convertView.findViewById(R.id.ac);
        name.setTextColor(activity.navigationState.colors[0]);
        info.setTextColor(activity.navigationState.colors[4]);
        FileItem item = (FileItem) getItem(position);
        if (item != null) {
            name.setText(item.name);
            // Sizes use integer division with strict thresholds, so 1,500,000 shows "1 Mb", 2048
            // shows "2 Kb", exactly 1024 shows "1024 bytes", and 0 or 1 take "byte".
            if (item.directory) {
                info.setText("Folder");
            } else if (item.size > 1048576L) {
                info.setText((item.size / 1048576L) + " Mb");
            } else if (item.size > 1024L) {
                info.setText((item.size / 1024L) + " Kb");
            } else {
                info.setText(item.size + " " + ((item.size > 1L) ? "bytes" : "byte"));
            }
        }
        return convertView;
    }
}
