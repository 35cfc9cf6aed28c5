/*
 * Builds the system settings screen: views are placed and sized in 75ths of the screen width, then
 * the owner-name editor, the password dialog, two configuration checkboxes and the privacy and
 * terms links are wired up. Owner-name editing switches between a label and an EditText through
 * enterEditMode and exitEditMode, which share the inEditMode flag with the back-button handler. A
 * password change runs on a ChangePasswordThread. Meanwhile a PasswordCheckTimer on the UI thread
 * polls the thread's volatile result every 200 ms and reports success, failure or a timeout after
 * 5000 ms. On resume and on each server-state message, the name, IP and device ID are reread from
 * AirTouchData.
 */
package au.com.norraren.airtouch4.activity;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.communication.InternetCommand;
import au.com.norraren.airtouch4.control.AutoFitTextView;
import au.com.norraren.airtouch4.data.AirTouchConfig;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.AirTouchVersionTool;
import au.com.norraren.airtouch4.tools.CommTool;
import au.com.norraren.airtouch4.tools.DialogTool;
import au.com.norraren.airtouch4.tools.FunctionTool;

import java.util.ArrayList;

public class SysSettingActivity extends SysActivityBase {
	/**
	 * Used both as the wait passed to changePassword and as the timer's total length, so the
	 * screen stops waiting at the same point the command is given.
	 */
	private final static int sChangePwdWaitTime = 5000;

	private boolean inEditMode;
	/**
	 * Non-null while a change is in flight, so setNewPassword ignores further requests until the
	 * timer clears it.
	 */
	private ChangePasswordThread changePasswordThread = null;

	@Override
	protected void initSubClass(int w, int h, int bottomMargin) {
		super.initSubClass(w, h, bottomMargin);

		findViewById(R.id.IDSysMenuSystem).setAlpha(1.0f);

		// Sizes are in 75ths of the width; for w = 750 this gives topMargin = 250, height = 80 and
		// margin = 30.
		int topMargin = w * 25 / 75;
		int height = w * 8 / 75;
		int margin = w * 3 / 75;
		AutoFitTextView ownerName = findViewById(R.id.IDOwnerName);

		// The page fills the space between the top margin and the footer row, which is height plus
		// bottomMargin tall.
		setItemPosition(R.id.IDSysSettingPage, 0, topMargin, w,
				h - topMargin - height - bottomMargin);

		setItemPosition(R.id.IDOwnerTitleFrame, 0, 0, w * 28 / 75, w * 12 / 75);
		ownerName.setPosition(w * 2 / 75, 0, w * 44 / 75, w * 12 / 75,
				w * 2 / 75);
		setItemPosition(R.id.IDOwnerEdit, w * 2 / 75, 0, w * 40 / 75, w * 12 / 75);
		setTextSize(R.id.IDOwnerTitle, w * 6 / 75);
		ownerName.setTextSize(w * 9 / 75);
		setTextSize(R.id.IDOwnerEdit, w * 7 / 75);
		
		EditText input = findViewById(R.id.IDOwnerEdit);
		// Owner names are capped at 16 characters as they are typed.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16)});

		setItemPosition(R.id.IDSysSetPasswordBtn, w * 10 / 75, w * 2 / 75, w * 55 / 75, w * 10 / 75);

		int step = w * 4 / 75;
		setItemPosition(R.id.IDSeparator1, w * 5 / 75, step, w * 65 / 75, step / 10);

		setItemPosition(R.id.IDIPTitleFrame, 0, w * 2 / 75, w * 30 / 75, w * 10 / 75);
		setItemPosition(R.id.IDIPText, w * 2 / 75, w * 2 / 75, w * 40 / 75, w * 10 / 75);
		setTextSize(R.id.IDIPTitle,  w * 5 / 75);
		setTextSize(R.id.IDIPText,  w * 5 / 75);

		setItemPosition(R.id.IDDevIDTitleFrame, 0, 0, w * 30 / 75, w * 10 / 75);
		setItemPosition(R.id.IDDevIDText, w * 2 / 75, 0, w * 40 / 75, w * 10 / 75);
		setTextSize(R.id.IDDevIDTitle,  w * 5 / 75);
		setTextSize(R.id.IDDevIDText,  w * 5 / 75);

		setItemPosition(R.id.IDSeparator2, w * 5 / 75, w * 2 / 75, w * 65 / 75, step / 10);

		setItemPosition(R.id.IDDisplayTemp, 0, margin, w * 58 / 75, height);
		setItemPosition(R.id.IDDisplayTempBtn, w * 2 / 75, margin, height, height);
		setTextSize(R.id.IDDisplayTemp,  w * 5 / 75);

		setItemPosition(R.id.IDMultiple, 0, margin, w * 58 / 75, height);
		setItemPosition(R.id.IDMultipleBtn, w * 2 / 75, margin, height, height);
		setTextSize(R.id.IDMultiple,  w * 5 / 75);

		TextView privacyPolicy, termsAndCondition;
		// Both links sit in the footer row at y = h - height - bottomMargin, with the terms link
		// starting at 35/75 of the width.
		privacyPolicy = setItemPosition(R.id.IDTxtPrivacyPolicy, 0,
				h - height - bottomMargin, w * 35 / 75, height);
		termsAndCondition = setItemPosition(
				R.id.IDTxtTermsConditions, w * 35 / 75, h - height
						- bottomMargin, w * 40 / 75, height);
		setTextSize(privacyPolicy, margin);
		setTextSize(termsAndCondition, margin);

		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPPTC(1);
			}
		});
		termsAndCondition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPPTC(2);
			}
		});

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId,
										  KeyEvent event) {
				switch (actionId) {
				// Only the Done action commits the name; returning false leaves the editor's
				// default handling in place.
				case EditorInfo.IME_ACTION_DONE:
					exitEditMode(true);
					break;
				}
				return false;
			}
		});

		findViewById(R.id.IDOwnerName).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterEditMode();
			}
		});
		// Tapping the page outside the edit box saves and closes the name editor.
		findViewById(R.id.IDSysSettingPage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitEditMode(true);
			}
		});

		findViewById(R.id.IDSysSetPasswordBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog caps input at 8 characters; the minimum of 4 is enforced later by
				// setNewPassword.
				DialogTool.showEditDialog(SysSettingActivity.this, new DialogTool.OnEditDoneListener() {
					@Override
					public void onEditDone(String newValue, Object userData) {
						setNewPassword(newValue);
					}
				}, null, getResources().getString(R.string.new_password), "", false, new InputFilter[]{new InputFilter.LengthFilter(8)});
			}
		});
		findViewById(R.id.IDDisplayTempBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored setting, then draws the icon from the new value so the screen
				// matches the config.
				boolean isShowTemperature = !AirTouchConfig.instance().isShowTemperature();
				AirTouchConfig.instance().setShowTemperature(isShowTemperature);
				setCheckBoxIcon(R.id.IDDisplayTempBtn, isShowTemperature);
			}
		});
		findViewById(R.id.IDMultipleBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isMultiple = !AirTouchConfig.instance().isMultiple();
				AirTouchConfig.instance().setMultiple(isMultiple);
				setCheckBoxIcon(R.id.IDMultipleBtn, isMultiple);
			}
		});
	}

	private void setNewPassword(String newPassword) {
		// A second request is dropped while one is pending.
		if(changePasswordThread != null)
			return;

		int len = newPassword.length();
		// For example, "abc" (length 3) is rejected with an error message and starts no thread.
		if(len < 4 || len > 8) {
			ActivityManageTool.instance().showInfo(R.string.password_length_error);
			return;
		}

		changePasswordThread = new ChangePasswordThread(newPassword);
		// The timer is started before the thread so that polling is under way before any result
		// can be set; both work through the field assigned just above.
		new PasswordCheckTimer().start();
		changePasswordThread.start();
	}

	private void setCheckBoxIcon(int id, boolean isChecked) {
		ImageView imageView = findViewById(id);
		if(isChecked) {
			imageView.setImageResource(R.drawable.check_button_sel);
		} else {
			imageView.setImageResource(R.drawable.check_button_unsel);
		}
	}


	@Override
	protected void onSubResume() {
		// Any unsaved text in the name editor is discarded on resume; doServerStateMessage then
		// reloads the name.
		exitEditMode(false);
		doServerStateMessage();
		setCheckBoxIcon(R.id.IDDisplayTempBtn, AirTouchConfig.instance().isShowTemperature());
		setCheckBoxIcon(R.id.IDMultipleBtn, AirTouchConfig.instance().isMultiple());

	}
	
	@Override
	protected void doServerStateMessage() {
		String name = AirTouchData.instance().getOwnerName();
		((AutoFitTextView) findViewById(R.id.IDOwnerName)).setText(name);
		((EditText) findViewById(R.id.IDOwnerEdit)).setText(name);
		// Keeps the name stored in the saved-device list in step with the name the device reports.
		updateSavedName(name);

		String ip = AirTouchData.instance().getDeviceIP();
		// An empty IP is shown as the "not available" string.
		if(ip.isEmpty()) {
			ip = getResources().getString(R.string.na);
		}
		((TextView) findViewById(R.id.IDIPText)).setText(ip);
		((TextView) findViewById(R.id.IDDevIDText)).setText(AirTouchData.instance().getDeviceId());
	}

	private void updateSavedName(String name) {
		String devID = AirTouchData.instance().getDeviceId();
		ArrayList<String[]> savedDevInfo = AirTouchConfig.instance().getSavedDevInfo();

		// The device ID is compared case-insensitively with info[0], and only the first matching
		// entry's name in info[1] is replaced. The list is written back even when no entry
		// matches.
		for(int i = 0; i < savedDevInfo.size(); ++i) {
			String[] info = savedDevInfo.get(i);
			if(devID.compareToIgnoreCase(info[0]) == 0) {
				info[1] = name;
				break;
			}
		}
		AirTouchConfig.instance().setSavedDevInfo(savedDevInfo);
	}

	@Override
	public void onBackPressed() {
		// While the name is being edited, Back saves and leaves edit mode instead of closing the
		// screen.
		if(inEditMode) {
			exitEditMode(true);
			return;
		}
		super.onBackPressed();
	}

	private void enterEditMode() {
		inEditMode = true;
		findViewById(R.id.IDOwnerName).setVisibility(View.GONE);
		EditText edit = findViewById(R.id.IDOwnerEdit);
		edit.setVisibility(View.VISIBLE);
		edit.requestFocus();
		FunctionTool.showKeyboard(this, edit);
	}

	private void exitEditMode(boolean isSave) {
		// The text is committed and sent through CommTool only when leaving edit mode with saving
		// requested; otherwise the typed text is dropped.
		if(inEditMode && isSave) {
			EditText edit = findViewById(R.id.IDOwnerEdit);
			String name = edit.getText().toString();
			((AutoFitTextView) findViewById(R.id.IDOwnerName)).setText(name);
			CommTool.instance().setOwnerName(name);
			FunctionTool.hideKeyboard(SysSettingActivity.this, edit);
		}
		inEditMode = false;
		findViewById(R.id.IDOwnerEdit).setVisibility(View.GONE);
		findViewById(R.id.IDOwnerName).setVisibility(View.VISIBLE);
	}
	private void showPPTC( int showType) {
		// The click handlers pass 1 for the privacy policy and 2 for the terms; the value is
		// stored through FunctionTool before PPTCActivity starts.
		FunctionTool.setShowType(showType);
		Intent intent = new Intent(this, PPTCActivity.class);
		startActivity(intent);
	}

	@Override
	protected int getContentViewId() {
		return R.layout.activity_sys_setting;
	}
	
	class ChangePasswordThread extends Thread {
		private String password;
		/**
		 * 0 means pending, 1 success and -1 failure. The field is volatile so that the timer on
		 * the UI thread sees the worker's write.
		 */
		volatile int result = 0;

		ChangePasswordThread(String password) {
			this.password = password;
		}

		@Override
		public void run() {
			super.run();
			result = 0;
			// A null command for this device ID counts as a failure.
			InternetCommand command = AirTouchVersionTool.getInternetCommand(AirTouchData.instance().getDeviceId());
			if(command != null)
			{
				if(command.changePassword(password, sChangePwdWaitTime)) {
					result = 1;
				} else {
					result = -1;
				}
			} else {
				result = -1;
			}
		}
	}

	class PasswordCheckTimer extends CountDownTimer {

		PasswordCheckTimer() {
			// Runs for 5000 ms and ticks every 200 ms, giving up to about 25 polls of the result.
			super(sChangePwdWaitTime, 200);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (changePasswordThread != null) {
				// 0 means the worker has not finished yet, so the timer keeps waiting.
				if (changePasswordThread.result == 0) {
					return;
				}
				if (1 == changePasswordThread.result) {
					ActivityManageTool.instance().showInfo(R.string.password_success);
				} else {
					ActivityManageTool.instance().showInfo(R.string.password_failed);
				}

				// Clearing the thread before calling onFinish stops the timeout message and lets a
				// new change start; the timer is cancelled so that its own finish cannot time out
				// that new change.
				changePasswordThread = null;
				cancel();
				onFinish();
			}
		}

		@Override
		public void onFinish() {
			// A still-set field means no result arrived within the window, so the change is
			// reported as timed out.
			if(changePasswordThread != null) {
				ActivityManageTool.instance().showInfo(R.string.password_timeout);
			}

			changePasswordThread = null;
		}
	}
}
