/*
 * Shows a fixed list of four favourites, where the row position is the favourite index passed to
 * AirTouchData. Each row has a name, an on/off image and a define button that hands the index to
 * FavouritesActivity.gotoDefinePage. The on/off image asks CommTool to turn the favourite on. It
 * does nothing when the favourite reports all off, a state the row shows with a separate image.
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
import au.com.norraren.airtouch4.activity.FavouritesActivity;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.FavouriteData;
import au.com.norraren.airtouch4.tools.CommTool;

public class FavouriteItemAdapter extends BaseAdapter {
    private FavouritesActivity activity;

    private int width;
    private int height;

    public FavouriteItemAdapter(FavouritesActivity activity, int width) {
        this.activity = activity;

        this.width = width;
        this.height = width * 14 / 75;
    }

    @Override
    public int getCount() {
        // Always four rows; positions 0 to 3 map directly to favourite indexes.
        return 4;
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
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_favourite_item, parent, false);
        }

        TextView txtItemName = convertView.findViewById(R.id.IDItemName);
        ImageView imgItemOn = convertView.findViewById(R.id.IDFavOnOffBtn);
        ImageView imgFavDefine = convertView.findViewById(R.id.IDFavDefineBtn);


        // The cells span 35, 20 and 20 seventy-fifths of the width, filling it. At width 750 that
        // is 350, 200 and 200 px, each 140 px high.
        setItemPosition(txtItemName, 0, width * 35 / 75);
        setItemPosition(imgItemOn, width * 35 / 75, width * 20 / 75);
        setItemPosition(imgFavDefine, width * 55 / 75, width * 20 / 75);
        txtItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 6 / 75);
        txtItemName.setPadding(width * 2 / 75, 0 ,0 ,0);

        FavouriteData favouriteData = AirTouchData.instance().getFavouriteData(position);
        // Text and listeners are attached only when data exists for the index.
        if (favouriteData != null) {
            txtItemName.setText(favouriteData.getName());

            if (favouriteData.isAllOff()) {
                imgItemOn.setImageResource(R.drawable.fav_btn_na);
            } else {
                imgItemOn.setImageResource(favouriteData.isFavOn() ? R.drawable.fav_btn_on : R.drawable.fav_btn_off);
            }

            imgItemOn.setOnClickListener(new onFavouriteOnOffListener(position));
            imgFavDefine.setOnClickListener(new onFavouriteDefineListener(position));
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
        int index;

        onFavouriteOnOffListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            FavouriteData favouriteData = AirTouchData.instance().getFavouriteData(index);
            // Matches the row display: a favourite that is all off shows the unavailable image,
            // and clicking it sends nothing.
            if (favouriteData != null && !favouriteData.isAllOff()) {
                CommTool.instance().setFavouriteOn(index);
            }
        }
    }

    private class onFavouriteDefineListener implements View.OnClickListener {
        int index;

        onFavouriteDefineListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            activity.gotoDefinePage(index);
        }
    }
}
