/*
 * Base screen that lists the entities of type T belonging to one work diary (ObraDiario) and opens
 * an editor for them. Subclasses supply the list view, the adapter, the add button and the edit
 * Intent. The diary comes from intent extras through loadBundle, and each query filters on it.
 * Query results refill the shared items list in place, and the adapter on screen is then told to
 * redraw. Tapping or long-pressing a row, or pressing the add button, starts the editor for a
 * result, and a RESULT_OK return reloads the list.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.listview.AllaVioListAdapter;
import br.com.allavio.api.droidutil.tools.Display;
import br.com.allavio.api.droidutil.tools.ProgressBarManager;
import br.com.allavio.oscontrol.model.EntityImpl;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.sql.type.Criteria;
import br.com.allavio.veloster.sql.type.Eq;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractObraComponenteListActivity<T extends EntityImpl<T>> extends AppCompatActivity implements AdapterView.OnItemLongClickListener {
    static Boolean DATA_UPDATING = false;
    protected AllaVioListAdapter<T> adapter;
    protected DateFormat lastUpdateShowFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    @Inject
    private Context context;
    /**
     * When false, initImmediate installs no row listeners, so it must be set before initImmediate
     * runs.
     */
    protected Boolean defaultItemClickAction = true;
    protected ObraDiario obraDiario;
    protected ObraDiarioDia obraDiarioDia;
    protected ObraDiarioDiaRepository obraDiarioDiaRepository;
    /**
     * Shared backing list: loadData clears and refills this same instance rather than replacing
     * it, so an adapter built over it sees new rows after notifyDataSetChanged.
     */
    protected List<T> items = new LinkedList<T>();

    protected ObraDiarioRepository obraDiarioRepository = VelosterRepository.getDynamicFinder(ObraDiarioRepository.class, ObraDiario.class);
    protected ProgressBarManager progressBar;
    protected ObraRepository obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
    protected String entityBundleKey;
    protected Toolbar toolbar;
    /**
     * When null, loadData does nothing.
     */
    private Class<T> clazz;


    public AbstractObraComponenteListActivity(String keyname, Class<T> clazz) {
        this.entityBundleKey = keyname;
        this.clazz = clazz;
    }

    private void loadData() {
        if (clazz != null) {
            Criteria<T> criteria = new Criteria<T>(clazz);
            // reminders belong directly to the diary, other components through the diary day
            if (clazz == ObraDiarioLembrete.class) {
                criteria.add("obraDiario", new Eq(obraDiario));
            } else {
                criteria.add("obraDiarioDia.obraDiario", new Eq(obraDiario));
            }
            // Runs after the diary filter is added, so subclasses can only add conditions on top
            // of it.
            onCriteria(criteria);
            items.clear();
            items.addAll(criteria.list());

            // The cast requires the list's current adapter to be an ArrayAdapter; any other
            // ListAdapter throws ClassCastException here.
            if (getListView() != null) {
                ((ArrayAdapter<?>) getListView().getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Hook for subclasses; the default adds no conditions.
     */
    protected void onCriteria(Criteria<T> criteria) {
    }

    /**
     * If the extras lack OBRA_DIARIO_KEY, obraDiario keeps its previous value, null by default,
     * and the click handlers below dereference it.
     */
    protected void loadBundle() {
        if (getIntent().getExtras() != null) {
            // The lookup is wrapped in a Command because Command.run is declared to throw
            // Exception.
            Delegate.execute(this, new Command() {
                @Override
                public void run() throws Exception {
                    if (getIntent().getExtras().containsKey("OBRA_DIARIO_KEY")) {
                        Long key = getIntent().getExtras().getLong("OBRA_DIARIO_KEY");
                        obraDiario = obraDiarioRepository.load(key);
                    }
                }
            });
        }
    }

    protected void initImmediate() {
        // Fills this activity's @Inject fields, such as context, before anything below uses them.
        new IocBuilder().Build(this);
        // Permitting everything lets repository queries run on the main thread, as loadData does
        // from onStart, without thread-policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (getListView() != null && defaultItemClickAction) {
            getListView().setOnItemLongClickListener(this);
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A single tap is routed to the long-click handler, so both gestures open the
                    // editor.
                    onItemLongClick(parent, view, position, id);
                }
            });
        }

        progressBar = new ProgressBarManager(getContext(), getListView(), R.string.aguarde);
        obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class, ObraDiarioDia.class);

    }

    public void initLater() {
        // Requires a layout that is already set and that contains R.id.toolbar, since
        // onTollbarConfig looks it up and then uses the action bar.
        initComponents();
        onTollbarConfig();
        onFloadButtons();
    }

    void onTollbarConfig() {
        setSupportActionBar(toolbar = (Toolbar) findViewById(R.id.toolbar));
        ActivitySupport.onStatusBarColor(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Every menu item is reported as handled, not just Home.
        return true;
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Runs on every start, so the list is requeried each time the screen becomes visible
        // again, such as after returning from the editor.
        initListView();
    }

    protected void initListView() {
        if (getListView() != null) {

            // Data is loaded before the new adapter is attached, so the adapter from createAdapter
            // is built after items is already filled.
            loadData();
            getListView().setAdapter(createAdapter());
        }
    }

    @SuppressWarnings("deprecation")
    private void initComponents() {
        Display.getWidth(getContext());
        Display.getHeight(getContext());
        Display.getScreenOrientation(getContext());
        // Divider gradient: transparent at both ends with a blue centre, drawn 1 pixel high so
        // rows are separated by a line that fades out toward the edges.
        int[] colors = new int[3];
        colors[0] = Color.TRANSPARENT;
        colors[1] = Color.rgb(100, 149, 237);
        colors[2] = Color.TRANSPARENT;
        if (getListView() != null) {


            getListView().setDivider(new GradientDrawable(
                    GradientDrawable.Orientation.RIGHT_LEFT, colors));
            getListView().setDividerHeight(1);
            getListView().setAdapter(createAdapter());
        }
    }

    protected abstract ListAdapter createAdapter();

    void onFloadButtons() {

        // Builds a bundle with no entity key, only the diary and work ids, and uses request code
        // 5001. Both ids need obraDiario to be loaded first.
        getBtnNewOptions().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putLong("OBRA_DIARIO_KEY", obraDiario.getId());
                bundle.putLong("OBRA_KEY", obraDiario.getObra().getId());
                startActivityForResult(getEditIntent(bundle), 5001);
            }
        });

    }

    protected abstract FloatingActionButton getBtnNewOptions();

    protected abstract ListView getListView();


    protected abstract StyleService getStyleService();

    protected abstract Context getContext();

    @SuppressWarnings("rawtypes")
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads from the adapter field, which this class never assigns, so a subclass must set it
        // to the adapter bound to the list before a row is clicked.
        EntityImpl item = adapter.getItem(position);
        Bundle bundle = new Bundle();
        // The row's id goes under the subclass's own key, alongside the diary and work ids, and
        // the editor starts with request code 501.
        bundle.putLong(entityBundleKey, item.getId());
        bundle.putLong("OBRA_DIARIO_KEY", obraDiario.getId());
        bundle.putLong("OBRA_KEY", obraDiario.getObra().getId());
        startActivityForResult(getEditIntent(bundle), 501);
        return true;
    }

    protected abstract Intent getEditIntent(Bundle bundle);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code with RESULT_OK triggers a requery; a cancelled editor leaves the list
        // unchanged.
        if (resultCode == RESULT_OK) {
            loadData();
        }
    }


}
