/*
 * Spinner adapter that shows one row per device entry. Each entry is a String array: element 0 is
 * an identifier, shown in brackets, and element 1 is a name, shown trimmed. The owner calls
 * setData to supply or replace the list, and getCount reports zero until then. getView sizes every
 * row and its text from the width passed in, in 75ths of it.
 */
package au.com.norraren.airtouch4.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;

import java.util.ArrayList;

public class DeviceSpinnerAdapter extends BaseAdapter {
    private Context context;

    private int width;
    /**
     * Held by reference and not copied; rows read it on each getView, so the caller must refresh
     * the spinner after changing it.
     */
    private ArrayList<String[]> dataArray;

    public DeviceSpinnerAdapter(Context context, int width) {
        this.context = context;
        this.width = width;
    }

    public void setData(ArrayList<String[]> dataArray) {
        this.dataArray = dataArray;
    }

    @Override
    public int getCount() {
        return dataArray == null ? 0 : dataArray.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_device, parent, false);
        }

        ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
        // Row height is 9/75 of the width with integer division. At width 750 that gives a 90 px
        // row, 50 px name padding, 40 px name text and 30 px id text.
        layoutParams.height = width * 9 / 75;
        convertView.setLayoutParams(layoutParams);

        // Guards against a null list or a position past its end; in that case only the row height
        // is set.
        if (dataArray != null && position < dataArray.size()) {
            String[] unit = dataArray.get(position);

            TextView txtName = convertView.findViewById(R.id.IDDeviceName);
            txtName.setPadding(width * 5 / 75, 0, 0, 0);
            txtName.setText(unit[1].trim());
            txtName.setTextColor(context.getResources().getColor(R.color.loginText));
            txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 4 / 75);

            TextView txtID = convertView.findViewById(R.id.IDDeviceId);
            txtID.setText("(" + unit[0] + ")");
            txtID.setTextColor(context.getResources().getColor(R.color.loginGray));
            txtID.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 3 / 75);
        }

        return convertView;
    }
}
