/*
 * Lists the observations of an obra diary as a subclass of AbstractObraComponenteListActivity,
 * supplying its views, row layout and edit target. The constructor hands the base class the bundle
 * key and the entity class. The getters give it the injected list view, context, new-options
 * button and style service. Each row shows the observation's day, unless the obra is a repaving
 * work, followed by its text. getEditIntent wraps the given parameters in an intent for
 * ObraDiarioDiaObservacaoActivity.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.Intent;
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
import br.com.allavio.oscontrol.model.ObraDiarioDiaObservacao;
import br.com.allavio.oscontrol.services.StyleService;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

@ContentView(R.layout.activity_obra_diario_dia_observacao_list)
public class ObraDiarioDiaObservacaoListActivity extends AbstractObraComponenteListActivity<ObraDiarioDiaObservacao> {

    @InjectView(R.id.list)
    private ListView listView;
    @Inject
    private Context context;
    @InjectView(R.id.btnNewOptions)
    private FloatingActionButton btnNewOptions;

    static Boolean DATA_UPDATING = false;

    @Inject
    private StyleService styleService;

    @Override
    protected ListView getListView() {
        return listView;
    }

    @Override
    protected Context getContext() {
        return this.context;
    }

    @Override
    protected FloatingActionButton getBtnNewOptions() {
        return this.btnNewOptions;
    }

    @Override
    protected StyleService getStyleService() {
        return this.styleService;
    }

    /**
     * The key string matches the one in ObraDiarioDiaObservacaoActivity, and the class tells the
     * base which entity type it lists.
     */
    public ObraDiarioDiaObservacaoListActivity() {
        super("OBRA_DIARIO_DIA_OBSERVACAO_KEY", ObraDiarioDiaObservacao.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initImmediate, loadBundle and initLater run in the same order as in the observation
        // form.
        initImmediate();

        loadBundle();

        setTitle("Observações");
        initLater();
    }



    @Override
    protected ListAdapter createAdapter() {
        adapter = new AllaVioListAdapter<ObraDiarioDiaObservacao>(this, items, R.layout.view_column_obra_diario_dia_observacao_list, ViewHolderGeneric.class);
        // Read once when the adapter is built, so every row takes the same branch below; that is
        // why the else branch never needs to restore visibility.
        final boolean isRepevimentacao = obraDiario.getObra().isRepevimentacao();
        adapter.setViewHolderControl(new ViewHolderControl<ObraDiarioDiaObservacao>() {
            @Override
            public void populate(ObraDiarioDiaObservacao entity, ViewHolder holder) {
                ViewHolderGeneric holderGeneric = (ViewHolderGeneric)holder;
                if (isRepevimentacao){
                    holderGeneric.textViewOne.setVisibility(View.GONE);
                }else{
                    // For non-repaving works each observation's day must be set, since it is
                    // dereferenced for toString.
                    holderGeneric.textViewOne.setText("Dia: " + entity.getObraDiarioDia().toString());
                }
                holderGeneric.textViewTwo.setText("Observação: " + entity.getObservacao());
            }

            @Override
            public void load(View view, ViewHolder holder) {
                final ViewHolderGeneric holderGeneric = (ViewHolderGeneric)holder;
                holderGeneric.textViewOne = (TextView)view.findViewById(R.id.txtObraDiarioDiaObservacaoDia);
                holderGeneric.textViewTwo = (TextView)view.findViewById(R.id.txtObraDiarioDiaObservacaoObservacao);
                styleService.setTypeFace(holderGeneric.textViewOne, false);
                styleService.setTypeFace(holderGeneric.textViewTwo, false);
            }
        });
        return adapter;
    }

    /**
     * Copies the given parameters into an intent for the observation form; starting it is left to
     * the caller.
     */
    @Override
    protected Intent getEditIntent(Bundle params) {
        final Intent intent = new Intent(context, ObraDiarioDiaObservacaoActivity.class);
        intent.putExtras(params);
        return intent;
    }


}
