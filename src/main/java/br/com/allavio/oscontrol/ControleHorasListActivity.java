/*
 * Lists the open hour-control records (those with no end date), lets the user finish or edit one,
 * and sends the changes to the server. onCreate injects the fields and builds the repositories,
 * adapter and toolbar, and every onStart calls preFilter, which loads the records off the main
 * thread through doFilter and then checks for pending maintenance alerts. Finishing a record asks
 * for the hour-meter reading, stamps the GPS position and end date in onSave, saves the record and
 * starts doSyncHoras. doSyncHoras chains into doSyncAlertas, which calls preFilter again to
 * reload. Background threads touch the shared adapter only through runOnUiThread.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.allavio.api.cmd.ObjectWrapper;
import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.DialogResult;
import br.com.allavio.api.droidutil.dialog.InputRespotaListener;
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
import br.com.allavio.api.droidutil.tools.ScreenOrioentation;
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.api.utils.AllaVioUtil;
import br.com.allavio.oscontrol.gps.GPSTracker;
import br.com.allavio.oscontrol.loaders.ControleHorasLoader;
import br.com.allavio.oscontrol.loaders.ControleManutencaoAlertaLoader;
import br.com.allavio.oscontrol.model.ControleHoras;
import br.com.allavio.oscontrol.model.ControleManutencaoAlerta;
import br.com.allavio.oscontrol.repositories.ControleHorasRepository;
import br.com.allavio.oscontrol.repositories.ControleManutencaoAlertaRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@ContentView(R.layout.activity_controle_horas_list)
public class ControleHorasListActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

    final static int SHOW_OPTIONS = 1;
    /**
     * CREATED is the request code for a new record and also the result code that onActivityResult
     * checks before it reloads the list.
     */
    final static int CREATED = 1;
    final static int EDIT = 2;

    @Inject
    private Context context;

    @Inject
    private StyleService styleService;

    @InjectView(R.id.list)
    private ListView listView;

    private ControleHorasRepository controleHorasRepository;

    private ControleManutencaoAlertaRepository controleManutencaoAlertaRepository;

    private Toolbar toolbar;

    private DateFormat lastUpdateShowFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    private ProgressBarManager progressBar;

    /**
     * Location source for finishing a record: finalizarControleHoras checks that a fix can be had,
     * and onSave reads altitude, latitude and longitude from it.
     */
    private GPSTracker tracker;

    /**
     * Starts empty in createAdapter and is refilled by doFilter on the UI thread.
     */
    private AllaVioListAdapter<ControleHoras> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fills the @Inject and @InjectView fields, so it must run before the lines below use
        // listView, context or styleService.
        IocBuilder iocUtil = new IocBuilder();
        iocUtil.Build(this);

        // Lets every thread, the main one included, do disk and network work without StrictMode
        // complaints.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.setTitle("Controle de Horas");

        listView.setOnItemLongClickListener(this);

        // A short tap opens the same options dialog as a long press.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemLongClick(parent,view,position,id);
            }
        });

        // Progress dialog shown over the list while preFilter loads.
        progressBar = new ProgressBarManager(context,listView,R.string.aguarde);

        controleHorasRepository = VelosterRepository.getDynamicFinder(ControleHorasRepository.class,ControleHoras.class);

        controleManutencaoAlertaRepository = VelosterRepository.getDynamicFinder(ControleManutencaoAlertaRepository.class,ControleManutencaoAlerta.class);

        // Divider gradient is transparent at both edges with a blue centre, drawn one pixel high
        // below.
        int[] colors = {Color.TRANSPARENT, Color.rgb(100,149,237), Color.TRANSPARENT};
        tracker = new GPSTracker(context);

        listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,colors));

        listView.setDividerHeight(1);

        listView.setAdapter(createAdapter());

        initComponents();
        onTollbarConfig();
    }

    /**
     * setSupportActionBar must run before getSupportActionBar, which returns null until a bar is
     * set.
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
        this.getMenuInflater().inflate(R.menu.menu_sincronizar, menu);
        return true;
    }

    /**
     * Home goes back and the sync item starts the hours-then-alerts sync chain; every item, known
     * or not, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_sincronizar:
                doSyncHoras();
                break;
        }

        return true;
    }

    /**
     * Reloads each time the activity becomes visible, including on return from
     * ControleHorasActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        preFilter();
    }

    /**
     * Loads the list on a new thread behind a progress dialog that stays open at least a second.
     * If the query takes 300 ms, diff is 300, so the thread sleeps a full 1000 ms more and the
     * dialog closes after about 1300 ms. If it takes 1500 ms, there is no sleep.
     */
    private void preFilter() {

        final long time = System.currentTimeMillis();

        progressBar.openProgressDialog();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                doFilter();

                long diff = (System.currentTimeMillis() - time);

                if (diff < 1000)
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {

                    }

                // Closed from the worker thread, after the sleep.
                progressBar.closeProgressDialog();

                // Runs on the worker thread, so the alert count query stays off the UI thread; the
                // method posts its own dialog.
                verifyPenddingManutencao();

            }
        });

        t.start();

    }

    private void initComponents() {

        int widthScreenPixels = Display.getWidth(context);

        int heightScreenPixels = Display.getHeight(context);

        ScreenOrioentation orientation = Display.getScreenOrientation(context);

        ScreenOrioentation initTablet = ScreenOrioentation.LANDSCAPE;



    }



    /**
     * The adapter is backed by an empty LinkedList. load binds the three text views of a row
     * layout once, and populate writes one record into them: equipment description, plate and
     * start timestamp, in that order.
     */
    protected ListAdapter createAdapter() {

        adapter = new AllaVioListAdapter<ControleHoras>(this,new LinkedList<ControleHoras>(),
                R.layout.view_column_controle_horas, ViewHolderGeneric.class);

        adapter.setViewHolderControl(new ViewHolderControl<ControleHoras>() {
            @Override
            public void populate(ControleHoras controleHoras, ViewHolder viewHolder) {

                ViewHolderGeneric viewHolderOs = (ViewHolderGeneric)viewHolder;

                // Assumes every record has an equipment; a null one would throw while the row is
                // drawn.
                viewHolderOs.textViewOne.setText(controleHoras.getEquipamento().getDescricao());

                viewHolderOs.textViewTwo.setText(controleHoras.getEquipamento().getPlaca());

                viewHolderOs.textViewTree.setText(DateUtil.timestampToStr(controleHoras.getDataIncio()));

            }

            @Override
            public void load(View root, ViewHolder viewHolder) {

                ViewHolderGeneric viewHolderOs = (ViewHolderGeneric)viewHolder;

                viewHolderOs.textViewOne = (TextView)root.findViewById(R.id.txtCHEquipamento);

                viewHolderOs.textViewTwo = (TextView)root.findViewById(R.id.txtCHDataHoraInicio);

                viewHolderOs.textViewTree = (TextView)root.findViewById(R.id.txtCHHora);

                styleService.setTypeFace(viewHolderOs.textViewOne,false);

                styleService.setTypeFace(viewHolderOs.textViewTwo,false);

                styleService.setTypeFace(viewHolderOs.textViewTree,false);
            }
        });

        return adapter;

    }

    /**
     * Queries open records on the calling thread, which is the preFilter worker or, from
     * onActivityResult, the UI thread. The ObjectWrapper lets the posted Runnable read the result
     * through a final local. On a query failure the error is logged and value stays null.
     */
    private void doFilter() {

        final ObjectWrapper<List<ControleHoras>> items = new ObjectWrapper<>();

        try {
            items.value = controleHorasRepository.findAllByDataFimIsNull();
        } catch (Exception e) {
            AppLogger.error(this.getClass(), e);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The list is always cleared, so a failed or empty query leaves it empty rather
                // than stale.
                adapter.clear();

                if (items.value != null)
                    for (ControleHoras controleHoras : items.value)
                        adapter.add(controleHoras);

                adapter.notifyDataSetChanged();
                listView.refreshDrawableState();
                listView.invalidateViews();

            }
        });
    }

    /**
     * Marking the row as selected makes getSelectedItem return its record, which is kept final for
     * the dialog callback. Index 0 finishes the record, 1 opens the editor with the record id as
     * the "ID" extra, and 2 ("Nenhum") matches no case, so the dialog just closes. Returning true
     * consumes the long press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                          int position, long id) {

        adapter.setSelectdView(view);

        final ControleHoras controleHoras = adapter.getSelectedItem();

        String[] options = new String[] { "Finalizar", "Editar", "Nenhum" };

        Dialog.showOptions(context, options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {

                switch (index) {

                    case 0:
                        finalizarControleHoras(controleHoras);
                        break;
                    case 1:
                        Intent intent = new Intent(context,ControleHorasActivity.class);
                        Bundle params = new Bundle();
                        params.putLong("ID",controleHoras.getId());
                        intent.putExtras(params);
                        startActivityForResult(intent, EDIT);
                        break;
                }
            }
        }).show();

        return true;
    }

    /**
     * getLocation refreshes the fix before canGetLocation is tested. If no location is available,
     * the settings alert is shown and no reading is asked for. An empty reading only shows a
     * warning and leaves the record unchanged; cancelling does nothing.
     */
    private void finalizarControleHoras(final ControleHoras controleHoras) {

        tracker.getLocation();

        if (!tracker.canGetLocation()){
			tracker.showSettingsAlert();
            return;
        }

        Dialog.showInput(context, "Informe o valor do horímetro", new InputRespotaListener() {
            @Override
            public void onOkClicked(String resposta) {

                if (AllaVioUtil.isNullOrEmpty(resposta))
                    Dialog.showWarning(context,"O valor do horímetro deve ser informado");
                else {
                    controleHoras.setHorimetroFim(resposta);
                    onSave(controleHoras);
                }

            }

            @Override
            public void onCancel() {

            }
        });

    }

    /**
     * Coordinates are stored as strings. Setting DataFim to now takes the record out of
     * findAllByDataFimIsNull, so it drops off the list on the next reload. Sync status is reset to
     * NONE before the merge.
     */
    private void onSave(final ControleHoras controleHoras) {

        controleHoras.setAltitudeFim(tracker.getAltitude()+"");
        controleHoras.setLatitudeFim(tracker.getLatitude()+"");
        controleHoras.setLongitudeFim(tracker.getLongitude()+"");

        controleHoras.setSyncStatus(SyncStatus.NONE);
        controleHoras.setDataFim(new Date());

        // The merge and the sync run inside Delegate.execute; the sync starts only after the merge
        // returns.
        Delegate.execute(context, new Command() {
            @Override
            public void run() throws Exception {
                controleHorasRepository.merge(controleHoras);
                doSyncHoras();
            }
        });
    }

    /**
     * Reloads when resultCode equals CREATED (1), whatever the request code was, so the new and
     * edit screens are both covered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == CREATED) {
            doFilter();
        }

    }

    /**
     * Takes a View, so it can serve as an onClick handler in the layout. It opens the editor with
     * no "ID" extra.
     */
    public void onNew(View view) {
        Intent intent = new Intent(context,ControleHorasActivity.class);
        startActivityForResult(intent,CREATED);
    }

    /**
     * Syncs hours without a success message and, on success, syncs alerts; doSyncAlertas then
     * reloads through preFilter. On timeout the user may retry, and YES starts the whole method
     * again, so each retry needs its own answer.
     */
    private void doSyncHoras() {

        new ControleHorasLoader(this)
                .setShowSuccess(false)
                .runOnSuccess(new Runnable() {
                    @Override
                    public void run() {
                        doSyncAlertas();
                    }
                })
                .setTimeoutListener(new ConnectionTimeoutListener() {
                    @Override
                    public void on() {
                        Dialog.showQuestion(context, "O servidor demorou para responder. Tentar novamente?", new OnRespostEvent() {
                            @Override
                            public void responded(DialogResult respost) {
                                if (respost == DialogResult.YES)
                                    doSyncHoras();
                            }
                        });
                    }
                })
                .execute();

    }

    /**
     * Second step of the sync chain. On success, preFilter reloads the list and checks the alerts
     * again, and a timeout offers a retry as in doSyncHoras.
     */
    private void doSyncAlertas() {
        new ControleManutencaoAlertaLoader(this)
                .runOnSuccess(new Runnable() {
                    @Override
                    public void run() {
                        preFilter();
                    }
                })
                .setTimeoutListener(new ConnectionTimeoutListener() {
                    @Override
                    public void on() {
                        Dialog.showQuestion(context, "O servidor demorou para responder. Tentar novamente?", new OnRespostEvent() {
                            @Override
                            public void responded(DialogResult respost) {
                                if (respost == DialogResult.YES)
                                    doSyncAlertas();
                            }
                        });
                    }
                })
                .execute();
    }

    /**
     * Counts alerts whose realizado flag is false on the calling thread. If there is at least one,
     * it posts a question to the UI thread, and YES opens the pending maintenance list.
     */
    private void verifyPenddingManutencao() {

        if (controleManutencaoAlertaRepository.countByRealizado(false) > 0)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog.showQuestion(context, "Existem equipamentos com manutenções previstas para logo. Deseja ir para a lista de manutenções pendentes?", new OnRespostEvent() {
                        @Override
                        public void responded(DialogResult respost) {
                            if (respost == DialogResult.YES) {
                                Intent intent = new Intent(context, ControleManutencaoAlertaListActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                }
            });

    }

}
