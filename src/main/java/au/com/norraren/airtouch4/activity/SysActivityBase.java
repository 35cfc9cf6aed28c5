/*
 * Builds the shared layout of the system pages: a top strip with three tabs that open the system,
 * naming and service activities. The setting button and back both go to the last base activity
 * through ActivityManageTool, or to ACInfoActivity when that call returns false. Subclasses call
 * this layout first, then highlight their own tab and lay out their page.
 */
package au.com.norraren.airtouch4.activity;

import android.view.View;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.tools.ActivityManageTool;

public abstract class SysActivityBase extends AirTouchActivityBase {


    @Override
    protected void initSubClass(int width, int height, int headerHeight) {
        // For example, width 750 gives menuSize 130, the square at the right of the top strip and
        // the top of the tab row.
        int menuSize = 13 * width / 75;

        setItemPosition(R.id.IDSystemBG1, 62 * width / 75, 0, menuSize, menuSize);
        setItemPosition(R.id.IDSystemBG2, 0, menuSize, width, height - menuSize);

        int menuTextHeight = width * 20 / 75;
        int menuTextWidth = width * 10 / 75;
        // The three tabs sit at 0, 25/75 and 50/75 of the width, all at the top of the tab row.
        setItemPosition(R.id.IDSysMenuSystem, 0, menuSize, menuTextHeight, menuTextWidth);
        setItemPosition(R.id.IDSysMenuNaming, 25 * width / 75, menuSize, menuTextHeight, menuTextWidth);
        setItemPosition(R.id.IDSysMenuService, 50 * width / 75, menuSize, menuTextHeight, menuTextWidth);

        // width/25 is 3/75 of the width, the same size as the red mark on the service page.
        int redDotSize = width / 25;
        setItemPosition(R.id.IDBtnRedDot, 67 * width / 75, 14 * width / 75, redDotSize, redDotSize);


        findViewById(R.id.IDBtnSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        addMenuClickEvent(R.id.IDSysMenuSystem, SysSettingActivity.class);
        addMenuClickEvent(R.id.IDSysMenuNaming, SysNamingActivity.class);
        addMenuClickEvent(R.id.IDSysMenuService, SysServiceActivity.class);

    }

    @Override
    public void onBackPressed() {
        // If no earlier base activity is reopened, back goes to ACInfoActivity.
        if (!(ActivityManageTool.instance().gotoLastBaseActivity(this, true))) {
            ActivityManageTool.switchActivity(this, ACInfoActivity.class);
        }
    }

    @Override
    protected boolean isSubMenuPage() {
        return true;
    }
}
