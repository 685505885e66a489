/*
 * Lists the work days recorded for one obra. It reads the obra id from the OBRA_KEY extra and
 * queries that obra's days through a repository on the main thread. onCreate resolves the
 * repositories, fills the annotated fields and loads the obra. It then fills the shared items list
 * and only after that attaches an adapter that renders from that same list. onNew opens
 * ObraDiarioDiaActivity for the same obra, and a RESULT_OK coming back makes onActivityResult
 * refill the list in place and notify the adapter.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.listview.AllaVioListAdapter;
import br.com.allavio.api.droidutil.listview.ViewHolder;
import br.com.allavio.api.droidutil.listview.ViewHolderControl;
import br.com.allavio.api.droidutil.listview.ViewHolderGeneric;
import br.com.allavio.api.droidutil.tools.Display;
import br.com.allavio.api.droidutil.tools.ProgressBarManager;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@ContentView(R.layout.activity_obra_diario_dia_list)
public class ObraDiarioDiaListActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener{

	@Inject
    private Context context;
	@Inject
	private AuthService authService;
	@InjectView(R.id.list)
	private ListView listView;
	private Toolbar toolbar;

    
    private ConfigurationRepository configurationRepository;
	private ObraRepository obraRepository;

	private AllaVioListAdapter<ObraDiarioDia> adapter;
	/**
	 * Backing list shared with the adapter; loadData clears and refills this same instance, so it
	 * must not be reassigned or the adapter would keep showing the old list.
	 */
	private List<ObraDiarioDia> items = new LinkedList<ObraDiarioDia>();
	private ProgressBarManager progressBar;
	private DateFormat lastUpdateShowFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private Obra obra;
	private ObraDiarioDiaRepository obraDiarioDiaRepository;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Each repository is built by the Veloster finder from its interface and entity class;
        // obraRepository is needed for the OBRA_KEY lookup below and obraDiarioDiaRepository for
        // loadData.
        configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
        obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
        obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class, ObraDiarioDia.class);
		
		// Fills the @Inject and @InjectView fields (context, authService, listView); listView is
		// used right after, so this has to run before any of the view setup below.
		new IocBuilder().Build(this);

		// Allowing every operation on the main thread lets the repository queries here and in
		// loadData run synchronously on the UI thread without StrictMode objecting.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// obra stays null when the extra is missing, and both loadData and onNew dereference it,
		// so this screen has to be started with OBRA_KEY.
		if (getIntent().getExtras() != null){
            if (getIntent().getExtras().containsKey("OBRA_KEY")){
				Long obraKey = getIntent().getExtras().getLong("OBRA_KEY");
				obra = obraRepository.load(obraKey);
            }
        }
		
		setTitle("Dias da obra");
		listView.setOnItemLongClickListener(this);
		// A plain tap is passed to the long-press handler, so both gestures share one code path.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                onItemLongClick(parent, view, position, id);
            }
        });
		
		progressBar = new ProgressBarManager(context, listView, R.string.aguarde);
		
		// The divider fades from clear at the edges to blue in the middle.
		final int[] colors = {Color.TRANSPARENT, Color.rgb(100, 149, 237), Color.TRANSPARENT};
		listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
		// The height is in pixels, so the gradient shows as a one-pixel line between rows.
		listView.setDividerHeight(1);
		
		initComponents();
		onTollbarConfig();
		// loadData runs before any adapter exists, so its notify step is skipped here; the adapter
		// created on the next line reads the already filled items list.
		loadData();
		
		listView.setAdapter(createAdapter());
	}

	/**
	 * setSupportActionBar must come before the getSupportActionBar calls so that the up/home
	 * button is enabled on this toolbar.
	 */
	void onTollbarConfig() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActivitySupport.onStatusBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	private void initComponents() {
		Display.getWidth(context);
		Display.getHeight(context);
		Display.getScreenOrientation(context);
	}
	
	/**
	 * Every menu item is reported as handled, but only the home/up item does anything, acting like
	 * the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			this.onBackPressed();
		}
		return true;
	}

    /**
     * Takes the clicked View so it can serve as a click handler; it passes the current obra's id
     * as OBRA_KEY with request code 501, though onActivityResult reacts to any request code that
     * returns RESULT_OK.
     */
    public void onNew(View v){
    	final Intent intent = new Intent(context, ObraDiarioDiaActivity.class);

		Bundle params = new Bundle();
		params.putLong("OBRA_KEY", obra.getId());

		intent.putExtras(params);

    	startActivityForResult(intent, 501);
    }
	
	/**
	 * Consumes the event by returning true and starts nothing else.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return true;
	}

	/**
	 * Builds the adapter over the shared items list with one ViewHolderGeneric per row: load binds
	 * the two TextViews once per holder, and populate writes an entity into them.
	 */
	protected ListAdapter createAdapter() {
		adapter = new AllaVioListAdapter<ObraDiarioDia>(
				this, items, 
				R.layout.view_column_obra_diario_dia, 
				ViewHolderGeneric.class);
		
		adapter.setViewHolderControl(new ViewHolderControl<ObraDiarioDia>() {

			@Override
			public void populate(final ObraDiarioDia entity, final ViewHolder holder) {
				ViewHolderGeneric viewHolder = (ViewHolderGeneric)holder;
				// Only the date part is shown, in day/month/year order.
				SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
				viewHolder.textViewOne.setText(fmt.format(entity.getData()));
				viewHolder.textViewTwo.setText("Status: " + entity.getStatus().toString());
				// The status colour is chosen by value: NORMAL uses label_primary, PARCIAL
				// label_waning and NAO_TRABALHADO label_danger; any other status leaves the text
				// colour unchanged.
				switch (entity.getStatus()) {
					case NORMAL:
						viewHolder.textViewTwo.setTextColor(ContextCompat.getColor(context, R.color.label_primary));
						break;
					case PARCIAL:
						viewHolder.textViewTwo.setTextColor(ContextCompat.getColor(context, R.color.label_waning));
						break;
					case NAO_TRABALHADO:
						viewHolder.textViewTwo.setTextColor(ContextCompat.getColor(context, R.color.label_danger));
						break;
				}
			}

			@Override
			public void load(final View view, final ViewHolder holder) {
				ViewHolderGeneric viewHolder = (ViewHolderGeneric)holder;
				
				viewHolder.textViewOne = (TextView)view.findViewById(R.id.txtObraDiarioDia);
				viewHolder.textViewTwo = (TextView)view.findViewById(R.id.txtObraDiarioDiaStatus);
				
			}
		});
		return adapter;
	}

    /**
     * Refills items in place from the obra diary's days. The query returns them newest first and
     * the reverse makes them oldest first, so days 12, 11, 10 become 10, 11, 12.
     */
    void loadData(){
        items.clear();
        items.addAll(obraDiarioDiaRepository.findAllByObraDiarioOrderByDataDesc(this.obra.getObraDiario()));
		Collections.reverse(items);
        // The adapter is null only on the first call from onCreate; afterwards the same items list
        // is already bound, so a notify is enough to redraw.
        if(this.listView.getAdapter()!=null){
            ((AllaVioListAdapter<ObraDiarioDia>)this.listView.getAdapter()).notifyDataSetChanged();
        }
    }
	
	/**
	 * Any request code coming back with RESULT_OK reloads the list; any other result leaves it as
	 * it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			loadData();
		}
	}

}
