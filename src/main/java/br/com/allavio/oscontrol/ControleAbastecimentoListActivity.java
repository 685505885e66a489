/*
 * Lists the current month's fuel-supply records and lets the user open one for editing, create a
 * new one, or sync with the server. onCreate injects fields, builds the repositories and an empty
 * adapter, and sets the admin flag. onPostCreate loads the data on a background thread through
 * doFilter, which hands the results to the UI thread. Returning from the edit screen and a
 * successful sync both call doFilter again. The admin flag decides whether each row shows
 * predicted or actual litres.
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
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.allavio.api.cmd.ObjectWrapper;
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
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.tools.Display;
import br.com.allavio.api.droidutil.tools.ProgressBarManager;
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.oscontrol.loaders.ControleAbastecimentoLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.ControleAbastecimento;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ControleAbastecimentoRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@ContentView(R.layout.activity_controle_abastecimento_list)
public class ControleAbastecimentoListActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener {
    /**
     * CREATED is the request code for a new record and is also the result code checked in
     * onActivityResult. SHOW_OPTIONS shares the value 1.
     */
    static final int SHOW_OPTIONS = 1;
    static final int CREATED = 1;
    static final int EDIT = 2;
    private DateFormat lastUpdateShowFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    @Inject
    private Context context;
    @Inject
    private AuthService authService;
    private ControleAbastecimentoRepository controleAbastecimentoRepository;
    private ConfigurationRepository configurationRepository;
    @InjectView(R.id.list)
    private ListView listView;
    private AllaVioListAdapter<ControleAbastecimento> adapter;
    private ProgressBarManager progressBar;
    private Toolbar toolbar;
    @Inject
    private StyleService styleService;
    /**
     * Read inside populate when each row is drawn, so it only needs to be set before the first
     * rows are filled, not before the adapter is attached.
     */
    private boolean isAdm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything below, because listView, context, authService and styleService
        // are all filled in here and would still be null otherwise.
        new IocBuilder().Build(this);
        // A permit-all thread policy stops StrictMode from flagging disk or network work done on
        // the main thread, such as the doFilter calls from onActivityResult and the sync callback.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setTitle("Abastecimento");

        listView.setOnItemLongClickListener(this);
        // A short tap reuses the long-press handler, so both open the same options dialog.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemLongClick(parent, view, position, id);
            }
        });
        progressBar = new ProgressBarManager(context, listView, R.string.aguarde);
        controleAbastecimentoRepository = VelosterRepository.getDynamicFinder(ControleAbastecimentoRepository.class, ControleAbastecimento.class);
        configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
        // The divider is a horizontal gradient that fades from transparent to blue and back, drawn
        // one pixel high.
        int[] gradientColors = {Color.TRANSPARENT, Color.rgb(100, 149, 237), Color.TRANSPARENT};
        GradientDrawable newGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, gradientColors);
        listView.setDivider(newGradientDrawable);
        listView.setDividerHeight(1);
        // createAdapter also stores the adapter in the field that doFilter fills later. The list
        // stays empty until the first load.
        listView.setAdapter(createAdapter());

        initComponents();

        isAdm = authService.isAdmin();

        onTollbarConfig();
    }

    /**
     * getSupportActionBar is only non-null after setSupportActionBar has installed the toolbar, so
     * the order here matters.
     */
    void onTollbarConfig() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActivitySupport.onStatusBarColor(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    //Menu ------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_sincronizar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_sincronizar: {
                sincronizar();
                break;
            }
        }
        // Reports the event as handled for every item id, including ones not matched above.
        return true;
    }

    // FIM Menu --------------------------------------------------------------------------




    public void onNew(View view) {
        Intent intent = new Intent(context, ControleAbastecimentoActivity.class);
        startActivityForResult(intent, CREATED);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The start time is taken before the thread starts. If the query finishes within 2000 ms,
        // an extra 1000 ms sleep keeps the dialog on screen. For example, a 300 ms query shows it
        // for about 1.3 s, and a 2.5 s query adds no delay.
        final long time = System.currentTimeMillis();
        progressBar.openProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                doFilter();
                if ((System.currentTimeMillis() - time) < 2000)
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                progressBar.closeProgressDialog();
            }
        }).start();
    }


    private void initComponents() {
        // The return values are discarded.
        Display.getWidth(context);
        Display.getHeight(context);
        Display.getScreenOrientation(context);
    }

    protected ListAdapter createAdapter() {
        // The adapter starts with an empty list. load binds a row layout's views into a
        // ViewHolderGeneric and sets their typeface, and populate writes one record's values into
        // those views.
        adapter = new AllaVioListAdapter<ControleAbastecimento>(this, new LinkedList<ControleAbastecimento>(), R.layout.view_column_controle_abastecimento, ViewHolderGeneric.class);
        adapter.setViewHolderControl(new ViewHolderControl<ControleAbastecimento>() {
            @Override
            public void populate(ControleAbastecimento item, ViewHolder viewHolder) {
                ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;
                holder.textViewOne.setText(DateUtil.timestampToStr(item.getDataHora()));
                holder.textViewTwo.setText(item.getEquipamento().getDescricao());
                // Admins see the predicted litres with a "prev." label; other users see the litres
                // actually supplied.
                if(isAdm)
                    holder.textViewTree.setText(item.getLitrosPrevistos() + " litros prev. - " + item.getTipoCombustivel().toString());
                else
                    holder.textViewTree.setText(item.getLitros() + " litros - " + item.getTipoCombustivel().toString());
                holder.textViewFour.setText(item.getUser().toString());
                // Only SyncStatus.NONE gets the unread icon; every other status shows the read
                // icon.
                if(item.getSyncStatus() == SyncStatus.NONE) {
                    holder.imageView.setBackgroundResource(R.drawable.ic_unread);
                } else {
                    holder.imageView.setBackgroundResource(R.drawable.ic_read);
                }
            }

            @Override
            public void load(View view, ViewHolder viewHolder) {
                ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;
                holder.textViewOne = view.findViewById(R.id.txtCAData);
                holder.textViewTwo = view.findViewById(R.id.txtCAEquipamento);
                holder.textViewTree = view.findViewById(R.id.txtCAAbastecido);
                holder.textViewFour = view.findViewById(R.id.txtCAUser);
                holder.imageView = view.findViewById(R.id.txtCAStatus);

                styleService.setTypeFace(holder.textViewOne, false);
                styleService.setTypeFace(holder.textViewTwo, false);
                styleService.setTypeFace(holder.textViewTree, false);
                styleService.setTypeFace(holder.textViewFour, false);

            }
        });
        return adapter;
    }

    private void doFilter() {
        // The wrapper lets the UI-thread Runnable below read a result assigned inside the try
        // block. It stays null if the query throws.
        final ObjectWrapper<List<ControleAbastecimento>> items = new ObjectWrapper<>();
        try {

            // from the first day of the current month until the end of today
            Calendar c = Calendar.getInstance();
            // For example, on the 15th at 14:30 this gives the 1st at 00:00:00.000 in the device's
            // default time zone. The hour is set explicitly while the smaller fields are cleared.
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.clear(Calendar.MINUTE);
            c.clear(Calendar.SECOND);
            c.clear(Calendar.MILLISECOND);
            Date inicio = c.getTime();
            Date fim = DateUtil.getMaxHour(new Date());
            items.value = controleAbastecimentoRepository.findAllByDataHoraBetween(inicio, fim);

        } catch (Exception ex) {
            AppLogger.error(getClass(), ex);
        }

        // Adapter changes are posted to the UI thread because doFilter is called from the
        // background thread in onPostCreate as well as from UI callbacks, where runOnUiThread runs
        // the code at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first makes each call replace the list rather than append to it. A
                // failed query leaves the list empty.
                adapter.clear();
                if (items.value != null)
                    for (ControleAbastecimento item : items.value)
                        adapter.add(item);
                adapter.notifyDataSetChanged();
                listView.refreshDrawableState();
                listView.invalidateViews();
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ControleAbastecimento controleAbastecimento;
        // The record is resolved from the tapped row view through the adapter's selection, not
        // from position or id.
        adapter.setSelectdView(view);
        controleAbastecimento = adapter.getSelectedItem();

        // Only index 0 is handled. Choosing "Nenhum" (index 1) falls through the switch and simply
        // closes the dialog.
        final String[] options = new String[]{"Editar", "Nenhum"};
        Dialog.showOptions(context, options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        Intent intent = new Intent(context, ControleAbastecimentoActivity.class);
                        Bundle bndl = new Bundle();
                        // The edit screen receives the record's id under the key "ID". CREATED has
                        // no such extra, which is how a new record is told apart from an edit.
                        bndl.putLong("ID", controleAbastecimento.getId());
                        intent.putExtras(bndl);
                        // Edits use request code EDIT, but onActivityResult ignores the request
                        // code and checks only the result code.
                        startActivityForResult(intent, EDIT);
                        break;
                    }
                }
            }
        }).show();
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded only when the child returns result code 1, whether it was opened
        // with CREATED or EDIT. Any other result, including a cancel, leaves the list as it is.
        if (resultCode == CREATED) {
            doFilter();
        }
    }

    private void sincronizar() {
        // Each call builds a new loader. Success reloads the month's records, and a timeout asks
        // the user whether to retry.
        new ControleAbastecimentoLoader(this).runOnSuccess(new Runnable() {
            @Override
            public void run() {
                doFilter();
            }}).setTimeoutListener(new ConnectionTimeoutListener() {
                    @Override
                    public void on() {
                Dialog.showQuestion(context, "O servidor demorou para responder. Tentar novamente?",
                        new OnRespostEvent() {
                            @Override
                            public void responded(DialogResult dialogResult) {
                                if (dialogResult == DialogResult.YES) {
                                    // A YES answer calls sincronizar again, which starts a new
                                    // loader with the same callbacks. Any other answer ends the
                                    // attempt with the list unchanged.
                                    sincronizar();
                                }
                            }
                        });
                    }
                }).execute();
    }

}
