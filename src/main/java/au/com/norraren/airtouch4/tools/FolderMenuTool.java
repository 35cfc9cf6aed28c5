package au.com.norraren.airtouch4.tools;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Class for Expand/Close Menu 
 */
public class FolderMenuTool
{
	/**
	 * Wraps each item's listener. The wrapped listener gets the clicked view only while the menu
	 * is open. While the menu is folded it gets null, because that click only expands the menu.
	 */
	protected class OnMenuClick implements View.OnClickListener
	{
		View.OnClickListener mExClick;
		int mIndex;
		
		OnMenuClick(View.OnClickListener exClick, int index) {
			mExClick = exClick;
			mIndex = index;
		}
		
		public void onClick(View v) {
			// The open state is read before onItemClick changes it.
			if (mIsOpened) {
				mExClick.onClick(v);
			} else {
				mExClick.onClick(null);
			}
			
			onItemClick(mIndex);
		}
	}
	
	/** Owner Activity */
	private AppCompatActivity mActivity;

	/** View hidden while Menu is expanded */
	private ImageView hiddenWhenExpand;

	/** Item Image Animation Object */
	private AnimationTool[] itemImgOpenAnimArr;
	private AnimationTool[] itemImgCloseAnimArr;

	/** Item Text Animation Object */
	private AnimationTool[] itemTxtOpenAnimArr;
	private AnimationTool[] itemTxtCloseAnimArr;

	private ImageView[] imgArr;
	private ImageView[] txtArr;
	
    /** ImageView ID of each item */
	private int[] mImgAreaIdArr;
	
	/** Text ImageView ID of each item */
	private int[] mTxtAreaIdArr;
	
    /** Expand Flag */
	private boolean mIsOpened;
	
	/** Size of Menu */
	private int mWidth, mHeight, mTextHeight;
	
	/** Open Width */
	private int mOpenImgWidth, mOpenTxtHeight;

	/** Item Count */
	private int mItemCount;
	
    /** Current Selected Item (When Fold Menu Display) */
	private int mCurSelItem;


    /**
     * Constructor
     *
     * @param pActivity   Owner Activity
     * @param width       Width
     * @param height      Height
     * @param textHeight  Text Height of each item
     * @param maxItemCnt  Max Item Count
     */
    public FolderMenuTool(AppCompatActivity pActivity, int width, int height, int textHeight, int maxItemCnt) {
        mActivity = pActivity;
        hiddenWhenExpand = null;
        mIsOpened = false;

        mWidth = width;
        mHeight = height;
        mTextHeight = textHeight;

        mItemCount = 0;
        mCurSelItem = -1;

        // maxItemCnt fixes the capacity of every per-item array. addItem ignores items beyond it.
        mImgAreaIdArr = new int[maxItemCnt];
        mTxtAreaIdArr = new int[maxItemCnt];

        // Animation
        itemImgOpenAnimArr = new AnimationTool[maxItemCnt];
        itemTxtOpenAnimArr = new AnimationTool[maxItemCnt];
        itemImgCloseAnimArr = new AnimationTool[maxItemCnt];
        itemTxtCloseAnimArr = new AnimationTool[maxItemCnt];
    }
	
    /**
     * Set View hidden while Menu is expanded
	 * @param anotherView View
	 */
    public void setHiddenWhenExpandView(ImageView anotherView) {
		hiddenWhenExpand = anotherView;
	}
	
    /**
     * Add Item
     * @param imgAreaId Image Area ID
     * @param txtAreaId Text Area ID
     * @param onClick On Click Listener
     */
    public void addItem(int imgAreaId, int txtAreaId, View.OnClickListener onClick)
    {
    	int max = mImgAreaIdArr.length;
    	if (mItemCount >= max)
    		return;
    	
    	mImgAreaIdArr[mItemCount] = imgAreaId;
    	mTxtAreaIdArr[mItemCount] = txtAreaId;

        OnMenuClick onAllClick = new OnMenuClick(onClick, mItemCount);
    	// Both IDs must resolve to views in the activity's current layout, since listeners are set
    	// on them immediately.
    	getItemImageView(mItemCount).setOnClickListener(onAllClick);
    	getItemTextView(mItemCount).setOnClickListener(onAllClick);
    	itemImgOpenAnimArr[mItemCount] = new AnimationTool(200);
    	itemTxtOpenAnimArr[mItemCount] = new AnimationTool(200);
    	itemImgCloseAnimArr[mItemCount] = new AnimationTool(200);
    	itemTxtCloseAnimArr[mItemCount] = new AnimationTool(200);
    	mItemCount++;
    }
    
    /**
     * Set count of menu Item
     * @param cnt item count
     */
    public void setItemCount(int cnt)
    {
    	//Space for display icon if expand
    	int gap = mWidth + mTextHeight;
    	// If cnt items at full size don't fit in mHeight, each slot is shrunk, keeping the
    	// image-to-text ratio. E.g. width 100, text 50, height 600, cnt 5: 150*5=750 > 600, so
    	// gap=120, image 80, text 40. A cnt of 0 never reaches the division.
    	if (gap * cnt > mHeight) {
    		gap = mHeight / cnt;
    		mOpenImgWidth = mWidth * gap / (mWidth + mTextHeight);
    		mOpenTxtHeight = gap - mOpenImgWidth;
    	} else {
    		mOpenImgWidth = mWidth;
    		mOpenTxtHeight = mTextHeight;
    	}
    	
    	// This overrides the count built by addItem. cnt must not exceed the capacity given to the
    	// constructor.
    	mItemCount = cnt;
    	mCurSelItem = -1;
    	
    	// Every slot up to capacity is hidden, not just cnt. Resetting the selection leaves
    	// nothing shown while folded.
    	for (int i = 0; i < mImgAreaIdArr.length; i++) {
			getItemImageView(i).setVisibility(View.GONE);
			getItemTextView(i).setVisibility(View.GONE);
		}
    }

    /**
     * Set Image ID and Text ID each item
     * @param index item index(0~)
     * @param imageId Image ID each item
     * @param textId Text ID each item
     */
    public void setItem(int index, int imageId, int textId) {
        // This depends on the open sizes computed in setItemCount, so setItemCount must be called
        // first.
        if (index >= mItemCount) return;
    	
        // Set source id
        this.initView(getItemImageView(index), imageId);
        this.initView(getItemTextView(index), textId);

        // Initialize Animation object
        int x1 = (mWidth - mOpenImgWidth) / 2;
        int y1 = index * (mOpenImgWidth + mOpenTxtHeight);
        itemImgOpenAnimArr[index].setPosition(0, 0, x1, y1);
        itemImgCloseAnimArr[index].setPosition(x1, y1, 0, 0);
        itemImgOpenAnimArr[index].setSize(mWidth, mWidth, mOpenImgWidth, mOpenImgWidth);
        itemImgCloseAnimArr[index].setSize(mOpenImgWidth, mOpenImgWidth, mWidth, mWidth);

        // Text moves from just below the folded image (y = mWidth) to just below its expanded
        // image.
        itemTxtOpenAnimArr[index].setPosition(0, mWidth, x1, y1 + mOpenImgWidth);
        itemTxtCloseAnimArr[index].setPosition(x1, y1 + mOpenImgWidth, 0, mWidth);
        itemTxtOpenAnimArr[index].setSize(mWidth, mTextHeight, mOpenImgWidth, mOpenTxtHeight);
        itemTxtCloseAnimArr[index].setSize(mOpenImgWidth, mOpenTxtHeight, mWidth, mTextHeight);
    }

    /**
     * Initialize Item
     * @param imgView Image View Object
     * @param imageId Image ID(Resource)
     */
    private void initView(ImageView imgView, int imageId) {
        imgView.setImageResource(imageId);
        // Items stay invisible until openMenu shows them.
        imgView.setVisibility(View.INVISIBLE);
    }

    /**
     * Obtain Item Count
     * @return Item Count
     */
    public int getCount()
    {
    	return mItemCount;
    }
    
    /**
     *
     * Get Selected Item
     * @return Item Index
     */
    public int getSelectedItem()
    {
    	return mCurSelItem;
    }
    
    /**
     * Set Selected Item
     * @param index Item Index(0~)
     */
    public void setSelectedItem(int index)
    {
    	onSelectItem(index, true);
    }
    
    /**
     * Check and Close Menu
     */
    public void checkAndClose()
    {
    	if (mIsOpened)
    		closeMenu();
    }
    
    /**
     * Check and Expand Menu
     */
    public void expandMenu()
    {
    	if (!mIsOpened)
    		openMenu();
    }

    /**
     * Expand Menu
     */
	private void openMenu() {
		mIsOpened = true;
		if (hiddenWhenExpand != null) {
			hiddenWhenExpand.setVisibility(View.GONE);
		}

		for (int i = 0; i < mItemCount; i++) {
			ImageView img = getItemImageView(i);
			ImageView txt = getItemTextView(i);
			
			img.setVisibility(View.VISIBLE);
			txt.setVisibility(View.VISIBLE);
			
			// The selected item is already shown while folded, so it starts opaque. The others
			// fade in from 0.
			float curAlpha = (i == mCurSelItem) ? 1 : 0;
			itemImgOpenAnimArr[i].setAlpha(curAlpha, 1);
			itemTxtOpenAnimArr[i].setAlpha(curAlpha, 1);
			itemImgOpenAnimArr[i].start(img, 1);
			itemTxtOpenAnimArr[i].start(txt, 1);
		}
	}
	
    /**
     * Fold Menu
     */
    public void closeMenu() {
        for (int i = 0; i < mItemCount; i++) {
            ImageView img = getItemImageView(i);
            ImageView txt = getItemTextView(i);
			
			// Only the selected item stays opaque after folding. The others fade out.
			float endAlpha = (i == mCurSelItem) ? 1 : 0;
			itemImgCloseAnimArr[i].setAlpha(1, endAlpha);
			itemTxtCloseAnimArr[i].setAlpha(1, endAlpha);
			itemImgCloseAnimArr[i].start(img, i == mCurSelItem ? 1 : -1);
			itemTxtCloseAnimArr[i].start(txt, i == mCurSelItem ? 1 : -1);
        }

        // Wait until all close animations are finished
        Thread waitThread = new Thread() {
            public void run() {
                while (true) {
                    try {
                        // Polls every 100 ms.
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    boolean isAnimating = false;
                    for (int i = 0; i < mItemCount; i++) {
                        if (itemImgCloseAnimArr[i].isInAnim()
                                || itemTxtCloseAnimArr[i].isInAnim()) {
                            isAnimating = true;
                            break;
                        }
                    }
                    if (!isAnimating) {
                        mIsOpened = false;
                        // The polling runs off the UI thread, so the view change is posted to the
                        // UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (hiddenWhenExpand != null) {
                                    hiddenWhenExpand.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        break;
                    }
                }
            }
        };
        waitThread.start();
    }

    /**
     * Click Item
     * @param index Item Index
     */
    private void onItemClick(int index)
    {
    	// The first click on a folded menu only expands it. A click on an open menu records the
    	// clicked item and folds onto it.
    	if (mIsOpened == false) {
    		openMenu();
    	} else {
            onSelectItem(index,false);
    		closeMenu();
        }
    }
    
    /**
     * Select Item
     * @param index Item Index(0~)
     * @param isImmediately immediate
     */
    private void onSelectItem(int index,boolean isImmediately)
    {
    	// The immediate path stops any close animation and jumps each item straight to its folded
    	// end state, with no animation.
    	if (isImmediately) {
	    	mCurSelItem = index;
	        for (int i = 0; i < mItemCount; i++) {
	            itemImgCloseAnimArr[i].end();
	            itemTxtCloseAnimArr[i].end();
	
	            ImageView img = getItemImageView(i);
	            itemImgCloseAnimArr[i].toEnd(img, i == index ? 1 : -1);
	
	            ImageView txt = getItemTextView(i);
	            itemTxtCloseAnimArr[i].toEnd(txt, i == index ? 1 : -1);
	        }
    	} else {
    		// Re-selecting the current item changes nothing.
    		if (mCurSelItem == index) return;
    		mCurSelItem = index;
    	}
    }

    /**
     * Get ImageView Object By ID
     * @param indexOfItem ItemIndex(0~)
     * @return item object
     */
    private ImageView getItemImageView(int indexOfItem)
    {
    	// The view is looked up on every call, so the ID must exist in the activity's layout.
    	return mActivity.findViewById(mImgAreaIdArr[indexOfItem]);
    }
    
    /**
     * Get Text ImageView Object By ID
     * @param indexOfItem ItemIndex(0~)
     * @return item object
     */
    private ImageView getItemTextView(int indexOfItem)
    {
    	return mActivity.findViewById(mTxtAreaIdArr[indexOfItem]);
    }
}
