/*
 * A ListView that shows media entries as rows under a blank header padded by twice the theme's
 * action bar height. setupMediasList feeds entries into an inner adapter, whose getView reuses or
 * inflates a row and hands it to a new GenerateListItemTask. That task's background step looks up
 * the row's child views and reads the entry's texts, provider color and logo into its fields, and
 * its post-execute step fills the row and starts Picasso image loads. clear cancels pending image
 * loads for on-screen rows, empties the adapter and clears Picasso's cache.
 */
package com.calsabex.android.views.fragments.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsabex.android.R;
import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.model.medias.TapaMediaEndpoint;
import com.calsabex.android.utils.ConstantProvider;
import com.calsabex.android.utils.PicassoProvider;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.fragments.generics.MediasArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TapaMediaListView extends ListView {
	
	/**
	 * Maximum shown lengths for the username, full name and description, counting the
	 * three-character ellipsis that getShortString appends.
	 */
	private static final int MAX_USERNAME_LENGTH = 26;
	private static final int MAX_FULLNAME_LENGTH = 30;
	private static final int MAX_DESC_LENGTH = 150;
	
	private MediasListArrayAdapter mAdapter;
	private View mHeader;
	/**
	 * The context, header and adapter are all set up in the two-argument constructor, the one
	 * LayoutInflater calls when this view is inflated from XML.
	 */
	private Context mContext;
	
	public TapaMediaListView(Context context,
			AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
	}

	@Override
	public MediasArrayAdapter getAdapter() {
		return mAdapter;
	}
	
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public TapaMediaListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
        // If the theme has no action bar size, the header padding stays 0.
        boolean ok = mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        if (ok) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            // For example, a 56px action bar gives the header a 112px top padding, pushing the
            // first row down by two bar heights.
            actionBarHeight *= 2;
        }
        mHeader = new FrameLayout(mContext);
        mHeader.setPadding(0, actionBarHeight, 0, 0);
		// The header is added before setAdapter, because ListView before API 19 rejects header
		// views added after an adapter is set.
		addHeaderView(mHeader);
		
		mAdapter = new MediasListArrayAdapter(mContext, R.layout.media_list_item, new ArrayList<TapaMediaEndpoint>());
		setAdapter(mAdapter);
		// With this flag, add, addAll and clear on the adapter refresh the list on their own.
		mAdapter.setNotifyOnChange(true);
	}
	
	/**
	 * The adapter's addAll sorts the whole backing list afterwards, so new entries are merged into
	 * order with the existing ones rather than appended at the end.
	 */
	public void setupMediasList(MediasContainer medias) {
		mAdapter.addAll(medias.getPictures());
		requestLayout();
	}
	
	private class MediasListArrayAdapter extends MediasArrayAdapter{

		public MediasListArrayAdapter(final Context context, final int resourceId,
				final List<TapaMediaEndpoint> objects) {
			
			super(context, resourceId, objects);
		}
		
		/**
		 * Each call starts a new GenerateListItemTask, so the row is returned before its texts and
		 * images are filled in.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(mResourceId, parent, false);
			}
			
			final TapaMediaEndpoint object = mObjects.get(position);
			
            final GenerateListItemTask generateListItemTask = new GenerateListItemTask(this, object);
            generateListItemTask.execute(v);

			return v;
		}
		
		/**
		 * With length 26, a 30-character string becomes its first 23 characters plus "...", 26 in
		 * all; a string of exactly 26 characters is returned unchanged.
		 */
		private String getShortString(final String string, final int length) {
			if (string.length() > length) {
				return string.substring(0, length - 3) + "...";
			}
			
			return string;
		}
		
	}
	
	/**
	 * For each on-screen row, cancels the Picasso request for its picture and drops the bitmap,
	 * then empties the adapter and clears Picasso's cache.
	 */
	public void clear() {
		final int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            final ImageView picture = (ImageView)this.getChildAt(i).findViewById(R.id.media_list_item_picture);
            PicassoProvider.getListPicasso(mContext).cancelRequest(picture);
            if (picture != null) {
            	picture.setImageBitmap(null);
            }
        }
        mAdapter.clear(); 
        removeViews(0, getCount());
        PicassoProvider.clearCache();
	}
	
	@Override
    protected void layoutChildren() {
		// An IllegalStateException thrown during layout is printed and dropped, so the layout pass
		// ends without crashing the app.
		try {
			super.layoutChildren();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * The fields carry values from doInBackground to onPostExecute; one task instance serves one
	 * row view and one entry.
	 */
	private class GenerateListItemTask extends AsyncTask<View, View, View> {
		
		private MediasListArrayAdapter mArrayAdapter;
		private TapaMediaEndpoint mObject;
		private Long mDate;
		private Long mNow;
		private boolean mIsVideo;
		private Drawable mLogo;
		private int mProviderColor;
		
		private String mPicUrl;
		private String mProfilePicUrl;
		
		
		private TextView mUserName;
		private String mUserNameText;
		
		private TextView mFullName;
		private String mFullNameText;
		
		private TextView mDescription;
		private String mDescriptionText;
		
		private TextView mTime;
		
		private ImageView mVideoLogo;
		private ImageView mPic;
		private ImageView mProfilePic;
		private ImageView mProviderLogo;
		
		private FrameLayout mProviderBar;
		
		public GenerateListItemTask(MediasListArrayAdapter arrayAdapter, TapaMediaEndpoint object) {
			mArrayAdapter = arrayAdapter;
			mObject = object;
		}
		
		@Override
		protected View doInBackground(View... views) {
			final View v = views[0];

			mUserName = (TextView) v.findViewById(R.id.media_list_item_username);
			mUserNameText = "@" + mObject.getAuthor();
			mFullName = (TextView) v.findViewById(R.id.media_list_item_fullname);
			mFullNameText = mObject.getAuthor_fullname();
			mDescription = (TextView) v.findViewById(R.id.media_list_item_desc);
			mDescriptionText = mObject.getDescription();
			mTime = (TextView) v.findViewById(R.id.media_list_item_time);
			// The current time is captured here so the row's relative time is measured from when
			// the row was built.
			mNow = System.currentTimeMillis();
			mDate = mObject.getCreate_date();
			
			// Upper-casing with the English locale lets valueOf match the enum constant names
			// whatever the device locale; a provider string with no matching constant makes
			// valueOf throw IllegalArgumentException.
			final String mediaProvider = mObject.getProvider().toUpperCase(Locale.ENGLISH);
			switch (ConstantProvider.Providers.valueOf(mediaProvider)) {
			case TWITTER:
				mProviderColor = mContext.getResources().getColor(R.color.twitter);
				mLogo = mContext.getResources().getDrawable(R.drawable.ic_social_twitter);
				break;

			case INSTAGRAM:
				mProviderColor = mContext.getResources().getColor(R.color.instagram);
				mLogo = mContext.getResources().getDrawable(R.drawable.ic_social_ig);
				break;
				
			// Any other provider constant gets the app's own color and logo.
			default:
				mProviderColor = mContext.getResources().getColor(R.color.calsabex);
				mLogo = mContext.getResources().getDrawable(R.drawable.logo_calsabex);
				break;
			}
			
			mProviderBar = (FrameLayout) v.findViewById(R.id.tapa_provider_color);
			
			// Only the first media item is inspected: the row counts as a video when that item has
			// a video whose provider is exactly "instagram".
			mIsVideo = mObject.getMediaSet().get(0).getVideo() != null &&
					    mObject.getMediaSet().get(0).getVideo().getProvider().equals("instagram");
			
			mVideoLogo = (ImageView) v.findViewById(R.id.media_list_item_video_logo); 
			mProfilePic = (ImageView) v.findViewById(R.id.media_list_item_profile_pic);
			mProfilePicUrl = mObject.getProfil_image();

			mPic = (ImageView) v.findViewById(R.id.media_list_item_picture);
			
			// The picture URL comes from the first media item's getAdaptedMedia for this context.
			mPicUrl = mObject.getMediaSet().get(0).getAdaptedMedia(mContext).getUrl();
			
			mProviderLogo = (ImageView) v.findViewById(R.id.media_list_item_provider_logo);

			return v;
			
		}
		
		protected void onPostExecute(View v) {
			// Both images are cleared first, so a recycled row does not keep showing the previous
			// entry's pictures while the new loads are pending.
			mPic.setImageBitmap(null);
			mProfilePic.setImageBitmap(null);
			
			mUserName.setText(Utils.getUTF8String(mArrayAdapter.getShortString(mUserNameText, MAX_USERNAME_LENGTH )));
			
			mFullName.setText(Utils.getUTF8String(mArrayAdapter.getShortString(mFullNameText, MAX_FULLNAME_LENGTH )));
			
			// Visibility is set in both branches because a recycled row may arrive with the
			// description hidden by an earlier entry.
			if (mDescriptionText.isEmpty()) {
				mDescription.setVisibility(View.GONE);
			}
			else {
				mDescription.setVisibility(View.VISIBLE);
				mDescription.setText(Utils.getUTF8String(mArrayAdapter.getShortString(mDescriptionText, MAX_DESC_LENGTH )));
			}
			
			// A minimum resolution of 0 allows spans down to seconds; an entry created 3 minutes
			// before mNow shows as "3 minutes ago".
			mTime.setText(DateUtils.getRelativeTimeSpanString(mDate, mNow, 0));
			
			mProviderBar.getBackground().setColorFilter(mProviderColor, PorterDuff.Mode.SRC_ATOP);
			
			mUserName.setTextColor(mProviderColor);
			
			mProviderLogo.setImageDrawable(mLogo);
			mProviderLogo.setColorFilter(mProviderColor, PorterDuff.Mode.SRC_ATOP);
			
			if (mIsVideo) {
				mVideoLogo.setVisibility(View.VISIBLE);
			}
			else {
				mVideoLogo.setVisibility(View.GONE);
			}
			
			// Both loads bypass the memory cache; a failed profile load falls back to the same
			// user icon used as its placeholder.
			PicassoProvider
			   .getListPicasso(mContext)
			   .load(mProfilePicUrl)
			   .placeholder(R.drawable.ic_user_dark)
			   .error(R.drawable.ic_user_dark)
			   .skipMemoryCache()
			   .into(mProfilePic);
			
			PicassoProvider
			   .getListPicasso(mContext)
			   .load(mPicUrl)
			   .placeholder(R.drawable.placeholder_list_item)
			   .error(R.drawable.not_found_list_item)
			   .skipMemoryCache()
			   .into(mPic);
			
			// Clears the callback of whatever drawable each view holds once both loads have been
			// started.
			mPic.getDrawable().setCallback(null);
			mProfilePic.getDrawable().setCallback(null);
			
		}
	}
}
