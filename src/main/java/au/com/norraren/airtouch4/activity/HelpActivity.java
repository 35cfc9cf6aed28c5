/*
 * Help page showing contact titles and details. A 2 s press on the page reveals system
 * information, built from each AC's brand, control sensor, temperature and error, then the
 * hardware, firmware and console versions. The press uses the base page timer: touch down starts
 * it, lifting early stops it, and onTimer fills and shows the text once. Tapping the text, back or
 * resuming hides it again, and back only leaves the page when the text is hidden.
 */
package au.com.norraren.airtouch4.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.AirTouchData;

public class HelpActivity extends AirTouchActivityBase {
    @Override
    protected void initSubClass(int aWidth, int aHeight, int aMenuHeight) {
        int aTop = aWidth * 13 / 75;
        int aTitleSize = aWidth * 4 / 75;
        int aSize = aWidth * 5 / 75;
        //set frame position
        setItemPosition(R.id.IDHelpPage, 0, aTop, aWidth, aHeight - aTop - aMenuHeight);
        setItemPosition(R.id.IDTxtSysInfo, 0, 0, aWidth, aHeight);
        //set light menu button
        ImageView aImageView = findViewById(R.id.IDMenuHelp);
        aImageView.setImageResource(R.drawable.menu_help_s);

        //set font size
        setTextSize(R.id.IDHelpTelTitle, aTitleSize);
        setTextSize(R.id.IDHelpWebTitle, aTitleSize);
        setTextSize(R.id.IDHelpTelNumber, aSize);
        setTextSize(R.id.IDHelpWeb, aSize);

        findViewById(R.id.IDTxtSysInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubResume();
            }
        });

        //long press shows the system info
        findViewById(R.id.IDHelpPage).setOnTouchListener(new View.OnTouchListener() {
            long downTime;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming the down event is needed for the following up event to reach this
                // listener and stop the timer.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startTimer(2000);
                    return true;
                }else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    stopTimer();
                }
                return false;
            }
        });
    }

    @Override
    protected void onSubResume() {
        // Resetting here also serves as the hide action for a tap on the text and for back.
        findViewById(R.id.IDTxtSysInfo).setVisibility(View.GONE);
        isShown = false;

    }

    private String formatCtrlSensor(int aValue){
        if(ACData.sThermostatAC == aValue) { return "AC";}
        if(ACData.sThermostatTouchPad1 == aValue) { return "TouchPad 1";}
        if(ACData.sThermostatTouchPad2 == aValue) { return "TouchPad 2";}
        if(ACData.sThermostatAverage == aValue) { return "Average";}
        if(ACData.sThermostatEconomy == aValue) { return "Economy";}
        if(ACData.sThermostatAuto == aValue) { return "Auto";}
        // Named sensor values are checked first; any other value below 0x10 is a zero-based group,
        // e.g. 3 gives "Group 4", and anything else is blank.
        if(aValue < 0x10) { return "Group " + (aValue+1);}

        return "";
    }

    private String getSysInfo(){
        String aSys = "";
        AirTouchData aData = AirTouchData.instance();
        for(int i = 0; i < aData.getACCount(); i++){
            ACData aAC = aData.getACData(i);
            String aHeader = "AC" + (i + 1);
            // The brand code is printed in decimal and hex, e.g. 18 as "[18|0x12]".
            aSys += aHeader + ":" + aAC.getBrandString() + String.format("[%d|0x%X]\n", aAC.getBrandValue(), aAC.getBrandValue());
            aSys += aHeader + " ctrl sensor: " + formatCtrlSensor(aAC.getThermostat()) + "\n";
            aSys += aHeader + " ctrl sensor temp: " + aAC.getTemperature() + "\u00b0" + "C\n";
            // The error line is added only when the AC reports a non-zero error code.
            if(aAC.getErrorCode() != 0){
                aSys += aAC.getErrorString() + "\n";
            }
            aSys += "\n";
        }
        aSys += "\n";
        aSys += "Hardware Ver: " + aData.getHwVersion();
        aSys += "\n";
        aSys += "Firmware Ver: " + aData.getFwVersion();
        aSys += "\n";
        aSys += "Console Ver: " + aData.getSwVersion();
        return aSys;
    }

    boolean isShown;
    @Override
    protected int onTimer() {
        TextView aTextView = findViewById(R.id.IDTxtSysInfo);
        aTextView.setVisibility(View.VISIBLE);
        String aSysInfo = getSysInfo();
        aTextView.setText(aSysInfo);
        isShown = true;
        // Returning 0 makes the press timer fire only once.
        return 0;
    }

    @Override
    protected void doServerStateMessage() {

    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_help;
    }

    @Override
    public void onBackPressed() {
        // While the info is shown, back only hides it; otherwise it exits through the base
        // behaviour.
        if(isShown){
            onSubResume();
        }else{
            super.onBackPressed();
        }
    }
}
