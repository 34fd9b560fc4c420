/*
 * Feeds a list view with promoted apps, where each row shows a title and an icon that the
 * Universal Image Loader downloads. The constructor sets up the loader singleton, the display
 * options and a font. getView reads the three parallel lists at the same position, so they must
 * stay aligned. appTitles and appIconLinks must be at least as long as appMarketLinks, which sets
 * the count.
 */
package com.garbelio.photo.kb.promotion;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.garbelio.photo.kb.R;

import java.util.ArrayList;

public class LatestAppListAdapter extends BaseAdapter {
	
	Context mContext;
	/**
	 * These parallel lists are held by reference and not copied, and index i in each list
	 * describes the same app.
	 */
	ArrayList<String> appIconLinks;
	ArrayList<String> appTitles;
	ArrayList<String> appMarketLinks;
	LayoutInflater mInflater; // pravi View objekat iz .xml resursa
		 
	DisplayImageOptions options; // ImageLoader library
	Typeface tf;
	
	public class LatestAppItemHolder {

		ImageView latestAppIcon;
		TextView txtlatestAppTitle;		

	}
	
	public LatestAppListAdapter(Context c, ArrayList<String> appTitles1, ArrayList<String> appIconLinks1, ArrayList<String> appMarketLinks1) {
		
		mContext = c;
		
		// za preuzimanje slika sa web-a
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)		     
		     .memoryCache(new LruMemoryCache(1 * 1024 * 1024)) // 1.	za povuci sa interneta		 
		     .discCacheFileNameGenerator(new HashCodeFileNameGenerator()) // 2. za povuci sa interneta
		     .build();
		// Initializes the shared ImageLoader singleton, so this must run before any displayImage
		// call in getView.
		ImageLoader.getInstance().init(config);
		
		appTitles = appTitles1;
		appIconLinks = appIconLinks1;		
		appMarketLinks = appMarketLinks1;
		
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		 // Loading, empty-URI and failed rows all show the same placeholder drawable, and bitmaps
		 // are kept in memory so scrolling back does not fetch them again.
		 options = new DisplayImageOptions.Builder()
         .showImageOnLoading(R.drawable.promo_not_loaded) // resource or drawable                 
         .showImageForEmptyUri(R.drawable.promo_not_loaded) // resource or drawable
         .showImageOnFail(R.drawable.promo_not_loaded) // resource or drawable
         .cacheInMemory(true)
         .build();

		 tf = Typeface.createFromAsset(mContext.getAssets(), "arial.ttf");
	}
	
	@Override
	public int getCount() {		
		// The row count comes from the market-link list, while getView reads titles and icons.
		return appMarketLinks.size();
	}
	
	@Override
	public Object getItem(int position) {

		// getItem and getItemId return no real data, so callers must use the position with the
		// public lists instead.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LatestAppItemHolder holder;
		
		// A recycled row already carries its holder in the tag, so the views are looked up and the
		// font applied only when a row is first inflated.
		if(convertView == null)
		{
			
		  convertView = mInflater.inflate(R.layout.keyboard_list_item, null);
		  holder = new LatestAppItemHolder();

		  holder.latestAppIcon = (ImageView) convertView.findViewById(R.id.latestAppIcon);
		  holder.txtlatestAppTitle = (TextView) convertView.findViewById(R.id.latestAppTitle);
		  holder.txtlatestAppTitle.setTypeface(tf);
		  
		  convertView.setTag(holder);
		
		}
		else
		{
			holder = (LatestAppItemHolder) convertView.getTag();
		}
		
		holder.txtlatestAppTitle.setText(appTitles.get(position));
		
		// The loader works asynchronously and shows the placeholder in the reused ImageView until
		// this position's icon arrives.
		ImageLoader.getInstance().displayImage(appIconLinks.get(position), holder.latestAppIcon, options);			
		
		return convertView;
	}
	
}
