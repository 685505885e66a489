/*
 * Shows a read-only detail screen for one locally stored service order and links to its editor and
 * to server-side resources. onCreate injects views and services, styles the labels, prepares four
 * ListViews and loads the order by the id found in the intent extras. onPostCreate then binds
 * adapters over the order's collections, stretches each list to fit its rows, and copies the
 * scalar fields into the text views. The toolbar menu opens the editor with the order's local id,
 * or fetches a token by the order's server id and opens the PDF or images URL in WebViewActivity.
 * Every method after the load reads the ordemServico field.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import br.com.allavio.api.droidutil.tools.ProgressBarManager;
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.api.utils.AllaVioUtil;
import br.com.allavio.oscontrol.loaders.TokenLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.OcorrenciaOrdemServico;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.OrdemServicoProduto;
import br.com.allavio.oscontrol.model.PavimentacaoOrdemServico;
import br.com.allavio.oscontrol.model.Token;
import br.com.allavio.oscontrol.model.enums.OsTipo;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.oscontrol.rest.GenericResourceRest;
import br.com.allavio.oscontrol.rest.TokenRest;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

@ContentView(R.layout.activity_ordem_servico_view)
public class OrdemServicoViewActivity extends AppCompatActivity {

	/**
	 * Extras keys read by WebViewActivity: the full resource URL and the resource kind, which is
	 * "pdf" or "imagens" as set in abrirPdf and abrirImagens.
	 */
	public static String BUNDLE_KEY_OS_RECURSO_URI = "OS_RECURSO_URI";
	public static String BUNDLE_KEY_OS_RECURSO_TIPO = "OS_RECURSO_TIPO";

	/**
	 * The view fields below are filled from the layout by the IocBuilder call at the start of
	 * onCreate, and every use in this class comes after that call.
	 */
	@InjectView(R.id.textAberturaV)
	private TextView textAbertura;
	@InjectView(R.id.textOsClienteV)
	private TextView textOsCliente;
	@InjectView(R.id.spPrioridadeV)
	private TextView spPrioridade;
	@InjectView(R.id.spStatusV)
	private TextView spStatus;
	@InjectView(R.id.spTipoServicoV)
	private TextView spTipoServicoV;
	@InjectView(R.id.textLatitudeV)
	private TextView textLatitude;
	@InjectView(R.id.textLongitudeV)
	private TextView textLongitude;
	@InjectView(R.id.textNomeConsumidorV)
	private TextView textNomeConsumidor;
	@InjectView(R.id.textCodigoConsumidorV)
	private TextView textCodigoConsumidor;
	@InjectView(R.id.textNomeSolicitanteV)
	private TextView textNomeSolicitante;
	@InjectView(R.id.textPhoneSolicitanteV)
	private TextView textPhoneSolicitante;
	@InjectView(R.id.textTipoHidrometroV)
	private TextView textTipoHidrometro;
	@InjectView(R.id.textHidrometro1V)
	private TextView textHidrometro1;
	@InjectView(R.id.textHidrometro2V)
	private TextView textHidrometro2;
	@InjectView(R.id.lblEnderecoV)
	private TextView textEndereco;
	@InjectView(R.id.lblEnderecoReferenciaV)
	private TextView textEnderecoReferencia;
	@InjectView(R.id.imgViewPhoto)
	private ImageView imgViewPhoto;
	@InjectView(R.id.lstMaterialV)
	private ListView lstMaterial;
	@InjectView(R.id.lstOcorrenciaV)
	private ListView lstOcorrencia;
	@InjectView(R.id.lstPavimentacaoV)
	private ListView lstPavimentacao;
	@InjectView(R.id.lstServicoV)
	private ListView lstServico;
	@InjectView(R.id.layoutLigacaoAguaV)
	private LinearLayout layoutLigacaoAguaV;
	
	/**
	 * Injected by the same IocBuilder call as the views; authService is read right after injection
	 * to set admMode.
	 */
	@Inject
	private StyleService styleService;
	@Inject
	private Context context;
	@Inject
	private AuthService authService;

	private ConfigurationRepository configurationRepository;
	private OrdemServicoRepository ordemServicoRepository;
	/**
	 * The order shown on this screen, set only in onCreate; the adapters, menu actions and
	 * fillOrdemServicoToView all read it.
	 */
	private OrdemServico ordemServico;
	private ProgressBarManager progressBar;
	private Toolbar toolbar;

	/**
	 * Read once in onCreate from authService; it only gates the PDF menu item, so a role change
	 * while the screen is open is not seen here.
	 */
	private boolean admMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before anything else in onCreate, since the injected views and services used on
		// the following lines have no value until then.
		new IocBuilder().Build(this);
		// permitAll turns off the main-thread checks, so the repository load below and the token
		// requests made from the menu handlers can run synchronously on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		// Captured here rather than checked per click; onOptionsItemSelected uses this stored
		// value.
		admMode = authService.isManutenacaoAdmin();

		// Value views get false, while the label views looked up by id below get true, which gives
		// the two kinds of text distinct typefaces.
		styleService.setTypeFace(textAbertura, false);
		styleService.setTypeFace(textOsCliente, false);
		styleService.setTypeFace(textEndereco, false);
		styleService.setTypeFace(textEnderecoReferencia, false);
		styleService.setTypeFace(textLatitude, false);
		styleService.setTypeFace(textLongitude, false);
		styleService.setTypeFace(spStatus, false);
		styleService.setTypeFace(textLatitude, false);
		styleService.setTypeFace(textLongitude, false);
		
		styleService.setTypeFace((TextView)findViewById(R.id.lblAberturaV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblOsClienteV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblPrioridadeV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblTipoServicoV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblStatusV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblLatitudeV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblLongitudeV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblEnderecoReferenciaTitleV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblEnderecoTitleV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblCodigoConsumidorV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblNomeConsumidorV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblNomeSolicitanteV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblPhoneSolicitanteV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblTipoHidrometroV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblHidrometro1V),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblHidrometro2V),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblServicosRealizadoV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblInformacoesPavimentacaoV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblLocalizacaoInformacaoV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblInformacaoOcorrenciasV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblMateriaisOcupadosV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblFotoLocalV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblOsInoformacoesV),true);
		styleService.setTypeFace((TextView)findViewById(R.id.lblInformacoesLigacaoAguaV),true);
		
		progressBar = new ProgressBarManager(context, textAbertura, R.string.aguarde);

		// Transparent, blue, transparent: each divider fades out toward both ends and shows its
		// color in the middle.
		int[] colors = { Color.TRANSPARENT, Color.rgb(100, 149, 237), Color.TRANSPARENT };

		lstMaterial.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
		lstOcorrencia.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
		lstPavimentacao.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
		lstServico.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
		// The 1 px divider height also enters the height sum in doListRefresh.
		lstMaterial.setDividerHeight(1);
		lstOcorrencia.setDividerHeight(1);
		lstPavimentacao.setDividerHeight(1);
		lstServico.setDividerHeight(1);

		// One listener instance serves all four lists, since it keeps no state of its own and acts
		// only on the view it receives.
		lstMaterial.setOnTouchListener(touchListener);
		lstOcorrencia.setOnTouchListener(touchListener);
		lstPavimentacao.setOnTouchListener(touchListener);
		lstServico.setOnTouchListener(touchListener);

		ordemServicoRepository = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class);

		// The caller is expected to put the local id under "OS_KEY". Everything after this point,
		// and onPostCreate, reads ordemServico as loaded here. If the key is missing or the load
		// throws, the error is only logged and the screen closes, as it has no order to show.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OS_KEY")) {

			// The key was checked just above, so this reads the stored value and not getLong's
			// default.
			long idOS = getIntent().getExtras().getLong("OS_KEY");

			try {

				ordemServico = ordemServicoRepository.load(idOS);

				System.out.println("###################");
				System.out.println("### imagens = " + ordemServico.getImagens());
				System.out.println("###################");

			} catch (Exception e) {
				AppLogger.error(getClass(), e);
			}
		}

		// Null here covers three cases: no extras, no OS_KEY, or a load that threw or returned
		// nothing.
		if (ordemServico == null) {
			finish();
			return;
		}

		// Orders of type MANUTENCAO_HIDRAULICA hide the water-connection section, while every
		// other type keeps it visible.
		if (ordemServico.getOsTipo() == OsTipo.MANUTENCAO_HIDRAULICA) {
			this.layoutLigacaoAguaV.setVisibility(View.GONE);
		}

		// Runs only for a loaded order, because the early return above skips it.
		onTollbarConfig();
	}

	/**
	 * Forwards each event to the list's own onTouchEvent and then returns true, so the list
	 * handles its own scrolling and clicks, and no other listener receives the event.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Disallow ScrollView to intercept touch events.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				break;

			case MotionEvent.ACTION_UP:
				// Allow ScrollView to intercept touch events.
				v.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}

			// Handle ListView touch events.
			v.onTouchEvent(event);
			return true;
		}
	};

	/**
	 * Makes the layout's toolbar the action bar, so getSupportActionBar is set for the two calls
	 * below. The up arrow it enables comes back to onOptionsItemSelected as android.R.id.home.
	 */
	void onTollbarConfig() {

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		ActivitySupport.onStatusBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ordem_servico_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every branch breaks out to the super call at the end, so the value returned is always
		// the superclass result.
		switch (item.getItemId()) {
		case R.id.menu_ordem_servico_editar: {

			// The editor receives the local database id under the same OS_KEY used to open this
			// screen, plus the order type as its enum name; the token requests below use the
			// server id instead.
			Intent intent = new Intent(context, OrdemServicoActivity.class);
			Bundle bundle = new Bundle();
			AppLogger.info(getClass(), "### edit O.S " + ordemServico.getId());
			bundle.putLong("OS_KEY", ordemServico.getId());
			bundle.putString("OsTipo", ordemServico.getOsTipo().name());
			intent.putExtras(bundle);
			startActivity(intent);

			break;
		}
		case R.id.menu_ordem_servico_visualizar_pdf_os: {

			// Non-admins get an error dialog and no request is sent.
			if (admMode) {
				visualizarPdf();
			} else {
				Dialog.showError(context, "Você deve ser administrador para acessar esse recurso");
			}

			break;
		}
		case R.id.menu_ordem_servico_visualizar_imagens: {
			visualizarImagens();
			break;
		}

		// The toolbar's up arrow acts like the back button and simply leaves this screen.
		case android.R.id.home: {
			this.onBackPressed();
			break;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Requests a token synchronously for the "pdf" resource of this order's server id. A null
	 * token ends silently; an exception is logged and passed to Delegate, which shows it to the
	 * user.
	 */
	private void visualizarPdf() {

		try {
			Token token = new TokenRest().get("os", ordemServico.getServerId(), "pdf");

			if (token != null) {
				abrirPdf(token);
			}
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			Delegate.processException(context, e);
		}
	}

	private void abrirPdf(Token token) {

		String valueToken = token.getTokenValue();

		// The URL is the server base followed by the ordem-servico-recursos path and the token
		// value, so the request carries the token and not the order id.
		String uri = GenericResourceRest.getServerUrlBase() + "ordem-servico-recursos/" + valueToken;

		final Intent intent = new Intent(context, WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(OrdemServicoViewActivity.BUNDLE_KEY_OS_RECURSO_URI, uri);
		bundle.putString(OrdemServicoViewActivity.BUNDLE_KEY_OS_RECURSO_TIPO, "pdf");
		intent.putExtras(bundle);

		// The viewer starts once the notice is answered with OK, because the PDF download may take a while.
		Dialog.showInfo(context, "O PDF pode demorar alguns segundos para abrir, escolha OK e aguarde", new RespostaListener() {
			@Override
			public void onOk() {
				startActivity(intent);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Builds the same URL as abrirPdf but tags it as "imagens", and starts the viewer at once with
	 * no notice dialog.
	 */
	private void abrirImagens(Token token) {

		String valueToken = token.getTokenValue();

		String uri = GenericResourceRest.getServerUrlBase() + "ordem-servico-recursos/" + valueToken;

		Intent intent = new Intent(context, WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(OrdemServicoViewActivity.BUNDLE_KEY_OS_RECURSO_URI, uri);
		bundle.putString(OrdemServicoViewActivity.BUNDLE_KEY_OS_RECURSO_TIPO, "imagens");
		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * Works like visualizarPdf with the "imagens" resource and has no admin check, so every user
	 * can open the images.
	 */
	private void visualizarImagens() {

		try {
			Token token = new TokenRest().get("os", ordemServico.getServerId(), "imagens");

			if (token != null) {
				abrirImagens(token);
			}
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			Delegate.processException(context, e);
		}
	}
	
	private void onTokenFetched(Runnable runnable) {

	}

	/**
	 * Builds a TokenLoader for this order's server id and the given resource mode. It hides the
	 * success message, shows a generic error dialog on failure, and asks a yes/no question when
	 * the connection times out.
	 */
	private TokenLoader createLoader(final String resourceMode) {

		final TokenLoader tokenLoader = new TokenLoader(this, "os", ordemServico.getServerId(), resourceMode);
		tokenLoader.setShowSuccess(false);
		tokenLoader.runOnError(new TokenLoader.ErrorRunnable() {

			@Override
			public void run(Exception e) {
				Dialog.showError(context, "Ocorreu um erro ao requisitar o servidor!");
			}
		});

		tokenLoader.setTimeoutListener(new ConnectionTimeoutListener() {

			@Override
			public void on() {

				Dialog.showQuestion(context, "O servidor demorou para responder. Tentar novamente?", new OnRespostEvent() {

					@Override
					public void responded(DialogResult result) {

						if (result == DialogResult.YES) {
						}
					}
				});

			}
		});

		return tokenLoader;
	}

	/**
	 * Binding happens here, after onCreate has loaded the order. Any exception from init is only
	 * logged, so a failure part way through leaves the screen partly filled but still open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		try {
			this.init();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
		}
	}

	private void init() {
		spinnersInit(true);
	}

	/**
	 * Adapters must be set before doListRefresh, which measures rows through
	 * listView.getAdapter(). The four fixed heights are computed once here, so they don't follow
	 * later changes to the data.
	 */
	private void spinnersInit(boolean fillView) {

		lstPavimentacao.setAdapter(createPavimentacaoAdapter());
		lstMaterial.setAdapter(createMaterialAdapter());
		lstServico.setAdapter(createServicoAdapter());
		lstOcorrencia.setAdapter(createOcorrenciaAdapter());

		doListRefresh(lstMaterial);
		doListRefresh(lstOcorrencia);
		doListRefresh(lstPavimentacao);
		doListRefresh(lstServico);

		if (fillView) {
			fillOrdemServicoToView();
		}
	}

	/**
	 * load runs per new row view: it finds the five text views, stores them in the generic holder
	 * and styles them. populate only writes text and relies on load having filled the holder.
	 */
	private ListAdapter createPavimentacaoAdapter() {

		AllaVioListAdapter<PavimentacaoOrdemServico> listAdapter = new AllaVioListAdapter<PavimentacaoOrdemServico>(
				this, ordemServico.getPavimentacoes(), R.layout.view_column_os_pavimentacao, ViewHolderGeneric.class);

		listAdapter.setViewHolderControl(new ViewHolderControl<PavimentacaoOrdemServico>() {

			@Override
			public void load(View rowView, ViewHolder viewHolder) {

				ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;

				holder.textViewOne = (TextView) rowView.findViewById(R.id.textColumnPavimentacao);
				holder.textViewTwo = (TextView) rowView.findViewById(R.id.textColumnComprimento);
				holder.textViewTree = (TextView) rowView.findViewById(R.id.textColumnLargura);
				holder.textViewFour = (TextView) rowView.findViewById(R.id.textColumnArea);
				holder.textViewFive = (TextView) rowView.findViewById(R.id.textColumnPavimentacaoStatus);

				styleService.setTypeFace(holder.textViewOne, false);
				styleService.setTypeFace(holder.textViewTwo, false);
				styleService.setTypeFace(holder.textViewTree, false);
				styleService.setTypeFace(holder.textViewFour, false);
				styleService.setTypeFace(holder.textViewFive, false);
			}

			@Override
			public void populate(PavimentacaoOrdemServico os, ViewHolder viewHolder) {

				ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;

				holder.textViewOne.setText(os.getPavimentacao().toString());
				holder.textViewTwo.setText(os.getComprimento() + "");
				holder.textViewTree.setText(os.getLargura() + "");
				// The area is computed here and not read from the item: comprimento 4 and largura
				// 3 show an area of 12.
				holder.textViewFour.setText((os.getComprimento() * os.getLargura()) + "");
				holder.textViewFive.setText(os.getStatus().toString());
			}
		});

		return listAdapter;
	}

	/**
	 * Only products whose destination is MANUTENCAO_HIDRAULICA are listed as services; the row
	 * layout and binding match the materials adapter.
	 */
	private ListAdapter createServicoAdapter() {

		AllaVioListAdapter<OrdemServicoProduto> listAdapter = new AllaVioListAdapter<OrdemServicoProduto>(
				this, ordemServico.getProdutosByTipo(ProdutoTipoDestino.MANUTENCAO_HIDRAULICA), R.layout.view_column_os_servico_e_material,
				ViewHolderGeneric.class);

		listAdapter.setViewHolderControl(new ViewHolderControl<OrdemServicoProduto>() {

			@Override
			public void load(View rowView, ViewHolder viewHolder) {

				ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;

				holder.textViewOne = (TextView) rowView.findViewById(R.id.textColumnServicoOuMaterial);
				holder.textViewTwo = (TextView) rowView.findViewById(R.id.textColumnServicoOuMaterialQuantidade);

				styleService.setTypeFace(holder.textViewOne, false);
				styleService.setTypeFace(holder.textViewTwo, false);
			}

			@Override
			public void populate(OrdemServicoProduto osProduto, ViewHolder viewHolder) {

				ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;

				holder.textViewOne.setText(osProduto.getProduto().toString());
				holder.textViewTwo.setText(osProduto.getQuantidade() + "");
			}
		});

		return listAdapter;
	}

	private ListAdapter createMaterialAdapter() {

		// Materials come from getMateriais, unfiltered, and use the same two-column row as
		// services.
		AllaVioListAdapter<OrdemServicoProduto> listAdapter = new AllaVioListAdapter<OrdemServicoProduto>(
				this, ordemServico.getMateriais(), R.layout.view_column_os_servico_e_material, ViewHolderGeneric.class);

		listAdapter.setViewHolderControl(new ViewHolderControl<OrdemServicoProduto>() {

			@Override
			public void load(View rowView, ViewHolder viewHolder) {

				ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;

				holder.textViewOne = (TextView) rowView.findViewById(R.id.textColumnServicoOuMaterial);
				holder.textViewTwo = (TextView) rowView.findViewById(R.id.textColumnServicoOuMaterialQuantidade);

				styleService.setTypeFace(holder.textViewOne, false);
				styleService.setTypeFace(holder.textViewTwo, false);
			}

			@Override
			public void populate(OrdemServicoProduto osProduto, ViewHolder viewHolder) {

				ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;

				holder.textViewOne.setText(osProduto.getProduto().toString());
				holder.textViewTwo.setText(osProduto.getQuantidade() + "");
			}
		});

		return listAdapter;
	}

	/**
	 * Each occurrence row shows team, occurrence and its timestamp, formatted through
	 * DateUtil.timestampToStr.
	 */
	private ListAdapter createOcorrenciaAdapter() {

		AllaVioListAdapter<OcorrenciaOrdemServico> listAdapter = new AllaVioListAdapter<OcorrenciaOrdemServico>(
				this, ordemServico.getOcorrencias(), R.layout.view_column_os_ocorrencia, ViewHolderGeneric.class);

		listAdapter.setViewHolderControl(new ViewHolderControl<OcorrenciaOrdemServico>() {

			@Override
			public void load(View rowView, ViewHolder viewHolder) {

				ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;

				holder.textViewOne = (TextView) rowView.findViewById(R.id.textColumnOcorrenciaEquipe);
				holder.textViewTwo = (TextView) rowView.findViewById(R.id.textColumnOcorrenciaOcorrencia);
				holder.textViewTree = (TextView) rowView.findViewById(R.id.textColumnOcorrenciaDataHora);

				styleService.setTypeFace(holder.textViewOne, false);
				styleService.setTypeFace(holder.textViewTwo, false);
				styleService.setTypeFace(holder.textViewTree, false);
			}

			@Override
			public void populate(OcorrenciaOrdemServico ocorrenciaOs, ViewHolder viewHolder) {

				ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;

				holder.textViewOne.setText(ocorrenciaOs.getEquipe().toString());
				holder.textViewTwo.setText(ocorrenciaOs.getOcorrencia().toString());
				holder.textViewTree.setText(DateUtil.timestampToStr(ocorrenciaOs.getDataHora()));
			}
		});

		return listAdapter;
	}

	/**
	 * Stretches the list to the full height of its rows so that it shows every row without
	 * scrolling of its own. With three rows 40 px high and a 1 px divider the height becomes 40 *
	 * 3 + 1 * 2 = 122. With no rows the height is 0, so the empty list collapses. The list's
	 * adapter must already be set.
	 */
	private void doListRefresh(ListView listView) {

		// Refreshes and invalidates the rows before measuring, so the rows on screen match the
		// adapter's current data.
		listView.refreshDrawableState();
		listView.invalidateViews();

		ListAdapter listAdapter = listView.getAdapter();
		int totalHeight = 0;

		for (int i = 0; i < listView.getCount(); i++) {
			// Passing null as the convertView builds a fresh row for each position. measure(0, 0)
			// is UNSPECIFIED in both directions, so each row reports its natural height without a
			// width limit.
			View listItem = listAdapter.getView(i, null, listView);

			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(listView.getCount() - 1, 0));

		listView.setLayoutParams(params);
	}

	/**
	 * Copies the order's scalar fields into the views. Prioridade, status, tipo de serviço, rua
	 * and bairro are dereferenced without a check, so each must be set on the order, while
	 * tipoHidrometro and referencia are handled as optional.
	 */
	public void fillOrdemServicoToView() {

		this.textAbertura.setText(DateUtil.dateToStr(ordemServico.getDataAbertura()));
		this.textOsCliente.setText(ordemServico.getOsCliente());

		this.spPrioridade.setText(ordemServico.getPrioridade().getDescription());
		this.spStatus.setText(ordemServico.getStatus().getDescription());
		this.spTipoServicoV.setText(ordemServico.getTipoServico().getDescription());

		this.textLatitude.setText(ordemServico.getLatitude());
		this.textLongitude.setText(ordemServico.getLongitude());

		this.textNomeConsumidor.setText(ordemServico.getNomeConsumidor());
		this.textCodigoConsumidor.setText(ordemServico.getCodigoConsumidor());
		this.textNomeSolicitante.setText(ordemServico.getSolicitanteNome());
		this.textPhoneSolicitante.setText(ordemServico.getSolicitantePhone());

		// When the meter type is absent, the view keeps whatever text the layout gave it.
		if (ordemServico.getTipoHidrometro() != null) {
			this.textTipoHidrometro.setText(ordemServico.getTipoHidrometro().toString());
		}

		this.textHidrometro1.setText(ordemServico.getHidrometro1());
		this.textHidrometro2.setText(ordemServico.getHidrometro2());

		// Joins street, district and number with commas: rua "A", bairro "B" and numero 10 give
		// "A, B, 10".
		String endereco = ordemServico.getRua().toString() + ", " + ordemServico.getBairro().toString() + ", " + ordemServico.getNumero();
		this.textEndereco.setText(endereco);

		// An empty or missing reference hides its view entirely rather than showing a blank line.
		if (AllaVioUtil.isNullOrEmpty(ordemServico.getReferencia())) {
			this.textEnderecoReferencia.setVisibility(View.GONE);
		} else {
			this.textEnderecoReferencia.setText(ordemServico.getReferencia());
		}
	}

}
