/*
 * Shows and controls one air conditioning unit taken from the shared AirTouchData state: power,
 * mode, fan speed, setpoint, temperature, timers and favourite. initSubClass sizes every view as a
 * fraction of the screen width and wires the listeners. onSubResume clears the cached name and
 * check snapshot, then doServerStateMessage calls showItems, which redraws only when the unit's
 * InfoCheckTool values differ from the last snapshot. Taps and gestures arrive through onClick,
 * onTouch and onTouchEvent; they send commands through CommTool, or switch units by starting
 * another activity. Two overlay panels, the duration timer picker and the timer clearing choice,
 * sit above the page and are closed first when back is pressed.
 */
package au.com.norraren.airtouch4.activity;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.control.AutoFitTextView;
import au.com.norraren.airtouch4.control.DurationTimerNumberPicker;
import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.AirTouchConfig;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.FavouriteData;
import au.com.norraren.airtouch4.data.TimerData;
import au.com.norraren.airtouch4.tools.AnimationTool;
import au.com.norraren.airtouch4.tools.CommTool;
import au.com.norraren.airtouch4.tools.FolderMenuTool;
import au.com.norraren.airtouch4.tools.InfoCheckTool;
import au.com.norraren.airtouch4.tools.SetpointCtrlTool;

public class ACInfoActivity extends AirTouchActivityBase implements View.OnTouchListener, View.OnClickListener {
	/**
	 * Kept from initSubClass so that onTouchEvent can derive its swipe threshold from it.
	 */
	protected int screenWidth;

	/**
	 * Snapshot of the last drawn unit state; showItems compares against it to skip redraws, and
	 * null forces a full redraw.
	 */
	protected InfoCheckTool checkACTool;
	protected FolderMenuTool modeMenu;
	protected FolderMenuTool fanSpeedMenu;

	/**
	 * Name last written to the unit name view; the empty string set on resume makes the next
	 * showItems write the name.
	 */
	protected String curACName;
	private ImageView power;
    private ImageView imgTimer;
	private ImageView imgProgram;
    private View areaTimer;

    private View areaInfo;
    private RadioButton rbCur;
    private RadioButton rbAC;
    private RadioButton rbAll;
    /**
     * Which timer clearing option is chosen: 0 for the current timer, 1 for all timers of this
     * unit, 2 for all units; read when OK is tapped.
     */
    private int selectRB;

	/**
	 * Shown in place of the fan speed icons when the unit reports no usable fan speed, and tapping
	 * it opens the fan speed menu.
	 */
	protected ImageView unknownFan;

	/**
	 * Handles the drag on the setpoint control; onTouchEvent feeds it down, move and up events,
	 * and showItems leaves the setpoint text alone while it is in control.
	 */
	protected SetpointCtrlTool setpointCtrlTool = new SetpointCtrlTool();

	//BG anim
	protected AnimationTool animBGIn;
	/**
	 * Both animations last 400 ms; setModeIcon starts them together to cross fade the background
	 * when the mode colour changes.
	 */
	protected AnimationTool animBGOut;

    //Duration timer info
    private View areaDurationTimer;
    private DurationTimerNumberPicker pickerHour;
    private DurationTimerNumberPicker pickerMinute;
    private TextView txtDurationTimerTitle;
    private TextView txtDTimerOK;
    private TextView txtDTimerCancel;
	/**
	 * Nulling checkACTool here makes the doServerStateMessage call below redraw everything instead
	 * of matching the old snapshot.
	 */
	@Override
	protected void onSubResume() {
		curACName = "";
		checkACTool = null;

		// The guide overlay is shown only when enabled in config and there are at least two units
		// to swipe between.
		if(AirTouchConfig.instance().getShowGuide() && AirTouchData.instance().getACCount() >= 2) {
			findViewById(R.id.IDAreaGuideInfo).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.IDAreaGuideInfo).setVisibility(View.GONE);
		}

		// The previous and next unit buttons are useless with fewer than two units, so they are
		// hidden.
		if(AirTouchData.instance().getACCount() < 2) {
			findViewById(R.id.IDACUnitNextBtn).setVisibility(View.GONE);
			findViewById(R.id.IDACUnitLastBtn).setVisibility(View.GONE);
		} else {
			findViewById(R.id.IDACUnitNextBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.IDACUnitLastBtn).setVisibility(View.VISIBLE);
		}

		doServerStateMessage();

        // Any duration timer panel left open before the pause is closed on return.
        hideTimerPage();

		CommTool.instance().querySystemUpdateInfo();
	}

	@Override
	protected void doServerStateMessage() {
		// Called on resume and by the base class for server state updates; the current unit may be
		// null, which showItems handles.
		showItems(AirTouchData.instance().getCurACData());
	}

    /**
     * Back closes the open overlay first, duration timer before the clear timer panel, and leaves
     * the page only when neither is visible.
     */
    @Override
    public void onBackPressed() {
        if(areaDurationTimer.getVisibility() == View.VISIBLE) {
            hideTimerPage();
        } else if(areaInfo.getVisibility() == View.VISIBLE) {
            showCancelTimerInfo(false);
        } else {
            super.onBackPressed();
        }
    }

	/**
	 * Positions every view as a multiple of screenWidth/75; with a 1080 pixel width, widthUnit13
	 * is 1080*13/75 = 187 after integer division. It also builds the two folder menus and fade
	 * animations, and registers this activity as the click and touch listener.
	 */
	@Override
	protected void initSubClass(int screenWidth, int screenHeight, int bottomMargin) {
		this.screenWidth = screenWidth;

		int widthUnit2 = screenWidth * 2 / 75;
		int widthUnit3 = screenWidth * 3 / 75;
		int widthUnit4 = screenWidth * 4 / 75;
		int widthUnit5 = screenWidth * 5 / 75;
		int widthUnit6 = screenWidth * 6 / 75;
		int widthUnit8 = screenWidth * 8 / 75;
		int widthUnit10 = screenWidth * 10 / 75;
		int widthUnit12 = screenWidth * 12 / 75;
		int widthUnit13 = screenWidth * 13 / 75;
        int widthUnit15 = screenWidth * 15 / 75;
		int widthUnit18 = screenWidth * 18 / 75;
		int widthUnit22 = screenWidth * 22 / 75;
		int widthUnit24 = screenWidth * 24 / 75;
		int widthUnit30 = screenWidth * 30 / 75;
		int widthUnit35 = screenWidth * 35 / 75;
		int widthUnit36 = screenWidth * 36 / 75;
        int widthUnit37 = screenWidth * 37 / 75;
		int widthUnit46 = screenWidth * 46 / 75;
		int widthUnit50 = screenWidth * 50 / 75;
		int widthUnit62 = screenWidth * 62 / 75;
		int widthUnit65 = screenWidth * 65 / 75;
		int widthUnit81 = screenWidth * 81 / 75;

		// The guide overlay covers the whole screen, so a tap anywhere on it reaches onClick and
		// dismisses it.
		setItemPosition(R.id.IDAreaGuideInfo, 0, 0, screenWidth, screenHeight);

		setItemPosition(R.id.IDPicGuideInfo, 0, widthUnit24, screenWidth, widthUnit35);
		setItemPosition(R.id.IDTextGuideInfo, widthUnit5, widthUnit65, widthUnit65, widthUnit35);
		setTextSize(R.id.IDTextGuideInfo, widthUnit5);

        //Duration timer area
        areaDurationTimer = setItemPosition(R.id.IDAreaDurationTimer, 0, 0, screenWidth, screenHeight);
        // A tap on the dim area around the picker closes the panel via onClick.
        areaDurationTimer.setOnClickListener(this);
        setItemPosition(R.id.IDDurationTimerSet, widthUnit12, widthUnit12, widthUnit50, widthUnit50).setOnClickListener(this);

        txtDurationTimerTitle = setItemPosition(R.id.IDTxtDurationTimerTitle, widthUnit2, 0, widthUnit46, widthUnit10);
        setTextSize(txtDurationTimerTitle, widthUnit3);

        // Hour picker values are the strings "0" to "12", thirteen entries in all.
        String[] hours = new String[13];
        for(int i = 0 ; i <= 12 ; i++) {
            hours[i] = "" + i;
        }
        pickerHour = setItemPosition(R.id.IDPickerHour, widthUnit2, 0, widthUnit6, widthUnit30);
        pickerHour.setTextSize(widthUnit3);
        pickerHour.setValues(hours);

        // Minutes are offered only in quarter hours.
        String[] minutes = new String[] { "0", "15", "30", "45" };
        pickerMinute = setItemPosition(R.id.IDPickerMinute, 0, 0, widthUnit6, widthUnit30);
        pickerMinute.setTextSize(widthUnit3);
        pickerMinute.setValues(minutes);

        setTextSize((TextView)setItemPosition(R.id.IDTxtHour, 0, 0, widthUnit13, widthUnit30), widthUnit3);
        setTextSize((TextView)setItemPosition(R.id.IDTxtMinute, 0, 0, widthUnit13, widthUnit30), widthUnit3);

        txtDTimerOK = setTextSize(R.id.IDTxtDurationTimerOK, widthUnit5);
        txtDTimerCancel = setTextSize(R.id.IDTxtDurationTimerCancel, widthUnit5);
        txtDTimerCancel.setOnClickListener(this);
        txtDTimerOK.setOnClickListener(this);

        //Timer info
        areaInfo = setItemPosition(R.id.IDAreaClearTimer, 0, 0, screenWidth, screenHeight);
        findViewById(R.id.IDTxtClearTimerOK).setOnClickListener(this);
        findViewById(R.id.IDTxtClearTimerCancel).setOnClickListener(this);
        rbCur = findViewById(R.id.IDRBCancelCurTimer);
        rbAC = findViewById(R.id.IDRBCancelACTimer);
        rbAll = findViewById(R.id.IDRBCancelAllTimer);
        rbCur.setOnClickListener(this);
        rbAC.setOnClickListener(this);
        rbAll.setOnClickListener(this);
        findViewById(R.id.IDTxtDeleteCurTimer).setOnClickListener(this);
        findViewById(R.id.IDTxtDeleteACTimer).setOnClickListener(this);
        findViewById(R.id.IDTxtDeleteAllTimer).setOnClickListener(this);

		power = setItemPosition(R.id.IDBtnPower, 0, 0, widthUnit13, widthUnit13);

        imgTimer = setItemPosition(R.id.IDSignACTimer, widthUnit13, widthUnit6, widthUnit3, widthUnit3);
        areaTimer = setItemPosition(R.id.IDAreaACTimer, widthUnit12, widthUnit4, widthUnit8, widthUnit8);

		// 25/(75*10) is two and a half width units; for a 1080 pixel width that is 27000/750 = 36.
		imgProgram = setItemPosition(R.id.IDSignACProgram, widthUnit13, screenWidth * 25 / (75 * 10), widthUnit3, widthUnit3);

		setItemPosition(R.id.IDSignACError, widthUnit6, widthUnit10, widthUnit10, widthUnit4);

		setItemPosition(R.id.IDACUnitLastBtn, widthUnit2, widthUnit13, widthUnit10, widthUnit8);
		setItemPosition(R.id.IDACUnitNextBtn, widthUnit22, widthUnit13, widthUnit10, widthUnit8);
		((AutoFitTextView)findViewById(R.id.IDACUnitName)).setPosition(widthUnit6, widthUnit13, widthUnit22, widthUnit8, widthUnit2);
		((AutoFitTextView)findViewById(R.id.IDACUnitName)).setTextSize(widthUnit5);

		setItemPosition(R.id.IDSignFav, widthUnit37, widthUnit10, widthUnit36, widthUnit3);
		setItemPosition(R.id.IDSignFavImg, 0, 0, widthUnit3, widthUnit3);
		setTextSize(R.id.IDSignFavTxt, widthUnit2);

		// shrink the setpoint column when the screen is too short for it
		int childBGWidth = this.screenWidth;
		int totalItemHeight = childBGWidth * 105 / 75;
		int spaceHeight = screenHeight - childBGWidth * 21 / 75;

		if(spaceHeight < totalItemHeight) {
			childBGWidth = spaceHeight * 75 / 105;
		}

		int childMargin2 = childBGWidth * 2 / 75;
		int childMargin4 = childBGWidth * 4 / 75;
		int tempTextSize = childBGWidth * 8 / 75;
		int ctrlBtnSize = childBGWidth * 10 / 75;
		int setpointHeight = childBGWidth * 24 / 75;
		int leftIconWidth = childBGWidth * 12 / 75;
		int ctrlHeight = childBGWidth * 81 / 75;
		int ctrlWidth = childBGWidth * 30 / 75;

		// The setpoint column is right aligned, so a shrunk column leaves the gap on its left.
		int tempPosX = screenWidth - childBGWidth;
		setItemPosition(R.id.IDAreaTemp, tempPosX, widthUnit13, childBGWidth, setpointHeight);

		setItemPosition(R.id.IDTempBG, 0, 0, childBGWidth, setpointHeight);
		setItemPosition(R.id.IDTextTemp, 0, leftIconWidth, setpointHeight, leftIconWidth);
		setTextSize(R.id.IDTextTemp, tempTextSize);

		setItemPosition(R.id.IDAreaSetpoint, tempPosX, widthUnit13, -1, -1);

		setItemPosition(R.id.IDSetpointBG, 0, 0, childBGWidth, setpointHeight);
		setItemPosition(R.id.IDTextSetpoint, 0, 0, childBGWidth * 57 / 75, setpointHeight);
		setTextSize(R.id.IDTextSetpoint, childBGWidth * 20 / 75);

		setItemPosition(R.id.IDAreaSetpointCtrl, childBGWidth - ctrlWidth, setpointHeight, ctrlWidth, ctrlHeight);
		setItemPosition(R.id.IDSetpointCtrlBG, 0, 0, ctrlWidth, ctrlHeight);
		setItemPosition(R.id.IDSetpointCtrlBtn, ctrlBtnSize, ctrlBtnSize, ctrlBtnSize, ctrlBtnSize);
		// screenWidth - ctrlWidth equals tempPosX plus the control's x offset childBGWidth -
		// ctrlWidth, and the y adds setpointHeight to widthUnit13. The tool therefore gets the
		// control rectangle in screen coordinates, matching the raw touch positions from
		// onTouchEvent.
		setpointCtrlTool.setArea(screenWidth - ctrlWidth, widthUnit13 + setpointHeight, ctrlWidth, ctrlHeight - childMargin4, childMargin2, ctrlBtnSize);

		// Height left for the mode and fan speed menus below the top bar and setpoint, less the
		// bottom margin.
		int modeY = screenHeight - widthUnit13 - setpointHeight - bottomMargin;
		setItemPosition(R.id.IDAreaMode, widthUnit4, widthUnit13 + setpointHeight, widthUnit18, modeY);
		// Five mode slots are created up front; setModeIcon later fills only as many as the unit
		// reports.
		modeMenu = new FolderMenuTool(this, widthUnit18, modeY, widthUnit5, 5);
		for(int i = 0 ; i < 5; i++) {
			// Each slot's listener keeps its index and looks up the mode from the unit's list when
			// clicked, so it follows list changes.
			modeMenu.addItem(getModeAreaId(i), getModeTxtAreaId(i), new SelectMode(i));
		}
		setItemPosition(R.id.IDAreaFanSpeed, widthUnit24, widthUnit13 + setpointHeight, widthUnit18, modeY);
		unknownFan = setItemPosition(R.id.IDFanUnknown, 0, 0, widthUnit18, widthUnit18);
		unknownFan.setImageResource(R.drawable.acinfo_fan_speedq);
		unknownFan.setVisibility(View.VISIBLE);
		unknownFan.setOnClickListener(this);
		// Seven fan speed slots, one per ACFanSpeed case handled in the resource lookups below.
		fanSpeedMenu = new FolderMenuTool(this, widthUnit18, modeY, widthUnit5, 7);
		for(int i = 0 ; i < 7; i++) {
			fanSpeedMenu.addItem(getFanSpeedAreaId(i), getFanSpeedTxtAreaId(i), new SelectFanSpeed(i));
		}

		animBGIn = new AnimationTool(400);
		animBGOut = new AnimationTool(400);

		animBGIn.setAlpha(0.f, 1.f);
		animBGOut.setAlpha(1.f, 0.f);

        ((ImageView)findViewById(R.id.IDMenuHome)).setImageResource(R.drawable.menu_home_s);

		findViewById(R.id.IDAreaGuideInfo).setOnClickListener(this);
		power.setOnClickListener(this);
		power.setOnTouchListener(this);
        imgTimer.setOnClickListener(this);
        areaTimer.setOnClickListener(this);
		findViewById(R.id.IDACUnitLastBtn).setOnClickListener(this);
		findViewById(R.id.IDACUnitNextBtn).setOnClickListener(this);

        // The clear timer panel starts hidden, so onBackPressed does not see it as open.
        showCancelTimerInfo(false);
	}

    /**
     * Opens the duration picker titled with the action the timer will take, the opposite of the
     * unit's current power state; nothing opens when no unit is selected.
     */
    private void showTimerPage() {
        ACData ad = AirTouchData.instance().getCurACData();
        if(ad == null) {
            return;
        }
        areaDurationTimer.setVisibility(View.VISIBLE);
        String txt = "Set " + ad.getName() + " turn " + (ad.isPowerOn() ? "OFF" : "ON") + " in:";
        txtDurationTimerTitle.setText(txt);
    }

    private void hideTimerPage() {
        areaDurationTimer.setVisibility(View.GONE);
    }

    /**
     * Sends a timer that switches the unit to the opposite of its current power state. Zero hours
     * and zero minutes instead send the timer enable command with false. The panel closes even
     * when no unit is selected.
     */
    private void setDurationTimer() {
        ACData ad = AirTouchData.instance().getCurACData();
        if(ad != null) {
            int hour = pickerHour.getTextValue();
            int minute = pickerMinute.getTextValue();

            if(hour == 0 && minute == 0) {
                CommTool.instance().getConnection().sendACTimerEnableCommand(
                        AirTouchData.instance().getCurACIndex(), !ad.isPowerOn(), false);
            } else {
                CommTool.instance().getConnection().sendACDurationTimerCommand(
                        AirTouchData.instance().getCurACIndex(), !ad.isPowerOn(), hour, minute);
            }
        }
        hideTimerPage();
    }

    /**
     * Set when the power button has been held long enough to open the timer page, so the following
     * release is swallowed.
     */
    private boolean longPressed;
    /**
     * Non-null only while a press on the power button is still under the 700 ms long press delay.
     */
    private CountDownTimer longPressTimer;
    private void onPowerLongPress() {
        longPressed = true;
        showTimerPage();
        // Clearing the timer tells onTouch that the delay has run out, so the release takes the
        // longPressed path.
        longPressTimer = null;
    }
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			longPressed = false;
            longPressTimer = new CountDownTimer(700, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
					onPowerLongPress();
                }
            };
            longPressTimer.start();
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
            if(longPressTimer != null) {
                longPressTimer.cancel();
                longPressTimer = null;
            } else if(longPressed) {
                longPressed = false;
                return true;
            }
        }
		return false;
	}

	@Override
	public void onClick(View v) {
		// Every clickable view registered in initSubClass lands here and is told apart by id.
		int id = v.getId();
		switch(id) {
			case R.id.IDAreaGuideInfo:
				// The guide is hidden and turned off in config so it does not return on the next
				// resume.
				v.setVisibility(View.INVISIBLE);
				AirTouchConfig.instance().setShowGuide(false);
				break;
			case R.id.IDBtnPower:
				ACData ad = AirTouchData.instance().getCurACData();
				if(ad != null) {
					// Sends the inverse of the current power state, so a tap toggles the unit.
					CommTool.instance().setACPower(AirTouchData.instance().getCurACIndex(), !ad.isPowerOn());
				}
				break;
            case R.id.IDSignACTimer:
            case R.id.IDAreaACTimer:
                showCancelTimerInfo(true);
                break;
            case R.id.IDRBCancelCurTimer:
                selectRB = 0;
                break;
            // Tapping the text label checks its radio button by code and records the same choice
            // as tapping the button itself.
            case R.id.IDTxtDeleteCurTimer:
                rbCur.setChecked(true);
                selectRB = 0;
                break;
            case R.id.IDRBCancelACTimer:
                selectRB = 1;
                break;
            case R.id.IDTxtDeleteACTimer:
                rbAC.setChecked(true);
                selectRB = 1;
                break;
            case R.id.IDRBCancelAllTimer:
                selectRB = 2;
                break;
            case R.id.IDTxtDeleteAllTimer:
                rbAll.setChecked(true);
                selectRB = 2;
                break;
            case R.id.IDTxtClearTimerCancel:
                showCancelTimerInfo(false);
                break;
            case R.id.IDTxtClearTimerOK:
                // The all-units option passes -1 instead of a unit index. The current-timer option
                // passes false and the inverse of the power state, the same state that picks the "
                // OFF timer" or " ON timer" label in updateACTimerInfo.
                if(2 == selectRB) {
                    CommTool.instance().getConnection().sendDisableACTimer(-1, true, true);
                } else if(1 == selectRB) {
                    CommTool.instance().getConnection().sendDisableACTimer(AirTouchData.instance().getCurACIndex(), true, true);
                } else {
                    ad = AirTouchData.instance().getCurACData();
                    if(ad != null) {
                        CommTool.instance().getConnection().sendDisableACTimer(
                                AirTouchData.instance().getCurACIndex(), false, !ad.isPowerOn());
                    }
                }
                // The panel closes after OK whether or not a command was sent.
                showCancelTimerInfo(false);
                break;
			case R.id.IDFanUnknown:
				fanSpeedMenu.expandMenu();
				break;
			// The last and next buttons share gotoNextAC with the swipe gesture; false steps one
			// way, true the other.
			case R.id.IDACUnitLastBtn:
				gotoNextAC(false);
				break;
			case R.id.IDACUnitNextBtn:
				gotoNextAC(true);
				break;
            case R.id.IDAreaDurationTimer:
                hideTimerPage();
                break;
            case R.id.IDTxtDurationTimerCancel:
                hideTimerPage();
                break;
            case R.id.IDTxtDurationTimerOK:
                setDurationTimer();
                break;
		}
	}

    /**
     * Opening always resets the choice to the current timer, so an earlier choice never carries
     * over.
     */
    private void showCancelTimerInfo(boolean show) {
        if(show) {
            rbCur.setChecked(true);
            selectRB = 0;
            areaInfo.setVisibility(View.VISIBLE);
        } else {
            areaInfo.setVisibility(View.GONE);
        }
    }

	/**
	 * Redraws the page for one unit. The favourite badge and timer texts always update. The rest
	 * updates only when the unit's InfoCheckTool differs from checkACTool, and the snapshot is
	 * stored at the end. A null unit hides the controls and clears the name.
	 */
	protected void showItems(ACData ad) {
		FavouriteData fd = AirTouchData.instance().getCurFavourite();
		if(fd == null) {
			findViewById(R.id.IDSignFav).setVisibility(View.GONE);
		} else {
			findViewById(R.id.IDSignFav).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.IDSignFavTxt)).setText(fd.getName());
		}

		// With no unit there is nothing to compare, so the snapshot is dropped and the next
		// non-null unit gets a full redraw.
		if(ad == null) {
			if(checkACTool != null) {
				checkACTool = null;
			}

			power.setVisibility(View.INVISIBLE);
			((AutoFitTextView)findViewById(R.id.IDACUnitName)).setText(" ");
			findViewById(R.id.IDAreaSetpoint).setVisibility(View.INVISIBLE);
			findViewById(R.id.IDAreaMode).setVisibility(View.INVISIBLE);
			findViewById(R.id.IDAreaFanSpeed).setVisibility(View.INVISIBLE);
			findViewById(R.id.IDAreaTemp).setVisibility(View.INVISIBLE);
            findViewById(R.id.IDSignACTimer).setVisibility(View.INVISIBLE);
			findViewById(R.id.IDSignACError).setVisibility(View.INVISIBLE);
			return;
		}

        // Timer texts are refreshed before the snapshot check, so they stay current even when the
        // rest is skipped.
        updateACTimerInfo(ad);

		InfoCheckTool ct = ad.getCheckTool();
		// An unchanged state returns early, leaving views as drawn before; this also keeps redraws
		// from interrupting the folder menus or background fade.
		if(ct.isValueSame(checkACTool)) {
			checkACTool = ct;
			return;
		}

		// A non-zero error code shows the error sign in place of the timer and program signs.
		if(ad.getErrorCode() == 0) {
			if(ad.isTimerSet()) {
                imgTimer.setVisibility(View.VISIBLE);
                areaTimer.setVisibility(View.VISIBLE);
            } else {
                imgTimer.setVisibility(View.GONE);
                areaTimer.setVisibility(View.GONE);
            }

			if(ad.isProgramEnabled()) {
				imgProgram.setVisibility(View.VISIBLE);
			} else {
				imgProgram.setVisibility(View.GONE);
			}
			findViewById(R.id.IDSignACError).setVisibility(View.GONE);
		} else {
			findViewById(R.id.IDSignACError).setVisibility(View.VISIBLE);
            imgTimer.setVisibility(View.GONE);
            areaTimer.setVisibility(View.GONE);
			imgProgram.setVisibility(View.GONE);
		}
		power.setVisibility(View.VISIBLE);

		// The name view is written only when the name changes, avoiding a refit of the auto-fit
		// text on every update.
		if(!curACName.equals(ad.getName())) {
			curACName = ad.getName();
			((AutoFitTextView)findViewById(R.id.IDACUnitName)).setText(curACName);
		}

		// The power icon follows both power and mode: fan mode, then heat mode, else cool. When
		// off, the setpoint, mode, fan and temperature views are dimmed to 0.3 alpha; when on they
		// are restored to 1.
		if(!ad.isPowerOn()) {
			if(ad.getMode() == ACData.ACMode.FAN) {
				power.setImageResource(R.drawable.acinfo_power_off_fan);
			} else if(ad.isHeatMode()) {
				power.setImageResource(R.drawable.acinfo_power_off_heat);
			} else {
				power.setImageResource(R.drawable.acinfo_power_off_cool);
			}

			findViewById(R.id.IDTextSetpoint).setAlpha(0.3f);
			findViewById(R.id.IDSetpointBG).setAlpha(0.3f);
			findViewById(R.id.IDAreaMode).setAlpha(0.3f);
			findViewById(R.id.IDAreaFanSpeed).setAlpha(0.3f);
			findViewById(R.id.IDAreaTemp).setAlpha(0.3f);
		} else {
			if(ad.getMode() == ACData.ACMode.FAN) {
				power.setImageResource(R.drawable.acinfo_power_on_fan);
			} else if(ad.isHeatMode()) {
				power.setImageResource(R.drawable.acinfo_power_on_heat);
			} else {
				power.setImageResource(R.drawable.acinfo_power_on_cool);
			}

			findViewById(R.id.IDTextSetpoint).setAlpha(1.f);
			findViewById(R.id.IDSetpointBG).setAlpha(1.f);
			findViewById(R.id.IDAreaMode).setAlpha(1.f);
			findViewById(R.id.IDAreaFanSpeed).setAlpha(1.f);
			findViewById(R.id.IDAreaTemp).setAlpha(1.f);
		}

		// The temperature shows only when the unit allows it, the system displays sensors, and the
		// reading is not the invalid marker.
		if(ad.isShowTemperature() && AirTouchData.instance().isDisplaySensor() && ad.getTemperature() != AirTouchData.sInvalidTemperature) {
			String tempInfo = ad.getTemperature() + "";
			((TextView)findViewById(R.id.IDTextTemp)).setText(tempInfo);

			findViewById(R.id.IDAreaTemp).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.IDAreaTemp).setVisibility(View.GONE);
		}

		if(ad.isSupportCtrlSetpoint()) {
			findViewById(R.id.IDAreaSetpoint).setVisibility(View.VISIBLE);

			// While the user drags the setpoint, the control buttons and text are left alone so
			// incoming state does not overwrite the value being set.
			if(!setpointCtrlTool.isInCtrl()) {
				setpointCtrlTool.showCtrlBtn(this, ad);

				String setpointInfo = ad.getSetpoint() + "";
				((TextView)findViewById(R.id.IDTextSetpoint)).setText(setpointInfo);
			}

			// The setpoint buttons also need the unit to be on, not only allowed by the unit.
			if(ad.isPowerOn() && ad.isShowSetpointBtn()) {
				findViewById(R.id.IDSetpointCtrlBtn).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.IDSetpointCtrlBtn).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.IDAreaSetpoint).setVisibility(View.INVISIBLE);
		}

		setModeIcon(ad);
		setFanSpeedIcon(ad);

		// With no usable fan speed, unknownFan stands in, and it is handed to the menu to hide
		// while the menu expands.
		if(ad.isFanSpeedAvailable()) {
			unknownFan.setVisibility(View.GONE);
			fanSpeedMenu.setHiddenWhenExpandView(null);
		} else {
			unknownFan.setVisibility(View.VISIBLE);
			fanSpeedMenu.setHiddenWhenExpandView(unknownFan);
		}

		// Stored last, so a later redraw is skipped only after this one has finished.
		checkACTool = ct;
	}

    /**
     * Fills the clear timer panel: the on and off timer times, the title and the option labels,
     * using the unit name and power state.
     */
    private void updateACTimerInfo(ACData ad) {
        updateTimerString(R.id.IDTxtACTimerOn, ad.getOnTimerData());
        updateTimerString(R.id.IDTxtACTimerOff, ad.getOffTimerData());

        ((TextView)findViewById(R.id.IDTxtTimerTitle)).setText(ad.getName() + " Timer");

        ((TextView)findViewById(R.id.IDTxtDeleteCurTimer)).setText(
                ad.getName() + (ad.isPowerOn() ? " OFF timer" : " ON timer"));
        ((TextView)findViewById(R.id.IDTxtDeleteACTimer)).setText(
                "All " + ad.getName() + " timer");
    }

    private void updateTimerString(int txtId, TimerData td) {
        // A disabled timer shows the "none" string resource instead of a time.
        String txt = td.isEnabled() ? td.getTime() : getResources().getString(R.string.none);
        ((TextView)findViewById(txtId)).setText(txt);
    }

	/**
	 * Fills the mode menu with the unit's modes in order, zeroes the positions of the unused slots
	 * up to five, marks the current mode with its selected icon, and starts the background cross
	 * fade when the background mode changed. If the current mode is not in the list, the menu gets
	 * -1 as the selection.
	 */
	private void setModeIcon(ACData ad) {
		if(!ad.isSupportCtrlMode()) {
			findViewById(R.id.IDAreaMode).setVisibility(View.INVISIBLE);
			return;
		}
		findViewById(R.id.IDAreaMode).setVisibility(View.VISIBLE);

		ACData.ACMode[] modes = ad.getModeList();
		modeMenu.setItemCount(modes.length);

		int i;
		for(i = 0 ; i < modes.length ; i++) {
			setItemPosition(getModeAreaId(i), 0, 0, 0, 0);
			setItemPosition(getModeTxtAreaId(i), 0, 0, 0, 0);
			modeMenu.setItem(i, getModeResId(modes[i]), getModeTxtResId(modes[i]));
		}
		for(; i < 5 ; i++) {
			setItemPosition(getModeAreaId(i), 0, 0, 0, 0);
			setItemPosition(getModeTxtAreaId(i), 0, 0, 0, 0);
		}

		int selectIndex = -1;
		for(i = 0 ; i < modes.length; i++) {
			ImageView iv = findViewById(getModeAreaId(i));

			if(modes[i] == ad.getMode()) {
				iv.setImageResource(getModeSelResId(modes[i], ad.isHeatMode()));
				selectIndex = i;
			} else {
				iv.setImageResource(getModeResId(modes[i]));
			}
		}
		modeMenu.setSelectedItem(selectIndex);

		// A new fade starts only when neither animation is running; a change that arrives mid fade
		// is picked up by a later redraw, since curBgMode is updated only here.
		if(!animBGIn.isInAnim() && !animBGOut.isInAnim()) {
			ACData.ACMode bgMode = AirTouchData.instance().getCurBGMode();
			if(!curBgMode.equals(bgMode)) {
				// The old background goes on the layer that fades out and the new one on the layer
				// that fades in, so the colours blend over 400 ms.
				findViewById(R.id.IDBGAnim).setBackgroundColor(getBGColour(curBgMode));
				setImage(R.id.IDBGImgAnim, getBGImageName(curBgMode));
				findViewById(R.id.IDBGDisplay).setBackgroundColor(getBGColour(bgMode));
				setImage(R.id.IDBGImgDisplay, getBGImageName(bgMode));
				animBGIn.start(findViewById(R.id.IDBGDisplay));
				animBGOut.start(findViewById(R.id.IDBGAnim));
				curBgMode = bgMode;
			}
		}
	}

	/**
	 * Fills the fan speed menu like setModeIcon but with seven slots. Only the icon of the current
	 * speed stays visible, and it marks the selected item; every other icon is set to GONE. If the
	 * current speed is absent from the list, no icon shows.
	 */
	private void setFanSpeedIcon(ACData ad) {
		if(!ad.isSupportCtrlFanSpeed()) {
			findViewById(R.id.IDAreaFanSpeed).setVisibility(View.INVISIBLE);
			return;
		}
		findViewById(R.id.IDAreaFanSpeed).setVisibility(View.VISIBLE);

		ACData.ACFanSpeed[] speeds = ad.getFanSpeedList();
		fanSpeedMenu.setItemCount(speeds.length);

		int i;
		for(i = 0 ; i < speeds.length ; i++) {
			setItemPosition(getFanSpeedAreaId(i), 0, 0, 0, 0);
			setItemPosition(getFanSpeedTxtAreaId(i), 0, 0, 0, 0);
			fanSpeedMenu.setItem(i, getFanSpeedResId(speeds[i]), getFanSpeedTxtResId(speeds[i]));
		}
		for(; i < 7 ; i++) {
			setItemPosition(getFanSpeedAreaId(i), 0, 0, 0, 0);
			setItemPosition(getFanSpeedTxtAreaId(i), 0, 0, 0, 0);
		}

		for(i = 0 ; i < speeds.length; i++) {
			ImageView iv = findViewById(getFanSpeedAreaId(i));

			if(speeds[i] == ad.getFanSpeed()) {
				fanSpeedMenu.setSelectedItem(i);
				iv.setImageResource(getFanSpeedSelResId(speeds[i], ad.isHeatMode()));
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setImageResource(getFanSpeedResId(speeds[i]));
				iv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Unselected mode icon; 0 when the mode matches none of the cases.
	 */
	private int getModeResId(ACData.ACMode mode) {
		switch(mode) {
			case AUTO:
				return R.drawable.acinfo_auto;
			case COOL:
				return R.drawable.acinfo_mode_cool;
			case HEAT:
				return R.drawable.acinfo_mode_heat;
			case DRY:
				return R.drawable.acinfo_mode_dry;
			case FAN:
				return R.drawable.acinfo_mode_fan;
		}
		return 0;
	}

	/**
	 * Selected mode icon; only AUTO differs between heat and cool, since its colour follows
	 * whether the unit is heating.
	 */
	private int getModeSelResId(ACData.ACMode mode, boolean isHeat) {
		switch(mode) {
			case AUTO:
				if(isHeat) {
					return R.drawable.acinfo_auto_h;
				} else {
					return R.drawable.acinfo_auto_c;
				}
			case COOL:
				return R.drawable.acinfo_mode_cool_s;
			case HEAT:
				return R.drawable.acinfo_mode_heat_s;
			case DRY:
				return R.drawable.acinfo_mode_dry_s;
			case FAN:
				return R.drawable.acinfo_mode_fan_s;
		}
		return 0;
	}

	private int getModeTxtResId(ACData.ACMode mode) {
		switch(mode) {
			case AUTO:
				return R.drawable.acinfo_txt_auto;
			case COOL:
				return R.drawable.acinfo_txt_cool;
			case HEAT:
				return R.drawable.acinfo_txt_heat;
			case DRY:
				return R.drawable.acinfo_txt_dry;
			case FAN:
				return R.drawable.acinfo_txt_fan;
		}
		return 0;
	}

	/**
	 * Unselected fan icon; QUIET uses the same drawable that initSubClass sets on unknownFan.
	 */
	private int getFanSpeedResId(ACData.ACFanSpeed speed) {
		switch(speed) {
			case AUTO:
				return R.drawable.acinfo_fan_speeda;
			case QUIET:
				return R.drawable.acinfo_fan_speedq;
			case LOW:
				return R.drawable.acinfo_fan_speed1;
			case MED:
				return R.drawable.acinfo_fan_speed2;
			case HIGH:
				return R.drawable.acinfo_fan_speed3;
			case POWERFUL:
				return R.drawable.acinfo_fan_speed4;
			case TURBO:
				return R.drawable.acinfo_fan_speedt;
		}
		return 0;
	}

	/**
	 * Selected fan icon, tinted by heat or cool state; 0 when no case matches.
	 */
	private int getFanSpeedSelResId(ACData.ACFanSpeed speed, boolean isHeat) {
		if(isHeat) {
			switch(speed) {
				case AUTO:
					return R.drawable.acinfo_fan_speeda_h;
				case QUIET:
					return R.drawable.acinfo_fan_speedq_h;
				case LOW:
					return R.drawable.acinfo_fan_speed1_h;
				case MED:
					return R.drawable.acinfo_fan_speed2_h;
				case HIGH:
					return R.drawable.acinfo_fan_speed3_h;
				case POWERFUL:
					return R.drawable.acinfo_fan_speed4_h;
				case TURBO:
					return R.drawable.acinfo_fan_speedt_h;
			}
		} else {
			switch(speed) {
				case AUTO:
					return R.drawable.acinfo_fan_speeda_c;
				case QUIET:
					return R.drawable.acinfo_fan_speedq_c;
				case LOW:
					return R.drawable.acinfo_fan_speed1_c;
				case MED:
					return R.drawable.acinfo_fan_speed2_c;
				case HIGH:
					return R.drawable.acinfo_fan_speed3_c;
				case POWERFUL:
					return R.drawable.acinfo_fan_speed4_c;
				case TURBO:
					return R.drawable.acinfo_fan_speedt_c;
			}
		}
		return 0;
	}

	/**
	 * Text label drawable for each speed; AUTO shares its label with the AUTO mode.
	 */
	private int getFanSpeedTxtResId(ACData.ACFanSpeed speed) {
		switch(speed) {
			case AUTO:
				return R.drawable.acinfo_txt_auto;
			case QUIET:
				return R.drawable.acinfo_txt_quiet;
			case LOW:
				return R.drawable.acinfo_txt_low;
			case MED:
				return R.drawable.acinfo_txt_med;
			case HIGH:
				return R.drawable.acinfo_txt_high;
			case POWERFUL:
				return R.drawable.acinfo_txt_powerful;
			case TURBO:
				return R.drawable.acinfo_txt_turbo;
		}
		return 0;
	}

	/**
	 * Click handler for one mode slot. It keeps only the slot index and resolves the mode from the
	 * current unit's list at click time, skipping indexes beyond the list.
	 */
	protected class SelectMode implements View.OnClickListener {
		private int index;
		SelectMode(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// A null view is taken as a signal to close the fan speed menu rather than a mode
			// choice.
			if(v == null) {
				if(fanSpeedMenu != null) {
					fanSpeedMenu.checkAndClose();
				}
				return;
			} 

			ACData.ACMode[] modes;
			ACData ad = AirTouchData.instance().getCurACData();
			modes = ad.getModeList();

			if(index >= 0 && index < modes.length) {
				CommTool.instance().setACMode(AirTouchData.instance().getCurACIndex(), modes[index]);
			}
		}
	}

	/**
	 * Mirror of SelectMode for fan speed slots; a null view closes the mode menu instead.
	 */
	protected class SelectFanSpeed implements View.OnClickListener {
		private int index;
		SelectFanSpeed(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			if(v == null) {
				if(modeMenu != null) {
					modeMenu.checkAndClose();
				}
				return;
			} 

			ACData.ACFanSpeed[] speeds;
			ACData ad = AirTouchData.instance().getCurACData();
			speeds = ad.getFanSpeedList();

			if(index >= 0 && index < speeds.length) {
				CommTool.instance().setFanSpeed(AirTouchData.instance().getCurACIndex(), speeds[index]);
			}
		}
	}

	@Override
	protected int getContentViewId() {
		return R.layout.activity_ac_info;
	}

	@Override
	protected boolean isBlurBGImage() {
		return false;
	}

	/**
	 * Whole-screen gestures. Down starts the setpoint control and closes both menus. A move goes
	 * to the setpoint control first; otherwise a horizontal swipe switches unit. Up ends the
	 * setpoint control.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();

		int act = event.getAction();
		if (act == MotionEvent.ACTION_DOWN) {
			setpointCtrlTool.startCtrl(AirTouchData.instance().getCurACData(), x, y);
			touchDown = true;
			downPosX = x;
			downPosY = y;
			lastTickCount = System.currentTimeMillis();
			modeMenu.checkAndClose();
			fanSpeedMenu.checkAndClose();
		} else if(MotionEvent.ACTION_MOVE == act) {
			// A move consumed by the setpoint control is not also taken as a swipe.
			if(handleMove(x, y)) {
			} else if(touchDown){
				// The swipe origin is reset every 400 ms, so only a fast enough stroke can cross
				// the threshold.
				if(System.currentTimeMillis() - lastTickCount > 400) {
					lastTickCount = System.currentTimeMillis();
					downPosX = x;
					downPosY = y;
				}

				// The horizontal travel must beat a quarter of the screen width and half the
				// vertical travel. With 1080 pixels the threshold is 270: moving 300 right and 100
				// down gives offsetY 50, so it is a right swipe, which calls gotoNextAC(false).
				int threshold = screenWidth / 4;
				int offsetY = (y - downPosY) / 2;
				int offsetX = x - downPosX;
				if(offsetY < 0) {
					offsetY = -offsetY;
				}

				boolean switchAC = false;
				boolean moveLeft = true;
				if(offsetX > threshold && offsetX > offsetY) {
					//swipe right
					switchAC = true;
					moveLeft = false;
				} else if(offsetX < -threshold && offsetX < -offsetY) {
					//swipe left
					switchAC = true;
					moveLeft = true;
				}

				if(switchAC) {
					// When the unit did not change, the event returns false without passing to the
					// base class.
					if(!gotoNextAC(moveLeft)) {
						return false;
					}
					// Clearing touchDown stops the same stroke from switching units again.
					touchDown = false;
				}
			}
		} else if(MotionEvent.ACTION_UP == act) {
			if(touchDown) {
				touchDown = false;
			}
			handleUp(x, y);
		}
		return super.onTouchEvent(event);
	}

	protected boolean handleMove(int x, int y) {
		return setpointCtrlTool.onMove(this, AirTouchData.instance().getCurACData(), x, y);
	}

	protected void handleUp(int x, int y) {
		// After a setpoint drag ends, the snapshot is taken from the current unit, so the next
		// showItems redraws only on later changes.
		if(setpointCtrlTool.endCtrl(AirTouchData.instance().getCurACIndex(), x, y)) {
			checkACTool = AirTouchData.instance().getCurACData().getCheckTool();
		}
	}

	/**
	 * Asks the shared data to step to the next or previous unit and opens the page for it only if
	 * the selected unit really changed. It returns false when it did not, for example with a
	 * single unit.
	 */
	protected boolean gotoNextAC(boolean moveLeft) {
		ACData oldAC = AirTouchData.instance().getCurACData();
		AirTouchData.instance().gotoNextAC(moveLeft);
		ACData newAC = AirTouchData.instance().getCurACData();

		if(oldAC == newAC) {
			return false;
		} else {
			gotoActivity(getNextAC(), moveLeft);
			return true;
		}
	}

	protected Class getNextAC() {
		return NextACInfoActivity.class;
	}

	/**
	 * The slide animations depend on direction: moveLeft uses the right_in and right_out pair,
	 * otherwise the left pair.
	 */
	protected void gotoActivity(Class cls, boolean moveLeft) {
		Intent intent = new Intent(ACInfoActivity.this, cls);
		startActivity(intent);

		if(moveLeft) {
			overridePendingTransition(R.anim.acunit_right_in, R.anim.acunit_right_out);
		} else {
			overridePendingTransition(R.anim.acunit_left_in, R.anim.acunit_left_out);
		}
	}

	private boolean touchDown = false;
	private int downPosX;
	private int downPosY;
	private long lastTickCount;

	/**
	 * Maps a slot index 0 to 6 to its fan icon view id; other indexes give 0.
	 */
	private int getFanSpeedAreaId(int index) {
		switch(index) {
			case 0:
				return R.id.IDFan1;
			case 1:
				return R.id.IDFan2;
			case 2:
				return R.id.IDFan3;
			case 3:
				return R.id.IDFan4;
			case 4:
				return R.id.IDFan5;
			case 5:
				return R.id.IDFan6;
			case 6:
				return R.id.IDFan7;
		}
		return 0;
	}
	private int getFanSpeedTxtAreaId(int index) {
		switch(index) {
			case 0:
				return R.id.IDFanTxt1;
			case 1:
				return R.id.IDFanTxt2;
			case 2:
				return R.id.IDFanTxt3;
			case 3:
				return R.id.IDFanTxt4;
			case 4:
				return R.id.IDFanTxt5;
			case 5:
				return R.id.IDFanTxt6;
			case 6:
				return R.id.IDFanTxt7;
		}
		return 0;
	}
	/**
	 * Maps a slot index 0 to 4 to its mode icon view id; other indexes give 0.
	 */
	private int getModeAreaId(int index) {
		switch(index) {
			case 0:
				return R.id.IDMode1;
			case 1:
				return R.id.IDMode2;
			case 2:
				return R.id.IDMode3;
			case 3:
				return R.id.IDMode4;
			case 4:
				return R.id.IDMode5;
		}
		return 0;
	}
	private int getModeTxtAreaId(int index) {
		switch(index) {
			case 0:
				return R.id.IDModeTxt1;
			case 1:
				return R.id.IDModeTxt2;
			case 2:
				return R.id.IDModeTxt3;
			case 3:
				return R.id.IDModeTxt4;
			case 4:
				return R.id.IDModeTxt5;
		}
		return 0;
	}
}
