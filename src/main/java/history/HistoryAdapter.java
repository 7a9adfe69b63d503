/*
 * Adapts a list of HistoryItem to rows of the app-list layout, built from each item's icon bytes,
 * name, package, delete date and checked flag. The list is held rather than copied, so the screen
 * changes it and then notifies. setSelectionMode does that notify itself, so every visible row
 * rebinds with the new check box visibility.
 */
package history;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.SyriTor.Uninstaller.R;

import java.util.ArrayList;

/**
 * Shows the screen's own list of history items, so removals from that list show at the next
 * notify. The check boxes are shown only in selection mode.
 */
public class HistoryAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HistoryItem> items;
    private boolean selectionMode;

    public HistoryAdapter(Context context, ArrayList<HistoryItem> items) {
        this.context = context;
        this.items = items;
    }

    public int getItemCount() {
        return items.size();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HistoryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The History table id stands as the row id.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every field below is set again and nothing from
        // its earlier item shows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_app, parent, false);
        }
        HistoryItem item = items.get(position);
        // The stored icon bytes are decoded afresh on every bind, from offset 0 over their full
        // length.
        byte[] icon = item.getIcon();
        ((ImageView) convertView.findViewById(R.id.list_app_image)).setImageBitmap(
                BitmapFactory.decodeByteArray(icon, 0, icon.length));
        ((TextView) convertView.findViewById(R.id.list_app_name)).setText(item.getAppName());
        ((TextView) convertView.findViewById(R.id.list_app_package_name)).setText(item.getPackageName());
        ((TextView) convertView.findViewById(R.id.list_app_date)).setText(item.getDeleteDate());
        CheckBox checkBox = convertView.findViewById(R.id.list_app_check);
        // GONE rather than INVISIBLE, so outside selection mode the box takes no room in the row.
        checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // Set even while hidden, so a recycled view never keeps another item's checked state.
        checkBox.setChecked(item.isChecked());
        return convertView;
    }
}
