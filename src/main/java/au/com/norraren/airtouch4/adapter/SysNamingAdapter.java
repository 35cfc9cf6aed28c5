/*
 * Lists every group from the AirTouchData singleton, one row each. A row shows a number label, the
 * group name, a select button and a rename button. Sizes are computed once from the width in
 * 75ths, and the four columns (22, 25, 9 and 19) add up to the full width. Button taps pass the
 * group index back to the activity, which decides what selecting or renaming means.
 */
package au.com.norraren.airtouch4.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.activity.SysNamingActivity;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.GroupData;

public class SysNamingAdapter extends ArrayAdapter {

    /**
     * Inside getView this field is hidden by the ViewGroup parameter of the same name; only the
     * click listener reaches the activity through it.
     */
    private SysNamingActivity parent;
    private int width;
    private int height;
    private int nameSize;

    public SysNamingAdapter(SysNamingActivity parent, int width) {
        super(parent, 0);
        this.parent = parent;
        this.width = width;
        // With width 750, each row is 130 px tall and the text is 40 px.
        height = this.width * 13 / 75;
        nameSize = this.width * 4 / 75;
    }

    @Override
    public int getCount() {
        return AirTouchData.instance().getGroupCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_naming, parent, false);
        }

        TextView txtNumber = convertView.findViewById(R.id.IDZoneNumber);
        TextView txtName = convertView.findViewById(R.id.IDZoneName);
        View btnSelect = convertView.findViewById(R.id.IDZoneSelect);
        View btnName = convertView.findViewById(R.id.IDZoneRename);

        GroupData data = AirTouchData.instance().getGroupData(position);

        // Rows whose group data is null are left as inflated or recycled, without sizing, text or
        // new listeners.
        if(data != null) {
            setItemPosition(txtNumber, 0, width * 22 / 75, height);
            setItemPosition(txtName, width * 22 / 75, width * 25 / 75, height);
            setItemPosition(btnSelect, width * 47 / 75, width * 9 / 75, height);
            setItemPosition(btnName, width * 56 / 75, width * 19 / 75, height);

            // Labels are 1-based, so position 0 shows the group string followed by 1.
            setViewText(txtNumber, getContext().getString(R.string.group) + " " + (position + 1));
            setViewText(txtName, data.getName());

            btnSelect.setOnClickListener(new ZoneNamingClickListener(position, true));
            btnName.setOnClickListener(new ZoneNamingClickListener(position, false));
        }

        return convertView;
    }

    private void setViewText(TextView text, String name)
    {
        text.setText(name);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
    }

    /**
     * Children share one row line, so the top margin is forced to 0. The cast needs
     * MarginLayoutParams from the parent layout.
     */
    private void setItemPosition(View convertView, int left, int size_w, int size_h)
    {
        ViewGroup.MarginLayoutParams params;

        params = (ViewGroup.MarginLayoutParams) convertView.getLayoutParams();
        params.width = size_w;
        params.height = size_h;
        params.leftMargin = left;
        params.topMargin = 0;

        convertView.setLayoutParams(params);
    }

    private class ZoneNamingClickListener implements View.OnClickListener {
        int groupIndex;
        /**
         * True routes the tap to group selection, and false routes it to renaming.
         */
        boolean select;

        ZoneNamingClickListener(int groupIndex, boolean select) {
            this.select = select;
            this.groupIndex = groupIndex;
        }

        @Override
        public void onClick(View view) {
            // Negative indices are ignored; getView never passes one, since positions start at 0.
            if(groupIndex >= 0) {
                if(select) {
                    parent.onSelectGroupName(groupIndex);
                }
                else {
                    parent.onRenameGroupName(groupIndex);
                }
            }
        }
    }
}
