/*
 * Lists the ObraDiarioDiaProduto records of a work's diary, either materials or services depending
 * on the PRODUTO_TIPO_DESTINO extra. That extra sets the title and filters the rows on
 * produto.tipoDestino through onCriteria. It also decides which quantity each row shows, and it is
 * put back into the edit intent's bundle so ObraDiarioDiaProdutoActivity opens in the same mode.
 * The base class supplies items, obraDiario, adapter and the loadBundle/initImmediate/initLater
 * steps, and calls back for the list view, adapter, criteria and edit intent.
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
import br.com.allavio.oscontrol.model.ObraDiarioDiaProduto;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.veloster.sql.type.Criteria;
import br.com.allavio.veloster.sql.type.Eq;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

@ContentView(R.layout.activity_obra_diario_dia_produto_list)
public class ObraDiarioDiaProdutoListActivity
        extends
        AbstractObraComponenteListActivity<ObraDiarioDiaProduto> {

    @InjectView(R.id.btnNewOptions)
    private FloatingActionButton btnNewOptions;

    @InjectView(R.id.list)
    private ListView listView;

    @Override
    protected ListView getListView() {
        return listView;
    }

    @Inject
    private Context context;

    @Inject
    private StyleService styleService;

    /**
     * Read from the extra in onCreate; a null value takes the services branch in the title and in
     * onCriteria.
     */
    private ProdutoTipoDestino produtoTipoDestinoBundle;

    static Boolean DATA_UPDATING = false;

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
        return styleService;
    }

    public ObraDiarioDiaProdutoListActivity() {
        // Uses the same key string as the edit screen, and the entity class is given for the base
        // class's queries.
        super("OBRA_DIARIO_DIA_PRODUTO_KEY", ObraDiarioDiaProduto.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initImmediate();

        loadBundle();

        if (getIntent().getExtras().containsKey("PRODUTO_TIPO_DESTINO")) {
            produtoTipoDestinoBundle = ProdutoTipoDestino
                    .valueOf(getIntent().getExtras().getString(
                            "PRODUTO_TIPO_DESTINO"));
        }

        if (produtoTipoDestinoBundle == ProdutoTipoDestino.MATERIAL_OBRA)
            setTitle("Materiais da obra");
        else
            setTitle("Serviços da obra");

        // Runs only after produtoTipoDestinoBundle is set, which onCriteria, createAdapter and
        // getEditIntent read.
        initLater();
    }

    @Override
    protected void onCriteria(Criteria<ObraDiarioDiaProduto> criteria) {
        // Filters on the nested path produto.tipoDestino by equality; e.g. MATERIAL_OBRA keeps
        // only rows whose product is a material.
        if (produtoTipoDestinoBundle == ProdutoTipoDestino.MATERIAL_OBRA)
            criteria.add("produto.tipoDestino",
                    new Eq(ProdutoTipoDestino.MATERIAL_OBRA));
        else
            criteria.add("produto.tipoDestino",
                    new Eq(ProdutoTipoDestino.SERVICO_OBRA));
    }

    @Override
    protected ListAdapter createAdapter() {

        // Read once when the adapter is built and captured by populate for every row.
        final boolean isRepavimentacao = obraDiario.getObra().isRepevimentacao();

        // The adapter inflates each row from the layout; load binds a ViewHolderGeneric's views
        // once per row view, and populate fills them for each item.
        this.adapter = new AllaVioListAdapter<>(this, items,
                R.layout.view_column_obra_diario_dia_produto_list,
                ViewHolderGeneric.class);
        this.adapter
                .setViewHolderControl(new ViewHolderControl<ObraDiarioDiaProduto>() {

                    @Override
                    public void populate(ObraDiarioDiaProduto item, ViewHolder holder) {

                        final ViewHolderGeneric viewHolder = (ViewHolderGeneric) holder;

                        // Repaving entries always use the first diary day, so the day column is
                        // hidden instead of filled.
                        if (isRepavimentacao)
                            viewHolder.textViewOne.setVisibility(View.GONE);
                        else
                            viewHolder.textViewOne.setText("Dia: "
                                    + item.getObraDiarioDia().toString());

                        viewHolder.textViewTwo.setText(item.getProduto()
                                .getDescricao());
                        // Matches the edit screen: repaving service entries show quantidadeFinal,
                        // all others show quantidade.
                        if (isRepavimentacao && produtoTipoDestinoBundle == ProdutoTipoDestino.SERVICO_OBRA)
                            viewHolder.textViewTree.setText("" + item.getQuantidadeFinal());
                        else
                            viewHolder.textViewTree.setText("" + item.getQuantidade());
                    }

                    @Override
                    public void load(View view, ViewHolder holder) {

                        final ViewHolderGeneric viewHolder = (ViewHolderGeneric) holder;
                        // The holder fields are filled from the row layout here, before populate
                        // writes to them.
                        viewHolder.textViewOne = (TextView) view
                                .findViewById(R.id.txtObraDiarioDiaProdutoDia);
                        viewHolder.textViewTwo = (TextView) view
                                .findViewById(R.id.txtObraDiarioDiaProdutoDescricao);
                        viewHolder.textViewTree = (TextView) view
                                .findViewById(R.id.txtObraDiarioDiaProdutoQuantidade);

                        styleService.setTypeFace(viewHolder.textViewOne, false);
                        styleService.setTypeFace(viewHolder.textViewTwo, false);
                        styleService.setTypeFace(viewHolder.textViewTree, false);
                    }

                });
        return this.adapter;
    }

    @Override
    protected Intent getEditIntent(Bundle bundle) {
        Intent intent = new Intent(context, ObraDiarioDiaProdutoActivity.class);
        // The destination name is added to the bundle the base class passes in, and the edit
        // screen reads it back with valueOf.
        bundle.putString("PRODUTO_TIPO_DESTINO",
                produtoTipoDestinoBundle.name());
        intent.putExtras(bundle);
        return intent;
    }

}
