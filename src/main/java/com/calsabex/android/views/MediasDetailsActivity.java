/*
 * Shows a swipeable full-screen gallery of the medias passed in, with a bottom bar describing the
 * one on screen. onCreate reads the container and the start index from the intent and builds a
 * pager whose pages are PictureDetailsFragment instances. It fills the bar through
 * setBottomLayoutContent, once at start and again on each page change. That method also stores the
 * current media in the image field, which the share button, the locate button and the bar's click
 * handler read when clicked. The locate button ends the activity with the media's coordinates as
 * its result, and onDestroy recycles the page pictures and clears the image cache.
 */
package com.calsabex.android.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.calsabex.android.R;
import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.model.medias.TapaMediaEndpoint;
import com.calsabex.android.utils.ConstantProvider;
import com.calsabex.android.utils.PicassoProvider;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.fragments.PictureDetailsFragment;

public class MediasDetailsActivity extends FragmentActivity {

	private MediasContainer container;
	/**
	 * These are the pieces of a Twitter status address, joined as the root, the author handle, the
	 * status route and then the provider's media id.
	 */
	private static final String TwitterUrl = "http://twitter.com/";
	private static final String TwitterRoute = "/status/";
	private static final String SplitterAuthorName_fullName = " - ";
	private static final String PrefixAuthorName = "@";

	/**
	 * This is the media currently shown. It is replaced on every page change and read by the click
	 * listeners.
	 */
	private TapaMediaEndpoint image;
	/**
	 * The pager widget, which handles animation and allows swiping horizontally to access
	 * previous and next medias.
	 */
	private ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;
	private ImageView mProfilePic;
	private TextView mAuthorName;
	private FrameLayout mLayoutDesc;
	private TextView mDesc;
	private TextView mTime;
	private TextView mMediasPosition;
	private RelativeLayout layoutBottom;
	private ImageView providerLogo;

	private FrameLayout colorLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pictures_details);

		Bundle extras = getIntent().getExtras();
		// The start index defaults to 0 when the extra is absent. The container has no default and
		// must be present.
		int position = extras.getInt("positions", 0);
		container = (MediasContainer) extras.getSerializable("images");

		mProfilePic = (ImageView) findViewById(R.id.profile_pic);
		mAuthorName = (TextView) findViewById(R.id.author_name);
		mLayoutDesc = (FrameLayout) findViewById(R.id.layout_desc);
		mDesc = (TextView) findViewById(R.id.desc_image);
		mTime = (TextView) findViewById(R.id.detail_time);
		mMediasPosition = (TextView) findViewById(R.id.medias_position_label);
		layoutBottom = (RelativeLayout) findViewById(R.id.bottom_bar);
		providerLogo = (ImageView) findViewById(R.id.provider_logo);
		colorLayout = (FrameLayout) findViewById(R.id.color_layout);

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		// The page-change listener is attached only after this call, so the bar is filled by hand
		// just below.
		mPager.setCurrentItem(position);

		// fill the bottom layout with the image details

		setBottomLayoutContent(position);

		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setBottomLayoutContent(position);

			}
		});

		// ===== share action provider ===
		ImageButton shareButton = (ImageButton) findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareActionProvider shareActionProvider = new ShareActionProvider(
						MediasDetailsActivity.this);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				String pictureUrl = "";
				// Twitter medias are shared as a link to their status page. Media from any other
				// provider shares its source URL.
				if (image.getProvider().equals(ConstantProvider.Providers.TWITTER.value)) {
					pictureUrl = TwitterUrl + image.getAuthor() + TwitterRoute + image.getProvider_media_id();
				} else {
					pictureUrl = image.getSource();
				}

				// The message body is the localized share text, a space, then the media link.
				intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_email_content) + " "
						+ pictureUrl);
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_email_subject));

				shareActionProvider.setShareIntent(intent);
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.dialog_title_share)));

			}
		});

		// ===== locate the media =======
		ImageButton locateButton = (ImageButton) findViewById(R.id.locate_button);
		locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// The caller receives a flag plus the media's latitude and longitude, and this
				// activity finishes so the caller can show that location.
				i.putExtra("display_media_loc", true);
				i.putExtra("latitude", image.getPosition().getLatitude());
				i.putExtra("longitude", image.getPosition().getLongitude());
				setResult(RESULT_OK, i);
				finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		clear();
		PicassoProvider.clearCache();
		container = null;
		super.onDestroy();
	}

	private void setBottomLayoutContent(int position) {
		// A negative position leaves the bar unchanged.
		if (position > -1) {
			image = container.getPicture(position);

			long now = System.currentTimeMillis();
			long date = image.getCreate_date();
			// A minimum resolution of 0 lets the relative span go down to seconds.
			mTime.setText(DateUtils.getRelativeTimeSpanString(date, now, 0));

			// The label is 1-based: index 3 in a container of 10 shows "4/10".
			mMediasPosition.setText(String.valueOf(position + 1) + "/"
					+ container.getPicturesCount());

			// An empty description hides the whole description frame instead of leaving a blank
			// box.
			if (image.getDescription().isEmpty()) {
				mLayoutDesc.setVisibility(View.GONE);
			} else {

				mDesc.setText(Utils.getUTF8String(image.getDescription()));
				mLayoutDesc.setVisibility(View.VISIBLE);
			}
			mAuthorName.setText(Utils.getUTF8String(PrefixAuthorName + image.getAuthor() + SplitterAuthorName_fullName
					+ image.getAuthor_fullname()));

			// Only Twitter gets its own color and logo. Every other provider is shown with
			// Instagram branding.
			if (image.getProvider().equals(ConstantProvider.Providers.TWITTER.value)) {
				colorLayout.setBackgroundColor(getResources().getColor(R.color.twitter));
				providerLogo.setImageResource(R.drawable.ic_twitter);
			} else {
				colorLayout.setBackgroundColor(getResources().getColor(R.color.instagram));
				providerLogo.setImageResource(R.drawable.ic_instagram);
			}

			String profilePicUrl = image.getProfil_image();
			// The profile picture shows the default user icon while it loads and again if loading
			// fails.
			PicassoProvider.getDetailPicasso(this).load(profilePicUrl).placeholder(R.drawable.ic_user)
					.error(R.drawable.ic_user).into(mProfilePic);

			// This listener is replaced on each page change and reads the image field only when
			// clicked. It opens the status page for Twitter, or the source URL otherwise, in an
			// external viewer.
			layoutBottom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (image.getProvider().equals(ConstantProvider.Providers.TWITTER.value)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TwitterUrl + image.getAuthor()
								+ TwitterRoute + image.getProvider_media_id()));
						startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(image.getSource()));
						startActivity(intent);
					}
				}
			});
		}
	}

	public void clear() {
		// Asks the adapter for the fragment at each index and recycles the picture of each
		// fragment it returns.
		int count = mPagerAdapter.getCount();
		PictureDetailsFragment child = null;
		for (int i = 0; i < count; ++i) {
			child = (PictureDetailsFragment) ((ScreenSlidePagerAdapter) mPagerAdapter).getItem(i);
			if (child != null) {
				child.recyclePicture();
			}
		}
	}

	/**
	 * A state adapter destroys pages that scroll away and keeps only their saved state, so memory
	 * does not grow with the length of the container.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {

			// Each page gets its own serialized media plus the id of the layout the fragment may
			// hide.
			Bundle args = new Bundle();
			PictureDetailsFragment frag = new PictureDetailsFragment();
			args.putSerializable("image", container.getPicture(position));
			args.putInt("hideable", R.id.hideable_layout);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public int getCount() {
			// The page count equals the container size, so page indexes and container indexes
			// always match.
			return container.getPicturesCount();
		}
	}

}
