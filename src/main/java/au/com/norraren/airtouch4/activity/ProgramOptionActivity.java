/*
 * Shows one checkbox option for whether the AC is linked to groups. A tap sends the opposite of
 * the stored state through CommTool, but the icon is only redrawn from AirTouchData on resume and
 * on server state messages. As a result, the check mark follows the confirmed state rather than
 * the tap.
 */
package au.com.norraren.airtouch4.activity;

import android.view.View;
import android.widget.ImageView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.tools.CommTool;

public class ProgramOptionActivity extends ProgramSetActivityBase implements View.OnClickListener {

    @Override
    protected void initSubClass(int width, int height, int headerHeight) {
        super.initSubClass(width, height, headerHeight);
        int textTop = width * 14 / 75;
        int pageTop = width * 26 / 75;
        setItemPosition(R.id.IDProgramOptionText, 0, textTop, width, width * 12 / 75);
        setTextSize(R.id.IDProgramOptionText, width * 6 / 75);

        int margin = width * 2 / 75;
        setItemPadding(R.id.IDProgramOptionText, margin);

        // The option page fills the height left below pageTop and the header.
        int areaBtnHeight = height - pageTop - headerHeight;
        setItemPosition(R.id.IDProgramOptionPage, 0, pageTop, width, areaBtnHeight);

        int areaMargin = 3 * width / 75;
        int btnHeight = 8 * width / 75;
        setItemPosition(R.id.IDLinkACToGroupTxt, 0, areaMargin, 58 * width / 75, btnHeight);
        // The check button shares the row with its label, is a square of btnHeight, and is the
        // only view that routes clicks to onClick.
        setItemPosition(R.id.IDLinkACToGroupBtn, margin, areaMargin, btnHeight, btnHeight).setOnClickListener(this);
        setTextSize(R.id.IDLinkACToGroupTxt, 5 * width / 75);

    }

    @Override
    protected void onSubResume() {
        super.onSubResume();
        doServerStateMessage();
    }

    @Override
    protected void doServerStateMessage() {
        // Selected or unselected icon, chosen purely from the stored link flag.
        setCheckBoxIcon(R.id.IDLinkACToGroupBtn, AirTouchData.instance().isLinkAcToGroups());

    }

    private void setCheckBoxIcon(int btnId, boolean isSel) {

        ImageView iv = findViewById(btnId);
        if (isSel) {
            iv.setImageResource(R.drawable.check_button_sel);
        } else {
            iv.setImageResource(R.drawable.check_button_unsel);
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.IDLinkACToGroupBtn) {
            // The request is the negation of the current stored value; the icon is left alone
            // until the next state message.
            CommTool.instance().enableACLinkedToGroups(!AirTouchData.instance().isLinkAcToGroups());
        }
    }

    /**
     * Left empty because this page never opens the time picker.
     */
    @Override
    protected void onSetTime(int hour, int minute) {

    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_program_options;
    }

}
