package com.calsabex.android.views.generics;

import com.calsabex.android.model.MediasContainer;

/**
 * Callback interface to display medias.
 */
public interface MediasConsumerCallback {
	/**
	 * Implementors show the medias carried by the given container.
	 */
	public abstract void displayMedias(MediasContainer mediaContainer);
}
