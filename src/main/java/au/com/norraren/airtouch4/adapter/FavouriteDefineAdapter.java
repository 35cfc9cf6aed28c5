/*
 * Lists the visible groups for editing one favourite, with an on/off image per group; the
 * favourite is the one chosen by AirTouchData's integer parameter. getCount excludes hidden
 * groups, so getView walks the group list to turn a visible row position back into a real group
 * index. That index is what the click listener sends. Tapping the image sends the opposite of the
 * group's current state through CommTool, and the row is only redrawn when getView runs again.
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
import au.com.norraren.airtouch4.activity.FavouriteDefineActivity;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.FavouriteData;
import au.com.norraren.airtouch4.data.GroupData;
import au.com.norraren.airtouch4.tools.CommTool;

public class FavouriteDefineAdapter extends BaseAdapter {
    private FavouriteDefineActivity activity;

    private int width;
    private int height;

    public FavouriteDefineAdapter(FavouriteDefineActivity activity, int width) {
        this.activity = activity;

        this.width = width;
        // Row height, 14/75 of the width; setItemPosition applies it to every cell.
        this.height = width * 14 / 75;
    }

    @Override
    public int getCount() {
        return AirTouchData.instance().getGroupCount() - AirTouchData.instance().getHiddenGroupCount();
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
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_favourite_define, parent, false);
        }

        TextView txtGroupName = convertView.findViewById(R.id.IDGroupName);
        ImageView imgItemOn = convertView.findViewById(R.id.IDFavOnOffBtn);


        // The name cell starts 5/75 in and is 45/75 wide, and the image starts at 45/75 and is
        // 20/75 wide, so at width 750 they sit at 50 px and 450 px.
        setItemPosition(txtGroupName, width * 5 / 75, width * 45 / 75);
        setItemPosition(imgItemOn, width * 45 / 75, width * 20 / 75);

        txtGroupName.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 6 / 75);
        FavouriteData favouriteData = AirTouchData.instance().getFavouriteData(AirTouchData.instance().getIntParameter());

        // Map the visible row position to the group index, skipping hidden groups
        int groupIndex = 0;
        GroupData groupData = null;
        // Trace with group 1 hidden and position 1: at i=0 group 0 is visible and groupIndex steps
        // to 1. At i=1 the inner loop skips group 1 to reach group 2, which is visible, and the
        // loop breaks with groupIndex 2. If the group list runs out, groupData ends null and the
        // row is not filled.
        for (int i = 0; i <= position; i++) {
            groupData = AirTouchData.instance().getGroupData(groupIndex);
            while (groupData != null && groupData.isHidden()) {
                groupIndex++;
                groupData = AirTouchData.instance().getGroupData(groupIndex);
            }
            if (position != i) {
                groupIndex++;
            } else {
                break;
            }
        }

        if (favouriteData != null && groupData != null) {
            txtGroupName.setText(groupData.getName());
            if (favouriteData.isGroupOn(groupIndex)) {
                imgItemOn.setImageResource(R.drawable.fav_btn_on);
                txtGroupName.setAlpha(1.0f);
                imgItemOn.setAlpha(1.0f);
            } else {
                imgItemOn.setImageResource(R.drawable.fav_btn_off);
                // Off groups are dimmed to 60% opacity. Both branches set alpha so that a recycled
                // row never keeps the other state's value.
                txtGroupName.setAlpha(0.6f);
                imgItemOn.setAlpha(0.6f);
            }

            imgItemOn.setOnClickListener(new onFavouriteOnOffListener(groupIndex));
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


    private class onFavouriteOnOffListener implements View.OnClickListener {
        int groupIndex;

        onFavouriteOnOffListener(int groupIndex) {
            this.groupIndex = groupIndex;
        }

        @Override
        public void onClick(View v) {
            // Re-reads the favourite at click time rather than at bind time, so the toggle is
            // based on the latest known state.
            int favIndex = AirTouchData.instance().getIntParameter();
            FavouriteData favouriteData = AirTouchData.instance().getFavouriteData(favIndex);
            boolean isGroupOn = favouriteData.isGroupOn(groupIndex);
            CommTool.instance().setFavouriteGroup(favIndex, groupIndex, !isGroupOn);
        }
    }
}
