/*
 * Screen for recording a maintenance done on a piece of equipment: a new record, an existing one
 * opened through the "ID" extra, or one answering an alert passed as "CONTROLE_MANUTENCAO_KEY".
 * onCreate sets up the repositories and toolbar, then onPostCreate fills the three spinners and
 * loads the record or alert named by the intent. Choosing an equipment refills the maintenance
 * spinner with that equipment's maintenances. The save menu item runs onSave, which copies the
 * views into controleManutencao, validates it, stores it and any alert inside Delegate.execute,
 * and then calls sincronizar. The fields controleManutencao and controleManutencaoAlerta are the
 * state shared by the selection listener, loading and saving.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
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
import br.com.allavio.api.droidutil.tools.ViewUtil;
import br.com.allavio.api.utils.AllaVioUtil;
import br.com.allavio.oscontrol.loaders.ControleManutencaoLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.ControleManutencao;
import br.com.allavio.oscontrol.model.ControleManutencaoAlerta;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.EquipamentoManutencao;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.TipoManutencao;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ControleManutencaoAlertaRepository;
import br.com.allavio.oscontrol.repositories.ControleManutencaoRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoManutencaoRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@ContentView(R.layout.activity_controle_manutencao)
public class ControleManutencaoActivity extends AppCompatActivity {

	@InjectView(R.id.spCMEquipamento) private Spinner spCMEquipamento;
	@InjectView(R.id.spCMManutencao) private Spinner spCMManutencao;
	@InjectView(R.id.spCMTipoManutencao) private Spinner spCMTipoManutencao;
	@InjectView(R.id.txtCMHorimetro) private EditText txtCMHorimetro;
	@InjectView(R.id.txtCMOrdemServico) private EditText txtCMOrdemServico;
	@InjectView(R.id.txtCMDetalhes) private EditText txtCMDetalhes;

	private EquipamentoRepository 				equipamentoRepository;
	private EquipamentoManutencaoRepository 	equipamentoManutencaoRepository;
	private ControleManutencaoRepository 		controleManutencaoRepository;
	private ControleManutencaoAlertaRepository 	controleManutencaoAlertaRepository;
	private ConfigurationRepository				configurationRepository;
	private UserRepository						userRepository;

	/**
	 * Record being edited; it is set when the intent carries "ID", otherwise it is created on the
	 * first save by fillViewToEntity.
	 */
	private ControleManutencao 					controleManutencao;
	/**
	 * Alert being answered, loaded from "CONTROLE_MANUTENCAO_KEY"; when it is non-null, a save
	 * also marks it as realizado and the selection listener preselects its maintenance.
	 */
	private ControleManutencaoAlerta 			controleManutencaoAlerta;
	private Toolbar								toolbar;

	@Inject private StyleService styleService;
	@Inject private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs the injection the field annotations ask for, so it comes before any use of the
		// spinners, text fields, styleService or context.
		new IocBuilder().Build(this);
		setTitle("Controle de Manutenção");
		equipamentoRepository 				= VelosterRepository.getDynamicFinder(EquipamentoRepository.class, Equipamento.class);
		equipamentoManutencaoRepository 	= VelosterRepository.getDynamicFinder(EquipamentoManutencaoRepository.class, EquipamentoManutencao.class);
		controleManutencaoRepository 		= VelosterRepository.getDynamicFinder(ControleManutencaoRepository.class, ControleManutencao.class);
		controleManutencaoAlertaRepository 	= VelosterRepository.getDynamicFinder(ControleManutencaoAlertaRepository.class, ControleManutencaoAlerta.class);
		configurationRepository				= VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		userRepository						= VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
		/** Configração da toolbar */
		onTollbarConfig();
	}
	/**
	 * Metodo de configuração da toolbar.
	 */
	void onTollbarConfig(){
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActivitySupport.onStatusBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled items fall through to the superclass call, so the returned value is always
		// the superclass's answer.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.item_save:
				onSave();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_save, menu);
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		/** Popula os campos Spinner */
		createSpinner(spCMEquipamento, equipamentoRepository.list(), true);
		// The maintenance spinner starts with only the placeholder row; it gets real items once an
		// equipment is selected.
		createSpinner(spCMManutencao, new LinkedList<EquipamentoManutencao>(), true);
		// Built without a placeholder, so position 0 is TEMPESTIVA and position 1 is PREVENTIVA.
		createSpinner(spCMTipoManutencao, Arrays.asList(TipoManutencao.TEMPESTIVA, TipoManutencao.PREVENTIVA), false);
		/** Atribuiu o evento de onItemSelected para popular o Spinner spCMManutencao */
		spCMEquipamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				/** Verifica se o equipamento esta selecionado */
				if(adapterView.getAdapter().getItem(pos) instanceof Equipamento){
					Equipamento equipamentoSelecionado = (Equipamento) adapterView.getAdapter().getItem(pos);
					List<EquipamentoManutencao> itens = equipamentoManutencaoRepository.findAllByEquipamento(equipamentoSelecionado);
					createSpinner(spCMManutencao, itens, true);
					/** Verifica se controleManutencaoAlerta não é nulo e efetua a sua seleção */
					if(controleManutencaoAlerta != null){
						// getPosition looks the alert's maintenance up in the list just built,
						// where index 0 is the placeholder; with two maintenances, the second one
						// is at index 2.
						int index = ((ArrayAdapter<Object>)spCMManutencao.getAdapter()).getPosition(controleManutencaoAlerta.getEquipamentoManutencao());
						spCMManutencao.setSelection(index);
					} else if(controleManutencao != null){
						// A record opened with "ID" shows its maintenance once this list holds it.
						spCMManutencao.setSelection(((ArrayAdapter<Object>)spCMManutencao.getAdapter()).getPosition(controleManutencao.getEquipamentoManutencao()));
					}
				}else{
					/** Limpa a lista de itens caso não tenha nenhum Equipamento */
					((ArrayAdapter<Object>)spCMManutencao.getAdapter()).clear();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		Intent intent = getIntent();
		if( intent != null &&  intent.getExtras() != null ) {
			// "ID" is checked first, so an intent with both keys opens the existing record and
			// ignores the alert.
			if(intent.getExtras().containsKey("ID")) {
				controleManutencao = controleManutencaoRepository.load(intent.getExtras().getLong("ID"));
				fillEntityToView();
			} else if(intent.getExtras().containsKey("CONTROLE_MANUTENCAO_KEY")) {
				controleManutencaoAlerta = controleManutencaoAlertaRepository.load(intent.getExtras().getLong("CONTROLE_MANUTENCAO_KEY"));
				// The equipment list starts with the placeholder, so the equipment's index is
				// shifted by one; the third equipment in the repository list sits at index 3.
				int index = ((ArrayAdapter<Object>)spCMEquipamento.getAdapter()).getPosition(controleManutencaoAlerta.getEquipamentoManutencao().getEquipamento());
				spCMEquipamento.setSelection(index);
				// Index 1 of the type list built above is PREVENTIVA, because that list has no
				// placeholder.
				spCMTipoManutencao.setSelection(1); // Manutenção PREVENTIVA
				// The three spinners are locked, so an alert's record keeps the alert's equipment,
				// maintenance and type; only the text fields stay editable.
				spCMManutencao.setEnabled(false);
				spCMEquipamento.setEnabled(false);
				spCMTipoManutencao.setEnabled(false);

			}
		}
	}
	/**
	 * Metodo para habilitar ou não o EditText de acordo com o parametro passado
	 * @param editText - EditText
	 * @param edit - boolean
	 */
	public void doEdit(final EditText editText, boolean edit){
		// All three flags change together, so the field is either fully editable or cannot take
		// focus or clicks at all.
		editText.setClickable(edit);
		editText.setFocusable(edit);
		editText.setFocusableInTouchMode(edit);
	}

	/**
	 * Builds the spinner's adapter; with createItem the list becomes "Selecione.." followed by the
	 * items, so three items give four rows, and without it the given list is used as it is.
	 */
	private void createSpinner(Spinner spinner, List<?> itens, boolean createItem){
		List<Object> result = new ArrayList<Object>();
		if(createItem){
			result.add("Selecione..");
			for (Object object : itens) {
				result.add(object);
			}
		}
		// Both overrides give every row, in the closed spinner and in the dropdown, the same
		// typeface from styleService.
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, R.layout.spinner, createItem ? result : (List<Object>) itens){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				styleService.setTypeFace((TextView)view, false);
				return view;
			}
		
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				styleService.setTypeFace((TextView)view, false);
				return view;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Spinner positions come from getPosition on the current adapters, so a value missing from a
	 * list is not found there.
	 */
	private void fillEntityToView() {
		spCMManutencao.setSelection(((ArrayAdapter<Object>)spCMManutencao.getAdapter()).getPosition(controleManutencao.getEquipamentoManutencao()));
		spCMEquipamento.setSelection(((ArrayAdapter<Object>)spCMEquipamento.getAdapter()).getPosition(controleManutencao.getEquipamentoManutencao().getEquipamento()));
		spCMTipoManutencao.setSelection(((ArrayAdapter<Object>)spCMTipoManutencao.getAdapter()).getPosition(controleManutencao.getTipoManutencao()));
		txtCMHorimetro.setText(controleManutencao.getHorimetro());
		txtCMOrdemServico.setText(controleManutencao.getOrdemServico());
		txtCMDetalhes.setText(controleManutencao.getDetalhes());
	}

	private boolean fillViewToEntity() {
		// A new entity is created only once; later saves on this screen reuse the same object.
		if(controleManutencao == null) controleManutencao = new ControleManutencao();
		// current user
		Configuration config = configurationRepository.findByKey("KEY_USERNAME");
		// Without a configured username nothing is copied, and onSave stops before validation.
		if(config == null) {
			Dialog.showError(context,"Usuário não informado! Verifique suas configurações.");
			return false;
		}
		// User, date and the realizado flag are set only for a record not yet persisted, so
		// editing keeps the original author and timestamp.
		if(!controleManutencao.isPersisted()) {
			controleManutencao.setUser(userRepository.findByUsernameIgnoreCase(config.getValue()));
			controleManutencao.setDataHora(new Date());
			controleManutencao.setRealizado(true);
		}
		// The maintenance is copied only when a real item is selected; with the placeholder, a new
		// record keeps null, which isValidate then rejects.
		if(spCMManutencao.getSelectedItem() instanceof EquipamentoManutencao){ controleManutencao.setEquipamentoManutencao((EquipamentoManutencao) spCMManutencao.getSelectedItem()); }
		controleManutencao.setTipoManutencao((TipoManutencao) spCMTipoManutencao.getSelectedItem());
		controleManutencao.setHorimetro(ViewUtil.getText(txtCMHorimetro));
		controleManutencao.setOrdemServico(ViewUtil.getText(txtCMOrdemServico));
		controleManutencao.setDetalhes(ViewUtil.getText(txtCMDetalhes));
		return true;
	}

	private void onSave() {
		// Order matters: the entity must be filled before validation, and storing runs only when
		// both steps succeed.
		if(!fillViewToEntity()) return;
		if(!isValidate(controleManutencao)) return;
		// Delegate.execute runs the storing steps as one command; sincronizar is reached only
		// after the record and alert have been written.
		Delegate.execute(context, new Command() {
			@Override
			public void run() throws Exception {
				// SyncStatus.NONE is set before writing, on both the record and the alert, before
				// sincronizar is called.
				controleManutencao.setSyncStatus(SyncStatus.NONE);
				// isPersisted picks between merge for a loaded record and persist for a new one.
				if(controleManutencao.isPersisted()) {
					controleManutencaoRepository.merge(controleManutencao);
				} else {
					controleManutencaoRepository.persist(controleManutencao);
				}
				// se houver alerta referente marca como realizado e merge
				if(controleManutencaoAlerta != null) {
					controleManutencaoAlerta.setSyncStatus(SyncStatus.NONE);
					controleManutencaoAlerta.setRealizado(true);
					controleManutencaoAlertaRepository.merge(controleManutencaoAlerta);
				}
				sincronizar();
			}
		});
	}

	/**
	 * Checks stop at the first failure and show a warning for it: the maintenance comes first,
	 * then the hour meter, then a field that depends on the type.
	 */
	private boolean isValidate(ControleManutencao controleManutencao) {
		if(controleManutencao.getEquipamentoManutencao() == null) {
			Dialog.showWarning(context, "Selecione o equipamento e a manutenção");
			return false;
		}
		if(AllaVioUtil.isNullOrEmpty(controleManutencao.getHorimetro())) {
			Dialog.showWarning(context, "Informe o valor do horímetro");
			return false;
		}
		// PREVENTIVA needs a service order number; TEMPESTIVA needs details instead. Each type
		// requires only its own field.
		if(controleManutencao.getTipoManutencao() == TipoManutencao.PREVENTIVA) {
			if(AllaVioUtil.isNullOrEmpty(controleManutencao.getOrdemServico())) {
				Dialog.showWarning(context, "Informe o número da O.S");
				return false;
			}
		}
		if(controleManutencao.getTipoManutencao() == TipoManutencao.TEMPESTIVA) {
			if(AllaVioUtil.isNullOrEmpty(controleManutencao.getDetalhes())) {
				Dialog.showWarning(context, "Informe os detalhes");
				return false;
			}
		}
		return true;
	}

	/**
	 * Error and success both show a dialog whose either answer sets result 1 and closes the
	 * screen, so the record already saved is reported in both cases.
	 */
	private void sincronizar() {
		new ControleManutencaoLoader(this)
		.setShowMessage(false)
		.runOnError(new ControleManutencaoLoader.ErrorRunnable() {
			@Override
			public void run(Exception e) {
				Dialog.showSuccess(context, "Não foi possivel sincronizar dados. Tente mais tarde.", new RespostaListener() {
					@Override
					public void onOk() { setResult(1); finish(); }
					@Override
					public void onCancel() { setResult(1); finish(); }
				});
			}
		})
		.runOnSuccess(new Runnable() {
			@Override
			public void run() {
				Dialog.showSuccess(context, "Operação realizada com sucesso", new RespostaListener() {
					@Override
					public void onOk() { setResult(1); finish(); }
					@Override
					public void onCancel() { setResult(1); finish(); }
				});
			}
		})
		.setTimeoutListener(new ConnectionTimeoutListener() {
			@Override
			public void on() {
				Dialog.showQuestion(context, "O servidor demorou para responder. Tentar novamente?", new OnRespostEvent() {
					@Override
					public void responded(DialogResult resposta) {
						// A YES answer calls sincronizar again, which starts a new loader; any
						// other answer leaves the screen open with the record already stored.
						if(resposta == DialogResult.YES) {
							sincronizar();
						}
					}
				});
			}
		}).execute();
	}
}
