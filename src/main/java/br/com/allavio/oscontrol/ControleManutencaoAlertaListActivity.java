/*
 * Lists the maintenance alerts that `findAllByRealizado(false)` returns from the local repository
 * and lets the user open one in ControleManutencaoActivity. The first load runs on a worker thread
 * started in onPostCreate. doFilter reads on its caller's thread and posts the adapter refill to
 * the UI thread. It runs again when the opened screen returns the result code CREATED, and after
 * the menu's sync succeeds. A sync that times out asks whether to retry, and each yes starts a
 * fresh loader through sincronizar.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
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
import br.com.allavio.api.droidutil.tools.ProgressBarManager;
import br.com.allavio.oscontrol.loaders.ControleManutencaoAlertaLoader;
import br.com.allavio.oscontrol.model.ControleManutencaoAlerta;
import br.com.allavio.oscontrol.repositories.ControleManutencaoAlertaRepository;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.LinkedList;
import java.util.List;

/**
 * listView, context and styleService are assigned only through their annotations, so onCreate uses
 * them only after IocBuilder.Build has run.
 */
@ContentView(R.layout.activity_controle_manutencao_alerta_list)
public class ControleManutencaoAlertaListActivity extends AppCompatActivity {

    /**
     * Result code ControleManutencaoActivity returns after saving; the alert is then realizado
     * and drops out of the reloaded list.
     */
    static final int CREATED = 1;

    @Inject
    private Context context;
    @Inject
    private StyleService styleService;
    @InjectView(R.id.list)
    private ListView listView;

    private ControleManutencaoAlertaRepository controleManutencaoAlertaRepository;
    /**
     * Holds the rows on screen. doFilter replaces its contents, and the click listener reads its
     * selected item.
     */
    private AllaVioListAdapter<ControleManutencaoAlerta> adapter;
    private ProgressBarManager progressBar;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IocBuilder().Build(this);
        // Lifts StrictMode's thread checks, so repository reads made on the main thread are not
        // flagged; doFilter runs there when called from onActivityResult.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setTitle("Manutenções Pendentes");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the tapped row before getSelectedItem is asked for the alert, so the id
                // sent is that row's.
                adapter.setSelectdView(view);
                Intent intent = new Intent(context, ControleManutencaoActivity.class);
                Bundle bndl = new Bundle();
                // The alert id goes under CONTROLE_MANUTENCAO_KEY; the other list's edit screen
                // passes its id under "ID" instead.
                bndl.putLong("CONTROLE_MANUTENCAO_KEY", adapter.getSelectedItem().getId());
                intent.putExtras(bndl);
                // CREATED is also the request code, but onActivityResult looks only at the result
                // code.
                startActivityForResult(intent, CREATED);
            }
        });
        progressBar = new ProgressBarManager(context, listView, R.string.aguarde);
        // A finder for ControleManutencaoAlerta built from the repository interface; doFilter's
        // query is declared there.
        controleManutencaoAlertaRepository = VelosterRepository.getDynamicFinder(ControleManutencaoAlertaRepository.class, ControleManutencaoAlerta.class);

        // The divider is a 1 px blue line that fades to transparent at both ends.
        int[] colors = {Color.TRANSPARENT, Color.rgb(100, 149, 237), Color.TRANSPARENT};
        listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
        listView.setDividerHeight(1);
        // createAdapter assigns the adapter field, so this must run before onPostCreate starts
        // doFilter, which clears and fills that adapter.
        listView.setAdapter(createAdapter());

        onTollbarConfig();
    }

    void onTollbarConfig() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActivitySupport.onStatusBarColor(this);
        // getSupportActionBar returns this toolbar only because setSupportActionBar ran above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sincronizar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as back, and the sync item reloads from the server. True is returned
        // for every item, including unknown ones.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_sincronizar:
                sincronizar();
                break;
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The dialog opens on the UI thread, and the worker closes it once doFilter has queued the
        // refill, not once the rows are drawn.
        progressBar.openProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                doFilter();
                progressBar.closeProgressDialog();
            }
        }).start();
    }

    protected ListAdapter createAdapter() {
        // The adapter starts on an empty LinkedList; the rows appear only when doFilter adds them.
        adapter = new AllaVioListAdapter<ControleManutencaoAlerta>(this, new LinkedList<ControleManutencaoAlerta>(), R.layout.view_column_controle_manutencao_alerta, ViewHolderGeneric.class);
        adapter.setViewHolderControl(new ViewHolderControl<ControleManutencaoAlerta>() {
            @Override
            public void populate(ControleManutencaoAlerta item, ViewHolder viewHolder) {
                ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;
                holder.textViewOne.setText(item.getEquipamentoManutencao().getEquipamento().getDescricao() + " - " + item.getEquipamentoManutencao().getEquipamento().getPlaca());
                holder.textViewTwo.setText(item.getEquipamentoManutencao() + " - " + item.getTipoManutencao());
                holder.textViewTree.setText(item.getHorasRestantes() + " horas restantes");
            }

            @Override
            public void load(View view, ViewHolder viewHolder) {
                ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;
                holder.textViewOne = view.findViewById(R.id.txtCMAEquipamento);
                holder.textViewTwo = view.findViewById(R.id.txtCMAManutencao);
                holder.textViewTree = view.findViewById(R.id.txtCMAHorasRestantes);

                styleService.setTypeFace(holder.textViewOne, false);
                styleService.setTypeFace(holder.textViewTwo, false);
                styleService.setTypeFace(holder.textViewTree, false);
            }
        });
        return adapter;
    }

    private void doFilter() {
        // The wrapper lets the posted Runnable read a list assigned inside the try. If the query
        // throws, the error is logged, value stays null and the list is shown empty.
        final ObjectWrapper<List<ControleManutencaoAlerta>> items = new ObjectWrapper<>();
        try {
            items.value = controleManutencaoAlertaRepository.findAllByRealizado(false);
        } catch (Exception ex) {
            AppLogger.error(getClass(), ex);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first makes every reload replace the rows instead of appending to them.
                adapter.clear();
                if (items.value != null)
                    for (ControleManutencaoAlerta item : items.value)
                        adapter.add(item);
                adapter.notifyDataSetChanged();
                listView.refreshDrawableState();
                // Forces the visible rows to be rebuilt, on top of notifyDataSetChanged.
                listView.invalidateViews();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity.RESULT_OK is -1 and a cancel is 0, so only a result of exactly 1 reloads.
        if (resultCode == CREATED) {
            doFilter();
        }
    }

    /**
     * The success callback reloads the list. On a timeout the user is asked, and a yes calls this
     * method again with a new loader; a no ends the attempts.
     */
    private void sincronizar() {
        new ControleManutencaoAlertaLoader(this).runOnSuccess(new Runnable() {
            @Override
            public void run() {
                doFilter();
            }
        }).setTimeoutListener(new ConnectionTimeoutListener() {
            @Override
            public void on() {
                Dialog.showQuestion(context, "O servidor demorou para responder. Tentar novamente?", new OnRespostEvent() {
                    @Override
                    public void responded(DialogResult dialogResult) {
                        if (dialogResult == DialogResult.YES) {
                            sincronizar();
                        }
                    }
                });
            }
        }).execute();
    }

}
