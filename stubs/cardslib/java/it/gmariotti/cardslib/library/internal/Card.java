// Stand-in for cardslib's Card (cardslib is not served by any registry): the members this app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

/** A card: an optional header, then the content that a subclass lays out below it. */
public class Card {
	protected Context mContext;
	protected CardHeader mCardHeader;

	public Card(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void addCardHeader(CardHeader cardHeader) {
		mCardHeader = cardHeader;
	}

	public CardHeader getCardHeader() {
		return mCardHeader;
	}

	/** Adds the card's content views to the card's column; a plain card has none. */
	public void setupContent(ViewGroup column) {
	}
}
