// Stand-in for cardslib's LinearListView (cardslib is not served by any registry).
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/** The vertical column that holds a CardWithList's rows. */
public class LinearListView extends LinearLayout {
	public LinearListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}
}
