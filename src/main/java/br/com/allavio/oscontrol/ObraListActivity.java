/*
 * Shows the Obra records of one ObraTipo, read from the local database, and lets the user filter,
 * search and act on each one. onStart starts a sync through doSyncObras the first time in the
 * process. That call runs an ObraLoader when the device is online, and on success, error or no
 * connection it ends in initListView. initListView calls filterApply, which builds a parameterised
 * SQL query, refills the obras list in place and notifies the adapter that wraps that same list.
 * Taps go to onItemLongClick, which picks actions from the type, the user's role and the status:
 * opening ObraActivity or ObraDiarioDiaFotoActivity, removing the obra, or marking its limpeza as
 * received. onCreate must inject fields and create the adapter before any filterApply call,
 * because filterApply writes to adapter.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.DialogResult;
import br.com.allavio.api.droidutil.dialog.OnRespostEvent;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.listview.AllaVioListAdapter;
import br.com.allavio.api.droidutil.listview.ViewHolder;
import br.com.allavio.api.droidutil.listview.ViewHolderControl;
import br.com.allavio.api.droidutil.listview.ViewHolderGeneric;
import br.com.allavio.api.droidutil.tools.ConnectionTools;
import br.com.allavio.api.droidutil.tools.Display;
import br.com.allavio.api.droidutil.tools.ProgressBarManager;
import br.com.allavio.api.droidutil.tools.ViewUtil;
import br.com.allavio.oscontrol.loaders.ObraLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
import br.com.allavio.oscontrol.model.enums.ObraDiarioLembreteStatus;
import br.com.allavio.oscontrol.model.enums.ObraDiarioStatus;
import br.com.allavio.oscontrol.model.enums.ObraFotoTipo;
import br.com.allavio.oscontrol.model.enums.ObraPrioridade;
import br.com.allavio.oscontrol.model.enums.ObraStatusLimpeza;
import br.com.allavio.oscontrol.model.enums.ObraStatusProcessamento;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioLembreteRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.oscontrol.services.ObraService;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Expects an "ObraTipo" extra holding a constant name and, optionally, a LIMPEZA_KEY boolean. Taps
 * and swipe-to-refresh arrive through the two interfaces it implements.
 */
@ContentView(R.layout.activity_obra_list)
public class ObraListActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code used when starting ObraDiarioDiaFotoActivity or ObraActivity for a result.
     * onActivityResult only passes the call on to super, so this code is never compared against
     * anything.
     */
    static final int RESULT_FOTO = 510;
    /**
     * When the boolean extra under this key is true, the list holds only obras whose
     * statusProcessamento is AGUARDANDO_LIMPEZA, and the title becomes "Limpeza".
     */
    public static final String LIMPEZA_KEY = "LIMPEZA_KEY";

    /**
     * Static, so it is shared by every instance in the process. The first onStart starts a sync
     * and sets it to true; every later onStart only reloads local data. No code here sets it back
     * to false.
     */
    static Boolean DATA_UPDATING = false;

    @InjectView(R.id.listViewObraList)
    private ListView listView;

    @InjectView(R.id.listEmptyObras)
    private LinearLayout listEmptyObras;

    @InjectView(R.id.textSearchObra)
    private EditText txtSearch;

    @InjectView(R.id.swiperefresh)
    private SwipeRefreshLayout swiperefresh;

    private DateFormat lastUpdateShowFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    @Inject
    private Context context;

    /**
     * Built in createAdapter around the obras list itself. Its rows therefore reflect whatever
     * filterApply puts into that list once notifyDataSetChanged runs.
     */
    private AllaVioListAdapter<Obra> adapter;

    private ProgressBarManager progressBar;

    private Toolbar toolbar;

    @Inject
    private AuthService authService;

    @Inject
    private StyleService styleService;

    @Inject
    private ObraService obraService;

    /**
     * Obtained in onCreate from VelosterRepository. It provides both load/merge and the native
     * query executor used by filterApply.
     */
    private ObraRepository obraRepository;

    /**
     * Used only to count PENDENTE lembretes per ObraDiario for each row's "Lembrar" label.
     */
    private ObraDiarioLembreteRepository obraDiarioLembreteRepository;

    private ConfigurationRepository configurationRepository;

    /**
     * Read from LIMPEZA_KEY in onCreate. It picks the title and flips the AGUARDANDO_LIMPEZA
     * condition in filterApply between = and <>.
     */
    boolean moduloLimpeza = false;

    /**
     * Backing list shared with the adapter. Replacing the reference instead of clearing and
     * refilling it would leave the adapter showing the old list.
     */
    private List<Obra> obras = new LinkedList<Obra>();

    /**
     * Parsed from the intent. Every query restricts obra.obraTipo to its name, and it selects the
     * filter menu and the action dialogs.
     */
    private ObraTipo obraTipo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: listView, swiperefresh, context and the services are all used below this
        // line.
        new IocBuilder().Build(this);
        // Allows disk and network work on the main thread. filterApply, for example, queries the
        // database synchronously from UI callbacks.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);

        obraDiarioLembreteRepository = VelosterRepository.getDynamicFinder(ObraDiarioLembreteRepository.class, ObraDiarioLembrete.class);

        configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);

        // The extra must exactly name an ObraTipo constant. An unknown name makes valueOf throw
        // IllegalArgumentException.
        obraTipo = ObraTipo.valueOf(getIntent().getExtras().getString("ObraTipo"));

        moduloLimpeza = getIntent().getExtras().getBoolean(LIMPEZA_KEY, false);

        // The limpeza mode takes precedence over the type, so a REPAVIMENTACAO list opened with
        // LIMPEZA_KEY true is titled "Limpeza".
        if (moduloLimpeza) {
            setTitle("Limpeza");
        } else if (obraTipo == ObraTipo.REPAVIMENTACAO) {
            setTitle("Repavimentação");
        } else {
            setTitle("Obras");
        }

        listView.setOnItemLongClickListener(this);

        // A simple click opens the same actions as a long click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemLongClick(parent, view, position, id);
            }
        });

        // Wraps the list view with a progress indicator labelled by R.string.aguarde.
        progressBar = new ProgressBarManager(context, listView, R.string.aguarde);

        int endColor = Color.rgb(100, 149, 237);
        // The divider fades from transparent at both edges to the given colour in the middle, and
        // is drawn 1 pixel high.
        final int[] colors = new int[]{Color.TRANSPARENT, endColor, Color.TRANSPARENT};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        listView.setDivider(gd);
        listView.setDividerHeight(1);
        // createAdapter assigns the adapter field, so it has to run before the first filterApply
        // call, including the offline call just below.
        listView.setAdapter(createAdapter());

        // Offline, the local data is shown at once. Online, the list is filled when onStart's sync
        // finishes, or from local data if a sync already ran in this process.
        if (!ConnectionTools.isConnected(context)) {
            initListView();
        }

        // Queries the display width, height and orientation; the returned values are not kept
        // here.
        initComponents();
        onTollbarConfig();
        swiperefresh.setOnRefreshListener(this);
    }

    /**
     * Requires a Toolbar with id toolbar in the layout. getSupportActionBar is non-null only after
     * setSupportActionBar has installed it.
     */
    void onTollbarConfig() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActivitySupport.onStatusBarColor(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Users with the obras or repavimentação role get the full obra menu (filter and sync);
        // everyone else gets only the sync menu.
        if (authService.isObras() || authService.isRepavimentaca()) {
            menuInflater.inflate(R.menu.menu_obra, menu);
        } else {
            menuInflater.inflate(R.menu.menu_sincronizar, menu);
        }
        return true;
    }

    /**
     * Starts a sync and then immediately reloads local data. Because initListView runs after
     * doSyncObras, it clears the refreshing indicator that doSyncObras set; the loader's callback
     * reloads the list again when it finishes.
     */
    @Override
    public void onRefresh() {
        doSyncObras(false);
        initListView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both sync menu ids share one branch. Every item, including unknown ids, is reported as
        // handled by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.filter_obra:
                doPreFilterShow();
                break;
            case R.id.menu_sincronizar:
            case R.id.sincronizar_obra:
                doSyncObras(false);
                break;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A sync starts only on the first start in the process. Later starts, such as returning
        // from ObraActivity, just re-query the local database.
        if (!DATA_UPDATING) {
            doSyncObras(false);
            DATA_UPDATING = true;
        } else {
            initListView();
        }
    }

    /**
     * Resets to the unfiltered list and stops the swipe indicator, so any active search or status
     * filter is discarded.
     */
    private void initListView() {
        filterApply(null, null);
        swiperefresh.setRefreshing(false);
    }

    private void initComponents() {
        Display.getWidth(context);
        Display.getHeight(context);
        Display.getScreenOrientation(context);
    }

    /**
     * Rebuilds the list from the local database. A null or empty filter means no text search. The
     * runtime type of filterValue picks at most one extra condition: ObraDiarioStatus,
     * ObraStatusProcessamento, ObraStatusLimpeza or ObraPrioridade. Any other object, or null,
     * adds none.
     */
    void filterApply(String filter, Object filterValue) {
        // Parameters must follow the order of the ? marks: the type, the AGUARDANDO_LIMPEZA
        // condition, the optional FINALIZADO exclusion, the optional filterValue condition, and
        // finally the four LIKE patterns, which are appended last because their group is appended
        // last.
        List<Object> queryParams = new LinkedList<>();

        List<String> whereParam = new LinkedList<>();

        List<String> whereParamLike = new LinkedList<>();

        // Inner joins, so an obra with no matching Rua, Bairro or ObraDiario row never appears.
        // The Rua and Bairro joins make their descricao columns searchable.
        String SQL = "select obra.id, obra.descricao, obra.numOs, obra.observacao, obra.contrato, obra.rua, obra.numero, obra.bairro"
                + ", obra.responsavel, obra.equipe, obra.dataInicio, obra.dataFim, obra.dataInicioPrevisao, obra.dataFimPrevisao, obra.obraDiario, obra.lastUpdate, obra.createdAt"
                + ", obra.syncStatus, obra.obraTipo obraTipo, obra.prioridade, obra.statusLimpeza, obra.statusConferencia, obra.statusProcessamento"
                + " from Obra obra "
                + " join Rua rua on rua.id = obra.rua "
                + " join Bairro bairro on bairro.id = obra.bairro "
                + " join ObraDiario obradiario on obradiario.id = obra.obraDiario "
                + " where obra.obraTipo = ? ";

        queryParams.add(obraTipo.name());

        // Limpeza mode keeps only AGUARDANDO_LIMPEZA obras; normal mode excludes them. Both
        // branches bind the same value, with only the operator different.
        if (moduloLimpeza) {
            SQL += " and obra.statusProcessamento = ? ";
            queryParams.add(ObraStatusProcessamento.AGUARDANDO_LIMPEZA.name());
        } else {
            SQL += " and obra.statusProcessamento <> ? ";
            queryParams.add(ObraStatusProcessamento.AGUARDANDO_LIMPEZA.name());
        }

        // Only the clause texts are collected here. The "%filter%" values are added in the loop
        // further down, so they land after every other parameter.
        if (filter != null && filter.length() > 0) {
            whereParamLike.add(" upper(obra.descricao) like upper(?)");
            whereParamLike.add(" upper(obra.numOs) like upper(?)");
            whereParamLike.add(" upper(rua.descricao )like upper(?)");
            whereParamLike.add(" upper(bairro.descricao) like upper(?)");
        }

        boolean isProcessamento = filterValue instanceof ObraStatusProcessamento;

        // Finalised obras are hidden unless the user filters by processing status. For example,
        // filtering by NENHUM adds neither this exclusion nor a condition, so FINALIZADO obras
        // appear alongside the rest.
        if (!isProcessamento) {
            SQL += " and obra.statusProcessamento <> ? ";
            queryParams.add(ObraStatusProcessamento.FINALIZADO.name());
        }

        if (filterValue instanceof ObraDiarioStatus) {
            whereParam.add(" obradiario.status = ? ");
            queryParams.add(((ObraDiarioStatus) filterValue).name());
        } else {
            if (isProcessamento) {
                // NENHUM means no processing filter, so no clause and no parameter are added.
                if (filterValue != ObraStatusProcessamento.NENHUM) {
                    whereParam.add(" obra.statusProcessamento = ? ");
                    queryParams.add(((ObraStatusProcessamento) filterValue).name());
                }
            } else if (filterValue instanceof ObraStatusLimpeza) {
                if (filterValue != ObraStatusLimpeza.NENHUM) {
                    whereParam.add(" obra.statusLimpeza = ? ");
                    queryParams.add(((ObraStatusLimpeza) filterValue).name());
                }
            } else if (filterValue instanceof ObraPrioridade) {
                whereParam.add(" obra.prioridade = ? ");
                queryParams.add(((ObraPrioridade) filterValue).name());
            }
        }

        // whereParam holds at most one entry, because the branches above are mutually exclusive.
        for (int i = 0; i < whereParam.size(); i++) {
            SQL += " and " + whereParam.get(i);
        }

        // The LIKE clauses are ORed inside parentheses so they don't override the ANDed
        // conditions. For the filter "rua" this adds four parameters, each "%rua%", matching the
        // descricao, numOs, street and neighbourhood columns case-insensitively.
        if (!whereParamLike.isEmpty()) {
            SQL += " and ( ";
            for (int i = 0; i < whereParamLike.size(); i++) {
                SQL += " " + whereParamLike.get(i);
                queryParams.add("%" + filter + "%");
                if (i < whereParamLike.size() - 1) {
                    SQL += " or ";
                }
            }
            SQL += " ) ";
        }

        // Most recently updated obras come first.
        SQL += " order by obra.updatedAt desc";

        // Runs the assembled SQL with the positional parameters and maps each row to an Obra.
        List<Obra> results = obraRepository.getVeloster().executeNativeTransformer(SQL, Obra.class, queryParams.toArray());

        // One count query per result row. The count of PENDENTE lembretes for the obra's
        // ObraDiario feeds the "Lembrar" label and its colour.
        for (Obra obra : results) {
            obra.setLembretesCount(obraDiarioLembreteRepository.countByObraDiarioAndStatus(obra.getObraDiario(), ObraDiarioLembreteStatus.PENDENTE));
        }

        // Clears and refills the list instead of replacing it, so the adapter, which holds this
        // same list, sees the new rows.
        obras.clear();
        obras.addAll(results);

        adapter.notifyDataSetChanged();

        // The empty-state layout is shown exactly when the query returned no rows.
        listEmptyObras.setVisibility(obras.isEmpty() ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }

    protected ListAdapter createAdapter() {
        // Each row inflates view_column_obra and gets an ObraViewHolder instance; load binds its
        // views and populate fills them for an Obra.
        adapter = new AllaVioListAdapter<Obra>(this, obras, R.layout.view_column_obra, ObraViewHolder.class);
        adapter.setViewHolderControl(new ViewHolderControl<Obra>() {

            @Override
            public void populate(Obra obra, ViewHolder viewHolder) {
                // Row views are reused, so each visibility and background set here overwrites
                // whatever the previous Obra left on that view. obra.getObraDiario() must be
                // non-null, because its status is read without a check.
                ObraViewHolder holder = (ObraViewHolder) viewHolder;
                holder.textViewOne.setText(obra.getDescricao());
                holder.textViewTwo.setText("Rua: " + obra.getRua() + ", " + obra.getNumero());
                holder.textViewTree.setText("Bairro: " + obra.getBairro());

                holder.textViewFour.setText(obra.getObraDiario().getStatus().getDescription());
                holder.textViewFive.setText("Lembrar: " + obra.getLembretesCount());

                switch (obra.getObraDiario().getStatus()) {
                    case OBRA_CANCELADA:
                        holder.textViewFour.setBackgroundResource(R.color.label_danger);
                        break;
                    case OBRA_FINALIZADA:
                        holder.textViewFour.setBackgroundResource(R.color.label_succcess);
                        break;
                    case OBRA_INICIADA:
                        holder.textViewFour.setBackgroundResource(R.color.label_primary);
                        break;
                    case OBRA_NÃO_INICIADA:
                        holder.textViewFour.setBackgroundResource(R.color.label_default);
                        break;
                    case OBRA_PARADA:
                        holder.textViewFour.setBackgroundResource(R.color.label_waning);
                        break;
                }

                // Only non-NORMAL types show the priority, limpeza and processing labels; their
                // enums are read only in this branch.
                if (obra.getObraTipo() == ObraTipo.NORMAL) {
                    holder.layoutObraRepavimentacao.setVisibility(View.GONE);
                } else {
                    holder.layoutObraRepavimentacao.setVisibility(View.VISIBLE);
                    holder.txtPrioridade.setText(obra.getPrioridade().getDescription());
                    holder.txtStatusLimpeza.setText(obra.getStatusLimpeza().getDescription());
                    holder.txtStatusProcessamento.setText(obra.getStatusProcessamento().getDescription());

                    switch (obra.getStatusProcessamento()) {
                        case NENHUM:
                            holder.txtStatusProcessamento.setBackgroundResource(R.color.label_default);
                            break;
                        case LIBERADO:
                            holder.txtStatusProcessamento.setBackgroundResource(R.color.label_purple);
                            break;
                        case RECEBIDO:
                            holder.txtStatusProcessamento.setBackgroundResource(R.color.label_salem);
                            break;
                        case FINALIZADO:
                            holder.txtStatusProcessamento.setBackgroundResource(R.color.label_succcess);
                            break;
                        case AGUARDANDO_LIMPEZA:
                            holder.txtStatusProcessamento.setBackgroundResource(R.color.label_waning);
                            break;
                    }

                    switch (obra.getPrioridade()) {
                        case NORMAL:
                            holder.txtPrioridade.setBackgroundResource(R.color.label_default);
                            break;
                        case URGENTE:
                            holder.txtPrioridade.setBackgroundResource(R.color.label_danger);
                            break;
                    }

                    switch (obra.getStatusLimpeza()) {
                        case NENHUM:
                            holder.txtStatusLimpeza.setBackgroundResource(R.color.label_default);
                            break;
                        case FINALIZADA:
                            holder.txtStatusLimpeza.setBackgroundResource(R.color.label_succcess);
                            break;
                        case PENDENTE:
                            holder.txtStatusLimpeza.setBackgroundResource(R.color.label_waning);
                            break;
                        case RECEBIDA:
                            holder.txtStatusLimpeza.setBackgroundResource(R.color.label_salem);
                            break;
                    }
                }


                // Any pending lembrete turns the "Lembrar" label to the danger colour, for example
                // "Lembrar: 2".
                if (obra.getLembretesCount() > 0) {
                    holder.textViewFive.setBackgroundResource(R.color.label_danger);
                } else {
                    holder.textViewFive.setBackgroundResource(R.color.label_default);
                }
            }

            @Override
            public void load(View view, ViewHolder viewHolder) {
                // Runs when a row view is created. It caches the views in the holder so populate
                // does no lookups, and applies the typeface to the street and neighbourhood texts.
                ObraViewHolder holder = (ObraViewHolder) viewHolder;
                holder.textViewOne = (TextView) view.findViewById(R.id.txtObraDescricao);
                holder.textViewTwo = (TextView) view.findViewById(R.id.txtObraRua);
                holder.textViewTree = (TextView) view.findViewById(R.id.txtObraBairro);
                holder.textViewFour = (TextView) view.findViewById(R.id.txtObraStatus);
                holder.textViewFive = (TextView) view.findViewById(R.id.txtObraLembretesCount);
                holder.layoutObraRepavimentacao = (LinearLayout) view.findViewById(R.id.layoutObraRepavimentacao);
                holder.txtStatusProcessamento = (TextView) view.findViewById(R.id.txtObraStatusProcessamento);
                holder.txtStatusLimpeza = (TextView) view.findViewById(R.id.txtObraStatusLimpeza);
                holder.txtPrioridade = (TextView) view.findViewById(R.id.txtObraPrioridade);

                styleService.setTypeFace(holder.textViewTwo, false);
                styleService.setTypeFace(holder.textViewTree, false);
            }
        });
        return adapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Also called by the plain click listener set in onCreate. It always returns true, so the
        // event is consumed.
        final Obra obra = adapter.getItem(position);

        // Non-admins may act only on obras whose diário status is OBRA_INICIADA; any other status
        // shows an info dialog and stops here.
        if (obra.getObraDiario().getStatus() != ObraDiarioStatus.OBRA_INICIADA) {
            if (!authService.isAdmin()) {
                Dialog.showInfo(this, "Nenhuma ação disponível");
                return true;
            }
        }
        // NORMAL obras, and admins of any type, get open and remove. The "Nenhum" option (position
        // 2) matches no case and just closes the dialog.
        if (obraTipo == ObraTipo.NORMAL || authService.isAdmin()) {

            String actions[] = null;

            actions = new String[]{"Abrir", "Remover", "Nenhum"};

            Dialog.showOptions(this, actions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {

                    switch (position) {
                        case 0:
                            Intent intent = new Intent(context, ObraActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putLong("OBRA_KEY", obra.getId());
                            intent.putExtras(bundle);
                            startActivity(intent);
                            break;
                        case 1:
                            Dialog.showQuestion(ObraListActivity.this, "A obra será removida. Você confirma?", new OnRespostEvent() {
                                @Override
                                public void responded(DialogResult dr) {
                                    if (dr == DialogResult.YES) {
                                        // The list is synced and the success message shown only
                                        // when Delegate.execute returns true for the delete
                                        // command.
                                        if (Delegate.execute(ObraListActivity.this, new Command() {
                                            @Override
                                            public void run() throws Exception {
                                                obraService.delete(obra);
                                            }
                                        })) {
                                            doSyncObras(false);
                                            Dialog.showSuccess(ObraListActivity.this, "A obra foi removida com sucesso!");
                                        }
                                    }
                                }
                            });
                            break;
                    }
                }
            }).show();
        } else if (obraTipo == ObraTipo.REPAVIMENTACAO) {

            String actions[] = null;

            // Actions for a repavimentação obra: AGUARDANDO_LIMPEZA with limpeza RECEBIDA gives
            // "Finalizar", and with PENDENTE gives "Receber"; RECEBIDO gives "Finalizar"; LIBERADO
            // gives "Receber". Any other combination leaves actions null, and only an info dialog
            // appears.
            switch (obra.getStatusProcessamento()) {
                case AGUARDANDO_LIMPEZA: {
                    switch (obra.getStatusLimpeza()) {
                        case RECEBIDA:
                            actions = new String[]{"Finalizar", "Nenhum"};
                            break;
                        case PENDENTE:
                            actions = new String[]{"Receber", "Nenhum"};
                            break;
                    }
                    break;
                }
                case RECEBIDO:
                    actions = new String[]{"Finalizar", "Nenhum"};
                    break;
                case LIBERADO:
                    actions = new String[]{"Receber", "Nenhum"};
                    break;
            }

            if (actions == null) {
                Dialog.showInfo(this, "Nenhuma ação disponível");
                return true;
            }

            final String[] options = actions;

            Dialog.showOptions(context, options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {

                    // The choice is resolved by label, not position, because the two option arrays
                    // differ. "Nenhum" matches no case, so intent stays null and nothing starts.
                    String action = options[position];

                    Bundle bundle = new Bundle();

                    Intent intent = null;

                    switch (action) {
                        case "Receber":
                            // For an obra awaiting limpeza, "Receber" only confirms and records
                            // the receipt, and leaves intent null; otherwise it opens the photo
                            // screen for ABERTURA photos.
                            if (obra.getStatusProcessamento() == ObraStatusProcessamento.AGUARDANDO_LIMPEZA) {
                                receberObraLimpeza(obra);
                                break;
                            }
                            intent = new Intent(ObraListActivity.this, ObraDiarioDiaFotoActivity.class);
                            // The photo type travels under the ObraFotoTipo simple class name as
                            // key, with the constant name as value, next to the obra id under
                            // OBRA_KEY.
                            bundle.putString(ObraFotoTipo.class.getSimpleName(), ObraFotoTipo.ABERTURA.name());
                            bundle.putLong("OBRA_KEY", obra.getId());
                            break;
                        case "Finalizar": {
                            // Finishing during limpeza opens the photo screen for LIMPEZA photos;
                            // finishing after RECEBIDO opens the obra editor.
                            if (obra.getStatusProcessamento() == ObraStatusProcessamento.AGUARDANDO_LIMPEZA) {
                                intent = new Intent(ObraListActivity.this, ObraDiarioDiaFotoActivity.class);
                                bundle.putString(ObraFotoTipo.class.getSimpleName(), ObraFotoTipo.LIMPEZA.name());
                                bundle.putLong("OBRA_KEY", obra.getId());
                            } else {
                                intent = new Intent(ObraListActivity.this, ObraActivity.class);
                                bundle.putLong("OBRA_KEY", obra.getId());
                            }
                        }
                        break;
                    }

                    if (intent != null) {
                        intent.putExtras(bundle);
                        ObraListActivity.this.startActivityForResult(intent, RESULT_FOTO);
                    }
                }
            }).show();
        }
        return true;
    }

    private void receberObraLimpeza(final Obra selected) {
        // Reloads the obra by id so the change is applied to the stored record rather than to the
        // list row's query result.
        final Obra obra = obraRepository.load(selected.getId());

        Dialog.showQuestion(this, "A limpeza será marcada como recebida. Você confirma?", new OnRespostEvent() {
            @Override
            public void responded(DialogResult dr) {
                // Only on YES: sets limpeza to RECEBIDA and syncStatus to NONE, merges, then syncs
                // with onlyStatusLimpeza true, whose loader callbacks end by reloading the list.
                if (dr == DialogResult.YES) {
                    obra.setStatusLimpeza(ObraStatusLimpeza.RECEBIDA);
                    obra.setSyncStatus(SyncStatus.NONE);
                    obraRepository.merge(obra);
                    doSyncObras(true);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Opens ObraActivity without an OBRA_KEY extra.
     */
    public void onNew(View view) {
        startActivity(new Intent(context, ObraActivity.class));
    }

    /**
     * NORMAL lists go straight to the diário status choices. Other types first choose a category;
     * "Nenhum" (position 0) matches no case, so it changes nothing and does not clear an active
     * filter.
     */
    private void doPreFilterShow() {
        String actions[] = null;

        if (obraTipo == ObraTipo.NORMAL) {
            doPreFilterShow(ObraDiarioStatus.class);
            return;
        } else {
            actions = new String[]{"Nenhum", "Status", "Status de Processamento", "Prioridade"};
        }

        Dialog.showOptions(this, actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                switch (position) {
                    case 1:
                        doPreFilterShow(ObraDiarioStatus.class);
                        break;
                    case 2:
                        doPreFilterShow(ObraStatusProcessamento.class);
                        break;
                    case 3:
                        doPreFilterShow(ObraPrioridade.class);
                        break;
                }
            }
        }).show();
    }


    /**
     * Builds display labels parallel to the enum constants. ObraDiarioStatus and ObraPrioridade
     * get a leading "Nenhum", so opcoes has one entry more than values. For
     * ObraStatusProcessamento, the AGUARDANDO_LIMPEZA label is left out while every constant stays
     * in values. Any other class leaves both lists empty.
     */
    public void doPreFilterShow(final Class filterClass) {
        final List<String> opcoes = new LinkedList<>();
        final List<Enum> values = new LinkedList<>();

        if (filterClass == ObraDiarioStatus.class) {
            opcoes.add("Nenhum");
            for (ObraDiarioStatus item : ObraDiarioStatus.values()) {
                opcoes.add(item.getDescription());
            }
            values.addAll(Arrays.asList(ObraDiarioStatus.values()));
        } else if (filterClass == ObraStatusProcessamento.class) {
            for (ObraStatusProcessamento item : ObraStatusProcessamento.values()) {
                if (item != ObraStatusProcessamento.AGUARDANDO_LIMPEZA) {
                    opcoes.add(item.getDescription());
                }
            }
            values.addAll(Arrays.asList(ObraStatusProcessamento.values()));
        } else if (filterClass == ObraPrioridade.class) {
            opcoes.add("Nenhum");
            for (ObraPrioridade item : ObraPrioridade.values()) {
                opcoes.add(item.getDescription());
            }
            values.addAll(Arrays.asList(ObraPrioridade.values()));
        }

        Dialog.showOptions(ObraListActivity.this, opcoes.toArray(new String[opcoes.size()]), (dialogInterface, position) -> {

            // Where a "Nenhum" label stands before the constants, position 0 clears every filter.
            // Otherwise the position selects the constant whose ordinal equals it, less one where
            // that "Nenhum" label stands.
            if (opcoes.size() > values.size()) {
                if (position == 0) {
                    filterApply(null, null);
                    return;
                }
            }
            int shift = opcoes.size() > values.size() ? 1 : 0;

            // For example, with ObraDiarioStatus, picking position 3 gives shift 1, so the
            // constant with ordinal 2 is passed to filterApply as filterValue, with no text
            // search.
            for (Enum item : values) {
                if (item.ordinal() == position - shift) {
                    filterApply(null, item);
                    return;
                }
            }
        }).show();
    }

    /**
     * Searches with the text box content and no status filter, so a previously chosen status
     * filter is dropped. An empty box lists everything.
     */
    public void onSearch(View view) {
        filterApply(ViewUtil.getText(txtSearch), null);
    }

    /**
     * onlyStatusLimpeza is passed through to the ObraLoader and kept on retry. When the device is
     * offline this only reloads local data.
     */
    private void doSyncObras(final boolean onlyStatusLimpeza) {
        if (ConnectionTools.isConnected(context)) {
            swiperefresh.setRefreshing(true);

            // One listener serves both the loader's own timeout and exceptions routed through
            // Delegate.processException. YES starts the same sync again; NO shows local data.
            final ConnectionTimeoutListener timeoutListener = new ConnectionTimeoutListener() {
                @Override
                public void on() {
                    Dialog.showQuestion(context, "O servidor demorou para responder. Tentar novamente?", new OnRespostEvent() {
                        @Override
                        public void responded(DialogResult dr) {
                            if (dr == DialogResult.YES) {
                                doSyncObras(onlyStatusLimpeza);
                            } else {
                                initListView();
                            }
                        }
                    });
                }
            };

            // Success messages are turned off. Success and error both end in initListView, which
            // stops the swipe indicator and shows whatever is stored locally.
            ObraLoader loader = new ObraLoader(ObraListActivity.this, obraTipo, onlyStatusLimpeza).setShowSuccess(false).runOnError(new ObraLoader.ErrorRunnable() {
                @Override
                public void run(Exception exception) {
                    Delegate.processException(ObraListActivity.this, exception, timeoutListener);
                    initListView();
                }
            }).runOnSuccess(new Runnable() {
                @Override
                public void run() {
                    initListView();
                }
            });

            loader.setTimeoutListener(timeoutListener);

            loader.execute();
        } else {
            initListView();
        }
    }

    /**
     * Holder type passed by class to the adapter in createAdapter. It adds the repavimentação
     * views to the textViewOne to textViewFive fields inherited from ViewHolderGeneric.
     */
    public static class ObraViewHolder extends ViewHolderGeneric {
        LinearLayout layoutObraRepavimentacao;
        TextView txtPrioridade;
        TextView txtStatusLimpeza;
        TextView txtStatusProcessamento;
    }
}
