// Stand-in for cardslib's CardViewNative (cardslib is not served by any registry): the members this app calls.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/** Shows a card: its header's layout, then the card's content, in one column. */
public class CardViewNative extends FrameLayout {
	private Card mCard;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Card getCard() {
		return mCard;
	}

	public void setCard(Card card) {
		mCard = card;
		removeAllViews();
		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		CardHeader header = card.getCardHeader();
		if (header != null) {
			View headerView = LayoutInflater.from(getContext()).inflate(header.getInnerLayout(), column, false);
			header.setupInnerViewElements(column, headerView);
			column.addView(headerView);
		}
		card.setupContent(column);
		addView(column);
	}

	public void replaceCard(Card card) {
		setCard(card);
	}
}
