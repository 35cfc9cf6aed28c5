/*
 * Shows the installer name and phone, a service due line and an update line, all read from
 * AirTouchData. It is refreshed on resume and on every server state message.
 */
package au.com.norraren.airtouch4.activity;

import android.view.View;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.data.AirTouchData;

public class SysServiceActivity extends SysActivityBase {
    @Override
    protected int getContentViewId() {
        return R.layout.activity_sys_service;
    }

    @Override
    protected void initSubClass(int width, int height, int headerHeight) {
        super.initSubClass(width, height, headerHeight);
        findViewById(R.id.IDSysMenuService).setAlpha(1.0f);


        // The page starts below the tab row at 25/75 of the width and fills the height left above
        // the header.
        int areaBtnTop = width * 25 / 75;
        int areaBtnHeight = height - areaBtnTop - headerHeight;
        setItemPosition(R.id.IDSysServicePage, 0, areaBtnTop, width, areaBtnHeight);

        int rowHeight = 10 * width / 75;
        int margin = 5 * width / 75;

        // Each row is a 30/75-wide title next to a 40/75-wide value, 10/75 tall, with text size
        // equal to the 5/75 margin.
        setLinePosition(R.id.IDInstallerTitle, R.id.IDInstallerName, margin, rowHeight, 30 * width / 75, 40 * width / 75);
        setLinePosition(R.id.IDTelTitle, R.id.IDTelNumber, margin, rowHeight, 30 * width / 75, 40 * width / 75);

        setItemPosition(R.id.IDDueInfo, 0, 0, width, rowHeight);
        setTextSize(R.id.IDDueInfo, margin);

        int markSize = width * 3 / 75;
        setItemPosition(R.id.IDRedDotText, margin, 0, markSize, markSize);

        setItemPosition(R.id.IDUpdateInfo, width / 75, 0, 60 * width / 75, 15 * width / 75);
        setTextSize(R.id.IDUpdateInfo, 4 * width / 75);

    }

    /**
     * Lays out one title and value pair at the same height and text size, with the value offset by
     * margin.
     */
    private void setLinePosition(int textId, int editId, int margin, int height, int textWidth, int editWidth) {
        setItemPosition(textId, 0, 0, textWidth, height);
        setItemPosition(editId, margin, 0, editWidth, height);

        setTextSize(textId, margin);
        setTextSize(editId, margin);
    }

    @Override
    protected void onSubResume() {
        doServerStateMessage();
    }

    @Override
    protected void doServerStateMessage() {
        ((TextView) (findViewById(R.id.IDInstallerName))).setText(AirTouchData.instance().getServiceName());
        ((TextView) (findViewById(R.id.IDTelNumber))).setText(AirTouchData.instance().getServicePhone());

        String dueInfo = "";
        // Code 4 shows the two-year text, 2 the one-year text and 1 the half-year text, each
        // followed by the service due text. Any other value leaves the line empty, which also
        // clears an earlier label.
        int serviceDue = AirTouchData.instance().getServiceDue();
        String lastStr = " " + getString(R.string.service_due);
        if (4 == serviceDue) {
            dueInfo = getString(R.string.two_year) + lastStr;
        } else if (2 == serviceDue) {
            dueInfo = getString(R.string.one_year) + lastStr;
        } else if (1 == serviceDue) {
            dueInfo = getString(R.string.half_year) + lastStr;
        }


        ((TextView) (findViewById(R.id.IDDueInfo))).setText(dueInfo);

        // The update line is shown or removed on each refresh, following the current update flag.
        if (AirTouchData.instance().isUpdateAvailable()) {
            findViewById(R.id.IDUpateLine).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.IDUpateLine).setVisibility(View.GONE);
        }
    }
}
