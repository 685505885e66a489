/*
 * Edits one service order. onCreate loads it or builds a new one, onPostCreate fills the spinners
 * and the street and district autocompletes and hides blocks by order type and role, and
 * fillEntityToView copies the entity into the form. Materials, services, occurrences and paving
 * rows picked in dialogs go straight into the entity's lists and are redrawn by fillChildren.
 * Saving copies the form back, validates, optionally finalizes, marks the order for sync and
 * merges or persists it, then closes on success. Photos returned through done are written as JPEG
 * files whose names are appended to the order. The flags admMode, pavimentacao and calceteiro are
 * set once in onCreate and steer all of this.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.DialogResult;
import br.com.allavio.api.droidutil.dialog.InputRespotaListener;
import br.com.allavio.api.droidutil.dialog.OnRespostEvent;
import br.com.allavio.api.droidutil.dialog.RespostaListener;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.tools.ViewUtil;
import br.com.allavio.api.utils.AllaVioUtil;
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.oscontrol.adapters.AbstractFilterAdapter;
import br.com.allavio.oscontrol.adapters.AdapterFactory;
import br.com.allavio.oscontrol.dialogs.ItemDialog;
import br.com.allavio.oscontrol.gps.GPSTracker;
import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.Cliente;
import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.Ocorrencia;
import br.com.allavio.oscontrol.model.OcorrenciaOrdemServico;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.OrdemServicoProduto;
import br.com.allavio.oscontrol.model.Pavimentacao;
import br.com.allavio.oscontrol.model.PavimentacaoOrdemServico;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.model.enums.CalceteiroStatus;
import br.com.allavio.oscontrol.model.enums.OrdemServicoStatus;
import br.com.allavio.oscontrol.model.enums.OrdemServicoTipo;
import br.com.allavio.oscontrol.model.enums.OsTipo;
import br.com.allavio.oscontrol.model.enums.PavimentacaoStatus;
import br.com.allavio.oscontrol.model.enums.Prioridade;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.model.enums.TipoHidrometro;
import br.com.allavio.oscontrol.model.enums.YesNotNi;
import br.com.allavio.oscontrol.repositories.BairroRepository;
import br.com.allavio.oscontrol.repositories.ClienteRepository;
import br.com.allavio.oscontrol.repositories.ContratoRepository;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.oscontrol.repositories.OcorrenciaRepository;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.PavimentacaoRepository;
import br.com.allavio.oscontrol.repositories.ProdutoRepository;
import br.com.allavio.oscontrol.repositories.RuaRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Service-order form. "OS_KEY" is the local id (0 opens a new order of type "OsTipo"). "OsTipo"
 * PAVIMENTACAO opened by a non-admin shows only the paving crew's part of the order.
 */
@ContentView(R.layout.activity_ordem_servico)
public class OrdemServicoActivity extends AppCompatActivity implements Camera2Activity.PhotoTaken {

	@InjectView(R.id.textAbertura) private TextView textAbertura;
	@InjectView(R.id.layoutOs) private LinearLayout layoutOs;
	@InjectView(R.id.textOsCliente) private EditText textOsCliente;
	@InjectView(R.id.spCliente) private Spinner spCliente;
	@InjectView(R.id.spContrato) private Spinner spContrato;
	@InjectView(R.id.textRua) private AutoCompleteTextView textRua;
	@InjectView(R.id.textBairro) private AutoCompleteTextView textBairro;
	@InjectView(R.id.textNumero) private EditText textNumero;
	@InjectView(R.id.textReferencia) private EditText textReferencia;
	@InjectView(R.id.spPrioridade) private Spinner spPrioridade;
	@InjectView(R.id.spTipoServico) private Spinner spTipoServico;
	@InjectView(R.id.textCodigoConsumidor) private EditText textCodigoConsumidor;
	@InjectView(R.id.textNomeConsumidor) private EditText textNomeConsumidor;
	@InjectView(R.id.textNomeSolicitante) private EditText textNomeSolicitante;
	@InjectView(R.id.textPhoneSolicitante) private EditText textPhoneSolicitante;
	@InjectView(R.id.layoutLigacaoAgua) private LinearLayout layoutLigacaoAgua;
	@InjectView(R.id.spTipoHidrometro) private Spinner spTipoHidrometro;
	@InjectView(R.id.textHidrometro1) private EditText textHidrometro1;
	@InjectView(R.id.textHidrometro2) private EditText textHidrometro2;
	@InjectView(R.id.spAguaFechada) private Spinner spAguaFechada;
	@InjectView(R.id.spUsoMaquina) private Spinner spUsoMaquina;
	@InjectView(R.id.spUsoCaminhao) private Spinner spUsoCaminhao;
	@InjectView(R.id.layoutMaterial) private LinearLayout layoutMaterial;
	@InjectView(R.id.layoutServicos) private LinearLayout layoutServicos;
	@InjectView(R.id.layoutServico) private LinearLayout layoutServico;
	@InjectView(R.id.layoutOcorrencia) private LinearLayout layoutOcorrencia;
	@InjectView(R.id.layoutPavimentacao) private LinearLayout layoutPavimentacao;
	@InjectView(R.id.layoutCalceteiro) private LinearLayout layoutCalceteiro;
	@InjectView(R.id.textComprimentoCalceteiro) private EditText textComprimentoCalceteiro;
	@InjectView(R.id.textLarguraCalceteiro) private EditText textLarguraCalceteiro;
	@InjectView(R.id.textObservacaoCalceteiro) private EditText textObservacaoCalceteiro;
	@InjectView(R.id.textLatitude) private TextView textLatitude;
	@InjectView(R.id.textLongitude) private TextView textLongitude;
	@InjectView(R.id.imgViewPhoto) private ImageView imgViewPhoto;

	/**
	 * Injected by IocBuilder.Build along with the views; nothing else assigns these fields.
	 */
	@Inject private Context context;
	@Inject private AuthService authService;
	@Inject private AdapterFactory adapterFactory;

	private OrdemServicoRepository ordemServicoRepository;
	private ClienteRepository clienteRepository;
	private ContratoRepository contratoRepository;
	private RuaRepository ruaRepository;
	private BairroRepository bairroRepository;
	private ProdutoRepository produtoRepository;
	private OcorrenciaRepository ocorrenciaRepository;
	private PavimentacaoRepository pavimentacaoRepository;
	private EquipeRepository equipeRepository;

	/**
	 * The single entity the form edits. Child additions, photo names and saves all act on this
	 * instance.
	 */
	private OrdemServico ordemServico;
	private GPSTracker tracker;
	private Toolbar toolbar;
	/**
	 * Set from AuthService in onCreate. An admin picks the team for each occurrence and, on a
	 * paving order, gets the full form instead of the crew's part.
	 */
	private boolean admMode;
	/** Opened with "OsTipo" PAVIMENTACAO: photos carry the prefix the sincronizer sends as paving photos. */
	private boolean pavimentacao;
	/** The paving crew's part: only the calceteiro fields of the TRECHO rows are edited. */
	private boolean calceteiro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new IocBuilder().Build(this);
		// Lifts StrictMode's thread checks, because the load in onCreate and the spinner queries
		// in onPostCreate run on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		ordemServicoRepository = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class);
		clienteRepository = VelosterRepository.getDynamicFinder(ClienteRepository.class, Cliente.class);
		contratoRepository = VelosterRepository.getDynamicFinder(ContratoRepository.class, Contrato.class);
		ruaRepository = VelosterRepository.getDynamicFinder(RuaRepository.class, Rua.class);
		bairroRepository = VelosterRepository.getDynamicFinder(BairroRepository.class, Bairro.class);
		produtoRepository = VelosterRepository.getDynamicFinder(ProdutoRepository.class, Produto.class);
		ocorrenciaRepository = VelosterRepository.getDynamicFinder(OcorrenciaRepository.class, Ocorrencia.class);
		pavimentacaoRepository = VelosterRepository.getDynamicFinder(PavimentacaoRepository.class, Pavimentacao.class);
		equipeRepository = VelosterRepository.getDynamicFinder(EquipeRepository.class, Equipe.class);

		admMode = authService.isManutenacaoAdmin();
		// The intent must carry extras. For a new order "OsTipo" must name an OsTipo constant, or
		// valueOf below throws.
		String osTipo = getIntent().getExtras().getString("OsTipo");
		// Comparing from the constant side gives false, not an exception, when "OsTipo" is absent.
		pavimentacao = OsTipo.PAVIMENTACAO.name().equals(osTipo);
		calceteiro = pavimentacao && !admMode;

		// getLong gives 0 when "OS_KEY" is absent, which also opens a new order.
		long id = getIntent().getExtras().getLong("OS_KEY");
		if (id == 0) {
			ordemServico = new OrdemServico();
			ordemServico.setOsTipo(OsTipo.valueOf(osTipo));
			// A new order waits for a team to receive it.
			ordemServico.setStatus(OrdemServicoStatus.AGUARDANDO);
			ordemServico.setDataAbertura(new Date());
			setTitle("Nova O.S");
		} else {
			// A loaded order keeps its stored OsTipo, but the pavimentacao and calceteiro flags
			// still come from the intent's "OsTipo".
			ordemServico = ordemServicoRepository.load(id);
			setTitle("O.S " + ordemServico.getOsCliente());
		}

		// The constructor already asks the providers for a fix.
		tracker = new GPSTracker(context);
		// done, further down, is this form's side of that listener; it is registered through a
		// static setter on Camera2Activity.
		Camera2Activity.setPhotoTakenListener(this);

		onTollbarConfig();
	}

	void onTollbarConfig() {
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActivitySupport.onStatusBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Spinners built with true are read back through selected, while the three YesNotNi
		// spinners built with false are read with a plain cast in fillViewToEntity.
		adapterFactory.createSpinner(spCliente, clienteRepository.findAllByEnabledOrderByNome(true), true);
		adapterFactory.createSpinner(spContrato, contratoRepository.findAllByEnabledOrderByDescricao(true), true);
		adapterFactory.createSpinner(spPrioridade, Arrays.asList(Prioridade.values()), true);
		adapterFactory.createSpinner(spTipoServico, Arrays.asList(OrdemServicoTipo.values()), true);
		adapterFactory.createSpinner(spTipoHidrometro, Arrays.asList(TipoHidrometro.values()), true);
		adapterFactory.createSpinner(spAguaFechada, Arrays.asList(YesNotNi.values()), false);
		adapterFactory.createSpinner(spUsoMaquina, Arrays.asList(YesNotNi.values()), false);
		adapterFactory.createSpinner(spUsoCaminhao, Arrays.asList(YesNotNi.values()), false);

		// Suggestions come from a repository search for the typed text anywhere in the
		// description. Only picking a suggestion sets the street on the order, so typed text alone
		// leaves the previous street, or null, which isValidate rejects.
		textRua.setAdapter(new AbstractFilterAdapter<Rua>(this, android.R.layout.simple_dropdown_item_1line, android.R.id.text1) {
			@Override
			protected List<Rua> search(String text) {
				return ruaRepository.findAllByDescricaoAnyWhere(text);
			}
		});
		textRua.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ordemServico.setRua((Rua) parent.getItemAtPosition(position));
			}
		});
		textBairro.setAdapter(new AbstractFilterAdapter<Bairro>(this, android.R.layout.simple_dropdown_item_1line, android.R.id.text1) {
			@Override
			protected List<Bairro> search(String text) {
				return bairroRepository.findAllByDescricaoAnyWhere(text);
			}
		});
		textBairro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ordemServico.setBairro((Bairro) parent.getItemAtPosition(position));
			}
		});

		// The crew's part hides the whole order block and shows only the calceteiro measurements.
		if (calceteiro) {
			layoutOs.setVisibility(View.GONE);
			layoutCalceteiro.setVisibility(View.VISIBLE);
		}
		// As on the view screen, hydraulic maintenance has no water-connection block, and paving
		// orders have no services of their own.
		if (ordemServico.getOsTipo() == OsTipo.MANUTENCAO_HIDRAULICA) {
			layoutLigacaoAgua.setVisibility(View.GONE);
		}
		if (ordemServico.getOsTipo() == OsTipo.PAVIMENTACAO) {
			layoutServico.setVisibility(View.GONE);
		}

		// Must follow the adapter setup above, since select looks values up in each spinner's
		// adapter.
		fillEntityToView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ordem_servico, menu);
		// For the paving crew, finalize shows while at least one TRECHO row remains; otherwise it
		// shows only for an order in RECEBIDO. A new order starts in AGUARDANDO, so it cannot be
		// finalized at once.
		menu.findItem(R.id.menu_ordem_servico_finalizar).setVisible(calceteiro ? !getTrechos().isEmpty()
				: ordemServico.getStatus() == OrdemServicoStatus.RECEBIDO);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_ordem_servico_salvar:
				onSave(false);
				break;
			case R.id.menu_ordem_servico_finalizar:
				Dialog.showQuestion(context, "Confirma a finalização da O.S?", new OnRespostEvent() {
					@Override
					public void responded(DialogResult result) {
						if (result == DialogResult.YES) {
							onSave(true);
						}
					}
				});
				break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Stops the location updates before the activity is torn down.
		tracker.stopUsingGPS();
		super.onDestroy();
	}

	private void fillEntityToView() {
		textAbertura.setText(DateUtil.timestampToStr(ordemServico.getDataAbertura()));
		textOsCliente.setText(ordemServico.getOsCliente());
		select(spCliente, ordemServico.getCliente());
		select(spContrato, ordemServico.getContrato());
		// Passing false sets the text without running the filter, so no suggestion list pops up
		// while the form is filled.
		if (ordemServico.getRua() != null) textRua.setText(ordemServico.getRua().toString(), false);
		if (ordemServico.getBairro() != null) textBairro.setText(ordemServico.getBairro().toString(), false);
		textNumero.setText(ordemServico.getNumero());
		textReferencia.setText(ordemServico.getReferencia());
		select(spPrioridade, ordemServico.getPrioridade());
		select(spTipoServico, ordemServico.getTipoServico());
		textCodigoConsumidor.setText(ordemServico.getCodigoConsumidor());
		textNomeConsumidor.setText(ordemServico.getNomeConsumidor());
		textNomeSolicitante.setText(ordemServico.getSolicitanteNome());
		textPhoneSolicitante.setText(ordemServico.getSolicitantePhone());
		select(spTipoHidrometro, ordemServico.getTipoHidrometro());
		textHidrometro1.setText(ordemServico.getHidrometro1());
		textHidrometro2.setText(ordemServico.getHidrometro2());
		select(spAguaFechada, ordemServico.getAguaFechada());
		select(spUsoMaquina, ordemServico.getUsoMaquina());
		select(spUsoCaminhao, ordemServico.getUsoCaminhao());
		// Shows the coordinates stored on the order; a fresh fix is written only on save.
		textLatitude.setText(ordemServico.getLatitude());
		textLongitude.setText(ordemServico.getLongitude());

		// The crew's fields show the first TRECHO row only, though fillViewToEntity writes the
		// same values to every TRECHO row.
		List<PavimentacaoOrdemServico> trechos = getTrechos();
		if (!trechos.isEmpty()) {
			PavimentacaoOrdemServico trecho = trechos.get(0);
			if (trecho.getComprimentoCalceteiro() != null) textComprimentoCalceteiro.setText(trecho.getComprimentoCalceteiro() + "");
			if (trecho.getLarguraCalceteiro() != null) textLarguraCalceteiro.setText(trecho.getLarguraCalceteiro() + "");
			textObservacaoCalceteiro.setText(trecho.getObservacaoCalceteiro());
		}

		fillChildren();
	}

	private void select(Spinner spinner, Object value) {
		if (value != null) {
			// ArrayAdapter.getPosition finds the value by equals among the adapter's items, and
			// gives -1 when it is not there.
			spinner.setSelection(((ArrayAdapter<Object>) spinner.getAdapter()).getPosition(value));
		}
	}

	/** Returns the selection, or null while the "Selecione.." placeholder is selected. */
	private <T> T selected(Spinner spinner, Class<T> type) {
		Object item = spinner.getSelectedItem();
		// isInstance is false for null as well, so an empty spinner also yields null.
		return type.isInstance(item) ? type.cast(item) : null;
	}

	/**
	 * Copies the form into the entity, then returns the validation result. The entity is changed
	 * even when validation fails, and the caller then stops before saving.
	 */
	private boolean fillViewToEntity() {
		if (calceteiro) {
			for (PavimentacaoOrdemServico trecho : getTrechos()) {
				// Every TRECHO row gets the same measurements. The area is their product; for
				// example, 2.5 by 1.2 stores 3.0.
				trecho.setComprimentoCalceteiro(ViewUtil.getDouble(textComprimentoCalceteiro));
				trecho.setLarguraCalceteiro(ViewUtil.getDouble(textLarguraCalceteiro));
				trecho.setAreaCalceteiro(trecho.getComprimentoCalceteiro() * trecho.getLarguraCalceteiro());
				trecho.setObservacaoCalceteiro(ViewUtil.getText(textObservacaoCalceteiro));
			}
		} else {
			ordemServico.setOsCliente(ViewUtil.getText(textOsCliente));
			ordemServico.setCliente(selected(spCliente, Cliente.class));
			ordemServico.setContrato(selected(spContrato, Contrato.class));
			ordemServico.setNumero(ViewUtil.getText(textNumero));
			ordemServico.setReferencia(ViewUtil.getText(textReferencia));
			ordemServico.setPrioridade(selected(spPrioridade, Prioridade.class));
			ordemServico.setTipoServico(selected(spTipoServico, OrdemServicoTipo.class));
			ordemServico.setCodigoConsumidor(ViewUtil.getText(textCodigoConsumidor));
			ordemServico.setNomeConsumidor(ViewUtil.getText(textNomeConsumidor));
			ordemServico.setSolicitanteNome(ViewUtil.getText(textNomeSolicitante));
			ordemServico.setSolicitantePhone(ViewUtil.getText(textPhoneSolicitante));
			ordemServico.setTipoHidrometro(selected(spTipoHidrometro, TipoHidrometro.class));
			ordemServico.setHidrometro1(ViewUtil.getText(textHidrometro1));
			ordemServico.setHidrometro2(ViewUtil.getText(textHidrometro2));
			// These three are cast directly rather than passed through selected.
			ordemServico.setAguaFechada((YesNotNi) spAguaFechada.getSelectedItem());
			ordemServico.setUsoMaquina((YesNotNi) spUsoMaquina.getSelectedItem());
			ordemServico.setUsoCaminhao((YesNotNi) spUsoCaminhao.getSelectedItem());
		}

		// Coordinates are overwritten only when the tracker has a location. Without one the stored
		// values and the locationChanged flag stay as they were.
		if (tracker.getLocation() != null) {
			ordemServico.setLatitude(tracker.getLatitude() + "");
			ordemServico.setLongitude(tracker.getLongitude() + "");
			ordemServico.setAltitude(tracker.getAltitude() + "");
			ordemServico.setLocationChanged(true);
		}
		return isValidate();
	}

	/**
	 * The checks run in order, and only the first failing one shows its warning. The crew's branch
	 * of fillViewToEntity leaves these main fields as loaded, and they are still checked.
	 */
	private boolean isValidate() {
		if (AllaVioUtil.isNullOrEmpty(ordemServico.getOsCliente())) {
			Dialog.showWarning(context, "Informe o número da O.S");
			return false;
		}
		if (ordemServico.getCliente() == null || ordemServico.getContrato() == null) {
			Dialog.showWarning(context, "Selecione o cliente e o contrato");
			return false;
		}
		if (ordemServico.getRua() == null || ordemServico.getBairro() == null) {
			Dialog.showWarning(context, "Selecione a rua e o bairro");
			return false;
		}
		if (ordemServico.getPrioridade() == null || ordemServico.getTipoServico() == null) {
			Dialog.showWarning(context, "Selecione a prioridade e o tipo de serviço");
			return false;
		}
		return true;
	}

	/**
	 * A crew finalize closes every TRECHO row, so getTrechos finds none afterwards; other users
	 * move the order to FINALIZADO. When Delegate.execute reports failure, no dialog is shown and
	 * the form stays open with the entity already changed.
	 */
	private void onSave(boolean finalizar) {
		if (!fillViewToEntity()) return;
		if (finalizar) {
			if (calceteiro) {
				for (PavimentacaoOrdemServico trecho : getTrechos()) {
					trecho.setStatusCalceteiro(CalceteiroStatus.FECHADO);
				}
			} else {
				ordemServico.setStatus(OrdemServicoStatus.FINALIZADO);
			}
		}
		boolean ok = Delegate.execute(context, new Command() {
			@Override
			public void run() throws Exception {
				// NONE is what the next OrdemServicoSincronizer.post sends.
				ordemServico.setSyncStatus(SyncStatus.NONE);
				// isPersisted chooses between updating the stored row and inserting a new one.
				if (ordemServico.isPersisted()) {
					ordemServicoRepository.merge(ordemServico);
				} else {
					ordemServicoRepository.persist(ordemServico);
				}
			}
		});
		if (ok) {
			// The screen closes whether the success dialog is confirmed or cancelled.
			Dialog.showSuccess(context, "Operação realizada com sucesso", new RespostaListener() {
				@Override
				public void onOk() { finish(); }
				@Override
				public void onCancel() { finish(); }
			});
		}
	}

	/**
	 * Builds a new list on each call, holding the same row objects, so changes made through it
	 * reach the entity. An order with no TRECHO row gives an empty list.
	 */
	private List<PavimentacaoOrdemServico> getTrechos() {
		List<PavimentacaoOrdemServico> trechos = new LinkedList<PavimentacaoOrdemServico>();
		for (PavimentacaoOrdemServico item : ordemServico.getPavimentacoes()) {
			if (item.getStatusCalceteiro() == CalceteiroStatus.TRECHO) trechos.add(item);
		}
		return trechos;
	}

	// Children ----------------------------------------------------------------------------

	private void fillChildren() {
		// Each block is cleared and rebuilt, so this can be called after every addition without
		// duplicating rows.
		fillProdutos(layoutMaterial, ordemServico.getMateriais());
		// The services of the order's own type, as onAddServico adds them; paving orders have none.
		if (ordemServico.getOsTipo() != OsTipo.PAVIMENTACAO) fillProdutos(layoutServicos, ordemServico.getProdutosByTipo(ProdutoTipoDestino.valueOf(ordemServico.getOsTipo().name())));

		layoutOcorrencia.removeAllViews();
		for (OcorrenciaOrdemServico item : ordemServico.getOcorrencias()) {
			View row = getLayoutInflater().inflate(R.layout.view_column_os_ocorrencia, layoutOcorrencia, false);
			((TextView) row.findViewById(R.id.textColumnOcorrenciaEquipe)).setText(item.getEquipe().toString());
			((TextView) row.findViewById(R.id.textColumnOcorrenciaOcorrencia)).setText(item.getOcorrencia().toString());
			((TextView) row.findViewById(R.id.textColumnOcorrenciaDataHora)).setText(DateUtil.timestampToStr(item.getDataHora()));
			layoutOcorrencia.addView(row);
		}

		layoutPavimentacao.removeAllViews();
		for (PavimentacaoOrdemServico item : ordemServico.getPavimentacoes()) {
			View row = getLayoutInflater().inflate(R.layout.view_column_os_pavimentacao, layoutPavimentacao, false);
			((TextView) row.findViewById(R.id.textColumnPavimentacao)).setText(item.getPavimentacao().toString());
			((TextView) row.findViewById(R.id.textColumnComprimento)).setText(item.getComprimento() + "");
			((TextView) row.findViewById(R.id.textColumnLargura)).setText(item.getLargura() + "");
			((TextView) row.findViewById(R.id.textColumnArea)).setText(item.getArea() + "");
			((TextView) row.findViewById(R.id.textColumnPavimentacaoStatus)).setText(item.getStatus().toString());
			layoutPavimentacao.addView(row);
		}
	}

	/**
	 * One row per product, with its toString and quantity. An empty list leaves the block empty.
	 */
	private void fillProdutos(LinearLayout layout, List<OrdemServicoProduto> itens) {
		layout.removeAllViews();
		for (OrdemServicoProduto item : itens) {
			View row = getLayoutInflater().inflate(R.layout.view_column_os_servico_e_material, layout, false);
			((TextView) row.findViewById(R.id.textColumnServicoOuMaterial)).setText(item.getProduto().toString());
			((TextView) row.findViewById(R.id.textColumnServicoOuMaterialQuantidade)).setText(item.getQuantidade() + "");
			layout.addView(row);
		}
	}

	/* used by layout listener */
	public void onAddMaterial(View view) {
		// Materials are listed through getMateriais and services through getProdutosByTipo, but
		// onAddProduto puts both into getProdutos.
		onAddProduto(ProdutoTipoDestino.MATERIAL);
	}

	/* used by layout listener */
	public void onAddServico(View view) {
		// The service products share their destination's name with the order type.
		onAddProduto(ProdutoTipoDestino.valueOf(ordemServico.getOsTipo().name()));
	}

	/**
	 * A product choice leads to a quantity prompt. Only a valid number creates the linked
	 * OrdemServicoProduto and redraws the blocks.
	 */
	private void onAddProduto(ProdutoTipoDestino tipoDestino) {
		new ItemDialog<Produto>(this, produtoRepository.findAllByTipoDestinoOrderByDescricao(tipoDestino), new ItemDialog.ItemSelectedListener<Produto>() {
			@Override
			public void onSelected(final Produto produto) {
				askNumber("Informe a quantidade", new NumberListener() {
					@Override
					public void on(double quantidade) {
						OrdemServicoProduto item = new OrdemServicoProduto();
						item.setProduto(produto);
						item.setQuantidade(quantidade);
						item.setOrdemServico(ordemServico);
						ordemServico.getProdutos().add(item);
						fillChildren();
					}
				});
			}
		}).show();
	}

	/* used by layout listener */
	public void onAddOcorrencia(View view) {
		// The occurrence is chosen first; for an admin a team is then chosen from
		// findAllByEquipe(true).
		new ItemDialog<Ocorrencia>(this, ocorrenciaRepository.findAllOrderByDescricao(), new ItemDialog.ItemSelectedListener<Ocorrencia>() {
			@Override
			public void onSelected(final Ocorrencia ocorrencia) {
				// The team of the last occurrence is the one responsible for the order, so the
				// administrator picks it; a team records its own.
				if (admMode) {
					new ItemDialog<Equipe>(OrdemServicoActivity.this, equipeRepository.findAllByEquipe(true), new ItemDialog.ItemSelectedListener<Equipe>() {
						@Override
						public void onSelected(Equipe equipe) {
							addOcorrencia(ocorrencia, equipe);
						}
					}).show();
				} else {
					addOcorrencia(ocorrencia, authService.getEquipe());
				}
			}
		}).show();
	}

	/**
	 * Time-stamped with the moment it is added and linked back to the order. Nothing is stored
	 * until the order is saved.
	 */
	private void addOcorrencia(Ocorrencia ocorrencia, Equipe equipe) {
		OcorrenciaOrdemServico item = new OcorrenciaOrdemServico();
		item.setOcorrencia(ocorrencia);
		item.setEquipe(equipe);
		item.setDataHora(new Date());
		item.setOrdemServico(ordemServico);
		ordemServico.getOcorrencias().add(item);
		fillChildren();
	}

	/* used by layout listener */
	public void onAddPavimentacao(View view) {
		// Three steps follow: paving type, then length, then width. addPavimentacao then asks for
		// the crew.
		new ItemDialog<Pavimentacao>(this, pavimentacaoRepository.findAllOrderByDescricao(), new ItemDialog.ItemSelectedListener<Pavimentacao>() {
			@Override
			public void onSelected(final Pavimentacao pavimentacao) {
				askNumber("Informe o comprimento", new NumberListener() {
					@Override
					public void on(final double comprimento) {
						askNumber("Informe a largura", new NumberListener() {
							@Override
							public void on(double largura) {
								addPavimentacao(pavimentacao, comprimento, largura);
							}
						});
					}
				});
			}
		}).show();
	}

	/**
	 * Only teams marked as calceteiro are offered. The row starts ABERTO in both statuses, so
	 * getTrechos skips it while it stays so. For example, 10 by 0.8 stores an area of 8.0.
	 */
	private void addPavimentacao(final Pavimentacao pavimentacao, final double comprimento, final double largura) {
		List<Equipe> calceteiros = new ArrayList<Equipe>();
		for (Equipe equipe : equipeRepository.findAllByEquipe(true)) {
			if (equipe.isCalceteiro()) calceteiros.add(equipe);
		}
		// The paving crew that will execute it; the crew's list shows only its own rows.
		new ItemDialog<Equipe>(this, calceteiros, new ItemDialog.ItemSelectedListener<Equipe>() {
			@Override
			public void onSelected(Equipe equipe) {
				PavimentacaoOrdemServico item = new PavimentacaoOrdemServico();
				item.setPavimentacao(pavimentacao);
				item.setComprimento(comprimento);
				item.setLargura(largura);
				item.setArea(comprimento * largura);
				item.setStatus(PavimentacaoStatus.ABERTO);
				item.setStatusCalceteiro(CalceteiroStatus.ABERTO);
				item.setExecutorCalceteiro(equipe);
				item.setOrdemServico(ordemServico);
				ordemServico.getPavimentacoes().add(item);
				fillChildren();
			}
		}).show();
	}

	private interface NumberListener {
		void on(double value);
	}

	/**
	 * A comma is read as the decimal point, so "2,5" gives 2.5. Text that does not parse shows a
	 * warning, and the chain of prompts stops there; cancel does nothing.
	 */
	private void askNumber(String message, final NumberListener listener) {
		Dialog.showInput(context, message, new InputRespotaListener() {
			@Override
			public void onOkClicked(String resposta) {
				try {
					listener.on(Double.parseDouble(resposta.replace(",", ".")));
				} catch (NumberFormatException e) {
					Dialog.showWarning(context, "Valor inválido");
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}

	// Photos ------------------------------------------------------------------------------

	/* used by layout listener */
	public void onPhotoTake(View view) {
		// The picture comes back through done, not through an activity result.
		startActivity(new Intent(context, Camera2Activity.class));
	}

	@Override
	public void done(final Bitmap bitmap) {
		Delegate.execute(context, new Command() {
			@Override
			public void run() throws Exception {
				// Photos of the paving part carry the prefix the sincronizer uploads as paving photos.
				String name = (pavimentacao ? "PAVIMENTACAO_" : "") + UUID.randomUUID().toString().replace("-", "") + ".jpeg";
				FileOutputStream fos = new FileOutputStream(new File(getImageDir(context), name));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				String imagens = ordemServico.getImagens();
				ordemServico.setImagens(AllaVioUtil.isNullOrEmpty(imagens) ? name : imagens + "," + name);
				ordemServico.setImageUpdated(true);
				imgViewPhoto.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * The order photos live in the app's own external files folder, created on first use.
	 */
	public static File getImageDir(Context context) {
		File images = new File(context.getExternalFilesDir(null), "images");
		if (!images.exists()) images.mkdirs();
		return images;
	}
}
