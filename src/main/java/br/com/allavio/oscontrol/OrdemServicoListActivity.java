/*
 * Shows a paged, filterable, sortable list of service orders. Rows come from the local Veloster
 * database, and a pull-to-refresh or menu sync fetches new data through OrdemServicoLoader. The
 * intent's "OsTipo" extra picks one of two modes. In pavimentação mode the list is built from
 * PavimentacaoOrdemServico rows through a native query and collapsed to their orders. Otherwise it
 * is built from a Criteria on OrdemServico. Every reload or next page goes through
 * OrdemServicoLazyLoad, which reads the shared sort, order and saved filter fields, so the dialogs
 * only change those fields and start a load from offset 0. Long-pressing or tapping a row records
 * it as the adapter's selected item and opens an admin or team menu that edits, views, receives,
 * removes or maps that order.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.allavio.api.cmd.ObjectWrapper;
import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.DialogResult;
import br.com.allavio.api.droidutil.dialog.OnRespostEvent;
import br.com.allavio.api.droidutil.dialog.RespostaListener;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.listview.AllaVioListAdapter;
import br.com.allavio.api.droidutil.listview.ViewHolder;
import br.com.allavio.api.droidutil.listview.ViewHolderControl;
import br.com.allavio.api.droidutil.listview.ViewHolderGeneric;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.tools.ConnectionTools;
import br.com.allavio.api.droidutil.tools.DeviceInfo;
import br.com.allavio.api.droidutil.tools.Display;
import br.com.allavio.api.droidutil.tools.ProgressBarManager;
import br.com.allavio.api.droidutil.tools.ScreenOrioentation;
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.api.utils.AllaVioUtil;
import br.com.allavio.oscontrol.adapters.SearchFilterAdapter;
import br.com.allavio.oscontrol.loaders.OrdemServicoImagesLoader;
import br.com.allavio.oscontrol.loaders.OrdemServicoLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.OcorrenciaOrdemServico;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.OrdemServicoProduto;
import br.com.allavio.oscontrol.model.PavimentacaoOrdemServico;
import br.com.allavio.oscontrol.model.enums.CalceteiroPrioridade;
import br.com.allavio.oscontrol.model.enums.CalceteiroStatus;
import br.com.allavio.oscontrol.model.enums.OrdemServicoStatus;
import br.com.allavio.oscontrol.model.enums.OsTipo;
import br.com.allavio.oscontrol.model.enums.YesNotNi;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.oscontrol.repositories.ItemRemovidoRepository;
import br.com.allavio.oscontrol.repositories.OcorrenciaOrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.PavimentacaoOrdemServicoRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.oscontrol.services.MapsService;
import br.com.allavio.oscontrol.services.SmsService;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.startup.Bootstrap;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.orm.Veloster;
import br.com.allavio.veloster.sql.type.Between;
import br.com.allavio.veloster.sql.type.Criteria;
import br.com.allavio.veloster.sql.type.Eq;
import br.com.allavio.veloster.sql.type.IsNull;
import br.com.allavio.veloster.sql.type.Ne;
import br.com.allavio.veloster.sql.type.NotExists;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Layout and fields are bound by IocBuilder from these annotations. The activity is its own
 * long-click listener and its own swipe-refresh listener.
 */
@ContentView(R.layout.activity_ordem_servico_list)
public class OrdemServicoListActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Key in the default SharedPreferences that holds the chosen filter. The value is a status
     * enum name, "sem_equipe", "hoje" or "nenhum". It outlives the activity, and both modes share
     * it.
     */
    static final String FILTER_PREFERENCE_KEY = "FILTER_PREFERENCE_KEY";
    /**
     * Static, so it is seen by every instance. It is true while a sync started by
     * onOrdemServicoSync is running, and onStart skips its reload in that time.
     */
    static Boolean DATA_UPDATING = false;
    @Inject
    private AuthService authService;
    @Inject
    private Context context;
    @Inject
    private StyleService styleService;
    @Inject
    private Bootstrap bootstrap;
    @Inject
    private MapsService mapsService;
    @InjectView(R.id.swiperefresh)
    private SwipeRefreshLayout swiperefresh;
    /**
     * Formats the opening date of an order, or the date of its last pavimentação, as two-digit
     * day, month and year.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
    private AllaVioListAdapter<OrdemServico> adapter;
    private OrdemServicoRepository ordemServicoRepository;
    private ItemRemovidoRepository itemRemovidoRepository;
    private OcorrenciaOrdemServicoRepository ocorrenciaOrdemServicoRepository;
    private Date todayStart;
    private Date todayEnd;

    @InjectView(R.id.list)
    private ListView listView;
    @InjectView(R.id.btnNew)
    private FloatingActionButton btnNew;
    private ProgressBarManager progressBar;
    @InjectView(R.id.spSearchType)
    private Spinner spSearchType;
    @InjectView(R.id.textSearch)
    private AutoCompleteTextView textSearch;
    private Toolbar toolbar;

    /**
     * Set in the OrdemServicoLazyLoad constructor and cleared at the end of onLoadMore. onScroll
     * checks it so that reaching the end of the list does not queue a second load while one is
     * pending.
     */
    private boolean loadingMore = false;
    /**
     * Makes the first init() call skip the reload. Later calls from onStart reload from offset 0.
     */
    private boolean firstLoad = true;
    /**
     * Taken from the "SYNC" intent extra. When set and on Wi-Fi, onStart runs a full sync instead
     * of the image loader.
     */
    private boolean autoSync = false;
    /**
     * Orders already added to the adapter since the last load from offset 0. Later pages skip any
     * order whose equals matches one in this list, so an order reached through several
     * pavimentação rows appears once.
     */
    private List<OrdemServico> osCacheControl;
    /**
     * Pavimentação rows loaded since the last reload from offset 0. In that mode the list holds
     * orders, so onScroll compares this, not the list's row count, with the total count and uses
     * it as the next offset.
     */
    private int pavimentacoesCarregadas;
    /**
     * Sort column and direction shared by createCriteria and pavimentacaoFilter. showOrderOptions
     * changes them. The column is "bairro.descricao", "rua.descricao" or "dataAbertura", and the
     * direction is "asc" or "desc".
     */
    private String sort = "bairro.descricao";
    private String order = "asc";
    /**
     * Page counter passed to OrdemServicoLazyLoad. onScroll increments it, and a reload resets it
     * to 0. The query position itself comes from the offset argument.
     */
    private int currentPage;
    /**
     * Read from AuthService in onCreate and again in init(). It decides which menus, filter
     * options, row actions and query conditions apply.
     */
    private boolean admMode;
    private SharedPreferences sharedPreferences;
    /**
     * True only when the "OsTipo" extra names PAVIMENTACAO. It switches both querying and row
     * rendering to pavimentação data.
     */
    private boolean pavimentacao;
    private PavimentacaoOrdemServicoRepository pavimentacaoOrdemServicoRepository;
    private EquipeRepository equipeRepository;
    private ConfigurationRepository configurationRepository;
    private Equipe equipe;
    /**
     * Order type from the intent. New orders are created with it, and the non-pavimentação
     * criteria always filter on it.
     */
    private OsTipo osTipo;


    public ListView getListView() {
        return listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @Inject and @InjectView fields and sets the content view, so every use of
        // those fields must come after this call.
        new IocBuilder().Build(this);
        onTollbarConfig();

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Fixes the "Hoje" filter bounds once, to the day the activity is created.
        todayFilterInit();

        bootstrap.init();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        ordemServicoRepository = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class);
        itemRemovidoRepository = VelosterRepository.getDynamicFinder(ItemRemovidoRepository.class, ItemRemovido.class);
        configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
        equipeRepository = VelosterRepository.getDynamicFinder(EquipeRepository.class, Equipe.class);
        pavimentacaoOrdemServicoRepository = VelosterRepository.getDynamicFinder(PavimentacaoOrdemServicoRepository.class, PavimentacaoOrdemServico.class);
        ocorrenciaOrdemServicoRepository = VelosterRepository.getDynamicFinder(OcorrenciaOrdemServicoRepository.class, OcorrenciaOrdemServico.class);
        ocorrenciaOrdemServicoRepository.count();

        listView.setOnItemLongClickListener(this);

        // Read here because searchConfigure, onFloadButtons and the menus below depend on it.
        admMode = authService.isManutenacaoAdmin();

        listView = getListView();

        // Only admins get the search spinner and the autocomplete field. For others the search
        // layout is hidden when the layout has one.
        if (admMode) {
            searchConfigure();
        } else {
            View searchLayout = findViewById(R.id.searchLayout);
            if (searchLayout != null) {
                searchLayout.setVisibility(View.GONE);
            }
        }

        // A plain tap does the same as a long press, so both open the option menu for the row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                OrdemServicoListActivity.this.onItemLongClick(parent, view, position, id);
            }
        });

        // Only the view that receives progressBar.post updates in onLoadMore. The message set here
        // is its text.
        progressBar = new ProgressBarManager(this.context, listView, R.string.aguarde);
        progressBar.setMessage("Carregando Ordens.. Aguarde...");

        // The intent must carry an "OsTipo" extra that is a valid OsTipo name. Otherwise
        // getExtras() or OsTipo.valueOf throws and the activity fails to start.
        if (OsTipo.PAVIMENTACAO.name().equals(getIntent().getExtras().getString("OsTipo"))) {
            pavimentacao = true;
            osTipo = OsTipo.valueOf(getIntent().getExtras().getString("OsTipo"));
        } else {
            osTipo = OsTipo.valueOf(getIntent().getExtras().getString("OsTipo"));
        }
        autoSync = getIntent().getExtras().getBoolean("SYNC", false);
        equipe = authService.getEquipe();

        // Transparent at both ends, so the 1-pixel divider fades out toward the edges.
        int[] colors = {Color.TRANSPARENT, Color.rgb(100, 149, 237), Color.TRANSPARENT};

        listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
        listView.setDividerHeight(1);
        listView.setAdapter(createAdapter());

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Runs on every scroll event. Once the last visible row is the last row of the
            // adapter, it asks whether the database holds more rows than are loaded and, if so,
            // starts the next page.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (swiperefresh.isRefreshing())
                    return;

                // loads the next page when the end of the list is reached
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore) {

                    Criteria criteria = createCriteria();
                    // count() runs the same conditions as the loaded rows. In pavimentação mode it
                    // counts pavimentação rows, not orders.
                    Log.i("OS_LIST", "##### criteria count = " + criteria.count() + ", totalItemCount = " + totalItemCount);

                    // In pavimentação mode, for example, 20 rows collapsed to 14 orders give a
                    // totalItemCount of 14 but a pavimentacoesCarregadas of 20. With a count of
                    // 35, the next load starts at offset 20. In the other mode, 20 loaded rows and
                    // a count of 35 also give offset 20.
                    int carregados = pavimentacao ? pavimentacoesCarregadas : totalItemCount;
                    if (carregados < criteria.count()) {
                        // currentPage++ passes the old page and then advances. The constructor
                        // sets loadingMore at once, before the task runs.
                        new OrdemServicoLazyLoad(currentPage++, carregados).execute("");
                    }
                }
            }
        });

        initComponents();
        onFloadButtons();

        onTollbarConfig();

        // A swipe-to-refresh starts a full sync through onRefresh.
        swiperefresh.setOnRefreshListener(this);
    }

    /**
     * Start is today at 00:00:00 and end is today at 23:59:59 in the device's default time zone.
     * Both are used by the "Hoje" filter in createCriteria and pavimentacaoFilter.
     */
    private void todayFilterInit() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        this.todayStart = calendar.getTime();

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        this.todayEnd = calendar.getTime();
    }

    /**
     * The floating button for a new order is hidden for non-admins. A tap while a refresh is
     * showing is ignored.
     */
    void onFloadButtons() {
        if (!admMode) {
            this.btnNew.setVisibility(View.GONE);
        }

        this.btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swiperefresh.isRefreshing())
                    return;

                Intent it = new Intent(OrdemServicoListActivity.this.context, OrdemServicoActivity.class);
                Bundle bundle = new Bundle();
                // An OS_KEY of 0 asks OrdemServicoActivity for a new order of the current osTipo.
                bundle.putLong("OS_KEY", 0);
                bundle.putString("OsTipo", osTipo.name());
                it.putExtras(bundle);
                startActivity(it);
            }
        });
    }

    /**
     * Sets the layout's toolbar as the action bar and shows the home/up arrow, which
     * onOptionsItemSelected turns into a back press.
     */
    void onTollbarConfig() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActivitySupport.onStatusBarColor(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    /**
     * The spinner offers search by O.S number, street or district. The autocomplete adapter
     * receives the spinner so it can read which field to search.
     */
    private void searchConfigure() {
        // Both the closed and the dropdown views of the spinner get the app typeface.
        ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this, R.layout.spinner, new String[]{"O.S", "Rua", "Bairro"}) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                styleService.setTypeFace((TextView) v, false);

                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                styleService.setTypeFace((TextView) v, false);

                return v;
            }
        };

        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spSearchType.setAdapter(spAdapter);

        textSearch.setAdapter(new SearchFilterAdapter(this.context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, spSearchType));
        textSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (swiperefresh.isRefreshing())
                    return;

                // Suggestions from SearchFilterAdapter are OrdemServico objects. Picking one opens
                // it for editing by its local id.
                OrdemServico ordemServico = (OrdemServico) parent.getItemAtPosition(position);

                Intent it = new Intent(context, OrdemServicoActivity.class);
                Bundle bundle = new Bundle();
                AppLogger.info(getClass(), "### edit O.S " + ordemServico.getId());
                bundle.putLong("OS_KEY", ordemServico.getId());
                bundle.putString("OsTipo", osTipo.name());
                it.putExtras(bundle);
                startActivity(it);
            }
        });
    }

    /**
     * Every menu action is ignored while a refresh is showing. The method always returns true, so
     * the item counts as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (swiperefresh.isRefreshing())
            return true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.add_ordem_sevico:
                Intent it = new Intent(context, OrdemServicoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("OS_KEY", 0);
                bundle.putString("OsTipo", osTipo.name());
                it.putExtras(bundle);
                startActivity(it);
                break;

            // The two sync ids and the two filter ids belong to the different menu resources
            // inflated in onCreateOptionsMenu.
            case R.id.sincronizar_ordem_servico:
            case R.id.sincronizar_ordem_servico_e:
                Log.i("OrdemServicoList", "Sincronizando O.S by menu");
                this.onOrdemServicoSync();
                break;

            case R.id.filter_ordem_servico:
            case R.id.filter_ordem_servico_e:
                showFilterOptions();
                break;

            case R.id.order_ordem_servico:
                showOrderOptions();
                break;
        }

        return true;
    }

    /**
     * Called by SwipeRefreshLayout. The sync it starts shows the refresh indicator until it ends.
     */
    @Override
    public void onRefresh() {
        this.onOrdemServicoSync();
    }

    /**
     * Each choice sets the shared sort column and direction, then reloads from offset 0.
     */
    private void showOrderOptions() {
        String[] opts = new String[]{
                "Bairro - Crescente",
                "Bairro - Decrescente",
                "Rua - Crescente",
                "Rua - Decrescente",
                "Data de Abertura - Crescente",
                "Data de Abertura - Decrescente"
        };

        DialogInterface.OnClickListener vinculateOnOkAction = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The dialog index matches the opts array above. For example, index 3 gives
                // "rua.descricao desc".
                switch (which) {
                    case 0:
                        sort = "bairro.descricao";
                        order = "asc";
                        break;

                    case 1:
                        sort = "bairro.descricao";
                        order = "desc";
                        break;

                    case 2:
                        sort = "rua.descricao";
                        order = "asc";
                        break;

                    case 3:
                        sort = "rua.descricao";
                        order = "desc";
                        break;

                    case 4:
                        sort = "dataAbertura";
                        order = "asc";
                        break;

                    case 5:
                        sort = "dataAbertura";
                        order = "desc";
                        break;

                }

                currentPage = 0;
                new OrdemServicoLazyLoad(currentPage, 0).execute("");
            }
        };

        Dialog.showOptions(context, opts, vinculateOnOkAction).show();

    }

    /**
     * Builds the filter menu for the current mode and role, stores the choice in
     * SharedPreferences, and reloads from offset 0.
     */
    private void showFilterOptions() {
        final OrdemServicoStatus[] items = OrdemServicoStatus.values();
        final CalceteiroStatus[] calceteiroStatus = CalceteiroStatus.values();

        String[] opts;

        if (swiperefresh.isRefreshing())
            return;

        // For admins the status names come first, followed by three fixed entries. Non-admins only
        // choose between the closed or finished status and "Nenhum".
        if (pavimentacao) {
            if (admMode) {
                opts = new String[calceteiroStatus.length + 3];
                for (int i = 0; i < calceteiroStatus.length; i++) {
                    opts[i] = calceteiroStatus[i].toString();
                }

                opts[calceteiroStatus.length] = "Sem equipe";
                opts[calceteiroStatus.length + 1] = "Hoje";
                opts[calceteiroStatus.length + 2] = "Nenhum";

            } else {
                opts = new String[2];
                opts[0] = CalceteiroStatus.FECHADO.toString();
                opts[1] = "Nenhum";
            }
        } else if (admMode) {
            opts = new String[items.length + 3];
            for (int i = 0; i < items.length; i++) {
                opts[i] = items[i].toString();
            }

            opts[items.length] = "Sem equipe";
            opts[items.length + 1] = "Hoje";
            opts[items.length + 2] = "Nenhum";
        } else {
            opts = new String[2];
            opts[0] = OrdemServicoStatus.FINALIZADO.toString();
            opts[1] = "Nenhum";
        }

        DialogInterface.OnClickListener vinculateOnOkAction = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Indexes map back by position. With N statuses, index N is "sem_equipe", N+1 is
                // "hoje" and N+2 is "nenhum", and lower indexes store that status's enum name.
                // With N = 4, index 5 stores "hoje".
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (admMode) {
                    int statusCount = pavimentacao ? calceteiroStatus.length : items.length;
                    if (which == statusCount) {
                        editor.putString(FILTER_PREFERENCE_KEY, "sem_equipe");
                    } else if (which == statusCount + 1) {
                        editor.putString(FILTER_PREFERENCE_KEY, "hoje");
                    } else if (which == statusCount + 2) {
                        editor.putString(FILTER_PREFERENCE_KEY, "nenhum");
                    } else {
                        editor.putString(FILTER_PREFERENCE_KEY, pavimentacao ? calceteiroStatus[which].name() : items[which].name());
                    }
                } else if (which == 1) {
                    editor.putString(FILTER_PREFERENCE_KEY, "nenhum");
                } else {
                    if (pavimentacao) {
                        editor.putString(FILTER_PREFERENCE_KEY, CalceteiroStatus.FECHADO.name());
                    } else {
                        editor.putString(FILTER_PREFERENCE_KEY, OrdemServicoStatus.FINALIZADO.name());
                    }
                }

                // The value must be saved before the load below, because createCriteria and
                // pavimentacaoFilter read the filter back from SharedPreferences.
                editor.apply();
                editor.commit();

                currentPage = 0;
                new OrdemServicoLazyLoad(currentPage, 0).execute("");
            }
        };

        Dialog.showOptions(context, opts, vinculateOnOkAction).show();
    }

    /**
     * The menu depends on mode and role. pavimentação takes precedence over admin. init() calls
     * invalidateOptionsMenu so a role change is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if (pavimentacao) {
            inflater.inflate(R.menu.menu_pavimentacao, menu);
        } else if (admMode) {
            inflater.inflate(R.menu.menu_home, menu);
        } else {
            inflater.inflate(R.menu.menu_equipe, menu);
        }

        return true;
    }

    /**
     * Skipped while a sync is running, since that sync reloads the list when it succeeds. On Wi-Fi
     * it either syncs (autoSync) or loads images first and then runs init() whether they succeed
     * or fail. Without Wi-Fi it calls init() directly.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!DATA_UPDATING) {

            OrdemServicoImagesLoader ordemServicoImagesLoader = new OrdemServicoImagesLoader(this);
            ordemServicoImagesLoader.setNotShowMessage(true);

            if (ConnectionTools.isWifi(this.context)) {
                if (autoSync) {
                    this.onOrdemServicoSync();
                } else {
                    ordemServicoImagesLoader.runOnError(new OrdemServicoImagesLoader.ErrorRunnable() {
                        @Override
                        public void run(Exception e) {
                            init();
                        }
                    }).runOnSuccess(new Runnable() {
                        @Override
                        public void run() {
                            init();
                        }
                    }).execute();
                }
            } else {
                init();
            }
        }
    }

    /**
     * Warns when the user has no team, re-reads the admin role, reloads from offset 0 on every
     * call except the first, and hides the soft keyboard if a view has focus.
     */
    private void init() {
        if (equipe == null) {
            Dialog.showError(this, "Nenhuma equipe configurada para esse usuário");
        }

        admMode = authService.isManutenacaoAdmin();
        invalidateOptionsMenu();

        if (!firstLoad) {
            new OrdemServicoLazyLoad(currentPage, 0).execute("");
        } else {
            firstLoad = false;
        }

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Calls the Display helpers once with the activity context.
     */
    private void initComponents() {
        Display.getWidth(this.context);
        Display.getHeight(this.context);
        Display.getScreenOrientation(this.context);
    }

    /**
     * Creates the list adapter over an empty LinkedList. Rows use view_column_os with a
     * ViewHolderGeneric. load binds the views once per inflated row, and populate fills them for
     * each order.
     */
    protected ListAdapter createAdapter() {
        adapter = new AllaVioListAdapter<OrdemServico>(this, new LinkedList<OrdemServico>(), R.layout.view_column_os, ViewHolderGeneric.class);
        adapter.setViewHolderControl(new ViewHolderControl<OrdemServico>() {
            @Override
            public void populate(final OrdemServico ordemServico, ViewHolder viewholder) {
                ViewHolderGeneric holder = (ViewHolderGeneric) viewholder;

                try {
                    List<PavimentacaoOrdemServico> pavimentacaoOrdemServicoList = ordemServico.getPavimentacoes();
                    // The last element of the order's pavimentações is treated as its current one.
                    // It is null when the list is empty.
                    PavimentacaoOrdemServico lastPavimentacao = pavimentacaoOrdemServicoList.isEmpty() ? null : pavimentacaoOrdemServicoList.get(pavimentacaoOrdemServicoList.size() - 1);

                    ViewGroup rowLayout = (ViewGroup) holder.textViewOne.getParent();

                    // In portrait the row's coloured container is one level further up, so the
                    // background is set on the grandparent of the first text view.
                    if (Display.getScreenOrientation(context) == ScreenOrioentation.PORTRAIT) {
                        rowLayout = (ViewGroup) rowLayout.getParent();
                    }

                    // Standard orders show a reference tag, water state, opening date, address,
                    // team, status and service type.
                    if (!pavimentacao) {
                        holder.textViewSeven.setText(ordemServico.getReferencia());
                        ((View) holder.tag).setVisibility(AllaVioUtil.isNullOrEmpty(ordemServico.getReferencia()) ? View.GONE : View.VISIBLE);

                        holder.textViewTwo.setText(ordemServico.getAguaFechada().toString());

                        // Water that is closed (YES) shows "Liberada" in green once dispatched and
                        // "Fechada" in red before that. NOT keeps the enum text in black, and any
                        // other value keeps it in gray.
                        if (ordemServico.getAguaFechada() == YesNotNi.YES) {
                            if (ordemServico.isAguaDespachada()) {
                                holder.textViewTwo.setText("Liberada");
                                holder.textViewTwo.setTextColor(Color.parseColor("#5CB85C"));
                            } else {
                                holder.textViewTwo.setText("Fechada");
                                holder.textViewTwo.setTextColor(Color.RED);
                            }
                        } else if (ordemServico.getAguaFechada() == YesNotNi.NOT) {
                            holder.textViewTwo.setTextColor(Color.BLACK);
                        } else {
                            holder.textViewTwo.setTextColor(Color.GRAY);
                        }

                        holder.textViewOne.setText(dateFormat.format(ordemServico.getDataAbertura()));

                        // Non-admins see the address only after the order is received. A waiting
                        // order shows a prompt instead.
                        if (admMode || ordemServico.getStatus() != OrdemServicoStatus.AGUARDANDO) {
                            holder.textViewTree.setText(String.format("%s, n %s, %s", ordemServico.getRua(), ordemServico.getNumero(), ordemServico.getBairro()));
                        } else {
                            holder.textViewTree.setText("Receba a O.S para ver mais");
                        }

                        // The team shown is that of the last ocorrência in the list, or "n/i" when
                        // there is none.
                        if (!ordemServico.getOcorrencias().isEmpty()) {
                            holder.textViewFour.setText(ordemServico.getOcorrencias().get(ordemServico.getOcorrencias().size() - 1).getEquipe().getDescricao());
                        } else {
                            holder.textViewFour.setText("n/i");
                        }

                        holder.textViewSix.setText(ordemServico.getStatus().getDescription());
                        holder.textViewEight.setText(ordemServico.getTipoServico().toString());

                        switch (ordemServico.getStatus()) {
                            case AGUARDANDO:
                                holder.textViewSix.setBackgroundColor(Color.parseColor("#D9534F"));
                                break;
                            case RECEBIDO:
                                holder.textViewSix.setBackgroundColor(Color.parseColor("#F0AD4E"));
                                break;
                            case FINALIZADO:
                                holder.textViewSix.setBackgroundColor(Color.parseColor("#5CB85C"));
                                break;
                        }

                        if (ordemServico.getUsoMaquina() == YesNotNi.YES) {
                            rowLayout.setBackgroundColor(Color.parseColor("#F2DEDE"));
                        } else {
                            rowLayout.setBackgroundColor(Color.WHITE);
                        }

                    } else {
                        // Pavimentação rows take their date, team, status and priority from the
                        // last pavimentação.
                        holder.textViewOne.setText(dateFormat.format(lastPavimentacao.getData()));

                        // For non-admins the address stays hidden while the last pavimentação is
                        // still ABERTO.
                        if (!admMode && lastPavimentacao.getStatusCalceteiro() == CalceteiroStatus.ABERTO) {
                            holder.textViewTree.setText("Receba a O.S para ver mais");
                        } else {
                            holder.textViewTree.setText(ordemServico.getRua() + ", n " + ordemServico.getNumero() + ", " + ordemServico.getBairro());
                        }

                        if (lastPavimentacao.getExecutorCalceteiro() != null) {
                            holder.textViewFour.setText(lastPavimentacao.getExecutorCalceteiro().getDescricao());
                        } else {
                            holder.textViewFour.setText("n/i");
                        }

                        holder.textViewSix.setText(lastPavimentacao.getStatusCalceteiro().getDescription());

                        if (lastPavimentacao.getStatusCalceteiro() == CalceteiroStatus.ABERTO) {
                            holder.textViewSix.setBackgroundColor(Color.parseColor("#D9534F"));
                        } else if (lastPavimentacao.getStatusCalceteiro() == CalceteiroStatus.FECHADO) {
                            holder.textViewSix.setBackgroundColor(Color.parseColor("#5CB85C"));
                        } else if (lastPavimentacao.getStatusCalceteiro() == CalceteiroStatus.TRECHO) {
                            holder.textViewSix.setBackgroundColor(Color.parseColor("#F0AD4E"));
                        }

                        // A CANCHA priority tints the whole row, and any other priority resets it
                        // to white, because rows are recycled.
                        if (lastPavimentacao.getPrioridadeCalceteiro() == CalceteiroPrioridade.CANCHA) {
                            rowLayout.setBackgroundColor(Color.parseColor("#c6c1ff"));
                        } else {
                            rowLayout.setBackgroundColor(Color.WHITE);
                        }
                    }

                    holder.textViewFive.setText(ordemServico.getOsCliente());
                    holder.textViewSix.setTextColor(Color.WHITE);

                } catch (Exception e) {
                    // Any exception while filling the row, such as no pavimentação in pavimentação
                    // mode, is logged. The row keeps whatever was set before the failure.
                    AppLogger.error(getClass(), e);
                }
            }

            @Override
            public void load(View view, ViewHolder viewholder) {
                final ViewHolderGeneric convertHolder = (ViewHolderGeneric) viewholder;
                convertHolder.textViewOne = (TextView) view.findViewById(R.id.textColumnAberturaAdm);
                convertHolder.textViewTwo = (TextView) view.findViewById(R.id.textColumnAguaFechadaAdm);
                convertHolder.textViewTree = (TextView) view.findViewById(R.id.textColumnEnderecoAdm);
                convertHolder.textViewFour = (TextView) view.findViewById(R.id.textColumnEquipeAdm);
                convertHolder.textViewFive = (TextView) view.findViewById(R.id.textColumnOsClienteAdm);
                convertHolder.textViewSix = (TextView) view.findViewById(R.id.textColumnStatusAdm);
                convertHolder.textViewSeven = (TextView) view.findViewById(R.id.textColumnOsObsAdm);
                convertHolder.textViewEight = (TextView) view.findViewById(R.id.textColumnOsTipoServico);
                convertHolder.tag = view.findViewById(R.id.layoutOsColumnObs);

                styleService.setTypeFace(convertHolder.textViewOne, false);
                styleService.setTypeFace(convertHolder.textViewTwo, false);
                styleService.setTypeFace(convertHolder.textViewTree, false, (DeviceInfo.isTablet(context) ? 12 : 10));
                styleService.setTypeFace(convertHolder.textViewFour, false);
                styleService.setTypeFace(convertHolder.textViewFive, false);
                styleService.setTypeFace(convertHolder.textViewSix, false, (DeviceInfo.isTablet(context) ? 12 : 10));
                styleService.setTypeFace(convertHolder.textViewSeven, false);
                styleService.setTypeFace(convertHolder.textViewEight, false);
                styleService.setTypeFaceSmall((TextView) view.findViewById(R.id.lbl1), true);
                styleService.setTypeFaceSmall((TextView) view.findViewById(R.id.lbl2), true);
                styleService.setTypeFaceSmall((TextView) view.findViewById(R.id.lbl3), true);
                styleService.setTypeFaceSmall((TextView) view.findViewById(R.id.lbl5), true);
                styleService.setTypeFaceSmall((TextView) view.findViewById(R.id.lbl6), true);
                styleService.setTypeFaceSmall((TextView) view.findViewById(R.id.lbl7), true);
                styleService.setTypeFaceSmall((TextView) view.findViewById(R.id.lbl8), true);

                // Pavimentação rows have no observation column, so its label and field are hidden.
                if (pavimentacao) {
                    view.findViewById(R.id.lbl5).setVisibility(View.GONE);
                    view.findViewById(R.id.textColumnOsObsAdm).setVisibility(View.GONE);
                }
            }
        });


        return adapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (swiperefresh.isRefreshing())
            return true;

        adapter.setSelectdView(view);

        if (admMode) {
            showAdminOptions();
        } else {

            // Non-admin teams are limited by kind. Only calceteiro teams act on pavimentação
            // orders, and calceteiro teams cannot act on the other order types.
            if (pavimentacao) {
                if (equipe == null || !equipe.isCalceteiro()) {
                    Dialog.showSuccess(context, "Operação não permitida para equipe não calceteiro");
                    return true;
                }
            } else {
                if (equipe != null && equipe.isCalceteiro()) {
                    Dialog.showSuccess(context, "Operação não permitida para equipe de calceteiro");
                    Dialog.showInfo(OrdemServicoListActivity.this, "", new RespostaListener() {
                        @Override
                        public void onOk() {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                    return true;
                }
            }

            showEquipeOptions();
        }

        return true;
    }

    /**
     * Builds the team's menu for the selected order. In pavimentação mode any ABERTO pavimentação
     * comes first, then any TRECHO, and otherwise the order is treated as FECHADO. The chosen
     * state is kept in an ObjectWrapper so the listener can read it.
     */
    private void showEquipeOptions() {
        if (swiperefresh.isRefreshing())
            return;

        final OrdemServico ordem = adapter.getSelectedItem();
        List<PavimentacaoOrdemServico> pavimentacoes = ordem.getPavimentacoes();
        boolean aguardando = false;
        boolean trecho = false;
        final ObjectWrapper<CalceteiroStatus> calceteiroStatus = new ObjectWrapper<CalceteiroStatus>();
        String[] opts;

        if (pavimentacao) {
            for (PavimentacaoOrdemServico pavimentacaoOrdemServico : pavimentacoes) {
                switch (pavimentacaoOrdemServico.getStatusCalceteiro()) {
                    case ABERTO:
                        aguardando = true;
                        break;
                    case TRECHO:
                        trecho = true;
                        break;
                }
            }

            if (aguardando) {
                opts = new String[]{"Receber O.S", "Nada"};
                calceteiroStatus.value = CalceteiroStatus.ABERTO;
            } else if (trecho) {
                opts = new String[]{"Finalizar O.S", "Abrir no Google Maps", "Nada"};
                calceteiroStatus.value = CalceteiroStatus.TRECHO;
            } else {
                opts = new String[]{"Detalhes", "Abrir no Google Maps", "Nada"};
                calceteiroStatus.value = CalceteiroStatus.FECHADO;
            }
        } else {
            // For standard orders the menu follows the order status. For example, RECEIVED offers
            // finish, map or nothing.
            switch (ordem.getStatus()) {
                case AGUARDANDO:
                    opts = new String[]{"Receber O.S", "Nada"};
                    break;

                case FINALIZADO:
                    opts = new String[]{"Detalhes", "Abrir no Google Maps", "Nada"};
                    break;

                case RECEBIDO:
                    opts = new String[]{"Finalizar O.S", "Abrir no Google Maps", "Nada"};
                    break;

                default:
                    opts = null;
            }
        }

        // A final copy, so the listener can check the label at the chosen index.
        final String[] lopts = opts;

        DialogInterface.OnClickListener optionsClickAction = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Option 0 always carries the main action for the current state, and the later
                // options are either the map or "Nada".
                if (pavimentacao) {
                    switch (which) {
                        case 0:
                            // Receiving moves ABERTO pavimentações to TRECHO, saves, redraws and
                            // syncs. TRECHO opens the editor and FECHADO opens the read-only view.
                            switch (calceteiroStatus.value) {
                                case ABERTO:
                                    onOrdemRecebida(ordem);
                                    getListView().invalidateViews();
                                    onOrdemServicoSync();
                                    break;
                                case TRECHO:
                                    Intent it = new Intent(OrdemServicoListActivity.this.context, OrdemServicoActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("OS_KEY", ordem.getId());
                                    bundle.putString("OsTipo", "PAVIMENTACAO");
                                    it.putExtras(bundle);
                                    startActivity(it);
                                    break;
                                case FECHADO:
                                    Intent itvp = new Intent(OrdemServicoListActivity.this.context, OrdemServicoViewActivity.class);
                                    Bundle bundle2 = new Bundle();
                                    bundle2.putLong("OS_KEY", ordem.getId());
                                    bundle2.putString("OsTipo", ordem.getOsTipo().name());
                                    itvp.putExtras(bundle2);
                                    startActivity(itvp);
                                    break;
                            }

                            break;

                        case 1:
                            // Index 1 is the map only in the three-option menus. In the "Receber"
                            // menu it is "Nada" and nothing happens.
                            if (lopts[which] == "Abrir no Google Maps") {
                                openOnGoogleMaps(ordem);
                            }

                            break;
                    }
                } else {
                    switch (which) {
                        case 0:
                            switch (ordem.getStatus()) {
                                case AGUARDANDO:
                                    onOrdemRecebida(ordem);
                                    getListView().invalidateViews();
                                    onOrdemServicoSync();
                                    break;

                                case RECEBIDO:
                                    Intent it = new Intent(OrdemServicoListActivity.this.context, OrdemServicoActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("OS_KEY", ordem.getId());
                                    bundle.putString("OsTipo", ordem.getOsTipo().name());
                                    it.putExtras(bundle);
                                    startActivity(it);
                                    break;
                                case FINALIZADO:
                                    Intent itvp = new Intent(OrdemServicoListActivity.this.context, OrdemServicoViewActivity.class);
                                    Bundle bundle2 = new Bundle();
                                    bundle2.putLong("OS_KEY", ordem.getId());
                                    bundle2.putString("OsTipo", ordem.getOsTipo().name());
                                    itvp.putExtras(bundle2);
                                    startActivity(itvp);
                                    break;
                            }

                        case 1:
                            if (lopts[which] == "Abrir no Google Maps") {
                                openOnGoogleMaps(ordem);
                            }

                            break;
                    }
                }

            }

        };

        Dialog.showOptions(context, opts, optionsClickAction).show();
    }

    /**
     * Looks up coordinates for the order's address through MapsService inside Delegate.execute.
     * When none are found the user is told.
     */
    private void openOnGoogleMaps(final OrdemServico ordem) {
        Delegate.execute(this.context, new Command() {
            @Override
            public void run() throws Exception {
                MapsService.MapCoordinate mapCoordinate = mapsService.findCoordinates(ordem);

                if (mapCoordinate != null) {
                    openOnGoogleMaps(mapCoordinate);
                } else {
                    Dialog.show(OrdemServicoListActivity.this.context, "Não foi possível encontrar as coordenadas para o endereço solicitado.");
                }
            }
        });

    }

    /**
     * Builds a navigation URI from the coordinates, for example lat -23.5 and lng -46.6 give
     * "google.navigation:q=-23.5,-46.6". It is restricted to the Google Maps package.
     */
    private void openOnGoogleMaps(MapsService.MapCoordinate mapCoordinate) {
        String google = "google.navigation:q=" + mapCoordinate.lat + "," + mapCoordinate.lng;

        Uri googleUri = Uri.parse(google);
        Intent intent = new Intent(Intent.ACTION_VIEW, googleUri);
        // NO_HISTORY keeps the Maps activity out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setPackage("com.google.android.apps.maps");

        // When no installed app handles the intent, the Play Store page for Google Maps opens
        // instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            String map = "market://details?id=com.google.android.apps.maps";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(map));
            startActivity(intent);
        }
    }

    /**
     * Marks the order as received. Standard orders change status, and pavimentação orders move
     * each ABERTO pavimentação to TRECHO. Sync status is set to NONE before the merge.
     */
    private void onOrdemRecebida(OrdemServico ordemServico) {
        if (!pavimentacao) {
            ordemServico.setStatus(OrdemServicoStatus.RECEBIDO);
        } else {
            for (PavimentacaoOrdemServico pavimentacaoOrdemServico : ordemServico.getPavimentacoes()) {
                if (pavimentacaoOrdemServico.getStatusCalceteiro() == CalceteiroStatus.ABERTO) {
                    pavimentacaoOrdemServico.setStatusCalceteiro(CalceteiroStatus.TRECHO);
                }
            }
        }

        ordemServico.setSyncStatus(SyncStatus.NONE);
        ordemServicoRepository.merge(ordemServico);
    }

    /**
     * Builds the admin menu. Entries 0 (edit) and 1 (remove) are fixed. The SMS, water and details
     * entries move according to which of them apply, so their indexes are kept in sms, agua and
     * detalhes.
     */
    private void showAdminOptions() {
        if (swiperefresh.isRefreshing())
            return;

        final OrdemServico ordemServico = adapter.getSelectedItem();
        String[] opts = new String[]{"Editar O.S", "Remover O.S", "Detalhes", "Nada"};
        // SMS applies to a waiting order with no SMS sent and at least one ocorrência. Water
        // release applies when the water is closed and not yet dispatched.
        boolean enviar_sms = ordemServico.getStatus() == OrdemServicoStatus.AGUARDANDO && !ordemServico.isSmsEnviado() && !ordemServico.getOcorrencias().isEmpty();
        boolean liberar_agua = ordemServico.getAguaFechada() == YesNotNi.YES && !ordemServico.isAguaDespachada();

        // -1 never equals a dialog index, so an entry that is absent can never be matched. "Nada"
        // matches no index and does nothing.
        int _sms = -1;
        int _agua = -1;
        int _detalhes = 2;


        if (liberar_agua && enviar_sms) {
            opts = new String[]{"Editar O.S", "Remover O.S", "Enviar SMS", "Detalhes", "Marcar Água Liberada", "Nada"};
            _sms = 2;
            _agua = 4;
            // With both extras the order is SMS 2, Detalhes 3, Água 4, Nada 5.
            _detalhes = 3;
        } else if (enviar_sms) {
            opts = new String[]{"Editar O.S", "Remover O.S", "Enviar SMS", "Detalhes", "Nada"};
            _sms = 2;
            _detalhes = 3;
        } else if (liberar_agua) {
            opts = new String[]{"Editar O.S", "Remover O.S", "Marcar Água Liberada", "Detalhes", "Nada"};
            _agua = 2;
            _detalhes = 3;
        }

        final int sms = _sms;
        final int agua = _agua;
        final int detalhes = _detalhes;

        DialogInterface.OnClickListener optionsClickAction = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {

                    Intent it = new Intent(OrdemServicoListActivity.this.context, OrdemServicoActivity.class);
                    Bundle bundle = new Bundle();
                    AppLogger.info(getClass(), "### edit O.S " + adapter.getSelectedItem().getId());
                    bundle.putLong("OS_KEY", adapter.getSelectedItem().getId());
                    bundle.putString("OsTipo", adapter.getSelectedItem().getOsTipo().name());
                    it.putExtras(bundle);
                    startActivity(it);

                } else if (which == 1) {

                    // Removal asks first. On YES it deletes locally, records the server id as an
                    // "ordem-servico" ItemRemovido, and drops the row from the adapter.
                    Dialog.showQuestion(OrdemServicoListActivity.this.context, "Confirma?", new OnRespostEvent() {

                        @Override
                        public void responded(DialogResult response) {
                            if (response == DialogResult.YES) {
                                ordemServicoRepository.remove(adapter.getSelectedItem());

                                itemRemovidoRepository.persist(new ItemRemovido("ordem-servico", adapter.getSelectedItem().getServerId()));

                                adapter.remove(adapter.getSelectedItem());
                                OrdemServicoListActivity.this.getListView().invalidateViews();
                            }
                        }
                    });

                } else if (which == sms) {
                    Dialog.showWarning(context, "Essa funcionalidade não está mais disponível");
                } else if (which == agua) {
                    // Marks the water as released, resets sync status, saves, and redraws so the
                    // row turns green.
                    ordemServico.setAguaDespachada(true);
                    ordemServico.setSyncStatus(SyncStatus.NONE);
                    ordemServicoRepository.merge(ordemServico);
                    Dialog.showSuccess(context, "Água marcada como liberada com sucesso");
                    getListView().invalidateViews();
                } else if (which == detalhes) {
                    Intent it = new Intent(OrdemServicoListActivity.this.context, OrdemServicoViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("OS_KEY", adapter.getSelectedItem().getId());
                    bundle.putString("OsTipo", adapter.getSelectedItem().getOsTipo().name());
                    it.putExtras(bundle);
                    startActivity(it);
                }
            }
        };

        Dialog.showOptions(context, opts, optionsClickAction).show();

    }

    private void enviarSms(final OrdemServico ordemServico) {
        OcorrenciaOrdemServico lastOcorrencia = null;

        for (OcorrenciaOrdemServico ocorrenciaOrdemServico : ordemServico.getOcorrencias()) {
            if (lastOcorrencia == null || DateUtil.compare(ocorrenciaOrdemServico.getDataHora(), lastOcorrencia.getDataHora()) == 1) {
                lastOcorrencia = ocorrenciaOrdemServico;
            }
        }

        Equipe equipe = lastOcorrencia.getEquipe();

        try {
            SmsService.onSendNewOrdemServico(lastOcorrencia.getEquipe(), ordemServico.getOsCliente(), ordemServico.getOsTipo() == OsTipo.LIGACAO_AGUA);

            ordemServico.setSmsEnviado(true);
            ordemServicoRepository.merge(ordemServico);
            Dialog.showLongToast(context, "Um SMS foi enviado para a equipe " + equipe.toString());
        } catch (Exception e) {
            AppLogger.error(getClass(), e);
            Dialog.showLongToast(context, "Não foi possível enviar SMS. Detalhes: " + e.getMessage());
        }
    }

    /**
     * Full sync with the server through OrdemServicoLoader. It shows the refresh indicator and
     * holds DATA_UPDATING until success, error or timeout.
     */
    private void onOrdemServicoSync() {

        DATA_UPDATING = true;

        swiperefresh.setRefreshing(true);

        // On timeout it stops the indicator, offers a retry that calls this method again, and
        // clears DATA_UPDATING.
        final ConnectionTimeoutListener timeoutListener = new ConnectionTimeoutListener() {
            @Override
            public void on() {
                swiperefresh.setRefreshing(false);
                Dialog.showQuestion(context, "O servidor demorou para responder. Tentar novamente?", new OnRespostEvent() {
                    @Override
                    public void responded(DialogResult response) {
                        if (response == DialogResult.YES) {
                            OrdemServicoListActivity.this.onOrdemServicoSync();
                        }
                    }
                });

                DATA_UPDATING = false;
            }
        };

        OrdemServicoLoader ordemServicoLoader = new OrdemServicoLoader(this);
        // The loader is told the mode so it fetches pavimentação data when needed.
        ordemServicoLoader.setPavimentacao(pavimentacao);
        ordemServicoLoader.setNotShowMessage(true);

        // After a successful sync the list reloads from offset 0 with the current filter and sort.
        ordemServicoLoader.runOnSuccess(new Runnable() {
            @Override
            public void run() {
                currentPage = 0;
                new OrdemServicoLazyLoad(currentPage, 0).execute("");

                DATA_UPDATING = false;
            }
        }).setTimeoutListener(timeoutListener).runOnError(new OrdemServicoLoader.ErrorRunnable() {
                    @Override
                    public void run(Exception e) {
                        swiperefresh.setRefreshing(false);
                        DATA_UPDATING = false;
                        // The loader gives every failure to this callback: a timeout asks to retry, others end silently.
                        if (Delegate.isTimeout(e)) timeoutListener.on();
                    }
                }

        ).execute();
    }

    private void verifySms() {
        List<OrdemServico> ordemServicos = ordemServicoRepository.findAllByStatus(OrdemServicoStatus.AGUARDANDO);
        final List<OrdemServico> smsPending = new LinkedList<OrdemServico>();

        for (OrdemServico ordemServico : ordemServicos) {
            if (ordemServico.getStatus() == OrdemServicoStatus.AGUARDANDO && !ordemServico.isSmsEnviado() && !ordemServico.getOcorrencias().isEmpty()) {
                smsPending.add(ordemServico);
            }
        }

        if (!smsPending.isEmpty()) {
            Dialog.showQuestion(context, "Foram encontradas " + smsPending.size() + " ordens com envio de aviso SMS pendentes. Deseja enviar os avisos SMS agora?", new OnRespostEvent() {
                @Override
                public void responded(DialogResult response) {
                    if (response == DialogResult.YES) {
                        for (OrdemServico ordemServico : smsPending) {
                            enviarSms(ordemServico);
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads one page of up to limit orders in the background. It shows the refresh indicator while
     * pending, and the adapter update is posted back through progressBar.
     */
    public class OrdemServicoLazyLoad extends AsyncTask<String, Void, String> {

        /**
         * Page size. In pavimentação mode it limits pavimentação rows, so a page can yield fewer
         * orders.
         */
        int limit = 20;
        int page;
        int offset;

        public OrdemServicoLazyLoad(int page, int offset) {
            this.page = page;
            this.offset = offset;

            // Set on the calling thread at creation, so onScroll sees it before doInBackground
            // starts.
            OrdemServicoListActivity.this.loadingMore = true;
        }

        @Override
        protected void onPreExecute() {

            swiperefresh.setRefreshing(true);

        }

        @Override
        protected String doInBackground(String... params) {
            onLoadMore(page, offset);

            return "";
        }

        @Override
        protected void onCancelled() {
            swiperefresh.setRefreshing(false);
        }

        @Override
        protected void onPostExecute(String s) {
            swiperefresh.setRefreshing(false);
        }

        /**
         * Queries the rows at offset, then posts a runnable that clears the list when offset is 0
         * and appends each order not yet in osCacheControl.
         */
        public void onLoadMore(int page, final int offset) {
            final ObjectWrapper<List<OrdemServico>> items = new ObjectWrapper<List<OrdemServico>>();
            if (pavimentacao) {
                items.value = new LinkedList<OrdemServico>();

                // Pavimentação rows come from the native query. Their count, not the number of
                // distinct orders, moves the next offset.
                List<PavimentacaoOrdemServico> list = pavimentacaoFilter(limit, offset);
                // For example, offset 20 with 15 rows found gives 35, which onScroll compares with
                // count().
                pavimentacoesCarregadas = offset + list.size();

                Log.i("PAVIMENTACOES", "FOUND = " + list.size());
                for (PavimentacaoOrdemServico pavimentacaoOrdemServico : list) {
                    // Several pavimentações of the same order become one entry within this page.
                    if (!items.value.contains(pavimentacaoOrdemServico.getOrdemServico())) {
                        items.value.add(pavimentacaoOrdemServico.getOrdemServico());
                    }
                }
            } else {
                Criteria<OrdemServico> criteria = createCriteria();
                criteria.setLimit(limit);
                criteria.setOffset(offset);
                items.value = criteria.list();
            }

            // The adapter and osCacheControl are changed only inside this runnable.
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    // A load from offset 0 is a reload, so both the dedup list and the adapter
                    // start empty.
                    if (offset == 0) {
                        osCacheControl = new LinkedList<OrdemServico>();
                        adapter.clear();
                    }

                    for (OrdemServico c : items.value) {
                        if (osCacheControl == null) {
                            osCacheControl = new LinkedList<OrdemServico>();
                        }
                        if (osCacheControl.contains(c)) {
                            continue;
                        }

                        for (OrdemServicoProduto p : c.getProdutos()) {
                            AppLogger.info(getClass(), "########### produtos = " + p.getProduto().getDescricao());
                        }


                        if (c.getProdutos().isEmpty()) {
                            AppLogger.info(getClass(), "########### produtos not found ");
                        }

                        osCacheControl.add(c);
                        adapter.add(c);
                    }

                    swiperefresh.setRefreshing(false);

                    AppLogger.info(getClass(), "##### run OrdemServicoLazyLoad");
                }
            });


            // Cleared right after posting, so the next onScroll may start another page before this
            // one appears.
            loadingMore = false;
        }
    }

    /**
     * Builds and runs a native SQL query for one page of pavimentação rows. The saved filter,
     * sort, role and team decide the joins, the conditions and the bound parameters. The
     * conditions match the pavimentação branch of createCriteria, which counts the same rows.
     */
    private List<PavimentacaoOrdemServico> pavimentacaoFilter(int limit, int offset) {
        CalceteiroStatus calceteiroStatus = null;
        String filter = null;
        boolean hoje = false;
        boolean nenhum = false;
        boolean sem_equipe = false;

        AppLogger.info(getClass(), "##### FILTER_PREFERENCE_KEY" + this.sharedPreferences.getString(FILTER_PREFERENCE_KEY, null));

        try {
            // valueOf runs last. The hoje, nenhum and sem_equipe flags are set first, then valueOf
            // throws on null or a non-status value, and that is caught. A status name saved in the
            // other mode therefore counts as no filter.
            filter = this.sharedPreferences.getString(FILTER_PREFERENCE_KEY, null);
            hoje = "hoje".equals(filter);
            nenhum = "nenhum".equals(filter);
            // "Sem equipe" is an admin filter; a value left by an admin session is ignored.
            sem_equipe = admMode && "sem_equipe".equals(filter);
            calceteiroStatus = CalceteiroStatus.valueOf(filter);
        } catch (Exception e) {
        }

        String hql;
        String orderBy = sort;

        if (sem_equipe) {
            hql = "select p.id, p.serverId, p.ordemServico, p.pavimentacao, p.comprimento, " +
                    "p.largura, p.area, p.status, p.data, p.executorCalceteiro, p.comprimentoCalceteiro, " +
                    "p.larguraCalceteiro, p.areaCalceteiro, p.statusCalceteiro, p.observacaoCalceteiro, p.prioridadeCalceteiro from PavimentacaoOrdemServico p " +
                    " join OrdemServico o on o.id = p.ordemServico " +
                    " left join OcorrenciaOrdemServico oos on oos.ordemServico = o.id";
        } else {
            hql = "select p.id, p.serverId, p.ordemServico, p.pavimentacao, p.comprimento, " +
                    "p.largura, p.area, p.status, p.data, p.executorCalceteiro, p.comprimentoCalceteiro, " +
                    "p.larguraCalceteiro, p.areaCalceteiro, p.statusCalceteiro, p.observacaoCalceteiro, p.prioridadeCalceteiro from PavimentacaoOrdemServico p " +
                    " join OrdemServico o on o.id = p.ordemServico ";
        }

        // A sort on a related description needs a join and an alias. "rua.descricao" becomes
        // "r.descricao" with a Rua join, "bairro.descricao" becomes "b.descricao" with a Bairro
        // join, and "dataAbertura" is used as is.
        if (orderBy.startsWith("rua")) {
            orderBy = orderBy.replace("rua.", "r.");

            hql += " join Rua r on r.id = o.rua ";
        }

        if (orderBy.startsWith("bairro")) {
            orderBy = orderBy.replace("bairro.", "b.");

            hql += " join Bairro b on b.id = o.bairro ";
        }

        // "Nenhum" means every status except FECHADO. The status variable is set to FECHADO here
        // so its ordinal is bound to the "<> ?" placeholder.
        if (calceteiroStatus == null) {
            if (nenhum) {
                hql += " where p.statusCalceteiro <> ? ";
                calceteiroStatus = CalceteiroStatus.FECHADO;
            }
        } else {
            hql += " where p.statusCalceteiro = ? ";
        }

        if (!admMode) {
            // "is" also matches a user with no team (null) as the count's Eq does.
            hql += " and p.executorCalceteiro is ? ";
        }

        // Compared on the date part only, with the two day bounds bound as yyyy-MM-dd strings.
        if (hoje) {
            hql += " and DATE(p.data) between ? and ?";
        }

        if (admMode && sem_equipe) {
            // "Sem equipe" comes with no status, day or team condition, so this opens the where clause.
            hql += " where p.executorCalceteiro is null";
        }

        // Limit and offset are numbers appended to the text. Only status, team and dates are bound
        // as parameters.
        hql += " order by " + orderBy + " " + order + " limit " + limit + " offset " + offset;
        Veloster<PavimentacaoOrdemServico> velo = pavimentacaoOrdemServicoRepository.getVeloster();
        List<Object> params = new ArrayList<Object>();
        // Parameters are added in the same order as their "?" in the text: status ordinal, then
        // team id, then the two dates.
        if (calceteiroStatus != null) {
            params.add(calceteiroStatus.ordinal());
        }

        // Binds the user's team id, or null when there is no team, for the executor condition
        // added for non-admins.
        if (!admMode && !sem_equipe) {
            params.add(equipe == null ? null : equipe.getId());
        }

        if (hoje) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            params.add(df.format(this.todayStart));
            params.add(df.format(this.todayEnd));
        }

        // The selected columns are mapped back to PavimentacaoOrdemServico objects.
        return velo.executeNativeTransformer(hql, PavimentacaoOrdemServico.class, params.toArray());
    }

    /**
     * Builds the Criteria for the current mode from the saved filter. In pavimentação mode only
     * its count() is used, by onScroll. In the other mode it also supplies the rows for
     * onLoadMore, with limit, offset and sort set there or here.
     */
    private Criteria createCriteria() {
        // Same parsing as pavimentacaoFilter, with valueOf last so the flags survive its
        // exception.
        if (pavimentacao) {
            CalceteiroStatus calceteiroStatus = null;
            String filter = null;
            boolean hoje = false;
            boolean nenhum = false;
            boolean sem_equipe = false;

            AppLogger.info(getClass(), "##### FILTER_PREFERENCE_KEY" + this.sharedPreferences.getString(FILTER_PREFERENCE_KEY, null));

            try {
                filter = this.sharedPreferences.getString(FILTER_PREFERENCE_KEY, null);
                hoje = "hoje".equals(filter);
                nenhum = "nenhum".equals(filter);
                sem_equipe = "sem_equipe".equals(filter);
                calceteiroStatus = CalceteiroStatus.valueOf(filter);
            } catch (Exception e) {

            }

            // Counts pavimentação rows with the same status, team and date conditions as the
            // native query, so the count and the loaded row total stay in step.
            Criteria<PavimentacaoOrdemServico> criteria = pavimentacaoOrdemServicoRepository.getVeloster().createCriteria();
            if (calceteiroStatus == null) {
                if (nenhum) {
                    criteria.add("statusCalceteiro", new Ne(CalceteiroStatus.FECHADO));
                }
            } else {
                criteria.add("statusCalceteiro", new Eq(calceteiroStatus));
            }


            // Non-admins only count rows executed by their own team.
            if (!admMode) {
                criteria.add("executorCalceteiro", new Eq(equipe));
            }

            if (hoje) {
                criteria.add("data", new Between(this.todayStart, this.todayEnd));
            }

            // "Sem equipe" counts pavimentação rows with no executor, and only for admins.
            if (admMode && sem_equipe) {
                criteria.add("executorCalceteiro", new IsNull());
            }

            return criteria;

        } else {
            // Standard orders. The filter is parsed as an OrdemServicoStatus, so a calceteiro
            // status saved in the other mode counts as no filter.
            OrdemServicoStatus ordemServicoStatus = null;
            String filter = null;
            boolean hoje = false;
            boolean nenhum = false;
            boolean sem_equipe = false;

            try {
                filter = this.sharedPreferences.getString(FILTER_PREFERENCE_KEY, null);
                hoje = "hoje".equals(filter);
                nenhum = "nenhum".equals(filter);
                sem_equipe = "sem_equipe".equals(filter);
                ordemServicoStatus = OrdemServicoStatus.valueOf(filter);
            } catch (Exception e) {

            }

            Criteria<OrdemServico> criteria = ordemServicoRepository.getVeloster().createCriteria();

            // Every query in this mode is limited to the intent's order type.
            criteria.add("osTipo", new Eq(osTipo));

            // "Nenhum" shows every order not yet FINALIZADO. A status name shows only that status.
            if (ordemServicoStatus == null) {
                if (nenhum) {
                    criteria.add("status", new Ne(OrdemServicoStatus.FINALIZADO));
                }
            } else {
                criteria.add("status", new Eq(ordemServicoStatus));
            }

            if (hoje) {
                criteria.add("dataAbertura", new Between(this.todayStart, this.todayEnd));
            }

            // "Sem equipe" keeps orders with no OcorrenciaOrdemServico linked to them.
            if (sem_equipe) {
                criteria.add(new NotExists("select id from OcorrenciaOrdemServico where ordemServico = OrdemServico.id"));
            }

            // The sort field is set from showOrderOptions. Any direction other than "asc" sorts
            // descending.
            if ("asc".equals(order)) {
                criteria.orderBy(sort);
            } else {
                criteria.orderByDesc(sort);
            }

            return criteria;
        }

    }

}
