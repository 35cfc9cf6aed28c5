package au.com.norraren.airtouch4.tools;

import android.widget.ArrayAdapter;

import au.com.norraren.airtouch4.activity.AirTouchActivityBase;
import au.com.norraren.airtouch4.data.AirTouchData;

/**
 * Check Tools for List during AC&Group list
 */
public class GroupListCheckTool
{
	/** For check a/c and groups */
	private InfoCheckTool[] groupCheckTool = null;
	private AirTouchActivityBase ownerActivity = null;
	private int zoneListId;
	private boolean acInList;
	
	public GroupListCheckTool(AirTouchActivityBase owner, int zoneListId, boolean acInList)
	{
		ownerActivity = owner;
		this.zoneListId = zoneListId;
		this.acInList = acInList;
	}
	
	/**
	 * Refresh List View
	 */
	public void onCheckData(ArrayAdapter adapterListView)
	{
		adapterListView.notifyDataSetChanged();
	}

	/**
	 * Get List Position of a Group (A/C rows included)
	 * @param listPos Group Position
	 * @return Pos including A/C rows, -1 if out of range (unchanged if one duct system)
	 */
	private static int getViewItemIndex(int listPos)
	{
		AirTouchData model = AirTouchData.instance();
		if (model.getACCount() < 0 || model.isOneDuctSys()) return listPos;
		
	    // Get Real Group Pos
        int startGroupPos = 0;
        for (int i = 0; i < model.getACCount(); i++)
        {
            int count = model.getACData(i).getGroupCount();
			startGroupPos += count;
            if (listPos < startGroupPos)
            	return listPos + 1 + i;
        }
        
		// The position is past the last group of every A/C.
		return -1;
	}
}
