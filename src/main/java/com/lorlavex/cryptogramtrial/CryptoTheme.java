/*
 * Shows a grid of thumbnails and, when one is tapped, hands its grid position to
 * CryptoMain.setCryptoTheme and closes the screen. The inner ThumbAdapter builds the grid's cells
 * from mThumbIds. The tapped position is also an index into mBackIds, so a thumbnail and the
 * background it picks are paired only by sharing the same position in the two arrays. Other
 * screens read mBackIds through that stored index to set their background.
 */
package com.lorlavex.cryptogramtrial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 *    File: CryptoTheme.java
 *    Description: Pick the background of the themed screens from a grid of thumbnails.
 */
public class CryptoTheme extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * The backgrounds, one for each thumbnail at the same position. The stored theme is an index
	 * into this array.
	 */
	public static int[] mBackIds = {
		R.drawable.back01, R.drawable.back02, R.drawable.back03, R.drawable.back04,
		R.drawable.back05, R.drawable.back06, R.drawable.back07, R.drawable.back08,
		R.drawable.back09, R.drawable.back10, R.drawable.back11, R.drawable.back12,
		R.drawable.back13, R.drawable.back16, R.drawable.back17, R.drawable.back18,
		R.drawable.back19, R.drawable.back20, R.drawable.back21, R.drawable.back22,
		R.drawable.back23, R.drawable.back24, R.drawable.back25, R.drawable.back26,
		R.drawable.back27, R.drawable.back28, R.drawable.back29, R.drawable.back30,
		R.drawable.back31, R.drawable.back32, R.drawable.back33, R.drawable.back34 };
	
	/**
	 * Holds the same number of entries as mBackIds (32) and must stay in the same order, because
	 * the tapped position is stored as the theme and then used to index mBackIds. A theme added or
	 * removed here must be added or removed at the same index there.
	 */
	private int[] mThumbIds = {
		R.drawable.thumb01, R.drawable.thumb02, R.drawable.thumb03, R.drawable.thumb04,
		R.drawable.thumb05, R.drawable.thumb06, R.drawable.thumb07, R.drawable.thumb08,
		R.drawable.thumb09, R.drawable.thumb10, R.drawable.thumb11, R.drawable.thumb12,
		R.drawable.thumb13, R.drawable.thumb16, R.drawable.thumb17, R.drawable.thumb18,
		R.drawable.thumb19, R.drawable.thumb20, R.drawable.thumb21, R.drawable.thumb22,
		R.drawable.thumb23, R.drawable.thumb24, R.drawable.thumb25, R.drawable.thumb26,
		R.drawable.thumb27, R.drawable.thumb28, R.drawable.thumb29, R.drawable.thumb30,
		R.drawable.thumb31, R.drawable.thumb32, R.drawable.thumb33, R.drawable.thumb34 };
	
	/**
	 * setContentView has to run before findViewById, or the grid lookup finds no view. The grid
	 * gets its adapter and this activity as its click listener, so every tap arrives in
	 * onItemClick.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme);
        
        GridView grid = (GridView) findViewById(R.id.gridview);
        grid.setAdapter(new ThumbAdapter());
        grid.setOnItemClickListener(this);
    }

    /**
     * The position is stored unchanged as the theme index. For example, tapping the fourth
     * thumbnail stores 3, and themed screens then show mBackIds[3], back04, as MainMenuTest
     * checks. finish returns to the screen that opened this one.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    {
    	CryptoMain.setCryptoTheme(position);
    	finish();
    }
    
    /**
     * The grid's length comes from getCount, which is mThumbIds.length, so every thumbnail gets a
     * cell and every position maps into mBackIds.
     */
    private class ThumbAdapter extends BaseAdapter 
    {
    	public int getCount() 
    	{	return mThumbIds.length;	}
    	
    	public Object getItem(int position) 
    	{	return Integer.valueOf(mThumbIds[position]);	}
    	
    	/**
    	 * The id equals the position, the same number onItemClick receives.
    	 */
    	public long getItemId(int position) 
    	{	return position;	}
    	
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    		// convertView is either null or a cell this adapter built before, so the cast holds. A
    		// new ImageView with bounds adjustment and padding is made only when there is nothing
    		// to reuse.
    		ImageView image = (ImageView) convertView;
    		if (image == null)
    		{
    			image = new ImageView(CryptoTheme.this);
    			image.setAdjustViewBounds(true);
    			image.setPadding(4, 4, 4, 4);
    		}
    		// The resource is set on every call, including on reused views, because a recycled
    		// cell still shows the thumbnail of its earlier position.
    		image.setImageResource(mThumbIds[position]);
    		return image;
    	}
    }
}
