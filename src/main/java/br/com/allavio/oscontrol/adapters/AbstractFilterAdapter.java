/*
 * Backs an autocomplete whose results subclasses fetch in search. The Filter runs search on the
 * typed text, packs the list and its size into FilterResults, then replaces the adapter's items
 * with that list and redraws the view.
 */
package br.com.allavio.oscontrol.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Autocomplete adapter whose suggestions come from a database search on the typed text.
 */
public abstract class AbstractFilterAdapter<T> extends ArrayAdapter<T> {

	protected AbstractFilterAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId, new ArrayList<T>());
	}

	protected abstract List<T> search(String text);

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint, as when the text is cleared, gives an empty list without
				// calling search.
				List<T> items = constraint == null ? new ArrayList<T>() : search(constraint.toString());
				results.values = items;
				results.count = items.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				clear();
				addAll((List<T>) results.values);
				notifyDataSetChanged();
			}
		};
	}

}
