// Stand-in for cardslib's CardWithList (cardslib is not served by any registry): the members this app calls.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/** A card with a header and one row per child, each row inflated from getChildLayoutId(). */
public abstract class CardWithList extends Card {
	public interface ListObject {
		OnItemClickListener getOnItemClickListener();
	}

	public interface OnItemClickListener {
		void onItemClick(LinearListView parent, View view, int position, ListObject object);
	}

	public static class DefaultListObject implements ListObject {
		protected Card mParentCard;
		private OnItemClickListener mOnItemClickListener;

		public DefaultListObject(Card parentCard) {
			mParentCard = parentCard;
		}

		public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
			mOnItemClickListener = onItemClickListener;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return mOnItemClickListener;
		}
	}

	protected List<ListObject> mChildren;

	public CardWithList(Context context) {
		super(context);
	}

	protected abstract CardHeader initCardHeader();

	protected abstract void initCard();

	protected abstract List<ListObject> initChildren();

	public abstract int getChildLayoutId();

	public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

	/** Builds the header and the children; called once the card's data is in place. */
	public void init() {
		addCardHeader(initCardHeader());
		initCard();
		mChildren = initChildren();
	}

	@Override
	public void setupContent(ViewGroup column) {
		final LinearListView list = new LinearListView(getContext());
		for (int i = 0; i < mChildren.size(); i++) {
			final int position = i;
			final ListObject object = mChildren.get(i);
			View row = LayoutInflater.from(column.getContext()).inflate(getChildLayoutId(), list, false);
			final View view = setupChildView(position, object, row, list);
			view.setOnClickListener(v -> {
				if (object.getOnItemClickListener() != null) {
					object.getOnItemClickListener().onItemClick(list, view, position, object);
				}
			});
			list.addView(view);
		}
		column.addView(list);
	}
}
