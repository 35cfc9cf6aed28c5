/*
 * Shows a plain String array as a list of uniformly styled text rows. It ignores ArrayAdapter's
 * own item list, and getCount comes from the array. Callers set sizes, text style and a click
 * callback through initItem, then supply data through either setData overload. Neither setter
 * notifies the list, so a visible list needs notifyDataSetChanged to refresh.
 */
package au.com.norraren.airtouch4.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;

import java.util.ArrayList;

public class StringListAdapter extends ArrayAdapter {

    public interface OnItemClick {
        void onClick(int i, String data);
    }

    private String[] dataArray;
    /**
     * -1 matches LayoutParams.MATCH_PARENT, so rows fill the parent until initItem sets a size.
     */
    private int width = -1;
    private int height = -1;
    private int padding;
    private int textSize;
    private int textColor;
    private int textStyle = Typeface.BOLD;
    private OnItemClick onClickProcess;

    public StringListAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public int getCount() {
        return dataArray==null?0:dataArray.length;
    }

    public void initItem(int width, int height, int padding, int textSize, int textColor, OnItemClick onClickProcess) {
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.textSize = textSize;
        this.textColor = textColor;
        this.onClickProcess = onClickProcess;
    }

    public void setFontStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    public void setData(String[] data) {
        this.dataArray = data;
    }

    public void setData(ArrayList<String> data) {
        dataArray = new String[data.size()];
        // toArray fills the presized array and returns it. The list is copied, so later changes to
        // the ArrayList are not shown.
        dataArray = data.toArray(dataArray);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_string, parent, false);
        }

        TextView txt = convertView.findViewById(R.id.IDListItemText);
        txt.setPadding(padding, 0, 0, 0);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        txt.setTextColor(textColor);
        // Keeps the current font family and applies only the style, bold by default.
        txt.setTypeface(txt.getTypeface(), textStyle);

        ViewGroup.LayoutParams params = txt.getLayoutParams();

        params.width = width;
        params.height = height;

        txt.setLayoutParams(params);

        // A position past the array keeps whatever text the recycled row already had.
        if(dataArray != null && position < dataArray.length) {
            txt.setText(dataArray[position]);
            if(onClickProcess != null) {
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The array is read at click time, so a setData call after binding changes
                        // which string is reported.
                        onClickProcess.onClick(position, dataArray[position]);
                    }
                });
            }
        }

        return convertView;
    }

}
