/*
 * Fills spinners with an ArrayAdapter on the spinner layout, and gives both the shown row and the
 * drop-down rows the StyleService typeface. The Context and StyleService are injected, so an
 * instance must come from the injector before createSpinner is called.
 */
package br.com.allavio.oscontrol.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.oscontrol.R;
import br.com.allavio.oscontrol.services.StyleService;

public class AdapterFactory {

	@Inject
	private Context context;

	@Inject
	private StyleService styleService;

	/**
	 * With createItem, "Selecione.." sits at index 0 of a new list followed by the items. Without
	 * it, the caller's own list backs the adapter.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void createSpinner(Spinner spinner, List items, boolean createItem) {
		List list = items;
		if (createItem) {
			list = new ArrayList();
			list.add("Selecione..");
			// Example: items [A, B] become ["Selecione..", A, B], so a selection at position n
			// maps to items index n - 1.
			list.addAll(items);
		}
		ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The view is cast to TextView, so R.layout.spinner must have a TextView as its
				// root.
				styleService.setTypeFace((TextView) view, false);
				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				styleService.setTypeFace((TextView) view, false);
				return view;
			}
		};
		// Only the drop-down rows use the platform layout; the closed spinner keeps
		// R.layout.spinner.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

}
