/*
 * Edit page for a single favourite, chosen by the index that the favourites list stores in the
 * shared int parameter before switching here. A text label and an editable field sit in the same
 * spot and are swapped by enterEditMode and exitEditMode. Saving sends the new name through the
 * shared communication tool. Server updates refresh the group list and the shown name, but leave
 * the field alone while it is being edited. Back saves an open edit first, and only a second back
 * returns to the favourites list.
 */
package au.com.norraren.airtouch4.activity;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.adapter.FavouriteDefineAdapter;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.FavouriteData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.CommTool;
import au.com.norraren.airtouch4.tools.FunctionTool;

public class FavouriteDefineActivity extends AirTouchActivityBase {
    /**
     * Created in initSubClass and attached to the group list on every resume.
     */
    private FavouriteDefineAdapter favouriteDefineAdapter;

    @Override
    protected void initSubClass(int aWidth, int aHeight, int aMenuHeight) {
        ImageView aImageView = findViewById(R.id.IDMenuFav);
        aImageView.setImageResource(R.drawable.menu_fav_s);

        // For width 750: rows are 100 px high. The number row is at 140 and the name row at 240,
        // with a 300 px label and a 400 px name area. The group list starts at 360 and fills down
        // to the menu.
        int aItemHeight = aWidth * 10 / 75;

        int aTop = aWidth * 14 / 75;
        setItemPosition(R.id.IDFavouriteNumber, 0, aTop, aWidth, aItemHeight);
        aTop = aWidth * 24 / 75;
        int aLabelWidth = aWidth * 30 / 75;
        setItemPosition(R.id.IDTextName, 0, aTop, aLabelWidth, aItemHeight);
        int aNameWidth = aWidth * 40 / 75;
        setItemPosition(R.id.IDFavouriteName, aLabelWidth, aTop, aNameWidth, aItemHeight);
        // The label and the edit field take the same spot; only one is visible at a time.
        setItemPosition(R.id.IDFavouriteNameText, aLabelWidth, aTop, aNameWidth, aItemHeight);
        aTop = aWidth * 36 / 75;
        setItemPosition(R.id.IDGroupList, 0, aTop, aWidth, aHeight - aMenuHeight - aTop);

        int aFontSize = aWidth * 6 / 75;
        setTextSize(R.id.IDFavouriteNumber,aFontSize);
        setTextSize(R.id.IDTextName,aFontSize);
        setTextSize(R.id.IDFavouriteName,aFontSize);
        setTextSize(R.id.IDFavouriteNameText,aFontSize);

        int aPadding = aWidth * 5 / 75;
        setItemPadding(R.id.IDFavouriteNumber, aPadding);
        setItemPadding(R.id.IDTextName, aPadding);
        setItemPadding(R.id.IDFavouriteName, aWidth * 2 / 75);

        final EditText aName = findViewById(R.id.IDFavouriteName);
        // Names are capped at 8 characters while typing.
        aName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
        aName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    exitEditMode(true);
                }
                // Returning false leaves the keyboard's own done handling in place after saving.
                return false;
            }
        });
        findViewById(R.id.IDFavouriteNameText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterEditMode();
            }
        });


        favouriteDefineAdapter = new FavouriteDefineAdapter(this, aWidth);
    }

    @Override
    protected Class getSysMenuActivityClass() {
        // The settings button leads back to the favourites list from this page.
        return FavouritesActivity.class;
    }

    @Override
    protected void onSubResume() {

        ((ListView)findViewById(R.id.IDGroupList)).setAdapter(favouriteDefineAdapter);
        ((ListView)findViewById(R.id.IDGroupList)).setDivider(null);

        int aIdx = AirTouchData.instance().getIntParameter();
        // Shown one-based, e.g. index 0 reads as the favourite string followed by 1.
        String aName = getResources().getString(R.string.favourite) + (aIdx + 1);
        ((TextView)findViewById(R.id.IDFavouriteNumber)).setText(aName);

        FavouriteData aFav = AirTouchData.instance().getFavouriteData(aIdx);
        EditText aEditView = findViewById(R.id.IDFavouriteName);
        aEditView.setText(aFav.getName());
        ((TextView)findViewById(R.id.IDFavouriteNameText)).setText(aFav.getName());
        // Passing false only resets the views to label mode; it discards nothing saved and sends
        // nothing.
        exitEditMode(false);
    }

    /**
     * True while the field is shown; it decides whether back and server updates may touch the
     * field.
     */
    private boolean inEditMode;
    private void enterEditMode(){
        inEditMode = true;
        findViewById(R.id.IDFavouriteNameText).setVisibility(View.GONE);
        EditText aEditView = findViewById(R.id.IDFavouriteName);
        aEditView.setVisibility(View.VISIBLE);
        aEditView.requestFocus();
        FunctionTool.showKeyboard(this, aEditView);
    }

    private void exitEditMode(boolean aIsSave){
        // Saving happens only after a real edit, so the call from onSubResume and a repeated done
        // press send nothing.
        if(inEditMode && aIsSave) {
            EditText aEditView = findViewById(R.id.IDFavouriteName);
            String aNewName = aEditView.getText().toString();
            ((TextView) findViewById(R.id.IDFavouriteNameText)).setText(aNewName);
            CommTool.instance().setFavouriteName(AirTouchData.instance().getIntParameter(), aNewName);
            FunctionTool.hideKeyboard(this, aEditView);
        }
        inEditMode = false;
        findViewById(R.id.IDFavouriteName).setVisibility(View.GONE);
        findViewById(R.id.IDFavouriteNameText).setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isShowUpdateSign() {
        // This page never shows the update red dot.
        return false;
    }

    @Override
    protected boolean isSubMenuPage() {
        return true;
    }

    @Override
    protected void doServerStateMessage() {
        if(favouriteDefineAdapter != null)
            favouriteDefineAdapter.notifyDataSetChanged();

        int aIdx = AirTouchData.instance().getIntParameter();
        FavouriteData aFav = AirTouchData.instance().getFavouriteData(aIdx);
        ((TextView)findViewById(R.id.IDFavouriteNameText)).setText(aFav.getName());
        // Skipping the field while editing keeps server refreshes from overwriting what the user
        // is typing.
        if(!inEditMode) {
            ((EditText) findViewById(R.id.IDFavouriteName)).setText(aFav.getName());
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_favourite_define;
    }

    @Override
    public void onBackPressed() {
        if(inEditMode){
            exitEditMode(true);
        }else{
            ActivityManageTool.switchActivity(this, FavouritesActivity.class);
        }
    }
}
