/*
 * Lists groups through SysNamingAdapter, which GroupListCheckTool refreshes on resume and on each
 * server message. A group can be named in two ways: onSelectGroupName opens an overlay of preset
 * names, and onRenameGroupName opens a free-text dialog limited to 8 characters. Both lead to
 * onSetGroupName, which sends the name for curGroupIndex through CommTool. curGroupIndex is -1
 * when no group is being named, and back closes the overlay while it is 0 or more.
 */
package au.com.norraren.airtouch4.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.ListView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.adapter.StringListAdapter;
import au.com.norraren.airtouch4.adapter.SysNamingAdapter;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.GroupData;
import au.com.norraren.airtouch4.tools.CommTool;
import au.com.norraren.airtouch4.tools.DialogTool;
import au.com.norraren.airtouch4.tools.GroupListCheckTool;

public class SysNamingActivity extends SysActivityBase {
    protected GroupListCheckTool groupListCheck;
    protected SysNamingAdapter listAdapter;
    protected StringListAdapter nameSelectAdapter;
    /**
     * -1 means no group is being named. onSubResume, the close button, back and onSetGroupName all
     * reset it.
     */
    protected int curGroupIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check tool is bound to the list view here; it gets the adapter later, on each
        // onCheckData call.
        groupListCheck = new GroupListCheckTool(this, R.id.IDZonesList, false);
    }

    @Override
    protected void onSubResume() {
        // Resume hides any open name overlay and clears the pending group before refreshing the
        // list.
        curGroupIndex = -1;
        findViewById(R.id.IDZoneNameSelect).setVisibility(View.GONE);
        groupListCheck.onCheckData(listAdapter);
    }

    @Override
    protected void doServerStateMessage() {
        groupListCheck.onCheckData(listAdapter);
    }


    @Override
    protected int getContentViewId() {
        return R.layout.activity_sys_naming;
    }

    @Override
    protected void initSubClass(int width, int height, int headerHeight) {
        super.initSubClass(width, height, headerHeight);
        // The list starts below the tabs at 23/75 of the width; with width 750, height 1334 and
        // header 100 it is at 230 and is 1004 tall.
        int listHeight = height - headerHeight - width * 23 / 75;
        setItemPosition(R.id.IDZonesList, 0, width * 23 / 75, width, listHeight);
        setItemPosition(R.id.IDZoneNameSelect, 0, 0, width, height);
        int titleHeight = 15 * width / 75;
        int closeSize = 13 * width / 75;
        int margin = 5 * width / 75;
        setItemPosition(R.id.IDZoneSelectTitle, margin, 10 * width / 75, 65 * width / 75, titleHeight);
        setItemPosition(R.id.IDZoneSelectClose, 57 * width / 75, 10 * width / 75, closeSize, closeSize);
        setItemPosition(R.id.IDZoneSelectList, margin, width * 25 / 75, 65 * width / 75, height - 30 * width / 75);
        setTextSize(R.id.IDZoneSelectTitle, 6 * width / 75);

        createNameList(width);
        findViewById(R.id.IDZoneSelectClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.IDZoneNameSelect).setVisibility(View.GONE);
                curGroupIndex = -1;
            }
        });

        // The adapter is set on the list and the divider removed only the first time, when the
        // adapter is created.
        if (null == listAdapter) {
            listAdapter = new SysNamingAdapter(this, width);
            ((ListView) (findViewById(R.id.IDZonesList))).setAdapter(listAdapter);
            ((ListView) (findViewById(R.id.IDZonesList))).setDivider(null);
        }
        // Highlights this page's tab in the shared strip.
        findViewById(R.id.IDSysMenuNaming).setAlpha(1.0f);
    }

    public void onSelectGroupName(int groupIndex) {
        curGroupIndex = groupIndex;
        findViewById(R.id.IDZoneNameSelect).setVisibility(View.VISIBLE);

        // The overlay uses the cool color unless the current AC reports heat mode; it also stays
        // cool when there is no AC data.
        int color = getResources().getColor(R.color.bgCool);
        if (null != AirTouchData.instance().getCurACData()) {
            if (AirTouchData.instance().getCurACData().isHeatMode()) {
                color = getResources().getColor(R.color.bgHeat);
            }
        }
        findViewById(R.id.IDZoneSelectTitle).setBackgroundColor(color);
        findViewById(R.id.IDZoneSelectList).setBackgroundColor(color);
    }

    public void onRenameGroupName(int groupIndex) {
        curGroupIndex = groupIndex;
        GroupData gpData = AirTouchData.instance().getGroupData(groupIndex);
        // Empty text is the starting value when no data exists for the group.
        String oldName = "";
        if (null != gpData)
            oldName = gpData.getName();


        // The activity is passed as the reference object and cast back in the callback.
        // LengthFilter(8) limits typed names to 8 characters.
        DialogTool.showEditDialog(this, new DialogTool.OnEditDoneListener() {
            @Override
            public void onEditDone(String newText, Object refObj) {
                ((SysNamingActivity) refObj).onSetGroupName(newText);
            }
        }, this, getResources().getString(R.string.set_name),
                oldName, false, new InputFilter[]{new InputFilter.LengthFilter(8)});
    }

    @Override
    public void onBackPressed() {
        // Back leaves the page only when no group is being named; otherwise it closes the overlay
        // and clears the index.
        if (curGroupIndex < 0)
            super.onBackPressed();
        else {
            findViewById(R.id.IDZoneNameSelect).setVisibility(View.GONE);
            curGroupIndex = -1;
        }

    }

    public void onSetGroupName(String newGroupName) {

        // The overlay is hidden whichever path called, including the dialog path, where it is
        // already hidden.
        findViewById(R.id.IDZoneNameSelect).setVisibility(View.GONE);
        CommTool.instance().setGroupName(curGroupIndex, newGroupName);
        curGroupIndex = -1;
    }


    private void createNameList(int width) {
        if (null == nameSelectAdapter) {
            nameSelectAdapter = new StringListAdapter(this);
        }
        ListView list = findViewById(R.id.IDZoneSelectList);

        // Preset names come from one string resource split on commas, so a preset name cannot
        // contain a comma.
        String nameStr[] = getString(R.string.group_name_list).split(",");

        int listWidth = 65 * width / 75;
        int itemHeight = 10 * width / 75;
        int padding = 2 * width / 75;
        int textSize = 4 * width / 75;
        nameSelectAdapter.setData(nameStr);
        nameSelectAdapter.initItem(listWidth, itemHeight, padding, textSize, getResources().getColor(R.color.whiteText), new StringListAdapter.OnItemClick() {

            @Override
            public void onClick(int index, String newString) {
                // The row index is ignored; only the chosen text is sent, for the group in
                // curGroupIndex.
                onSetGroupName(newString);
            }

        });
        list.setAdapter(nameSelectAdapter);
    }

}
