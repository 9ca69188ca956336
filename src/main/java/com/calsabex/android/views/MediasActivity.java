/*
 * Shows the results of one media search and lets the user add or remove that search as a favorite.
 * onCreate reads the serialized request from the launching intent, picks the first tab from the
 * request type and, on first creation only, attaches a retained MediasFragment that holds the
 * results. The options menu supplies the favorite item. setFavoriteMenuIcon and the favorite
 * action keep that item's icon and enabled state in step with the session's saved favorites.
 * Adding a favorite waits for the fragment to deliver medias, because the saved entry needs a
 * thumbnail taken from the first result.
 */
package com.calsabex.android.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.calsabex.android.R;
import com.calsabex.android.controllers.MediasController.MediasRequest;
import com.calsabex.android.controllers.MediasController.MediasRequest.RequestType;
import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.model.suggestions.SuggestionData;
import com.calsabex.android.model.suggestions.SuggestionQuery;
import com.calsabex.android.model.suggestions.TapaSuggestionEndpoint;
import com.calsabex.android.utils.SessionData;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.fragments.MediasFragment;
import com.calsabex.android.views.generics.MediasConsumerCallback;

public class MediasActivity extends FragmentActivity {

	private MenuItem favoriteMenuItem;
	private MediasFragment mediasFragment;
	private boolean favorited;
	private SuggestionData dataSuggestionToAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this comes ahead of
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_medias);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The launching intent must carry the request under "medias_request"; getExtras is used
		// without a null check.
		MediasRequest request = (MediasRequest) getIntent().getExtras().get("medias_request");

		int tabToGo;
		// Location searches open on the map tab and hashtag searches open on the list tab. Any
		// other type falls back to the map.
		switch (request.type) {
		case LOCATION:
			tabToGo = MediasFragment.FRAG_MAP;
			break;
		case HASHTAG:
			tabToGo = MediasFragment.FRAG_LIST;
			break;
		default:
			tabToGo = MediasFragment.FRAG_MAP;
			break;
		}

		Bundle args = new Bundle();
		args.putInt("tabs_number", tabToGo);
		args.putSerializable("medias_request", request);

		// On recreation the fragment manager restores the retained fragment, so no new one is
		// added. In that case mediasFragment stays null until setMediasFragment supplies it.
		if (savedInstanceState == null) {
			mediasFragment = new MediasFragment();
			mediasFragment.setArguments(args);
			mediasFragment.setHasOptionsMenu(true);
			mediasFragment.setRetainInstance(true);
			getSupportFragmentManager().beginTransaction().replace(R.id.medias_fragment, mediasFragment, "medias")
					.commit();
		}

		setTitle(Utils.getRequestTitle(request));
	}

	public void setMediasFragment(MediasFragment fragment) {
		this.mediasFragment = fragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.search_result, menu);
		// The favorite action must be the first item of the inflated menu. setFavoriteMenuIcon and
		// the favorite branch both use this reference, so onCreateOptionsMenu has to run before
		// either of them.
		favoriteMenuItem = menu.getItem(0);
		return super.onCreateOptionsMenu(menu);

	}

	public void setFavoriteMenuIcon(MediasRequest request) {

		// The favorite lookup is keyed on the request title, so two requests with the same title
		// share one favorite state.
		this.favorited = SessionData.isFavorited(Utils.getRequestTitle(request));
		if (this.favorited)
			favoriteMenuItem.setIcon(R.drawable.ic_action_important);
		else
			favoriteMenuItem.setIcon(R.drawable.ic_action_not_important);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;

		case R.id.action_favorite:

			// Instantiate the request to ask to the callback

			final MediasRequest request = mediasFragment.getRequest();

			// favorited holds the result of the last setFavoriteMenuIcon call, not a fresh lookup.
			if (this.favorited) {
				// Remove the search to the favorites and refresh the button
				String title = Utils.getRequestTitle(request);
				SessionData.removeFavoriteSearch(MediasActivity.this, title);
				Toast.makeText(this, getResources().getString(R.string.toast_unfavorited_search, title),
						Toast.LENGTH_LONG).show();
				setFavoriteMenuIcon(request);
			} else {
				if (SessionData.canAddFavoriteSearch()) {

					// Only hashtag and location requests build suggestion data. Any other type
					// keeps whatever dataSuggestionToAdd held before.
					if (request.type.equals(RequestType.HASHTAG))
						this.dataSuggestionToAdd = new SuggestionData("hashtag", new SuggestionQuery(request.keyword));
					else if (request.type.equals(RequestType.LOCATION))
						this.dataSuggestionToAdd = new SuggestionData("location", new SuggestionQuery(
								request.latitude, request.longitude));

					// Disabling the item stops a second tap from registering another callback
					// while the medias are still on their way.
					favoriteMenuItem.setEnabled(false);
					mediasFragment.getMedias(new MediasConsumerCallback() {

						@Override
						public void displayMedias(MediasContainer medias) {

							// Unregistering first means this callback handles only one delivery.
							mediasFragment.removeConsumerCallback(this);
							// A search without pictures has no thumbnail, so it is not added.
							if (medias == null) {
								favoriteMenuItem.setEnabled(true);
								return;
							}
							String favoritedSearchTitle = Utils.getRequestTitle(request);
							// The thumbnail is the low-resolution URL of the first media set of
							// the first picture, so medias must hold at least one picture.
							TapaSuggestionEndpoint suggestion = new TapaSuggestionEndpoint(favoritedSearchTitle,
									medias.getPicture(0).getMediaSet().get(0).getLow().getUrl(),
									dataSuggestionToAdd);
							SessionData.addFavoriteSearch(MediasActivity.this, suggestion);
							Toast.makeText(
									MediasActivity.this,
									MediasActivity.this.getResources().getString(R.string.toast_favorited_search,
											favoritedSearchTitle), Toast.LENGTH_SHORT).show();

							setFavoriteMenuIcon(request);
							favoriteMenuItem.setEnabled(true);
						}
					});

				} else {
					Toast.makeText(this, getResources().getString(R.string.toast_reached_limit_favorited_search),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;

		}
		// Every branch, including the favorite one, also passes the item on to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
