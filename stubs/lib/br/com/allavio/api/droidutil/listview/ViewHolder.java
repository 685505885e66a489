/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.listview;

/**
 * Base of the row holders AllaVioListAdapter creates, one per row view.
 */
public class ViewHolder {
}
