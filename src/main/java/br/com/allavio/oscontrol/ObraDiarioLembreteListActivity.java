/*
 * Shows the reminders of an obra as a list. Each row carries the reminder text, a coloured status,
 * and the remind and completion dates. createAdapter binds each ObraDiarioLembrete to a four-label
 * row through the inherited items and adapter fields, and getEditIntent opens
 * ObraDiarioLembreteActivity with the bundle it is given.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.listview.AllaVioListAdapter;
import br.com.allavio.api.droidutil.listview.ViewHolder;
import br.com.allavio.api.droidutil.listview.ViewHolderControl;
import br.com.allavio.api.droidutil.listview.ViewHolderGeneric;
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
import br.com.allavio.oscontrol.model.enums.ObraDiarioLembreteStatus;
import br.com.allavio.oscontrol.services.StyleService;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;

@ContentView(R.layout.activity_obra_diario_dia_funcionario_list)
public class ObraDiarioLembreteListActivity extends AbstractObraComponenteListActivity<ObraDiarioLembrete> {

    static Boolean DATA_UPDATING = false;

    @InjectView(R.id.btnNewOptions)
    private FloatingActionButton btnNewOptions;

    @Inject
    private Context context;

    @InjectView(R.id.list)
    private ListView listView;

    @Inject
    private StyleService styleService;

    protected ListView getListView() {
        return listView;
    }

    protected Context getContext() {
        return context;
    }

    protected FloatingActionButton getBtnNewOptions() {
        return btnNewOptions;
    }

    protected StyleService getStyleService() {
        return styleService;
    }

    /**
     * Uses the same key string as ObraDiarioLembreteActivity and names the entity class being
     * listed.
     */
    public ObraDiarioLembreteListActivity() {
        super("OBRA_DIARIO_LEMBRETE_KEY", ObraDiarioLembrete.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initImmediate();

        loadBundle();

        setTitle("Lembretes da obra");

        initLater();
    }

    @SuppressWarnings("unchecked")
    protected ListAdapter createAdapter() {
        // load runs when a row view is bound to a holder, fetching its four TextView references
        // and setting their fonts. populate then writes one item's values into those references.
        adapter = new AllaVioListAdapter(this, items, R.layout.view_column_obra_diario_lembrete_list, ViewHolderGeneric.class);
        adapter.setViewHolderControl(new ViewHolderControl<ObraDiarioLembrete>() {
            @Override
            public void populate(ObraDiarioLembrete item, ViewHolder holder) {

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                ViewHolderGeneric holderGeneric = ((ViewHolderGeneric) holder);

                holderGeneric.textViewOne.setText("Lembrete: " + item.getLembrete());
                holderGeneric.textViewTwo.setText("Status: " + item.getStatus().toString());

                // REALIZADO turns the status blue and PENDENTE red. Any other status leaves the
                // label's current colour, which starts as the blue set in load.
                if (item.getStatus().equals(ObraDiarioLembreteStatus.REALIZADO))
                    holderGeneric.textViewTwo.setTextColor(Color.BLUE);
                else if(item.getStatus().equals(ObraDiarioLembreteStatus.PENDENTE))
                    holderGeneric.textViewTwo.setTextColor(Color.RED);


                // dataLembrar is formatted without a null check, so every listed reminder needs it
                // set; new reminders get it from createNewEntityInstance in the edit screen.
                holderGeneric.textViewTree.setText("Data lembrar: " + sdf.format(item.getDataLembrar()));

                // When there is no completion date, the fourth label is cleared.
                if(item.getDataRealizado()!=null)
                    holderGeneric.textViewFour.setText("Data realizado: " + sdf.format(item.getDataRealizado()));
                else
                    holderGeneric.textViewFour.setText("");
            }

            @Override
            public void load(View view, ViewHolder holder) {

                ViewHolderGeneric holderGeneric = ((ViewHolderGeneric) holder);
                holderGeneric.textViewOne = (TextView) view.findViewById(R.id.txtObraDiarioLembreteLembrete);
                holderGeneric.textViewTwo = (TextView) view.findViewById(R.id.txtObraDiarioLembreteStatus);
                // Blue is the starting status colour, which populate replaces with red for
                // PENDENTE.
                holderGeneric.textViewTwo.setTextColor(Color.BLUE);
                holderGeneric.textViewTree = (TextView) view.findViewById(R.id.txtObraDiarioLembreteDataLembrar);
                holderGeneric.textViewFour = (TextView) view.findViewById(R.id.txtObraDiarioLembreteDataRealizado);

                // The same false flag is passed for all four labels, so they share one typeface
                // setting.
                styleService.setTypeFace(holderGeneric.textViewOne, false);
                styleService.setTypeFace(holderGeneric.textViewTwo, false);
                styleService.setTypeFace(holderGeneric.textViewTree, false);
                styleService.setTypeFace(holderGeneric.textViewFour, false);
            }
        });

        return adapter;
    }

    @Override
    protected Intent getEditIntent(Bundle bundle) {
        Intent intent = new Intent(context, ObraDiarioLembreteActivity.class);
        intent.putExtras(bundle);
        return intent;
    }
}
