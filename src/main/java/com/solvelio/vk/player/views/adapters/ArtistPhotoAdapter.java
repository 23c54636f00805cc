/*
 * Pages through artist photos in a ViewPager, one page per URL given to the constructor.
 * instantiateItem inflates a page, loads its URL with the shared image-loader options, and returns
 * the page view itself as the page key. isViewFromObject matches that key by equality, and
 * destroyItem removes the same view. Tapping any page opens PhotoViewActivity with the whole URL
 * array.
 */
package com.solvelio.vk.player.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.activities.PhotoViewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ArtistPhotoAdapter extends PagerAdapter {

	FragmentActivity mFragmentActivity;
	String[] photosUrl = null;

	/**
	 * Shared by every instance: a stub drawable shows while a photo loads, no_image shows for an
	 * empty URI, and loaded bitmaps are cached in memory and on disk.
	 */
	private static DisplayImageOptions options = new DisplayImageOptions.
			Builder().showStubImage(R.drawable.no_item_icon)
			.showImageForEmptyUri(R.drawable.no_image).cacheInMemory()
			.cacheOnDisc().build();

	public ArtistPhotoAdapter(FragmentActivity pActivity, String... pPosters) {
		mFragmentActivity = pActivity;
		photosUrl = pPosters;
	}

	@Override
	public int getCount() {
		return photosUrl.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) container.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.photo_view, null);
		v.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (photosUrl != null && getCount() > 0)
				{
					Intent intent = new Intent(mFragmentActivity, PhotoViewActivity.class);
					// The extra carries the full array under "artist_photos", not just the tapped
					// page's URL.
					intent.putExtra("artist_photos", photosUrl);
					mFragmentActivity.startActivity(intent);
				}
			}
		});
		ImageView photo = (ImageView) v
				.findViewById(R.id.artistPhoto);
		if (getCount() == 0)
			photo.setImageResource(R.drawable.no_image);
		else
			bindImage(photo, photosUrl[position]);
		container.addView(v, 0);
		return v;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void bindImage(ImageView imageView, String url) {
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
}
