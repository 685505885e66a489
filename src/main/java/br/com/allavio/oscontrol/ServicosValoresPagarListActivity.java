/*
 * Shows, per product, the summed quantity and amount to pay for services in a date range, with a
 * team filter for admins. onCreate sets up the formatters, list, footer and adapter, and
 * onPostCreate makes the first call to filterByDateAndEquipe. That method checks the range and the
 * team, stores the filter fields and calls getFromServer, which hands the shared results list to a
 * loader. On success, preDofilter runs agrupar on a worker thread, and agrupar groups the results
 * by product and posts the per-product rows and the grand total to the UI thread. The filter
 * dialog and the date pickers only write the filter fields.
 */
package br.com.allavio.oscontrol;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.allavio.api.droidutil.dialog.CustonWindowDialog;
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
import br.com.allavio.api.droidutil.tools.Display;
import br.com.allavio.api.droidutil.tools.ProgressBarManager;
import br.com.allavio.api.droidutil.tools.ScreenOrioentation;
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.oscontrol.adapters.AdapterFactory;
import br.com.allavio.oscontrol.loaders.ControleServicoPagarLoaderLoader;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.ServicoValorPagar;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The layout comes from ContentView, and the InjectView/Inject fields are filled by IocBuilder in
 * onCreate, so none of them can be used before that call.
 */
@ContentView(R.layout.activity_valores_pagar_list)
public class ServicosValoresPagarListActivity extends AppCompatActivity
		implements AdapterView.OnItemLongClickListener {
	/**
	 * Ids passed to showDialog and matched in onCreateDialog to choose the start-date or end-date
	 * picker.
	 */
	final static int DATE_DIALOG_INICIO_ID = 3;
	final static int DATE_DIALOG_FIM_ID = 4;

	/**
	 * Starts empty in createAdapter; agrupar clears it and refills it with one summary row per
	 * product.
	 */
	private AllaVioListAdapter<ServicoValorPagar> adapter;

	@InjectView(R.id.list)
	private ListView listView;
	@Inject
	private Context context;
	@Inject
	private AuthService authService;
	@Inject
	private AdapterFactory adapterFactory;
	@Inject
	private StyleService styleService;

	/**
	 * Filter state shared by the filter dialog, the date pickers and filterByDateAndEquipe; null
	 * dates make the next search fall back to the current month.
	 */
	private Date filteredDataInicio;
	private Date filteredDataFim;
	private Equipe filteredEquipe;
	private Produto filteredProduto;
	/**
	 * Read once in onCreate; decides whether the team spinner is shown and whether a team is
	 * required before searching.
	 */
	private boolean isAdmin;
	/**
	 * Money format with explicit Brazilian separators, e.g. 1234.5 becomes "R$ 1.234,50".
	 */
	private NumberFormat formatAsMoney;

	private TextView txtValorTotalTotal;
	/**
	 * The list handed to the loader and later read by agrupar on a worker thread.
	 */
	private List<ServicoValorPagar> results;
	/**
	 * Plain quantity format with at most two decimals, e.g. 2.5 becomes "2,5" and 3.0 becomes "3".
	 */
	private NumberFormat numberFormat;

	/**
	 * Kept so agrupar can dismiss the open filter dialog once new data has been grouped.
	 */
	private CustonWindowDialog filterDialog;
	private ProgressBarManager progressBar;
	/**
	 * The dialog widgets are reassigned each time onShowFilter builds the dialog and stay null
	 * until it is first shown, which filterByDateAndEquipe checks.
	 */
	private Spinner spFilterEquipe;
	private Button btnPesquisar;
	private Button btnDataInicio;
	private Button btnDataFim;
	private Button btnLimpar;
	private ViewGroup footer;
	private Toolbar toolbar;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new IocBuilder().Build(this);

		// Turns off StrictMode's thread checks for the main thread, so blocking work started from
		// UI callbacks is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		setTitle("Serviços X Valores");

		results = new ArrayList<ServicoValorPagar>();

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(new Locale(
				"pt", "BR"));
		otherSymbols.setDecimalSeparator(',');
		otherSymbols.setGroupingSeparator('.');

		this.formatAsMoney = new DecimalFormat("R$ #,##0.00",
				otherSymbols);
		
		this.numberFormat = new DecimalFormat("#,##0.##", otherSymbols);

		listView.setOnItemLongClickListener(this);
		// A short tap is routed to the same handler as a long press.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				onItemLongClick(parent, view, position, id);
			}
		});

		this.progressBar = new ProgressBarManager(context, listView,
				R.string.aguarde);

		this.isAdmin = authService.isAdmin();

		int[] colors = { Color.TRANSPARENT, Color.rgb(100, 149, 237), Color.TRANSPARENT };
		// The footer is added before setAdapter, which older ListView versions require for footers
		// to appear.
		onCreateFooter();
		listView.setDivider(new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, colors));
		listView.setDividerHeight(1);
		// Setup the ListView

		listView.setAdapter(createAdapter());

		this.initComponents();
		
		this.onTollbarConfig();
	}
	
	/**
	 * Makes the toolbar the action bar and enables the up arrow, which onOptionsItemSelected maps
	 * to onBackPressed.
	 */
	void onTollbarConfig() {
		this.toolbar  = (Toolbar) findViewById(R.id.toolbar);
		
		setSupportActionBar(toolbar);
		ActivitySupport.onStatusBarColor(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_equipe, menu);
		// Reuses a shared menu and drops two items, leaving the filter action handled in
		// onOptionsItemSelected.
		menu.removeItem(R.id.sincronizar_ordem_servico_e);
		menu.removeItem(R.id.order_ordem_servico);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle presses on the action bar items
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
		} else if (itemId == R.id.filter_ordem_servico_e) {
			this.onShowFilter();
		}
		return true;
	}

	/**
	 * The footer holds the grand total; passing false keeps it from being selectable as a list
	 * row.
	 */
	public void onCreateFooter() {
		LayoutInflater inflater = getLayoutInflater();
		footer = (ViewGroup) inflater.inflate(R.layout.servico_valor_footer,
				null);
		this.txtValorTotalTotal = (TextView) footer
				.findViewById(R.id.txtValorTotalTotal);
		listView.addFooterView(footer, null, false);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On the first load the filter dates are null, so the current month is used; for admins
		// the spinner does not exist yet, so this call stops at the team prompt until a search is
		// run from the filter dialog.
		this.filterByDateAndEquipe();
	}

	/**
	 * Grouping runs off the UI thread behind a progress dialog; if it finishes in under a second,
	 * a full extra second is slept, so 200 ms of work keeps the dialog up for about 1.2 s.
	 */
	private void preDofilter() {
		progressBar.openProgressDialog();
		final long time = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				agrupar();
				if (System.currentTimeMillis() - time < 1000) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
				progressBar.closeProgressDialog();
			}
		}).start();
	}

	private void initComponents() {
		Display.getWidth(context);
		Display.getHeight(context);
		Display.getScreenOrientation(context);
		ScreenOrioentation orientation = ScreenOrioentation.LANDSCAPE;
	}

	/**
	 * Callback method to be invoked when an item in this AdapterView has been
	 * clicked and held.
	 * 
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent,
			final View view, final int position, final long id) {

		return true;
	}

	/**
	 * load binds the row's views into the holder once per inflated row, and populate fills them
	 * per item with the product code, the summed quantity and the summed amount in green bold.
	 */
	protected ListAdapter createAdapter() {
		adapter = new AllaVioListAdapter<ServicoValorPagar>(this,
				new LinkedList<ServicoValorPagar>(),
				R.layout.view_column_servico_valor_pagar,
				ViewHolderGeneric.class);

		adapter.setViewHolderControl(new ViewHolderControl<ServicoValorPagar>() {

			@Override
			public void populate(final ServicoValorPagar item,
					final ViewHolder holder) {
				ViewHolderGeneric h = (ViewHolderGeneric) holder;
				h.textViewOne.setText(item.getProduto().getCodigo());
				h.textViewTwo.setText(numberFormat.format(item
						.getQuantidade()));

				h.textViewTree.setText(formatAsMoney.format(item.getPreco()));
				h.imageView.setBackgroundResource(R.drawable.sincronizado);

				h.textViewTree.setTextColor(Color.rgb(34, 139, 34));
				h.textViewTree.setTypeface(null, Typeface.BOLD);
			}

			@Override
			public void load(final View view, final ViewHolder holder) {
				ViewHolderGeneric viewHolder = (ViewHolderGeneric) holder;
				viewHolder.textViewOne = (TextView) view
						.findViewById(R.id.txtServicoValorServico);
				viewHolder.textViewTwo = (TextView) view
						.findViewById(R.id.txtServicoValorQuantidade);
				viewHolder.textViewTree = (TextView) view
						.findViewById(R.id.txtServicoValorTotal);
				viewHolder.imageView = (ImageView) view
						.findViewById(R.id.imgServicoValorStatus);
				
				styleService.setTypeFace(viewHolder.textViewOne, false);
				styleService.setTypeFace(viewHolder.textViewTwo, false);
				styleService.setTypeFace(viewHolder.textViewTree, false);
			}
		});

		return adapter;
	}

	/**
	 * Builds a new dialog on each call; its onCreate callback finds the widgets, hides the team
	 * filter for non-admins or fills it from the team repository for admins, and then restores the
	 * stored filter values.
	 */
	private void onShowFilter() {
		CustonWindowDialog.OnCustonWindowDialog onCustonWindowDialog = new CustonWindowDialog.OnCustonWindowDialog() {

			@Override
			public void onCreate(View view) {
				spFilterEquipe = (Spinner) view
						.findViewById(R.id.spFilterEquipe);
				btnPesquisar = (Button) view.findViewById(R.id.btnPesquisar);
				btnDataInicio = (Button) view.findViewById(R.id.btnDataInicio);
				btnDataFim = (Button) view.findViewById(R.id.btnDataFim);
				btnLimpar = (Button) view.findViewById(R.id.btnLimpar);

				if (!isAdmin) {
					view.findViewById(R.id.labelFilterEquipe).setVisibility(View.GONE);
					spFilterEquipe.setVisibility(View.GONE);
				} else {
					EquipeRepository equipeRepository = VelosterRepository
							.getDynamicFinder(EquipeRepository.class,
									Equipe.class);
					adapterFactory.createSpinner(spFilterEquipe,
							equipeRepository.list(), true);
				}

				btnPesquisar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Search validates and reloads, and the dialog stays open until agrupar
						// dismisses it after a successful load.
						filterByDateAndEquipe();
					}
				});

				btnLimpar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clear only resets the state and labels without reloading, so the next
						// search falls back to the current month.
						filteredDataFim = null;
						filteredDataInicio = null;
						filteredEquipe = null;
						filteredProduto = null;

						spFilterEquipe.setSelection(-1);

						btnDataFim.setText("Data Fim");
						btnDataInicio.setText("Data Início");
					}
				});

				btnDataInicio.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Activity-managed dialogs are built by onCreateDialog on the first
						// showDialog for an id and then reused, so the picker's initial date is
						// set only that first time.
						showDialog(DATE_DIALOG_INICIO_ID);
					}
				});

				btnDataFim.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialog(DATE_DIALOG_FIM_ID);
					}
				});

				if (filteredDataFim != null)
					btnDataFim.setText(DateUtil.dateToStr(filteredDataFim));

				if (filteredDataInicio != null)
					btnDataInicio.setText(DateUtil.dateToStr(filteredDataInicio));

				// The cast assumes createSpinner installed an ArrayAdapter of Equipe; getPosition
				// relies on Equipe equality to find the stored team.
				if (filteredEquipe != null)
					spFilterEquipe.setSelection(((ArrayAdapter<Equipe>) spFilterEquipe
							.getAdapter()).getPosition(filteredEquipe));
			}
		};

		filterDialog = new CustonWindowDialog(
				R.layout.filter_servicos_valores_dialog,
				R.id.filter_servicos_valores_dialog_root, onCustonWindowDialog);

		filterDialog.show(getFragmentManager(), null);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// The same Calendar is captured by the listener below and modified when a date is picked.
		final Calendar cal = Calendar.getInstance();

		switch (id) {
		case DATE_DIALOG_INICIO_ID:
			// Without a stored start date, the picker opens on the first day of the current month.
			if (filteredDataInicio != null)
				cal.setTime(filteredDataInicio);
			else
				cal.set(Calendar.DAY_OF_MONTH, 1);

			return new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

							// Only the date is changed, so the time of day stays as it was;
							// filterByDateAndEquipe normalizes it later.
							cal.set(year, monthOfYear, dayOfMonth);
							filteredDataInicio = cal.getTime();
							btnDataInicio.setText(DateUtil
									.dateToStr(filteredDataInicio));
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
		case DATE_DIALOG_FIM_ID:
			// Without a stored end date, the picker opens on the last day of the current month,
			// e.g. 29 for February in a leap year.
			if (filteredDataFim != null)
				cal.setTime(filteredDataFim);
			else
				cal.set(Calendar.DAY_OF_MONTH,
						cal.getActualMaximum(Calendar.DAY_OF_MONTH));

			return new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

							cal.set(year, monthOfYear, dayOfMonth);
							filteredDataFim = cal.getTime();
							btnDataFim.setText(DateUtil
									.dateToStr(filteredDataFim));
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
		}
		return null;
	}

	/**
	 * Uses the stored dates only when both are set; otherwise it uses the whole current month,
	 * even if one date was picked. The start moves to 00:00:00.000 and the end to 23:59:59.999
	 * through getMaximum.
	 */
	private void filterByDateAndEquipe() {
		Calendar calInicio = Calendar.getInstance();
		Calendar calFim = Calendar.getInstance();

		if (filteredDataInicio != null && filteredDataFim != null) {
			calInicio.setTime(filteredDataInicio);
			calFim.setTime(filteredDataFim);
		} else {
			calInicio.set(Calendar.DAY_OF_MONTH, 1);
			calFim.set(Calendar.DAY_OF_MONTH,
					calFim.getActualMaximum(Calendar.DAY_OF_MONTH));
		}

		calInicio.set(Calendar.HOUR_OF_DAY, 0);
		calInicio.set(Calendar.MINUTE, 0);
		calInicio.set(Calendar.SECOND, 0);
		calInicio.set(Calendar.MILLISECOND, 0);

		calFim.set(Calendar.HOUR_OF_DAY, calFim.getMaximum(Calendar.HOUR_OF_DAY));
		calFim.set(Calendar.MINUTE, calFim.getMaximum(Calendar.MINUTE));
		calFim.set(Calendar.SECOND, calFim.getMaximum(Calendar.SECOND));
		calFim.set(Calendar.MILLISECOND, calFim.getMaximum(Calendar.MILLISECOND));

		// A single day passes this check, because 5 Mar 00:00 is before 5 Mar 23:59:59.999.
		if (!calInicio.before(calFim)) {
			br.com.allavio.api.droidutil.dialog.Dialog.showError(context,
					"Data inicial deve ser menor do que data final");
			return;
		}

		// Limits the range to one month. For example, 10 Jan to 11 Feb is rejected, while 10 Jan to
		// 10 Feb passes.
		Calendar calLimite = (Calendar) calInicio.clone();
		calLimite.add(Calendar.MONTH, 1);
		calLimite.add(Calendar.DAY_OF_MONTH, 1);
		if (!calFim.before(calLimite)) {
			br.com.allavio.api.droidutil.dialog.Dialog.showError(context,
					"O período não pode ser superior a 1 mês");
			return;
		}

		// The normalized bounds are written back, so the dialog labels and the loader see the same
		// range.
		filteredDataInicio = calInicio.getTime();
		filteredDataFim = calFim.getTime();

		System.out.print(filteredDataInicio);
		System.out.print(filteredDataFim);

		// Admins must have an Equipe selected; a non-Equipe entry or a spinner that was never
		// created stops the search. Non-admins keep filteredEquipe unchanged.
		if (isAdmin
				&& (spFilterEquipe == null || !(spFilterEquipe
						.getSelectedItem() instanceof Equipe))) {
			br.com.allavio.api.droidutil.dialog.Dialog.showError(context,
					"Selecione uma equipe");
			return;
		} else if (isAdmin) {
			filteredEquipe = (Equipe) spFilterEquipe.getSelectedItem();
		}

		getFromServer();
	}

	/**
	 * Runs on the worker thread started by preDofilter. Grouping by Produto relies on its
	 * equals/hashCode, and the row order follows HashMap iteration rather than the order of the
	 * results.
	 */
	private void agrupar() {
		if (filterDialog != null) {
			filterDialog.dismiss();
			filterDialog = null;
		}

		final Map<Produto, List<ServicoValorPagar>> agrupamento = new HashMap<Produto, List<ServicoValorPagar>>();
		for (final ServicoValorPagar servicoValor : results) {
			if (!agrupamento.containsKey(servicoValor.getProduto())) {
				agrupamento.put(servicoValor.getProduto(),
						new LinkedList<ServicoValorPagar>());
			}
			agrupamento.get(servicoValor.getProduto()).add(servicoValor);
		}

		// Sum
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.clear();
				double total = 0;
				for (final Map.Entry<Produto, List<ServicoValorPagar>> entry : agrupamento
						.entrySet()) {

					final Produto produto = entry.getKey();
					// total por produto

					double totalProduto = 0;
					double totalQuantidade = 0;

					for (final ServicoValorPagar servicoValor : entry.getValue()) {
						totalProduto += servicoValor.getPreco();
						totalQuantidade += servicoValor.getQuantidade();
					}

					ServicoValorPagar pagar = new ServicoValorPagar();
					pagar.setPreco(totalProduto);
					pagar.setQuantidade(totalQuantidade);
					pagar.setProduto(produto);
					// The grand total is the sum of the per-product totals and is shown in the
					// footer below.
					total += totalProduto;
					adapter.add(pagar);
				}

				txtValorTotalTotal.setText("Total: "
						+ formatAsMoney.format(total));
				txtValorTotalTotal.setTextColor(Color.rgb(34, 139, 34));
				adapter.notifyDataSetChanged();
				listView.refreshDrawableState();
				listView.invalidateViews();
			}
		});
	}

	/**
	 * Loads with the current filter fields; success triggers preDofilter, and a timeout asks
	 * whether to retry, where YES repeats the same request with the same filters and results list.
	 */
	private void getFromServer() {
		new ControleServicoPagarLoaderLoader(this, results,
				filteredDataInicio, filteredDataFim, filteredEquipe)
				.runOnSuccess(new Runnable() {

					@Override
					public void run() {
						preDofilter();
					}
				}).setTimeoutListener(new ConnectionTimeoutListener() {

					@Override
					public void on() {
						br.com.allavio.api.droidutil.dialog.Dialog.showQuestion(
								context,
								"O servidor demorou para responder. Tentar novamente?",
								new OnRespostEvent() {

									@Override
									public void responded(
											DialogResult dialogResult) {
										if (dialogResult == DialogResult.YES) {
											getFromServer();
										}
									}
								});

					}
				}).execute();
	}
}
