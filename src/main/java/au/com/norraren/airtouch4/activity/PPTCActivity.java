/*
 * Shows the privacy policy and the terms and conditions, which are bundled HTML assets loaded into
 * two web views. Every position and text size is set in onCreate as a fraction of the screen
 * width. onResume then picks one of two modes from FunctionTool.getShowType. In agreement mode the
 * user must tick the box before Next works; Next then saves the agreed version in AirTouchConfig,
 * opens InitActivity and finishes. In the other mode one document is shown read-only with a title
 * and a Back button.
 */
package au.com.norraren.airtouch4.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.data.AirTouchConfig;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.FunctionTool;

public class PPTCActivity extends AppCompatActivity {

    Button btnNext;
    CheckBox cbAgree;
    View pagePP;
    View pageTC;
    TextView txtTitle;
    /**
     * Value that Next stores through AirTouchConfig as the version the user agreed to.
     */
    public static final String version = "1.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor and setNavigationBarColor exist only from Lollipop on. The translucent
        // flags are cleared first, because the colours do not show while those flags are set.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS|
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            window.setStatusBarColor(getResources().getColor(R.color.colorSystemBar));
            window.setNavigationBarColor(getResources().getColor(R.color.colorSystemBar));
        }
        setContentView(R.layout.activity_pptc);



        int screenWidth;
        int screenHeight;

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        // getIdentifier returns 0 when the resource is absent, and then the full display height is
        // kept.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            //  StatusBar
            screenHeight = screenHeight - getResources().getDimensionPixelSize(resourceId);
        }

        WebView webView = findViewById(R.id.IDWebPP);
        webView.loadUrl("file:///android_asset/privacy_policy.html");
        webView = findViewById(R.id.IDWebTC);
        webView.loadUrl("file:///android_asset/terms_conditions.html");

        pagePP = findViewById(R.id.IDPagePP);
        pageTC = findViewById(R.id.IDPageTC);

        // Sizes are in 75ths of the width, with integer division truncating. For a width of 1080:
        // the header is 1080*13/75 = 187, the button row is 144 and the text is 43 px.
        int headHeight = screenWidth*13/75;
        int btnHeight = screenWidth*10/75;
        int textSize = screenWidth*3/75;

        setItemPosition(R.id.IDHeadLine, 0, 0, screenWidth, headHeight);
        // The title spans 0 to 35/75 of the width. The text title starts at 30/75 and is 45/75
        // wide, so it overlaps the title and ends at the right edge.
        setItemPosition(R.id.IDTitle, 0, 0, screenWidth*35/75, headHeight);
        txtTitle = setItemPosition(R.id.IDTxtTitle, screenWidth*30/75, 0, screenWidth*45/75, headHeight);
        // The page area fills exactly the height left between the header and the bottom button
        // row.
        setItemPosition(R.id.IDPageArea, 0, headHeight, screenWidth, screenHeight-headHeight-btnHeight);
        setItemPosition(R.id.IDBtnLine, 0, screenHeight-btnHeight, screenWidth, btnHeight);

        btnNext = setTextSize(R.id.IDBtnNext, textSize);
        // Next stays disabled until the agreement box is ticked.
        btnNext.setEnabled(false);

        setTextSize(R.id.IDTxtTitle1, textSize);
        setTextSize(R.id.IDTxtTitle2, textSize);
        setTextSize(R.id.IDTxtTitle3, textSize);

        TextView txtPP = setTextSize(R.id.IDTxtPP, textSize);
        // The two text links switch between the pages, so only one document is visible at a time.
        txtPP.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                pagePP.setVisibility(View.VISIBLE);
                pageTC.setVisibility(View.GONE);
            }
        });

        TextView txtTC = setTextSize(R.id.IDTxtTC, textSize);
        txtTC.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                pagePP.setVisibility(View.GONE);
                pageTC.setVisibility(View.VISIBLE);
            }
        });
        setTextSize(txtTitle, textSize);

        // MATCH_PARENT is negative, so setItemPosition keeps the layout's own height and changes
        // only the width and margins.
        cbAgree = setItemPosition(R.id.IDCbAgree, 0, 0, screenWidth*55/75, ViewGroup.LayoutParams.MATCH_PARENT);
        setTextSize(cbAgree, textSize);
        // A change of the box, also when it is restored ticked, enables or disables Next.
        cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(cbAgree.isChecked()){
                    btnNext.setEnabled(true);
                }
                else {
                    btnNext.setEnabled(false);
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Even if Next were somehow enabled without the box ticked, this check stops the
                // agreement from being recorded.
                if(!cbAgree.isChecked()){
                    return;
                }
                AirTouchConfig.instance().setAgreedPPTC(version);
                // save version
                startActivity(new Intent(PPTCActivity.this, InitActivity.class));
                PPTCActivity.this.finish();
            }
        });

        setTextSize(R.id.IDBtnBack, textSize).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // This screen is not finished here, so returning from SysSettingActivity lands
                // back on it.
                startActivity(new Intent(PPTCActivity.this, SysSettingActivity.class));
            }
        });
        ActivityManageTool.instance().setPPTC(this);
    }

    /**
     * Visibility is chosen on every resume rather than once, so a change in show type between
     * visits takes effect.
     */
    @Override
    protected void onResume() {
        super.onResume();

        int type = FunctionTool.getShowType();

        // Type 0 is agreement mode: the checkbox, Next and both title lines show, the privacy page
        // shows first, and Back is hidden.
        if(0 == type){
            findViewById(R.id.IDTxtTitle).setVisibility(View.GONE);
            findViewById(R.id.IDBtnBack).setVisibility(View.GONE);
            pageTC.setVisibility(View.GONE);

            findViewById(R.id.IDTxtTitleGroupLine1).setVisibility(View.VISIBLE);
            findViewById(R.id.IDTxtTitleGroupLine2).setVisibility(View.VISIBLE);
            findViewById(R.id.IDCbAgree).setVisibility(View.VISIBLE);
            findViewById(R.id.IDBtnNext).setVisibility(View.VISIBLE);
            pagePP.setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.IDTxtTitleGroupLine1).setVisibility(View.GONE);
            findViewById(R.id.IDTxtTitleGroupLine2).setVisibility(View.GONE);
            findViewById(R.id.IDCbAgree).setVisibility(View.GONE);
            findViewById(R.id.IDBtnNext).setVisibility(View.GONE);

            findViewById(R.id.IDTxtTitle).setVisibility(View.VISIBLE);
            findViewById(R.id.IDBtnBack).setVisibility(View.VISIBLE);

            // Type 1 shows the privacy policy. Any other non-zero type shows the terms and
            // conditions.
            if(1 == type){
                txtTitle.setText(R.string.privacy_policy);
                pagePP.setVisibility(View.VISIBLE);
                pageTC.setVisibility(View.GONE);
            }
            else {
                txtTitle.setText(R.string.terms_conditions);
                pageTC.setVisibility(View.VISIBLE);
                pagePP.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Places a view by its left and top margins and gives it width w and height h. A negative w or
     * h leaves that dimension as the layout set it. The view must have MarginLayoutParams, or the
     * cast throws. The return value is cast unchecked to whatever type the caller assigns it to.
     */
    private <T extends View> T setItemPosition(int id , int x, int y, int w, int h){
        View v = findViewById(id);
        ViewGroup.MarginLayoutParams layoutLp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
        if(w >= 0){
            layoutLp.width = w;
        }
        if(h >= 0) {
            layoutLp.height = h;
        }
        layoutLp.leftMargin = x;
        layoutLp.topMargin = y;

        v.setLayoutParams(layoutLp);

        return (T)v;
    }

    /**
     * Sizes are in raw pixels (COMPLEX_UNIT_PX), not sp, so text scales with the pixel-based
     * layout above.
     */
    private <T extends TextView> T setTextSize(int id, int size){
        TextView v = findViewById(id);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        return (T)v;
    }

    private void setTextSize(TextView v, int size){
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
