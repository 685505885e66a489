/*
 * Shows one work record (obra), loaded by the id in the launching intent, as a management screen:
 * its descriptive fields, a count of pending reminders that are due, and colour-coded status
 * labels. Every management option is reached either from a floating-button dialog (opens a
 * single-entry screen) or from the navigation drawer (opens a list screen). Both routes go through
 * launchActivity, which passes the obra and obra-diário ids on to the next activity. The day
 * components are loaded through ObraDiarioDiaComponentesLoader on the first onStart in the process
 * and again from the sync menu item. onFinalizar checks the most recent day's photos and products,
 * asks for a cleaning status, saves the obra and runs that loader before closing the screen.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import br.com.allavio.api.droidutil.tools.Display;
import br.com.allavio.oscontrol.loaders.ObraDiarioDiaComponentesLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFoto;
import br.com.allavio.oscontrol.model.ObraDiarioDiaProduto;
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
import br.com.allavio.oscontrol.model.enums.ObraDiarioLembreteStatus;
import br.com.allavio.oscontrol.model.enums.ObraFotoTipo;
import br.com.allavio.oscontrol.model.enums.ObraStatusLimpeza;
import br.com.allavio.oscontrol.model.enums.ObraStatusProcessamento;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaFotoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaProdutoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioLembreteRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.oscontrol.util.ObraGerenciarOption;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

@ContentView(R.layout.activity_obra)
public class ObraActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Repositories are obtained in onCreate, before injection, and are reused by processStatus,
	 * launchActivity and the finalize flow.
	 */
	private ObraRepository obraRepository;
	private ConfigurationRepository configurationRepository;
	private ObraDiarioLembreteRepository obraDiarioLembreteRepository;
	/**
	 * Loaded once in onCreate from OBRA_KEY; every later method reads it without a null check, so
	 * this activity must be started with that extra.
	 */
	private Obra obra;

	@InjectView(R.id.drawer_layout_obra)
	private DrawerLayout mDrawerLayout;
	/**
	 * Built in onDrawerConfigure, synced in onPostCreate and consulted first in
	 * onOptionsItemSelected, so onCreate must create it before either of those callbacks runs.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	@InjectView(R.id.drawerNavObrasList)
	private ListView drawerNavObrasList;

	@Inject
	private Context context;
	@Inject
	private StyleService styleService;

	@InjectView(R.id.obraDescricao)
	private TextView tvObraDescricao;
	@InjectView(R.id.obraResponsavel)
	private TextView tvObraResponsavel;
	@InjectView(R.id.obraEquipe)
	private TextView tvObraEquipe;
	@InjectView(R.id.obraRua)
	private TextView tvObraRua;
	@InjectView(R.id.obraBairro)
	private TextView tvObraBairro;
	@InjectView(R.id.obraNumero)
	private TextView obraNumero;
	@InjectView(R.id.obraDataInicio)
	private TextView tvObraDataInicio;
	@InjectView(R.id.obraDataFimPrevisao)
	private TextView tvObraDataFimPrevisao;
	@InjectView(R.id.obraStatus)
	private TextView tvObraStatus;
	@InjectView(R.id.layoutObraResponsavel)
	private LinearLayout layoutObraResponsavel;
	@InjectView(R.id.layoutObraEquipe)
	private LinearLayout layoutObraEquipe;
	@InjectView(R.id.obraDetalhesRepavimentacao)
	private LinearLayout obraDetalhesRepavimentacao;
	@InjectView(R.id.obraDetalhesNormal)
	private LinearLayout obraDetalhesNormal;
	@InjectView(R.id.txtObraLembretesCount)
	private TextView txtObraLembretesCount;
	@InjectView(R.id.txtObraPrioridade2)
	private TextView txtObraPrioridade;
	@InjectView(R.id.txtObraStatusProcessamento2)
	private TextView txtObraStatusProcessamento;
	@InjectView(R.id.txtObraStatusLimpeza2)
	private TextView txtObraStatusLimpeza;
	@InjectView(R.id.btnObraFinalizar)
	private Button btnObraFinalizar;

	/**
	 * Assigned only when createAdapter runs; onCreate never sets it.
	 */
	private AllaVioListAdapter<ObraGerenciarOptionWrapper> adapter;

	@InjectView(R.id.toggleObraDetalhes)
	private LinearLayout toggleObraDetalhes;
	@InjectView(R.id.textToggleObraDetalhes)
	private TextView textToggleObraDetalhes;
	@InjectView(R.id.btnNewOptions)
	private FloatingActionButton btnNewOptions;

	/**
	 * Static, so it is shared by every instance of this activity for the life of the process:
	 * after the first onStart sets it, later instances skip the automatic sync and only the menu
	 * item or the finalize flow runs the loader.
	 */
	static Boolean DATA_UPDATING = false;
	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The repositories are created first, then injection, then obra is loaded; setup calls
		// that read obra or injected views follow in that order.
		super.onCreate(savedInstanceState);

		configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class,
				Configuration.class);
		obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
		obraDiarioLembreteRepository = VelosterRepository.getDynamicFinder(ObraDiarioLembreteRepository.class,
				ObraDiarioLembrete.class);

		new IocBuilder().Build(this);

		// permitAll lifts every StrictMode thread-policy check on the calling thread, so
		// repository reads like the ones below can run on the main thread without triggering
		// StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Only an extra that is present counts; getLong would give 0 for a missing key, so the
		// containsKey check avoids loading id 0.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OBRA_KEY")) {
			Long id = this.getIntent().getExtras().getLong("OBRA_KEY");
			obra = obraRepository.load(id);
		}

		// Only REPAVIMENTACAO gets the "repavimentação" title; every other ObraTipo shows "obra".
		setTitle("Gerenciamento de ".concat(obra.getObraTipo() == ObraTipo.REPAVIMENTACAO ? "repavimentação " : "obra"));

		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		// onFloadButtons and onDrawerConfigure both build their option lists from obra's type, so
		// they must run after obra is loaded.
		onFloadButtons();
		initComponents();
		onTollbarConfig();

		onDrawerConfigure();

		tvObraDescricao.setText(obra.getDescricao());

		// Responsible person takes priority; the team is only written when there is no responsible
		// person, and the type check below hides whichever block does not apply.
		if (obra.getResponsavel() != null) {
			tvObraResponsavel.setText(obra.getResponsavel().toString());
		} else if (obra.getEquipe() != null) {
			tvObraEquipe.setText(obra.getEquipe().getDescricao());
		}

		// Street and district are converted with toString and number is set directly; unlike the
		// dates, none of these are checked for null.
		tvObraRua.setText(obra.getRua().toString());
		tvObraBairro.setText(obra.getBairro().toString());
		obraNumero.setText(obra.getNumero());

		if (obra.getDataInicio() != null) {
			tvObraDataInicio.setText(format.format(obra.getDataInicio()));
		}

		if (obra.getDataFimPrevisao() != null) {
			tvObraDataFimPrevisao.setText(format.format(obra.getDataFimPrevisao()));
		}
		// REPAVIMENTACAO shows the team and repaving details plus the finalize button; other types
		// show the responsible person and normal details with no finalize button.
		if (obra.getObraTipo() == ObraTipo.REPAVIMENTACAO) {
			layoutObraResponsavel.setVisibility(View.GONE);
			obraDetalhesNormal.setVisibility(View.GONE);
		} else {
			layoutObraEquipe.setVisibility(View.GONE);
			obraDetalhesRepavimentacao.setVisibility(View.GONE);
			btnObraFinalizar.setVisibility(View.GONE);
		}

		List<ObraDiarioLembrete> lembretes = obraDiarioLembreteRepository.findAllByObraDiarioAndStatus(
				obra.getObraDiario(), ObraDiarioLembreteStatus.PENDENTE);
		// carregar lembretes e converter datas para apenas dd/MM/yyyy
		// e o lembrete não ser futuro, ou seja datalembrar <= data atual
		// isso faz com que os lembretes lembrem apenas atrasados e do dia
		Calendar hoje = Calendar.getInstance();
		// Setting HOUR_OF_DAY and clearing the smaller fields truncates both calendars to
		// midnight, so the comparison below is by date only.
		hoje.set(Calendar.HOUR_OF_DAY, 0);
		hoje.clear(Calendar.MINUTE);
		hoje.clear(Calendar.SECOND);
		hoje.clear(Calendar.MILLISECOND);

		int lembreteCount = 0;
		// Example: today 10/05 and reminders due 09/05 18:00, 10/05 15:30 and 11/05 08:00 truncate
		// to 09/05, 10/05 and 11/05; the first is before, the second equals hoje, the third is
		// after, so the count is 2.
		for (ObraDiarioLembrete lembrete : lembretes) {
			Calendar c = Calendar.getInstance();
			c.setTime(lembrete.getDataLembrar());

			c.set(Calendar.HOUR_OF_DAY, 0);
			c.clear(Calendar.MINUTE);
			c.clear(Calendar.SECOND);
			c.clear(Calendar.MILLISECOND);

			// equals also compares calendar settings such as time zone, which match here because
			// both calendars come from Calendar.getInstance().
			if (c.before(hoje) || c.equals(hoje)) {
				lembreteCount++;
			}
		}

		txtObraLembretesCount.setText("Lembretes: " + lembreteCount);

		// Also called on its own, so it only reads obra and does not depend on the loop above.
		processStatus();

	}

	/**
	 * Text comes from the status descriptions; background colours follow the switches, and an enum
	 * value without a case keeps the layout's background.
	 */
	void processStatus() {
		tvObraStatus.setText(obra.getObraDiario().getStatus().getDescription());

		switch (obra.getObraDiario().getStatus()) {
			case OBRA_NÃO_INICIADA:
				tvObraStatus.setBackgroundResource(R.color.label_default);
				break;
			case OBRA_INICIADA:
				tvObraStatus.setBackgroundResource(R.color.label_primary);
				break;
			case OBRA_FINALIZADA:
				tvObraStatus.setBackgroundResource(R.color.label_succcess);
				break;
			case OBRA_PARADA:
				tvObraStatus.setBackgroundResource(R.color.label_waning);
				break;
			case OBRA_CANCELADA:
				tvObraStatus.setBackgroundResource(R.color.label_danger);
				break;
		}

		// Priority, cleaning and processing labels are only filled for repaving works; for other
		// types their container is hidden in onCreate.
		if (obra.getObraTipo() == ObraTipo.REPAVIMENTACAO) {

			txtObraPrioridade.setText(obra.getPrioridade().getDescription());
			txtObraStatusLimpeza.setText(obra.getStatusLimpeza().getDescription());
			txtObraStatusProcessamento.setText(obra.getStatusProcessamento().getDescription());

			switch (obra.getStatusProcessamento()) {

				case NENHUM:
					txtObraStatusProcessamento.setBackgroundResource(R.color.label_default);
					break;
				case LIBERADO:
					txtObraStatusProcessamento.setBackgroundResource(R.color.label_purple);
					break;
				case RECEBIDO:
					txtObraStatusProcessamento.setBackgroundResource(R.color.label_salem);
					break;
				case FINALIZADO:
					txtObraStatusProcessamento.setBackgroundResource(R.color.label_primary);
					break;
				case AGUARDANDO_LIMPEZA:
					txtObraStatusProcessamento.setBackgroundResource(R.color.label_succcess);
					break;

			}
			// Only NORMAL and URGENTE get a colour; other priority values keep the default
			// background.
			switch (obra.getPrioridade()) {
				case NORMAL:
					txtObraPrioridade.setBackgroundResource(R.color.label_default);
					break;
				case URGENTE:
					txtObraPrioridade.setBackgroundResource(R.color.label_danger);
					break;
			}
			switch (obra.getStatusLimpeza()) {
				case NENHUM:
					txtObraStatusLimpeza.setBackgroundResource(R.color.label_default);
					break;
				case PENDENTE:
					txtObraStatusLimpeza.setBackgroundResource(R.color.label_waning);
					break;
				case RECEBIDA:
					txtObraStatusLimpeza.setBackgroundResource(R.color.label_salem);
					break;
				case FINALIZADA:
					txtObraStatusLimpeza.setBackgroundResource(R.color.label_succcess);
					break;
			}
		}

	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Run after the activity state is restored so the drawer indicator matches whether the
		// drawer is open or closed.
		mDrawerToggle.syncState();
	}

	void onFloadButtons() {
		// The labels are captured once at setup; on click, "which" indexes getOptionsEnabled for
		// the same type, so the two lists must keep the same order.
		final String[] dialogOptions = ObraGerenciarOptionWrapper.getOptionsEnabledAsStringArray(obra.getObraTipo());
		btnNewOptions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showOptions(context, dialogOptions, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ObraGerenciarOption opt = ObraGerenciarOptionWrapper
								.getOptionsEnabled(obra.getObraTipo()).get(which)
								.getEnumValue();
						AppLogger.info(getClass(), "## opt = " + opt);
						// false opens the single-entry screen for the chosen option, unlike the
						// drawer, which opens list screens.
						launchActivity(opt, false);
					}
				}).show();
			}
		});
	}

	void onTollbarConfig() {
		// The toolbar must become the support action bar before getSupportActionBar is called,
		// otherwise that call has no bar to return.
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActivitySupport.onStatusBarColor(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

	}

	void onDrawerConfigure() {
		List<String> items = new LinkedList<String>();

		// Position 0 is always "Voltar", so every option from getOptionsEnabled sits one position
		// lower in the drawer.
		items.add("Voltar");
		items.addAll(Arrays
				.asList(ObraGerenciarOptionWrapper.getOptionsEnabledAsStringArray(obra.getObraTipo())));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
		drawerNavObrasList.setAdapter(adapter);

		drawerNavObrasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: drawer position 3 maps to option index 2; position 0 goes back instead
				// of launching.
				if (position == 0) {
					onBackPressed();
				} else {
					ObraGerenciarOption opt = ObraGerenciarOptionWrapper
							.getOptionsEnabled(obra.getObraTipo())
							.get(position - 1)
							.getEnumValue();
					// The drawer is closed after startActivity so it is not left open when the
					// user returns to this screen.
					launchActivity(opt, true);
					mDrawerLayout.closeDrawers();
				}

			}
		});

		/*
		 * Initializing toggle button
		 */
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
			/**
			 * Called when a drawer has settled in a completely closed state.
			 */
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// invalidateOptionsMenu makes the menu rebuild whenever the drawer settles open or
				// closed, and the keyboard is hidden so it does not cover the drawer.
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				ActivitySupport.closeKeyboard(ObraActivity.this);
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				ActivitySupport.closeKeyboard(ObraActivity.this);
			}
		};
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		// The toggle is registered as the drawer's listener so its open/close callbacks above fire
		// and the indicator animates.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The inflated menu supplies R.id.menu_sincronizar, handled in onOptionsItemSelected.
		menuInflater.inflate(R.menu.menu_sincronizar, menu);
		return true;
	}

	private void initComponents() {
		Display.getWidth(context);
		Display.getHeight(context);
		Display.getScreenOrientation(context);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes getOptionsEnabled directly, with no offset, unlike the drawer, which
		// reserves position 0.
		ObraGerenciarOption opt = ObraGerenciarOptionWrapper
				.getOptionsEnabled(obra.getObraTipo()).get(position)
				.getEnumValue();
		AppLogger.info(getClass(), "## opt = " + opt);
		// true is passed, so long-press opens list screens; the return value is always true, which
		// marks the long press as handled.
		return launchActivity(opt, true);
	}

	/**
	 * showList picks between a list activity (true) and a single-entry activity (false) for each
	 * option; MATERIAL and SERVICO share the product activities and differ only in
	 * PRODUTO_TIPO_DESTINO.
	 */
	private boolean launchActivity(ObraGerenciarOption opt, Boolean showList) {

		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		if (opt == ObraGerenciarOption.DIA) {
			intent = new Intent(context, (showList == true) ? ObraDiarioDiaListActivity.class
					: ObraDiarioDiaActivity.class);
		} else if (opt == ObraGerenciarOption.PREVISA_DE_MATERIAL) {

		} else if (opt == ObraGerenciarOption.TURNO) {

		} else if (opt == ObraGerenciarOption.MATERIAL) {
			bundle.putString("PRODUTO_TIPO_DESTINO", ProdutoTipoDestino.MATERIAL_OBRA.name());
			intent = new Intent(context, (showList == true) ? ObraDiarioDiaProdutoListActivity.class
					: ObraDiarioDiaProdutoActivity.class);

		} else if (opt == ObraGerenciarOption.SERVICO) {
			bundle.putString("PRODUTO_TIPO_DESTINO", ProdutoTipoDestino.SERVICO_OBRA.name());
			intent = new Intent(context, (showList == true) ? ObraDiarioDiaProdutoListActivity.class
					: ObraDiarioDiaProdutoActivity.class);

		} else if (opt == ObraGerenciarOption.CARGA) {
			intent = new Intent(context, (showList == true) ? ObraDiarioDiaCargaListActivity.class
					: ObraDiarioDiaCargaActivity.class);

		} else if (opt == ObraGerenciarOption.EQUIPAMENTO) {
			intent = new Intent(context, (showList == true) ? ObraDiarioDiaEquipamentoListActivity.class
					: ObraDiarioDiaEquipamentoActivity.class);

		} else if (opt == ObraGerenciarOption.FOTO) {

			intent = new Intent(context, (showList == true) ? ObraDiarioDiaFotoListActivity.class
					: ObraDiarioDiaFotoActivity.class);

			// Only the single-entry photo screen receives ObraFotoTipo: FECHAMENTO for repaving
			// works, NORMAL for the rest.
			if (showList == false) {
				if (obra.getObraTipo() == ObraTipo.REPAVIMENTACAO) {
					bundle.putString("ObraFotoTipo", ObraFotoTipo.FECHAMENTO.name());
				} else {
					bundle.putString("ObraFotoTipo", ObraFotoTipo.NORMAL.name());
				}
			}
		} else if (opt == ObraGerenciarOption.OBSERVACAO) {

			intent = new Intent(context, (showList == true) ? ObraDiarioDiaObservacaoListActivity.class
					: ObraDiarioDiaObservacaoActivity.class);

		} else if (opt == ObraGerenciarOption.FUNCIONARIO) {
			intent = new Intent(context, (showList == true) ? ObraDiarioDiaFuncionarioListActivity.class
					: ObraDiarioDiaFuncionarioActivity.class);
		} else if (opt == ObraGerenciarOption.LEMBRETE) {
			intent = new Intent(context, (showList == true) ? ObraDiarioLembreteListActivity.class
					: ObraDiarioLembreteActivity.class);
		}
		// Both ids are added for every option after the branch, so every target screen gets
		// OBRA_DIARIO_KEY and OBRA_KEY.
		bundle.putLong("OBRA_DIARIO_KEY", obra.getObraDiario().getId());
		bundle.putLong("OBRA_KEY", obra.getId());
		intent.putExtras(bundle);
		startActivity(intent);
		return true;

	}

	@Override
	protected void onStart() {
		super.onStart();

		// The flag is set right after the loader is started, not when it finishes, so a failed
		// first sync is not retried automatically by later onStart calls.
		if (!DATA_UPDATING) {
			doSyncObraDiarioDiaComponentes(null);
			DATA_UPDATING = true;
		}
	}

	public void toggleObraDetalhes(View v) {
		// isShown is true only when the view and all its ancestors are visible; the label's
		// trailing + or - reflects the new state.
		if (toggleObraDetalhes.isShown()) {
			toggleObraDetalhes.setVisibility(View.GONE);
			textToggleObraDetalhes.setText("Ver detalhes da obra  +");
		} else {
			toggleObraDetalhes.setVisibility(View.VISIBLE);
			textToggleObraDetalhes.setText("Ver detalhes da obra  -");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Handle your other action bar items...
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home: // Voltar
				onBackPressed();
				break;
			case R.id.menu_sincronizar:
				// No callback is passed, so a manual sync only reloads data and shows nothing on
				// success.
				doSyncObraDiarioDiaComponentes(null);
				break;

		}
		return true;
	}

	/**
	 * The callback runs only through runOnSuccess; on a timeout the user is asked to retry, and
	 * the retry passes the same callback, so the finalize flow still gets its success dialog after
	 * a retried sync.
	 */
	private void doSyncObraDiarioDiaComponentes(final Runnable callback) {
		new ObraDiarioDiaComponentesLoader(this, obra).runOnSuccess(new Runnable() {

			@Override
			public void run() {
				if (callback != null) {
					callback.run();
				}

			}
		}).setTimeoutListener(new ConnectionTimeoutListener() {

			@Override
			public void on() {

				Dialog.showQuestion(context, "O servidor demorou para responder. Tentar novamente?",
						new OnRespostEvent() {

							@Override
							public void responded(DialogResult result) {
								if (result == DialogResult.YES) {
									doSyncObraDiarioDiaComponentes(callback);
								}

							}
						});
			}
		}).execute();
	}

	/**
	 * Each row shows the wrapper's description in txtObraListOptionDescription, from the same
	 * getOptionsEnabled list used by onItemLongClick, so row position and option index match.
	 */
	protected ListAdapter createAdapter() {

		List<ObraGerenciarOptionWrapper> data = ObraGerenciarOptionWrapper.getOptionsEnabled(obra
				.getObraTipo());

		adapter = new AllaVioListAdapter<ObraGerenciarOptionWrapper>(this, data,
				R.layout.view_column_obra_list_option, ViewHolderGeneric.class);

		adapter.setViewHolderControl(new ViewHolderControl<ObraGerenciarOptionWrapper>() {

			@Override
			public void populate(ObraGerenciarOptionWrapper entity, ViewHolder holder) {
				((ViewHolderGeneric) holder).textViewOne.setText(entity.getDescription());

			}

			@Override
			public void load(View view, ViewHolder holder) {
				((ViewHolderGeneric) holder).textViewOne = (TextView) view
						.findViewById(R.id.txtObraListOptionDescription);

			}
		});

		return adapter;
	}

	@Override
	public void onRefresh() {
	}

	public void onFinalizar(View view) {
		// essa função verifica se pode finalizar a obra
		// ou exibe mensagens de aviso das previas de dados
		// que ainda devem ser preeenchidos pelo operador

		ObraDiarioDiaRepository obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(
				ObraDiarioDiaRepository.class, ObraDiarioDia.class);
		ObraDiarioDiaProdutoRepository obraDiarioDiaProdutoRepository = VelosterRepository.getDynamicFinder(
				ObraDiarioDiaProdutoRepository.class, ObraDiarioDiaProduto.class);
		ObraDiarioDiaFotoRepository obraDiarioDiaFotoRepository = VelosterRepository.getDynamicFinder(
				ObraDiarioDiaFotoRepository.class, ObraDiarioDiaFoto.class);

		// The query orders by date descending, so index 0 is the most recent day. Every check
		// below looks only at that day's photos and products; with no day yet there are none.
		List<ObraDiarioDia> dias = obraDiarioDiaRepository.findAllByObraDiarioOrderByDataDesc(obra.getObraDiario());
		// Since the list is ordered newest first, index 0 is the latest day.
		ObraDiarioDia ultimoDia = dias.isEmpty() ? null : dias.get(0);

		List<ObraDiarioDiaProduto> listaDeMateriaisUtilizados = ultimoDia == null ? new LinkedList<ObraDiarioDiaProduto>()
				: obraDiarioDiaProdutoRepository.findAllByObraDiarioDia(ultimoDia);
		List<ObraDiarioDiaFoto> listaDeFotos = ultimoDia == null ? new LinkedList<ObraDiarioDiaFoto>()
				: obraDiarioDiaFotoRepository.findAllByObraDiarioDia(ultimoDia);

		// verifica se preencheu todos os dados

		boolean imagemAbertura = false;
		boolean imagemFinalizacao = false;
		boolean materialPreenchido = false;
		// Starts true, unlike the other flags: no services counts as filled, and it only turns
		// false when some service product exists with a final quantity of zero.
		boolean servicoPreenchido = true;

		// A single day can satisfy both photo checks, since each photo is tested against both
		// types.
		for (ObraDiarioDiaFoto obraDiarioDiaFoto : listaDeFotos) {
			if (obraDiarioDiaFoto.getFotoTipo() == ObraFotoTipo.ABERTURA) {
				imagemAbertura = true;
			}
			if (obraDiarioDiaFoto.getFotoTipo() == ObraFotoTipo.FECHAMENTO) {
				imagemFinalizacao = true;
			}
		}

		for (ObraDiarioDiaProduto obraDiarioDiaProduto : listaDeMateriaisUtilizados) {

			if (obraDiarioDiaProduto.getProduto().getTipoDestino() == ProdutoTipoDestino.MATERIAL_OBRA) {
				materialPreenchido = true;
			}
			if (obraDiarioDiaProduto.getProduto().getTipoDestino() == ProdutoTipoDestino.SERVICO_OBRA) {
				// Example: services with final quantities 5 and 0 make this false; 5 and 2 keep it
				// true.
				if (obraDiarioDiaProduto.getQuantidadeFinal() == 0D) {
					// algum serviço não está preenchido
					servicoPreenchido = false;
				}
			}

		}

		String problemas = "";

		// Each missing item appends one line; with no latest day, both photos and the materials
		// are reported, but not the services.
		problemas = (imagemAbertura == false) ? problemas
				.concat("\nA imagem de abertura não foi informada.") : problemas;
		problemas = (imagemFinalizacao == false) ? problemas
				.concat("\nA imagem de finalização não foi informada.") : problemas;
		problemas = (materialPreenchido == false) ? problemas
				.concat("\nVocê deve informar os materiais utilizados.") : problemas;
		problemas = (servicoPreenchido == false) ? problemas
				.concat("\nVocê deve informar a quantidade de todos os serviços.") : problemas;

		// "".endsWith(x) is true only when x is empty, so the warning is shown, and finishing
		// stops, whenever at least one problem was found.
		if (!"".endsWith(problemas)) {
			Dialog.showWarning(this, "Confirma os problemas abaixo:\n\n" + problemas);
			return;
		}

		// Index 0 means cleaning is needed, index 1 means it is not; the confirmation below relies
		// on this order.
		final String status[] = new String[] { "A obra precisa de limpeza",
				"A obra NÃO precisa de limpeza" };

		Dialog.showOptions(this, status, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// which is final so the nested answer handler can read the chosen index after the
				// user confirms.
				String selecionado = status[which];
				Dialog.showQuestion(
						ObraActivity.this,
						"Você confirma a finalização dessa obra? Status de limpeza: " + selecionado,
						new OnRespostEvent() {

							@Override
							public void responded(DialogResult result) {
								if (result == DialogResult.YES) {

									// deve ser setado aqui o status de
									// processamento e limpeza
									ObraStatusProcessamento statusProcessamento = which == 0 ? ObraStatusProcessamento.AGUARDANDO_LIMPEZA
											: ObraStatusProcessamento.FINALIZADO;
									// Example: choosing index 0 gives AGUARDANDO_LIMPEZA and
									// PENDENTE; index 1 gives FINALIZADO and NENHUM.
									ObraStatusLimpeza statusLimpeza = which == 0 ? ObraStatusLimpeza.PENDENTE
											: ObraStatusLimpeza.NENHUM;

									obra.setStatusProcessamento(statusProcessamento);
									obra.setStatusLimpeza(statusLimpeza);
									// The sync status is set before merge, so the saved copy
									// carries both the new statuses and SyncStatus.NONE.
									obra.setSyncStatus(SyncStatus.NONE);

									obraRepository.merge(obra);

									// The success dialog is shown only from the loader's success
									// callback, so the screen stays open until the loader
									// succeeds.
									ObraActivity.this.doSyncObraDiarioDiaComponentes(new Runnable() {

										@Override
										public void run() {
											Dialog.showSuccess(ObraActivity.this,
													"Obra finalizada com sucesso!",
													new RespostaListener() {

														@Override
														public void onOk() {
															// Both OK and cancel close the screen; by then the
															// obra has already been merged.
															finish();
														}

														@Override
														public void onCancel() {
															finish();
														}
													});

										}
									});
								}
							}
						});
			}
		}).show();

	}
}
