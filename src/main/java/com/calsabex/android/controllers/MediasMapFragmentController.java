package com.calsabex.android.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.calsabex.android.R;
import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.model.TapaMapIcon;
import com.calsabex.android.model.medias.TapaMediaEndpoint;
import com.calsabex.android.model.medias.TapaMediaSet;
import com.calsabex.android.utils.BitmapCacheProvider;
import com.calsabex.android.utils.ConstantProvider;
import com.calsabex.android.utils.PicassoProvider;
import com.calsabex.android.views.fragments.MediasMapFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the medias shown on the map and every AsyncTask it starts, so that all of them can be
 * cancelled together. Each task takes itself out of mAsyncTasks from its own callbacks.
 */
public class MediasMapFragmentController {

	public final double REQUEST_RADIUS_KM = 5;
	
	private MediasMapFragment mFragment;
	private MediasContainer mMedias;

	private List<AsyncTask> mAsyncTasks;

	public MediasMapFragmentController(MediasMapFragment mediasMapFragment) {
		mMedias = new MediasContainer();
		
		mFragment = mediasMapFragment;

		mAsyncTasks = new ArrayList<>();
	}

	public void addMedias(MediasContainer medias) {
		mMedias.addPictures(medias.getPictures());
	}

	/**
	 * Gives each media a position equal to its index in mc.getPictures(), because i is incremented
	 * on both the cached and the generated path. Each media needs at least one media set entry,
	 * because the first entry's thumbnail URL builds the cache key. For example, ".../a.jpg"
	 * becomes ".../a.jpg--icon". A null context does nothing.
	 */
	public void generateBitmapIcons(Context context, MediasContainer mc) {
		
		if(context != null){
			int i = 0;
			for (TapaMediaEndpoint media : mc.getPictures()) {
				if(context == null){
					return;
				}
				//check if the bitmap already exist
				//to avoid generating it again,
				//we create a key based on the url
				//so we know we already generated it from this url
				Bitmap b = BitmapCacheProvider.getInstance().getImageCache().getBitmap(media.getMediaSet().get(0).getThumbnail().getUrl() + "--icon");
				// On a cache miss the icon is built asynchronously. On a hit it is drawn at once,
				// so icons can reach the fragment out of order, and the position keeps each one
				// tied to its media.
				if (b == null) {
					//generate it
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					RelativeLayout view = new RelativeLayout(context);
					GenerateIconLayoutTask task = new GenerateIconLayoutTask(inflater, media, i++);
					mAsyncTasks.add(task);
					task.execute(view);
				} else {
					mFragment.drawMapIcon(new TapaMapIcon(b, media, i++));
				}
			}
		}
	}

	public void findLatLngBounds(LatLng location) {
		FindLatLngBoundsTask task = new FindLatLngBoundsTask(mFragment);
		mAsyncTasks.add(task);
		task.execute(location);
	}

	public MediasContainer getMedias() {
		return mMedias;
	}

	public void clearMedias() {
		mMedias.clearPictures();
		PicassoProvider.clearCache();
	}

	/**
	 * Every task in the list is cancelled, and true lets a running doInBackground be interrupted.
	 * An icon task whose layout is done is marked cancelled too, so its thumbnail draws nothing.
	 */
	public void cancelRunningTasks() {
		for (AsyncTask task : mAsyncTasks) {
			task.cancel(true);
		}
	}

	/**
	 * Builds a box 0.05 degrees (not km) on each side of the location. For example, 40.0, -3.0
	 * gives latitudes 39.95 to 40.05 and longitudes -3.05 to -2.95.
	 */
	private class FindLatLngBoundsTask extends AsyncTask <LatLng, Void, LatLngBounds> {

		MediasMapFragment mFragment;
		private static final double delta = 0.05;

		public FindLatLngBoundsTask(MediasMapFragment fragment) {
			mFragment = fragment;
		}

		@Override
		protected LatLngBounds doInBackground(LatLng... params) {
			LatLngBounds.Builder b = new LatLngBounds.Builder();
			double src_lat = params[0].latitude;
			double src_lng = params[0].longitude;
			b.include(new LatLng(src_lat + delta, src_lng));
			b.include(new LatLng(src_lat - delta, src_lng));
			b.include(new LatLng(src_lat, src_lng + delta));
			b.include(new LatLng(src_lat, src_lng - delta));
			return b.build();
		}

		@Override
		protected void onPostExecute(LatLngBounds result) {
			mFragment.loadFinishLoading(result);

			mAsyncTasks.remove(this);
		}

		@Override
		protected void onCancelled() {
			mAsyncTasks.remove(this);
		}
	}

	/**
	 * Three stages: inflate and style the layout here, load the thumbnail with Picasso, then
	 * render the layout to a bitmap in a second task, which is listed too. The list entry stays
	 * until that second task finishes or is cancelled, or the thumbnail fails.
	 */
	private class GenerateIconLayoutTask extends AsyncTask <RelativeLayout, Void, Void> {


		private LayoutInflater mInflater;
		private TapaMediaEndpoint mMedia;
		private int mPosition;
		private RelativeLayout mView;

		public GenerateIconLayoutTask(LayoutInflater inflater, TapaMediaEndpoint media, int position) {
			mInflater = inflater;
			mMedia = media;
			mPosition = position;
		}

		@Override
		protected Void doInBackground(RelativeLayout... params) {
			//we create the view's layout from map_icon_layout.xml
			//from the given TapaMediaEndpoint:
			// * the background color down arrow depend on the media provider
			// * the image logo depend on the media provider
			// * the image resource change depending on the TapaMediaEndpoint

			mView  = params[0];
			mInflater.inflate(R.layout.map_icon_layout, mView, true);

			LinearLayout arrow = (LinearLayout) mView.findViewById(R.id.down_arrow);
			ImageView arrowLogo = (ImageView) mView.findViewById(R.id.icon_logo);
			Drawable arrowBackground = arrow.getBackground();

			// The uppercased provider must match a Providers constant name, since valueOf throws
			// IllegalArgumentException when none does.
			String mediaProvider = mMedia.getProvider().toUpperCase(Locale.ENGLISH);

			int color;
			Drawable logo;
			switch (ConstantProvider.Providers.valueOf(mediaProvider)) {
			case INSTAGRAM:
				color = mFragment.getResources().getColor(R.color.instagram);
				logo = mFragment.getResources().getDrawable(R.drawable.ic_social_ig);
				break;
			case TWITTER:
				color = mFragment.getResources().getColor(R.color.twitter);
				logo = mFragment.getResources().getDrawable(R.drawable.ic_social_twitter);
				break;
			default:
				//calsabex
				color = mFragment.getResources().getColor(R.color.calsabex);
				logo = mFragment.getResources().getDrawable(R.drawable.logo_calsabex);
			}
			//change background color by color depending on the provider
			arrowBackground.setColorFilter(color, PorterDuff.Mode.DARKEN);
			arrowLogo.setImageDrawable(logo);

			// The video badge shows only when the first entry's video provider is exactly
			// "instagram" in lowercase.
			if ((mMedia.getMediaSet().get(0).getVideo() != null)
					&& (mMedia.getMediaSet().get(0).getVideo().getProvider()
							.equals("instagram"))) {
				ImageView videoLogo = (ImageView) mView.findViewById(R.id.map_video_logo);
				videoLogo.setVisibility(View.VISIBLE);
			}
			return null;
		}

		/**
		 * Runs on the UI thread, where Picasso's into() must be called. The memory cache is
		 * skipped because the finished icon is cached under its own "--icon" key.
		 */
		@Override
		protected void onPostExecute(Void result) {
			//when finish
			//load the thumbnail for MediaSet to a bitmap, the result will be captured by mTarget
			PicassoProvider.getMapPicasso(mFragment.getActivity()).load(mMedia.getMediaSet().get(0).getThumbnail().getUrl()).noFade().skipMemoryCache().into(mTarget);
		}

		@Override
		protected void onCancelled(Void result) {
			mAsyncTasks.remove(this);
		}


		/**
		 * Kept in a field because Picasso holds targets only weakly. Without this reference the
		 * callback could be collected before the bitmap arrives.
		 */
		private Target mTarget = new Target() {

			@Override
			public void onPrepareLoad(Drawable placeholder) {
			}

			@Override
			public void onBitmapLoaded(final Bitmap downloadableBitmap, Picasso.LoadedFrom from) {
				// call back when bitmap download complete
				if (isCancelled()) {
					mAsyncTasks.remove(GenerateIconLayoutTask.this);
					return;
				}

				//we then get the icon ImageView from our previous layout
				AsyncTask< Void, Void, TapaMapIcon > asyncIcon = new AsyncTask<Void, Void, TapaMapIcon>() {

					@Override
					protected TapaMapIcon doInBackground(Void... params) {
						final ImageView img = (ImageView) mView.findViewById(R.id.image_icon);

						img.setImageBitmap(downloadableBitmap);

						// The view must be measured and laid out before drawing. UNSPECIFIED specs
						// let it take its wrap-content size, and that size becomes the bitmap
						// size.
						mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						mView.layout(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight());
						//we generate the bitmap from our layout
						Bitmap b = Bitmap.createBitmap(mView.getMeasuredWidth(), mView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(b);
						mView.draw(c);
						return new TapaMapIcon(b, mMedia, mPosition);
					}

					@Override
					protected void onPostExecute(TapaMapIcon result) {

						if(result != null) {//just in case something went wrong
							//saved in the cache the icon bitmap
							BitmapCacheProvider.getInstance().getImageCache().putBitmap(mMedia.getMediaSet().get(0).getThumbnail().getUrl() + "--icon", result.getIcon());
							//the result will be drawn on the map
							mFragment.drawMapIcon(result);
						}

						// The outer task is removed here and not in its own onPostExecute, so
						// cancelRunningTasks still sees it while the thumbnail loads.
						mAsyncTasks.remove(GenerateIconLayoutTask.this);
						mAsyncTasks.remove(this);
					}

					@Override
					protected void onCancelled(TapaMapIcon result) {
						mAsyncTasks.remove(GenerateIconLayoutTask.this);
						mAsyncTasks.remove(this);
					}

				};
				mAsyncTasks.add(asyncIcon);
				asyncIcon.execute();
			}

			@Override
			public void onBitmapFailed (Drawable errorDrawable) {
				mAsyncTasks.remove(GenerateIconLayoutTask.this);
			}
		};	
	}
}
