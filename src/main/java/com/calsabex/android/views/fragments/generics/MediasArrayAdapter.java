/*
 * ArrayAdapter base for media entries that keeps its own reference to the backing list and row
 * layout id for subclasses. addAll sorts after adding, and getCount and getMedias read that same
 * list; subclasses supply getView.
 */
package com.calsabex.android.views.fragments.generics;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.model.medias.TapaMediaEndpoint;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class MediasArrayAdapter extends ArrayAdapter<TapaMediaEndpoint> {
	protected int mResourceId;
	protected List<TapaMediaEndpoint> mObjects; 
	
	public MediasArrayAdapter(final Context context, final int resourceId,
			final List<TapaMediaEndpoint> objects) {
		
		super(context, resourceId, objects);
		mResourceId = resourceId;
		mObjects = objects;
	}
	
	@Override
	public void addAll(final Collection<? extends TapaMediaEndpoint> collection) {
		super.addAll(collection);
		notifyDataSetChanged();
		// Sorts the shared backing list in place by TapaMediaEndpoint's natural order, so the
		// positions getView sees follow that order.
		Collections.sort(mObjects); 
	}
	
	public MediasContainer getMedias() {
		return new MediasContainer(mObjects);
	}
	
	@Override
	public int getCount() {
		return mObjects.size();
	}
	
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
}
