/*
 * Binds a list of FileInfo entries to rows of a file list, one inflated row layout per entry. The
 * constructor keeps the list and a regular-expression mask; getView reuses recycled rows through a
 * ViewHolder stored as the view tag, then fills name, size, time and icon from the entry at that
 * position. Name colour reflects readability and whether the name matches the mask.
 */
package cz.calnora;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.calnora.eet.babisjevul.R;

import java.util.List;

public class ArrayAdapterFiles extends ArrayAdapter<FileInfo> {
    /**
     * Regular expression tested with String.matches, so it must match the whole entry name, not
     * just part of it.
     */
    private String mask;
    private LayoutInflater inflater;
    private final List<FileInfo> list;

    ArrayAdapterFiles(Context context, List<FileInfo> list, String mask) {
        super(context.getApplicationContext(), R.layout.layout_fileline, list);
        this.list = list;
        this.mask = mask;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row, not on every
     * scroll.
     */
    class ViewHolder {
        ImageView imageviewIcon;
        TextView textviewName;
        TextView textviewSize;
        TextView textviewTime;
    }

    public View getView(int position, View convertview, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when the list has no recycled view to offer; otherwise the
        // cached holder is taken from the tag.
        if (convertview == null) {
            convertview = inflater.inflate(R.layout.layout_fileline, null, true);
            viewHolder = new ViewHolder();
            viewHolder.imageviewIcon = (ImageView) convertview.findViewById(R.id.imageView_icon);
            viewHolder.textviewName = (TextView) convertview.findViewById(R.id.textView_filename);
            viewHolder.textviewSize = (TextView) convertview.findViewById(R.id.textView_filesize);
            viewHolder.textviewTime = (TextView) convertview.findViewById(R.id.textView_filetime);
            convertview.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertview.getTag();
        }
        FileInfo dataProvider = list.get(position);
        // Readability wins over the mask: an unreadable entry is grey even if it matches. A
        // readable "a.xml" with mask ".*\\.xml" is light blue, and any other readable name is
        // white.
        int color = !dataProvider.isReadable ? 0xFF808080 : dataProvider.name.matches(mask) ? 0xFF90CAF9 : 0xFFFFFFFF;
        viewHolder.textviewName.setTextColor(color);
        viewHolder.textviewName.setText(dataProvider.name);
        viewHolder.textviewSize.setText(dataProvider.isDirectory ? "" : dataProvider.sizeAsString);
        // INVISIBLE rather than GONE keeps the icon's space, so names line up whether or not an
        // icon is shown.
        int v = (dataProvider.isDirectory || dataProvider.isBack) ? View.VISIBLE : View.INVISIBLE;
        viewHolder.imageviewIcon.setVisibility(v);

        // isBack is tested first, so a back entry that is also flagged as a directory shows the
        // arrow, not the folder.
        if (dataProvider.isBack) {
            viewHolder.imageviewIcon.setImageResource(R.drawable.ic_arrow_back_white_36dp);
        } else if (dataProvider.isDirectory) {
            viewHolder.imageviewIcon.setImageResource(R.drawable.ic_folder_white_36dp);
        }

        // Directories show neither size nor time, only their name.
        viewHolder.textviewTime.setText(dataProvider.isDirectory ? "" : dataProvider.timeAsString);

        return (convertview);
    }
}
