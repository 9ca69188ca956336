/*
 * Displays media thumbnails in a grid whose first row, one cell per column, is blank spacers twice
 * the action bar height, with the media after them. setupMediasList appends media to the adapter,
 * and each media cell is bound by a GenerateGridItemTask: doInBackground looks up the cell's
 * views, thumbnail URL, provider colour and video flag, and onPostExecute applies them and loads
 * the thumbnail through the grid Picasso instance. clear() cancels image loads for laid-out cells,
 * empties the adapter and clears the Picasso cache.
 */
package com.calsabex.android.views.fragments.custom;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.calsabex.android.R;
import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.model.medias.TapaMediaEndpoint;
import com.calsabex.android.utils.ConstantProvider;
import com.calsabex.android.utils.PicassoProvider;
import com.calsabex.android.views.fragments.generics.MediasArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class TapaMediaGridView extends GridView {
	private MediasGridArrayAdapter mAdapter;
	private Context mContext;

	/**
	 * Returns the custom adapter typed as MediasArrayAdapter, so callers get its methods without a
	 * cast.
	 */
	@Override
	public MediasArrayAdapter getAdapter() {
		return mAdapter;
	}

	public TapaMediaGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// mAdapter and mContext are set only by this constructor; the three-argument constructor
		// leaves both null.
		mAdapter = new MediasGridArrayAdapter(mContext,
				R.layout.media_grid_item, new ArrayList<TapaMediaEndpoint>());
		setAdapter(mAdapter);
		// Every addAll or clear on the adapter then refreshes the grid.
		mAdapter.setNotifyOnChange(true);
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public TapaMediaGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setupMediasList(MediasContainer medias) {
		// Appends to the current media; call clear first to replace them.
		mAdapter.addAll(medias.getPictures());
	}

	public void clear() {
		// Only laid-out children are visited, so requests for cells never shown are not cancelled
		// here.
		final int count =  getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView picture = (ImageView) getChildAt(i).findViewById(
					R.id.media_grid_item_picture);
			PicassoProvider.getGridPicasso(mContext).cancelRequest(picture);
			if (picture != null
					&& BitmapDrawable.class.isInstance(picture != null ? picture
							.getDrawable() : null))
				((BitmapDrawable) picture.getDrawable()).getBitmap();
		}
		mAdapter.clear();
		PicassoProvider.clearCache();
	}

	private class MediasGridArrayAdapter extends MediasArrayAdapter {

		/**
		 * Spacer cell height; it stays 0 if the theme does not resolve actionBarSize.
		 */
		private int mActionBarHeight;

		public MediasGridArrayAdapter(Context pContext, int pResource,
				List<TapaMediaEndpoint> pObjects) {
			super(pContext, pResource, pObjects);
			final TypedValue tv = new TypedValue();
			// The resolved size is doubled, so an action bar of 48 px gives 96 px spacers.
			if (TapaMediaGridView.this.mContext.getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true))
				mActionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, getResources().getDisplayMetrics()) * 2;
		}

		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
			View v = pConvertView;
			// Positions below getNumColumns are spacers; since they have their own view type, any
			// convertView passed here is a spacer.
			if (pPosition < getNumColumns()) {
				if (v == null) {
					v = new View(TapaMediaGridView.this.mContext);
				}
				v.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, mActionBarHeight));
			} else {
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) TapaMediaGridView.this.mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(mResourceId, pParent, false);
				}
				// Shifts past the spacer row, so with 3 columns position 5 shows mObjects entry 2.
				pPosition = pPosition - getNumColumns();
				TapaMediaEndpoint object = mObjects.get(pPosition);
				GenerateGridItemTask generateGridItemTask = new GenerateGridItemTask(
						object);
				// A new task is run for every bind, with the cell view as its parameter.
				generateGridItemTask.execute(v);

			}
			return v;

		}

		@Override
		public int getCount() {
			// An empty grid shows no spacers; otherwise one spacer row is added, so 10 media in 3
			// columns give 13 cells.
			return mObjects.isEmpty() ? 0
					: mObjects.size() + getNumColumns();
		}

		@Override
		public TapaMediaEndpoint getItem(int i) {
			// Spacer cells have no item and id 0; media cells map to their media index.
			return i < getNumColumns() ? null : mObjects.get(i - getNumColumns());
		}

		@Override
		public long getItemId(int i) {
			return i < getNumColumns() ? 0
					: i - getNumColumns();
		}

		@Override
		public int getViewTypeCount() {
			// Two types keep spacer views and media views from being recycled into each other's
			// positions.
			return 2;
		}

		@Override
		public int getItemViewType(int pPosition) {
			return pPosition < getNumColumns() ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

	private class GenerateGridItemTask extends AsyncTask<View, View, View> {

		private TapaMediaEndpoint mObject;
		private LayoutParams mLayoutParams;
		private ImageView mPic;
		private FrameLayout mProviderBar;
		private int mProviderColor;
		private boolean mIsVideo;
		private ImageView mVideoLogo;
		private String mPicUrl;

		public GenerateGridItemTask(TapaMediaEndpoint pObj) {
			mObject = pObj;
		}

		@Override
		protected View doInBackground(View... params) {
			View v = params[0];
			mPic = (ImageView) v.findViewById(R.id.media_grid_item_picture);
			// Uses the first media set entry, so every media needs at least one entry.
			mPicUrl = mObject.getMediaSet().get(0).getThumbnail().getUrl();
			mLayoutParams = (AbsListView.LayoutParams) v.getLayoutParams();
			String mediaProvider = mObject.getProvider();
			// Twitter and Instagram media get their own bar colour; any other provider gets the
			// app colour.
			if (mediaProvider.equals(ConstantProvider.Providers.TWITTER.value)) {
				mProviderColor = mContext.getResources().getColor(
						R.color.twitter);
			} else if (mediaProvider.equals(ConstantProvider.Providers.INSTAGRAM.value)) {
				mProviderColor = mContext.getResources().getColor(
						R.color.instagram);
			} else {
				mProviderColor = mContext.getResources().getColor(
						R.color.calsabex);
			}
			mProviderBar = (FrameLayout) v
					.findViewById(R.id.tapa_grid_provider_color);
			// Flagged as video only when the first entry has a video whose provider is
			// "instagram".
			mIsVideo = mObject.getMediaSet().get(0).getVideo() != null
					&& mObject.getMediaSet().get(0).getVideo()
							.getProvider().equals("instagram");
			mVideoLogo = (ImageView) v.findViewById(R.id.grid_item_video_logo);
			return v;
		}

		@Override
		protected void onPostExecute(View v) {

			// Set here, on the UI thread that lays out the grid
			mLayoutParams.height = LayoutParams.WRAP_CONTENT;
			v.setLayoutParams(mLayoutParams);
			// Drops the previous bitmap so a recycled cell does not show an old image before the
			// placeholder.
			mPic.setImageBitmap(null);
			mProviderBar.setBackgroundColor(mProviderColor);
			if (mIsVideo)
				mVideoLogo.setVisibility(View.VISIBLE);
			else
				mVideoLogo.setVisibility(View.GONE);
			// The placeholder shows while loading and the error drawable on failure;
			// skipMemoryCache skips Picasso's memory cache for these thumbnails.
			PicassoProvider.getGridPicasso(mContext)
					.load(mPicUrl)
					.placeholder(R.drawable.placeholder_list_item)
					.error(R.drawable.not_found_list_item).skipMemoryCache()
					.into(mPic);
			mPic.getDrawable().setCallback(null);
		}

	}

}
