/*
 * Sets the CallerData provider on a CustomGifFragment when DaggerAppComponent injects it.
 */
package app.gallery;

import di.LazyProvider;

import data.CallerData;

public final class CustomGifFragmentInjector {
	public static void injectGifStore(CustomGifFragment fragment, LazyProvider<CallerData> gifStore) {
		// Only stores the lazy CallerData provider in gifStore; nothing is resolved here.
		fragment.gifStore = gifStore;
	}
}
