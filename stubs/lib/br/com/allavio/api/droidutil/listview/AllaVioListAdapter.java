/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An ArrayAdapter over the caller's own list: each row is inflated from the row layout with a
 * holder of the given class, bound and filled by the ViewHolderControl.
 */
public class AllaVioListAdapter<T> extends ArrayAdapter<T> {

	private final int rowLayoutRes;
	private final Class<? extends ViewHolder> holderClass;
	private ViewHolderControl<T> viewHolderControl;
	// The item each row view shows now (rows are recycled).
	private final Map<View, T> rowItems = new WeakHashMap<View, T>();
	private View selectedView;

	public AllaVioListAdapter(Context context, List<T> items, int rowLayoutRes, Class<? extends ViewHolder> holderClass) {
		super(context, rowLayoutRes, items);
		this.rowLayoutRes = rowLayoutRes;
		this.holderClass = holderClass;
	}

	public void setViewHolderControl(ViewHolderControl<T> viewHolderControl) {
		this.viewHolderControl = viewHolderControl;
	}

	public void setSelectdView(View rowView) {
		this.selectedView = rowView;
	}

	/**
	 * The item of the row last passed to setSelectdView.
	 */
	public T getSelectedItem() {
		return selectedView == null ? null : rowItems.get(selectedView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(rowLayoutRes, parent, false);
			try {
				holder = holderClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException("Cannot create " + holderClass.getName(), e);
			}
			viewHolderControl.load(row, holder);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		T item = getItem(position);
		rowItems.put(row, item);
		viewHolderControl.populate(item, holder);
		return row;
	}
}
