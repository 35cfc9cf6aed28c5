/*
 * Lists all favourites in a full-width list below the header. Each resume reattaches the adapter,
 * and server updates redraw the list. gotoDefinePage stores the chosen index in the shared data,
 * where FavouriteDefineActivity reads it, and then switches to that page.
 */
package au.com.norraren.airtouch4.activity;

import android.widget.ImageView;
import android.widget.ListView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.adapter.FavouriteItemAdapter;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;

public class FavouritesActivity extends AirTouchActivityBase {
    private FavouriteItemAdapter favouriteItemAdapter;

    @Override
    protected void initSubClass(int aWidth, int aHeight, int aMenuHeight) {
        ImageView aImageView = findViewById(R.id.IDMenuFav);
        aImageView.setImageResource(R.drawable.menu_fav_s);

        // For width 750 the list starts at 200 px and reaches down to the top of the menu.
        int aTop = aWidth * 20 / 75;
        setItemPosition(R.id.IDFavouriteList, 0, aTop, aWidth, aHeight - aMenuHeight - aTop);

        favouriteItemAdapter = new FavouriteItemAdapter(this, aWidth);
    }

    @Override
    protected void onSubResume() {

        ((ListView)findViewById(R.id.IDFavouriteList)).setAdapter(favouriteItemAdapter);
        ((ListView)findViewById(R.id.IDFavouriteList)).setDivider(null);
    }

    public void gotoDefinePage(int aIndex){
        // The index must be stored before switching, because the define page reads it in
        // onSubResume.
        AirTouchData.instance().setIntParameter(aIndex);
        ActivityManageTool.switchActivity(this, FavouriteDefineActivity.class);
    }

    @Override
    protected void doServerStateMessage() {
        if(favouriteItemAdapter != null)
            favouriteItemAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_favourites;
    }

}
