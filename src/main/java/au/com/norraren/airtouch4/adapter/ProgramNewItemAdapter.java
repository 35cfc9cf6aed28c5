/*
 * Lists the programs held by AirTouchData by name, each with a settings button, plus a final add
 * row while there are fewer than eight. Every row, including the add row, reports its position to
 * ProgramNewActivity.onSelectProgram when its name or button is tapped.
 */
package au.com.norraren.airtouch4.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.activity.ProgramNewActivity;
import au.com.norraren.airtouch4.data.AirTouchData;

public class ProgramNewItemAdapter extends BaseAdapter {
    private ProgramNewActivity activity;

    private int width;
    private int height;

    public ProgramNewItemAdapter(ProgramNewActivity activity, int width) {
        this.activity = activity;

        this.width = width;
        this.height = width * 14 / 75;
    }

    @Override
    public int getCount() {
        // Extra "Add New Program" row while fewer than 8 programs exist
        int count = AirTouchData.instance().getProgramCount();
        // With 3 programs there are 4 rows and position 3 is the add row. At 8 or more programs no
        // add row is shown.
        return count < 8 ? count + 1 : count;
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
        int programCount = AirTouchData.instance().getProgramCount();
        ViewHolder viewHolder = null;
        // Sizes, text styling and listeners are set once when the row is inflated, and the holder
        // is stored as the tag. Recycled rows reuse them.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_program_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.IDItemName);
            viewHolder.setBtn = convertView.findViewById(R.id.IDSettingBtn);
            viewHolder.name.setOnClickListener(viewHolder);
            viewHolder.setBtn.setOnClickListener(viewHolder);

            // The name takes 60/75 of the width and the button the remaining 15/75, which at width
            // 750 is 600 px and 150 px.
            setItemPosition(viewHolder.name, 0, width * 60 / 75);
            setItemPosition(viewHolder.setBtn, width * 60 / 75, width * 15 / 75);

            viewHolder.name.setPadding(width * 2 / 75, 0, 0, 0);
            viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 4 / 75);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The holder doubles as the click listener, so updating index on every bind makes a
        // recycled row report its new position.
        viewHolder.index = position;
        // For the add row, index equals the program count, and its settings button is removed from
        // the layout.
        if (position < programCount) {
            viewHolder.name.setText(AirTouchData.instance().getProgramNewData(position).getName());
            viewHolder.setBtn.setVisibility(View.VISIBLE);
        } else {
            viewHolder.name.setText("Add New Program");
            viewHolder.setBtn.setVisibility(View.GONE);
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

    class ViewHolder implements View.OnClickListener {
        int index;
        TextView name;
        ImageView setBtn;

        @Override
        public void onClick(View v) {
            activity.onSelectProgram(index);
        }
    }
}
