/*
 * Screen for entering or editing one ControleHoras record: a contract, a piece of equipment, a
 * control type, an hour-meter reading and a service order number. onCreate injects the views,
 * builds one repository per entity and a GPS tracker; onPostCreate fills the spinners, attaches
 * listeners and, when the intent carries an "ID" extra, loads that record and shows it. Picking
 * equipment pre-fills the reading and checks for pending maintenance alerts. The save menu item
 * copies the views into the shared controleHoras field, validates it, then merges or persists it
 * and finishes with result CREATED.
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
import br.com.allavio.oscontrol.gps.GPSTracker;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.ControleHoras;
import br.com.allavio.oscontrol.model.ControleManutencaoAlerta;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.EquipamentoManutencao;
import br.com.allavio.oscontrol.model.EquipamentoTotalHoras;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.ControleHoraTipoControle;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ContratoRepository;
import br.com.allavio.oscontrol.repositories.ControleHorasRepository;
import br.com.allavio.oscontrol.repositories.ControleManutencaoAlertaRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoManutencaoRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoTotalHorasRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@ContentView(R.layout.activity_controle_horas)
public class ControleHorasActivity extends AppCompatActivity {

    @Inject
    private Context context;

    @InjectView(R.id.spCHEquipamento)
    private Spinner spCHEquipamento;
    @InjectView(R.id.spCHContrato)
    private Spinner spCHContrato;
    @InjectView(R.id.spCHTipoControle)
    private Spinner spCHTipoControle;
    @InjectView(R.id.txtCHHorimetro)
    private EditText txtCHHorimetro;
    @InjectView(R.id.txtCHOrdemServico)
    private EditText txtCHOrdemServico;

    @Inject
    private StyleService styleService;

    private EquipamentoRepository equipamentoRepository;
    private ContratoRepository contratoRepository;
    private ControleHorasRepository controleHorasRepository;
    private ConfigurationRepository configurationRepository;
    private UserRepository userRepository;
    private ControleManutencaoAlertaRepository controleManutencaoAlertaRepository;
    private EquipamentoManutencaoRepository equipamentoManutencaoRepository;
    private EquipamentoTotalHorasRepository equipamentoTotalHorasRepository;

    /**
     * Stays null for a new entry until fillViewToEntity creates it; set from the repository when
     * the screen opens with an "ID" extra, and read by the equipment listener to decide which
     * reading to show.
     */
    private ControleHoras controleHoras;
    private GPSTracker tracker;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the repositories and the tracker are built, because GPSTracker is
        // created from the injected context field.
        new IocBuilder().Build(this);

        setTitle("Controle de Horas");
        equipamentoRepository = VelosterRepository.getDynamicFinder(EquipamentoRepository.class, Equipamento.class);
        contratoRepository = VelosterRepository.getDynamicFinder(ContratoRepository.class, Contrato.class);
        controleHorasRepository = VelosterRepository.getDynamicFinder(ControleHorasRepository.class, ControleHoras.class);
        configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
        userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
        controleManutencaoAlertaRepository = VelosterRepository.getDynamicFinder(ControleManutencaoAlertaRepository.class, ControleManutencaoAlerta.class);
        equipamentoManutencaoRepository = VelosterRepository.getDynamicFinder(EquipamentoManutencaoRepository.class, EquipamentoManutencao.class);
        equipamentoTotalHorasRepository = VelosterRepository.getDynamicFinder(EquipamentoTotalHorasRepository.class, EquipamentoTotalHoras.class);
        tracker = new GPSTracker(context);

        onTollbarConfig();
    }

    /**
     * setSupportActionBar must come first so getSupportActionBar is non-null; the up button it
     * enables arrives as android.R.id.home in onOptionsItemSelected.
     */
    void onTollbarConfig() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActivitySupport.onStatusBarColor(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items still fall through to the super call, so its return value is what the
        // framework gets.
        switch (item.getItemId()) {
            case R.id.item_save:
                onSave();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the item_save entry that onOptionsItemSelected routes to onSave.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so views and repositories are ready. Contract and equipment lists
        // get a placeholder at position 0; the type spinner gets none, so it always holds a
        // ControleHoraTipoControle and starts on COM_OS.
        createSpinner(this.spCHContrato, contratoRepository.list(), true);
        createSpinner(this.spCHEquipamento, equipamentoRepository.list(), true);
        createSpinner(this.spCHTipoControle, Arrays.asList(ControleHoraTipoControle.COM_OS, ControleHoraTipoControle.SEM_OS), false);

        // Also fires for the first selection and for selections set by fillEntityToView; the
        // placeholder is a String, which takes the else branch and clears the reading.
        this.spCHEquipamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getAdapter().getItem(position) instanceof Equipamento) {
                    Equipamento equip = (Equipamento) parent.getAdapter().getItem(position);
                    EquipamentoTotalHoras totalHoras = equipamentoTotalHorasRepository.findByEquipamento(equip);
                    // Example: a loaded record for equipment A with start reading "120" shows
                    // "120" when A is picked; picking B whose stored total is 340 shows "340";
                    // equipment with no total shows an empty field.
                    if (controleHoras != null && equip.equals(controleHoras.getEquipamento())) {
                        // A record opened for editing keeps its own start reading.
                        txtCHHorimetro.setText(controleHoras.getHorimetroInicio());
                    } else if (totalHoras != null) {
                        txtCHHorimetro.setText("" + totalHoras.getTotalHoras());
                    } else {
                        txtCHHorimetro.setText("");
                    }
                    // Runs on every equipment selection, so the maintenance question can appear
                    // again each time the same equipment is re-picked.
                    verificarManutencao(equip);
                } else {
                    txtCHHorimetro.setText("");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        this.spCHTipoControle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ControleHoraTipoControle tipo = (ControleHoraTipoControle) parent.getAdapter().getItem(position);
                // SEM_OS only blocks editing; any text already in the field is kept and still
                // copied to the entity on save.
                if (tipo == ControleHoraTipoControle.SEM_OS) {
                    doEdit(txtCHOrdemServico, false);
                } else {
                    doEdit(txtCHOrdemServico, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Intent intent = getIntent();
        // Without the "ID" extra the screen starts blank and controleHoras stays null. The record
        // is assigned before fillEntityToView moves the spinners, so the equipment listener
        // already sees it and keeps the saved reading.
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("ID")) {
                controleHoras = controleHorasRepository.load(intent.getExtras().getLong("ID"));
                fillEntityToView();
            }
        }
    }

    /**
     * Adds up, over every maintenance plan of the equipment, the alerts not yet done. Example:
     * plans with 1 and 0 pending give 1, so the question is shown; equipment with no plans gives 0
     * and no dialog.
     */
    private void verificarManutencao(Equipamento equipamento) {
        List<EquipamentoManutencao> manutencaoList = equipamentoManutencaoRepository.findAllByEquipamento(equipamento);
        long totalNaoFeito = 0;
        for (EquipamentoManutencao equipamentoManutencao : manutencaoList) {
            totalNaoFeito += controleManutencaoAlertaRepository.countByRealizadoAndEquipamentoManutencao(false, equipamentoManutencao);
        }

        if (totalNaoFeito > 0) {
            Dialog.showQuestion(context, "Este equipamento tem uma manutenção prevista para logo. Deseja ir " +
                    "para a lista de manutenções pendentes?", new OnRespostEvent() {
                @Override
                public void responded(DialogResult result) {
                    // Only YES opens the pending list; this screen stays open beneath it with its
                    // unsaved input.
                    if (result == DialogResult.YES) {
                        Intent controleList = new Intent(context, ControleManutencaoAlertaListActivity.class);
                        startActivity(controleList);
                    }
                }
            });
        }
    }

    /**
     * Toggles click and focus but not setEnabled, so the field keeps its normal look and its text.
     */
    public void doEdit(EditText view, boolean enabled) {
        view.setClickable(enabled);
        view.setFocusable(enabled);
        view.setFocusableInTouchMode(enabled);
    }

    /**
     * For entity lists a "Selecione.." string is put first, shifting entities by one: three
     * contracts give four rows, with contracts at positions 1 to 3. That string is why callers
     * test the selected item with instanceof. Non-entity lists are used as given.
     */
    private void createSpinner(Spinner spinner, List items, boolean isEntity) {
        List list = new ArrayList();
        if (isEntity) {
            list.add("Selecione..");
            for (Object item : items) {
                list.add(item);
            }
        }
        // Both overrides apply the same typeface to the closed spinner and to each drop-down row;
        // the cast relies on these rows being TextViews, as this ArrayAdapter constructor already
        // needs.
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner, isEntity ? list : items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                styleService.setTypeFace((TextView) view, false);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                styleService.setTypeFace((TextView) view, false);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void fillEntityToView() {
        // getPosition matches by equals, so the loaded contract, equipment and type must equal an
        // entry already in the lists to be selected.
        this.spCHContrato.setSelection(((ArrayAdapter) spCHContrato.getAdapter()).getPosition(controleHoras.getContrato()));
        this.spCHEquipamento.setSelection(((ArrayAdapter) spCHEquipamento.getAdapter()).getPosition(controleHoras.getEquipamento()));
        this.spCHTipoControle.setSelection(((ArrayAdapter) spCHTipoControle.getAdapter()).getPosition(controleHoras.getTipoControle()));
        this.txtCHHorimetro.setText(controleHoras.getHorimetroInicio());
        this.txtCHOrdemServico.setText(controleHoras.getOrdemServico());
    }

    /**
     * Returns false after showing a dialog when no "KEY_USERNAME" setting exists or no location
     * can be read; in that case a new entity may already have been created but not filled.
     */
    private boolean fillViewToEntity() {
        if (controleHoras == null) {
            controleHoras = new ControleHoras();
        }
        Configuration configuration = configurationRepository.findByKey("KEY_USERNAME");
        if ( configuration == null){
            Dialog.showError(context, "Usuário não informado! Verifique suas configurações.");
            return  false;
        }
        // The location is refreshed before canGetLocation is checked, so the check reflects this
        // attempt.
        tracker.getLocation();
        if (!tracker.canGetLocation()) {
            tracker.showSettingsAlert();
            return false;
        }

        // Start position, user and start date are set only for records not yet stored, so an edit
        // keeps the values captured when the record was first saved.
        if (!controleHoras.isPersisted()) {
            controleHoras.setAltitudeInicio("" + tracker.getAltitude());
            controleHoras.setLongitudeInicio("" + tracker.getLongitude());
            controleHoras.setLatitudeIncio("" + tracker.getLatitude());
            controleHoras.setUser(userRepository.findByUsernameIgnoreCase(configuration.getValue()));
            controleHoras.setDataIncio(new Date());
        }

        // With the placeholder selected, the field is left as it was: an edited record keeps its
        // old contract or equipment, and a new one leaves it unset.
        if (this.spCHContrato.getSelectedItem() instanceof Contrato){
            controleHoras.setContrato((Contrato) spCHContrato.getSelectedItem()); //opcional
        }
        if ( this.spCHEquipamento.getSelectedItem() instanceof Equipamento){
            controleHoras.setEquipamento((Equipamento) spCHEquipamento.getSelectedItem());
        }
        // The direct cast is possible because the type spinner never holds the placeholder string.
        controleHoras.setTipoControle((ControleHoraTipoControle) spCHTipoControle.getSelectedItem());
        controleHoras.setHorimetroInicio(ViewUtil.getText(txtCHHorimetro));
        controleHoras.setOrdemServico(ViewUtil.getText(txtCHOrdemServico));
        return true;
    }

    private void onSave() {
        // Filling comes first because validation reads the entity. The entity is changed even when
        // validation then fails, so a retry continues from it, and isPersisted still decides
        // between merge and persist.
        if ( !fillViewToEntity() 
                || !isValidate(controleHoras)) {
            return;
        }
        Delegate.execute(context, new Command() {
            @Override
            public void run() throws Exception {
                // Sync status is reset to NONE on every save, new or edited.
                controleHoras.setSyncStatus(SyncStatus.NONE);
                if (controleHoras.isPersisted()) {
                    controleHorasRepository.merge(controleHoras);
                } else {
                    controleHorasRepository.persist(controleHoras);
                }
                // The success dialog is shown from inside the command after the write; the CREATED
                // result is returned for edits as well as for new records.
                Dialog.showSuccess(context, "Operação realizada com sucesso", new RespostaListener() {
                    @Override
                    public void onCancel() {
                        // Both ways of closing the success dialog return CREATED to the
                        // caller and finish the screen.
                        setResult(ControleHorasListActivity.CREATED);
                        finish();
                    }
                    @Override
                    public void onOk() {
                        setResult(ControleHorasListActivity.CREATED);
                        finish();
                    }
                });

            }
        });
    }

    private boolean isValidate(ControleHoras controleHoras) {

        // Checks run in order and the first failure shows one warning and stops. The service order
        // number is required only for COM_OS, while the hour-meter reading is always required.
        if ( controleHoras.getTipoControle() == ControleHoraTipoControle.COM_OS  && AllaVioUtil.isNullOrEmpty(controleHoras.getOrdemServico())) {
            Dialog.showWarning(context, "Informe o número da O.S");
            return false;
        }

        if ( AllaVioUtil.isNullOrEmpty(controleHoras.getHorimetroInicio())){
            Dialog.showWarning(context, "Informe o valor do horímetro");
            return  false;
        }

        return true;
    }
}
