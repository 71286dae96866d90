// Stand-in for cardslib's CardHeader (cardslib is not served by any registry): the members this app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** A card's header, inflated from its inner layout and bound by setupInnerViewElements. */
public class CardHeader {
	protected Context mContext;
	protected int mInnerLayout;
	protected String mTitle;

	public CardHeader(Context context, int innerLayout) {
		mContext = context;
		mInnerLayout = innerLayout;
	}

	public int getInnerLayout() {
		return mInnerLayout;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/** Binds the inflated header view; subclasses fill their own views. */
	public void setupInnerViewElements(ViewGroup parent, View view) {
	}
}
