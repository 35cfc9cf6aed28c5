/*
 * Lists every group, then, when any AC exists, a thin white separator row followed by one row per
 * AC. Each group or AC row shows its name, its program number or a none label, and a settings
 * button. Row positions past the separator are converted to AC indexes before listeners are built.
 * ProgramOldActivity therefore receives a group or AC index together with a flag saying which. One
 * inflated layout serves all row kinds, so each path resets the layout, visibility and background
 * it may have changed on a recycled row.
 */
package au.com.norraren.airtouch4.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.activity.ProgramOldActivity;
import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.GroupData;

public class ProgramOldItemAdapter extends BaseAdapter {
    private ProgramOldActivity activity;

    private int width;
    private int height;

    public ProgramOldItemAdapter(ProgramOldActivity activity, int width) {
        this.activity = activity;

        this.width = width;
        this.height = width * 14 / 75;
    }

    @Override
    public int getCount() {
        // Groups, then a separator row and the ACs if there are any
        int groupCount = AirTouchData.instance().getGroupCount();
        int acCount = AirTouchData.instance().getACCount();
        // With 3 groups and 2 ACs this gives 6 rows: groups at 0 to 2, the separator at 3, and ACs
        // at 4 and 5. With no ACs there is no separator, so position never equals the group count.
        return groupCount + (acCount > 0 ? acCount + 1 : acCount);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int groupCount = AirTouchData.instance().getGroupCount();

        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_program_item, parent, false);
        }

        TextView txtItemName = convertView.findViewById(R.id.IDItemName);
        TextView txtProgramName = convertView.findViewById(R.id.IDProgramName);
        ImageView imgItemOn = convertView.findViewById(R.id.IDSettingBtn);

        String name = "";
        int programNumber = 0;

        if (position == groupCount) {
            // Separator line between groups and ACs
            txtProgramName.setVisibility(View.GONE);
            imgItemOn.setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) txtItemName.getLayoutParams();
            layoutParams.width = width * 69 / 75;
            // The line is 4/750 of the width high, 4 px at width 750, and spans 69/75 of the width
            // from a 3/75 indent.
            layoutParams.height = width * 4 / 750;
            layoutParams.leftMargin = width * 3 / 75;
            layoutParams.topMargin = 0;
            txtItemName.setLayoutParams(layoutParams);
            txtItemName.setBackgroundColor(Color.WHITE);
        } else {
            txtProgramName.setVisibility(View.VISIBLE);

            // Restores normal cell geometry and a transparent background in case this view was
            // last used as the separator.
            setItemPosition(txtItemName, 0, width * 30 / 75);
            setItemPosition(txtProgramName, width * 30 / 75, width * 30 / 75);
            setItemPosition(imgItemOn, width * 60 / 75, width * 15 / 75);

            txtItemName.setPadding(width * 2 / 75, 0, 0, 0);
            txtItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 4 / 75);
            txtItemName.setBackgroundColor(Color.TRANSPARENT);

            txtProgramName.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 4 / 75);

            boolean isGroup = true;
            if (position < groupCount) {
                // Groups are drawn in normal weight and ACs in bold. The weight is set on every
                // bind because views are recycled.
                txtItemName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                GroupData groupData = AirTouchData.instance().getGroupData(position);
                name = groupData.getName();
                programNumber = groupData.getProgramNumber();
                isGroup = true;
            } else {
                // Subtracting one more skips the separator: position 4 with 3 groups gives AC 0.
                // position is then replaced so the listeners receive the AC index.
                int index = position - groupCount - 1;
                txtItemName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                ACData acData = AirTouchData.instance().getACData(index);
                name = acData.getName();
                programNumber = acData.getProgramNumber();
                isGroup = false;
                position = index;
            }
            txtItemName.setText(name);
            txtItemName.setOnClickListener(new onProgramSelectClickListener(position, isGroup, name));
            txtProgramName.setOnClickListener(new onProgramSelectClickListener(position, isGroup, name));

            // Below 1, the button is hidden and the none string is shown. Otherwise the button
            // opens the setting page for that number, and the label is the program string followed
            // by the number.
            if (programNumber < 1) {
                imgItemOn.setVisibility(View.GONE);
                txtProgramName.setText(activity.getResources().getString(R.string.no_u));
            } else {
                imgItemOn.setOnClickListener(new onProgramSetClickListener(programNumber));
                imgItemOn.setVisibility(View.VISIBLE);
                txtProgramName.setText(activity.getResources().getString(R.string.program_u) + programNumber);

            }
        }
        return convertView;
    }


    private void setItemPosition(View view, int left, int width) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.leftMargin = left;
        layoutParams.topMargin = 0;
        view.setLayoutParams(layoutParams);
    }

    private class onProgramSetClickListener implements View.OnClickListener {
        int programNumber;

        onProgramSetClickListener(int programNumber) {
            this.programNumber = programNumber;
        }

        @Override
        public void onClick(View v) {
            activity.gotoSettingPage(programNumber);
        }
    }

    private class onProgramSelectClickListener implements View.OnClickListener {
        int index;
        boolean isGroup;
        String name;

        onProgramSelectClickListener(int index, boolean isGroup, String name) {
            this.name = name;
            this.index = index;
            this.isGroup = isGroup;
        }

        @Override
        public void onClick(View v) {
            // The index is within the group list or the AC list, according to isGroup.
            activity.showSelectPage(index, isGroup, name);
        }
    }
}
