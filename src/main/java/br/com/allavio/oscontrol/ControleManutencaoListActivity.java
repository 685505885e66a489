/*
 * Lists every local ControleManutencao record with its date, equipment, maintenance and type, the
 * user's short name and a sync icon. A tap or long tap offers "Editar", which opens
 * ControleManutencaoActivity with the record id, and onNew opens that screen empty. The first load
 * runs on a worker thread started in onPostCreate. doFilter reads on its caller's thread and
 * refills the adapter on the UI thread. It runs again for a result code of CREATED from either
 * request and after a successful sync from the menu; a timeout asks whether to retry.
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
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.oscontrol.loaders.ControleManutencaoLoader;
import br.com.allavio.oscontrol.model.ControleManutencao;
import br.com.allavio.oscontrol.repositories.ControleManutencaoRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.LinkedList;
import java.util.List;

/**
 * The activity is its own long-click listener, and the plain click listener forwards to the same
 * method.
 */
@ContentView(R.layout.activity_controle_manutencao_list)
public class ControleManutencaoListActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Request code of a new record, and also the result code ControleManutencaoActivity returns
     * after saving, which is what triggers the reload.
     */
    static final int CREATED = 1;
    /**
     * Request code for editing. onActivityResult does not check request codes, so edits and new
     * records both reload when the result is 1.
     */
    static final int EDIT = 2;

    @Inject
    private Context context;
    @Inject
    private StyleService styleService;
    @InjectView(R.id.list)
    private ListView listView;

    private ControleManutencaoRepository controleManutencaoRepository;
    private AllaVioListAdapter<ControleManutencao> adapter;
    private ProgressBarManager progressBar;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IocBuilder().Build(this);
        // Lifts StrictMode's thread checks, so repository reads made on the main thread, as from
        // onActivityResult, are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setTitle("Manutenção de Equipamentos");

        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap opens the same options dialog as a long tap; the boolean the handler
                // returns is ignored here.
                onItemLongClick(parent, view, position, id);
            }
        });
        // The progress dialog is bound to the list and the "aguarde" string; onPostCreate opens it
        // and its worker closes it.
        progressBar = new ProgressBarManager(context, listView, R.string.aguarde);
        controleManutencaoRepository = VelosterRepository.getDynamicFinder(ControleManutencaoRepository.class, ControleManutencao.class);

        int[] colors = {Color.TRANSPARENT, Color.rgb(100, 149, 237), Color.TRANSPARENT};
        listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
        listView.setDividerHeight(1);
        // createAdapter assigns the adapter field, which doFilter and onItemLongClick both use, so
        // it must run before onPostCreate.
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
        // Home acts as back, and the sync item pulls records from the server. Every item, known or
        // not, returns true.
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

    /**
     * Opens the form with no extras, so no record id is passed. A save that returns 1 then reloads
     * the list.
     */
    public void onNew(View view) {
        Intent intent = new Intent(context, ControleManutencaoActivity.class);
        startActivityForResult(intent, CREATED);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The worker closes the dialog once doFilter has queued the refill, which can be before
        // the rows are drawn.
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
        // Starts empty; doFilter fills it after the first read.
        adapter = new AllaVioListAdapter<ControleManutencao>(this, new LinkedList<ControleManutencao>(), R.layout.view_column_controle_manutencao, ViewHolderGeneric.class);
        adapter.setViewHolderControl(new ViewHolderControl<ControleManutencao>() {
            @Override
            public void populate(ControleManutencao item, ViewHolder viewHolder) {
                ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;
                // Four text lines and a status icon per row: formatted date, equipment
                // description, maintenance and type, and the user's short name.
                holder.textViewOne.setText(DateUtil.timestampToStr(item.getDataHora()));
                holder.textViewTwo.setText(item.getEquipamentoManutencao().getEquipamento().getDescricao());
                holder.textViewTree.setText(item.getEquipamentoManutencao() + " - " + item.getTipoManutencao());
                holder.textViewFour.setText(item.getUser().getShortName());
                // A record still in SyncStatus.NONE shows ic_unread, and every other status shows
                // ic_read.
                if (item.getSyncStatus() == SyncStatus.NONE) {
                    holder.imageView.setBackgroundResource(R.drawable.ic_unread);
                } else {
                    holder.imageView.setBackgroundResource(R.drawable.ic_read);
                }
            }

            @Override
            public void load(View view, ViewHolder viewHolder) {
                // Binds the row's views once. The icon is the view with id txtCMStatus, used as an
                // ImageView, and it gets no typeface.
                ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;
                holder.textViewOne = view.findViewById(R.id.txtCMData);
                holder.textViewTwo = view.findViewById(R.id.txtCMEquipamento);
                holder.textViewTree = view.findViewById(R.id.txtCMManutencao);
                holder.textViewFour = view.findViewById(R.id.txtCMUser);
                holder.imageView = view.findViewById(R.id.txtCMStatus);

                styleService.setTypeFace(holder.textViewOne, false);
                styleService.setTypeFace(holder.textViewTwo, false);
                styleService.setTypeFace(holder.textViewTree, false);
                styleService.setTypeFace(holder.textViewFour, false);
            }
        });
        return adapter;
    }

    private void doFilter() {
        // If list() throws, the error is logged, value stays null and the list is shown empty.
        final ObjectWrapper<List<ControleManutencao>> items = new ObjectWrapper<>();
        try {
            // Unlike the alert list, this reads every record with no filter.
            items.value = controleManutencaoRepository.list();
        } catch (Exception ex) {
            AppLogger.error(getClass(), ex);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first makes a reload replace the rows rather than add to them.
                adapter.clear();
                if (items.value != null)
                    for (ControleManutencao item : items.value)
                        adapter.add(item);
                adapter.notifyDataSetChanged();
                listView.refreshDrawableState();
                listView.invalidateViews();
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection is set before getSelectedItem is read, so the record is the tapped row's.
        adapter.setSelectdView(view);
        // Captured when the dialog opens, so the option handler acts on this record even if the
        // selection changes meanwhile.
        final ControleManutencao controleManutencao = adapter.getSelectedItem();

        // Index 0 is "Editar". Choosing "Nenhum" (index 1) or dismissing the dialog does nothing.
        final String[] options = new String[]{"Editar", "Nenhum"};
        Dialog.showOptions(context, options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(context, ControleManutencaoActivity.class);
                    Bundle bndl = new Bundle();
                    // The record id is sent under "ID", and the request code EDIT is used.
                    bndl.putLong("ID", controleManutencao.getId());
                    intent.putExtras(bndl);
                    startActivityForResult(intent, EDIT);
                }
            }
        }).show();
        // Returning true consumes the long press, so Android does not also deliver a plain click
        // for it.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ControleManutencaoActivity returns 1 after a save, whether or not its sync succeeded.
        if (resultCode == CREATED) {
            doFilter();
        }
    }

    /**
     * A success reloads the list. A timeout asks the user, and a yes starts a new loader through
     * this method; a no stops.
     */
    private void sincronizar() {
        new ControleManutencaoLoader(this).runOnSuccess(new Runnable() {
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
