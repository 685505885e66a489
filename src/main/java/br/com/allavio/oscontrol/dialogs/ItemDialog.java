/*
 * Shows a list of items in a dialog without a title bar and hands the item the user taps back to
 * the caller. The constructor builds the list adapter over the given items. onCreate then inflates
 * the layout, styles the divider and attaches that adapter once createAdapter has added the row
 * binding. A tap passes the item at that position to the ItemSelectedListener and then closes the
 * dialog.
 */
package br.com.allavio.oscontrol.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.listview.AllaVioListAdapter;
import br.com.allavio.api.droidutil.listview.ViewHolder;
import br.com.allavio.api.droidutil.listview.ViewHolderControl;
import br.com.allavio.api.droidutil.listview.ViewHolderGeneric;
import br.com.allavio.oscontrol.R;
import br.com.allavio.oscontrol.services.StyleService;

import java.util.List;

public class ItemDialog<T> extends Dialog {

    @Inject
    private StyleService styleService;

    private AllaVioListAdapter<T> adapter;

    private List<T> items;

    private Activity activity;

    private ItemSelectedListener<T> itemSelectedListener;

    public ItemDialog(Activity activity, List<T> items,
                      ItemSelectedListener<T> itemSelectedListener) {
        super(activity);
        this.activity = activity;
        this.items = items;
        this.itemSelectedListener = itemSelectedListener;
        this.adapter = new AllaVioListAdapter<T>(activity, items,
                R.layout.item_dialog_text, ViewHolderGeneric.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before the adapter is attached, so the row binding in createAdapter has a
        // style service when rows are loaded; it replaces whatever the injected field held.
        styleService = new StyleService(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.item_dialog);
        // The divider gradient fades from transparent at both ends to the blue in the middle, and
        // setDividerHeight(1) draws it one pixel tall.
        int[] rgb = { Color.TRANSPARENT,
                Color.rgb(100, 149, 237),
                Color.TRANSPARENT };
        ListView list = (ListView) this.findViewById(R.id.list);
        list.setDivider(new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, rgb));
        list.setDividerHeight(1);
        list.setAdapter(createAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes the list passed to the constructor, the same list the
                // adapter was built over. The dialog closes only after the listener returns.
                itemSelectedListener.onSelected(items.get(position));
                dismiss();
            }

        });
    }

    /**
     * Adds the row binding to the adapter created in the constructor and returns that same
     * instance. load looks up the text view once per row holder and applies the non-bold typeface
     * flag, and populate shows the item's toString().
     */
    AllaVioListAdapter<T> createAdapter() {
        adapter.setViewHolderControl(new ViewHolderControl<T>() {

            @Override
            public void load(View parent, ViewHolder viewHolder) {
                ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;
                holder.textViewOne = (TextView) parent
                        .findViewById(R.id.dialog_text);
                styleService.setTypeFace(holder.textViewOne, false);
            }

            @Override
            public void populate(T object, ViewHolder viewHolder) {
                ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;
                holder.textViewOne.setText(object.toString());
            }

        });
        return adapter;
    }

    /**
     * Callback that receives the chosen item; it is called at most once per tap, just before the
     * dialog is dismissed.
     */
    public static interface ItemSelectedListener<T> {
        public void onSelected(T object);
    }

}
