/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.listview;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * A holder with general-purpose view slots, bound by the caller's ViewHolderControl.load.
 */
public class ViewHolderGeneric extends ViewHolder {
	public TextView textViewOne;
	public TextView textViewTwo;
	public TextView textViewTree;
	public TextView textViewFour;
	public TextView textViewFive;
	public TextView textViewSix;
	public TextView textViewSeven;
	public TextView textViewEight;
	public ImageView imageView;
	public Object tag;
}
