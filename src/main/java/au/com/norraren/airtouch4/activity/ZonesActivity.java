/*
 * Shows the list of zones. initSubClass positions the list and creates its ZoneListAdapter once,
 * and onSubResume lazily creates a GroupListCheckTool and refreshes the list. On each server-state
 * message, a changed background mode triggers a full redraw; otherwise the group check tool
 * compares the data against the adapter. The favourite badge is shown or hidden to match the
 * current favourite.
 */
package au.com.norraren.airtouch4.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.adapter.ZoneListAdapter;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.FavouriteData;
import au.com.norraren.airtouch4.tools.GroupListCheckTool;

public class ZonesActivity extends AirTouchActivityBase {

	protected ZoneListAdapter listAdapter;
	protected GroupListCheckTool groupListCheck;

	@Override
	protected void onSubResume() {
		// The check tool is built on the first resume and reused afterwards.
		if(groupListCheck == null) {
			groupListCheck = new GroupListCheckTool(this, R.id.IDZonesList, true);
		}
		if(listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}

		doServerStateMessage();
	}

	@Override
	protected void doServerStateMessage() {
		boolean isNotified = false;
		if(listAdapter != null) {
			// A new background mode needs a new image and a full list refresh, which makes the
			// finer check unnecessary on that pass.
			if(!AirTouchData.instance().getCurBGMode().equals(curBgMode)) {
				setBgImage();
				isNotified = true;
				listAdapter.notifyDataSetChanged();
			}

			if(!isNotified) {
				groupListCheck.onCheckData(listAdapter);
			}
		}

		FavouriteData favInfo = AirTouchData.instance().getCurFavourite();
		// With no current favourite, the badge is hidden; otherwise it shows the favourite's name.
		if(favInfo == null) {
			findViewById(R.id.IDSignFav).setVisibility(View.GONE);
		} else {
			findViewById(R.id.IDSignFav).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.IDSignFavTxt)).setText(favInfo.getName());
		}
	}

	@Override
	protected void initSubClass(int w, int h, int bottomMargin) {
		int topMargin = w * 14 / 75;

		setItemPosition(R.id.IDZonesList, 0, topMargin, w, h - topMargin - bottomMargin);
		// The adapter is created only once, so later layout passes only reposition the list.
		if(listAdapter == null) {
			listAdapter = new ZoneListAdapter(this, w);
			((ListView) findViewById(R.id.IDZonesList)).setAdapter(listAdapter);
			((ListView) findViewById(R.id.IDZonesList)).setDivider(null);
		}
		((ImageView) findViewById(R.id.IDMenuZones)).setImageResource(R.drawable.menu_zones_s);

		// For w = 750, the icon is 30 pixels square and the badge text size is 20.
		int size = w * 3 / 75;
		setItemPosition(R.id.IDSignFav, w * 37 / 75, w  * 10 / 75, w * 36 / 75, size);
		setItemPosition(R.id.IDSignFavImg, 0, 0, size, size);
		setTextSize(R.id.IDSignFavTxt,  w * 2 / 75);
	}

	@Override
	protected int getContentViewId() {
		return R.layout.activity_zones;
	}
}
