/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.listview;

import android.view.View;

public interface ViewHolderControl<T> {
	/** Binds a new row's views into its holder. */
	void load(View rowView, ViewHolder holder);

	/** Fills the holder's views with the item of the row. */
	void populate(T item, ViewHolder holder);
}
