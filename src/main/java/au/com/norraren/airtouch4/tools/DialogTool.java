package au.com.norraren.airtouch4.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import au.com.norraren.airtouch4.R;

/**
 * Dialog Tools
 */
public class DialogTool {

    /**
     * Button Click Listener
     */
    static private class MessageDlgListener implements DialogInterface.OnClickListener {
        OnMessageDoneListener listener;
        Object parameter;

        MessageDlgListener(OnMessageDoneListener listener, Object parameter) {
            this.listener = listener;
            this.parameter = parameter;
        }

        /**
         * Runs only for the OK button. The listener is not null-checked, so it must be non-null
         * whenever OK can be clicked.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            listener.onMessageDone(parameter);
        }
    }

    /**
     * Called when User clicks OK in Message Dialog
     */
    static public interface OnMessageDoneListener {
        void onMessageDone(Object parameter);
    }

    /**
     * Show Message Dialog
     *
     * @param context   context object
     * @param titleId   message title
     * @param messageId message text
     */
    static public void showMessage(Context context, int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.NormalDialogTheme);
        builder.setTitle(titleId);
        builder.setMessage(messageId);

        // With a null listener, OK only dismisses the dialog.
        builder.setPositiveButton(R.string.comm_ok, null);
        builder.show();
    }

    /**
     * Show Message Dialog (with OK and Cancel button)
     *
     * @param context   context object
     * @param titleId   message title
     * @param strMessage message text
     * @param listener  clicked Listener
     * @param o         parameter returned in clicked Listener
     */
    static public void showConfirm(Context context, int titleId,
                                   String strMessage, OnMessageDoneListener listener, Object o) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.NormalDialogTheme);
        builder.setTitle(titleId);
        builder.setMessage(strMessage);

        builder.setPositiveButton(R.string.comm_ok, new MessageDlgListener(listener, o));
        // Cancel has no listener, so onMessageDone is never called when the user cancels.
        builder.setNegativeButton(R.string.comm_cancel, null);
        builder.show();
    }

    /**
     * Button Click Listener
     */
    private static class EditDialogListener implements DialogInterface.OnClickListener {
        EditText editText;
        Object parameter;
        OnEditDoneListener listener;


        EditDialogListener(Object o, OnEditDoneListener listener, EditText edittext) {
            parameter = o;
            editText = edittext;
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The text is read at click time, so it holds the user's edits, not the preset text.
            listener.onEditDone(editText.getText().toString(), parameter);
        }
    }

    /**
     * Called when User clicks OK in Edit Dialog
     */
    static public interface OnEditDoneListener {
        void onEditDone(String strText, Object parameter);
    }

    /**
     * Show Edit Dialog
     *
     * @param activity     activity object
     * @param listener     user click listener
     * @param parameter    parameter user listener(feedback when click OK)
     * @param title        dialog title
     * @param strText      text that display in Edit Box
     * @param numberPad    number flag(if true Number Key)
     * @param lengthFilter input filters of Edit Box
     */
    static public void showEditDialog(Activity activity,
                                      OnEditDoneListener listener, Object parameter,
                                      String title, String strText,
                                      boolean numberPad, InputFilter[] lengthFilter) {
        //Edit Box
        EditText editBox = new EditText(activity);
        // Filters are set before the text, so the preset text also passes through them.
        if (lengthFilter != null) {
            editBox.setFilters(lengthFilter);
        }
        editBox.setText(strText);
        // strText must be non-null. The cursor is placed after the preset text.
        editBox.setSelection(strText.length());

        // Text Color
        editBox.setTextColor(Color.WHITE);

        // Only Number
        if (numberPad) {
            editBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.NormalDialogTheme);
        builder.setTitle(title);            // Title
        builder.setView(editBox);            // Edit Box

        // OK
        builder.setPositiveButton(R.string.comm_ok, new EditDialogListener(parameter, listener, editBox));

        // There is only an OK button. Dismissing the dialog any other way never calls the
        // listener.
        builder.show();
    }
}
