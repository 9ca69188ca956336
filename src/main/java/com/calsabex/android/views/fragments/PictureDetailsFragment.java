package com.calsabex.android.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.calsabex.android.R;
import com.calsabex.android.model.medias.TapaMediaEndpoint;
import com.calsabex.android.utils.PicassoProvider;
import com.calsabex.android.views.customs.TapaZoomImageView;

import java.util.List;

public class PictureDetailsFragment extends Fragment {

	private TapaZoomImageView mPicture;
	private Context mContext;
	private String mImageUrl;
	private TapaMediaEndpoint img;
	private ImageButton video;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = container.getContext();
		final ViewGroup retour = (ViewGroup) inflater.inflate(
				R.layout.fragment_picture_details, container, false);

		mPicture = (TapaZoomImageView) retour.findViewById(R.id.fullscreen_image);
		mPicture.setAdjustViewBounds(false);

		int hideableView = View.NO_ID;
		Bundle bundle = getArguments();
		if (bundle != null) {
			img = (TapaMediaEndpoint) bundle.getSerializable("image");
			// Only the first media set is shown, at the size adapted to this context.
			mImageUrl = img.getMediaSet().get(0).getAdaptedMedia(mContext).getUrl();
			hideableView = bundle.getInt("hideable");
		}
		PicassoProvider
				.getDetailPicasso(mContext)
				.load(mImageUrl)
				.placeholder(R.drawable.placeholder_detail)
				.error(R.drawable.not_found_detail)
				.skipMemoryCache()// skipping memory cache enable to spare some RAM..
				.into(mPicture);
		// With the memory cache skipped, the drawable shown here is the placeholder.
		mPicture.getDrawable().setCallback(null);
		
		View v = getActivity().findViewById(hideableView);
		mPicture.setHideableView(v);
		if (img.getMediaSet().get(0).getVideo() != null){
			// Only instagram videos get a play button, and the picture then can't be zoomed.
			if (img.getMediaSet().get(0).getVideo().getProvider().equals("instagram")){
				mPicture.setIsZoomeable(false);
				video = (ImageButton) retour.findViewById(R.id.video_player_button);
				video.setVisibility(View.VISIBLE);
				video.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String url = img.getMediaSet().get(0).getVideo().getUrl();
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// The video/mp4 type limits the match to apps handling that type.
						i.setDataAndType(Uri.parse(url), "video/mp4");
						// Without a matching app the click does nothing, rather than failing in
						// startActivity.
						if (isCallable(i)){
						      startActivity(i);
						}	
					}
				});
			}
		}
		
		
		

		return retour;
	}

	@Override
	public void onDestroyView() {
		recyclePicture();
		super.onDestroyView();
	}
	
	public void recyclePicture(){
		if (mPicture != null) {
			Log.w("PictureDetailsFragment.recyclePicture", "Picture recycled");
			// Cancelling stops a pending load from filling a view that is going away. Nulling the
			// field makes later calls no-ops.
			PicassoProvider.getDetailPicasso(mContext).cancelRequest(mPicture);
			mPicture.setImageBitmap(null);
			mPicture = null;
		}
	}
	
	 /**
     * Indicates whether the specified action can be used as an intent. This method queries the package manager
     * for installed packages that can respond to an intent with the specified action. If no suitable package is
     * found, this method returns false.
     *
     * @param intent The intent to check for availability.
     *
     * @return True if an Intent with the specified action can be sent and responded to, false otherwise.
     */
       private boolean isCallable(Intent intent) {
           List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(intent,
                   PackageManager.MATCH_DEFAULT_ONLY);
           return list.size() > 0;
       }

}
