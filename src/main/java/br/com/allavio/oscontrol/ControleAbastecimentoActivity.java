/*
 * Screen for creating or editing one fuel-supply record. onCreate injects the layout, services and
 * views, builds the repositories and sets up the toolbar. onPostCreate fills the four spinners,
 * links the equipment choice to the fuel type, then either loads the record named by the "ID"
 * extra or starts a new one and shows it. The save menu item copies the views into the shared
 * controleAbastecimento field, validates it, stores it inside a Delegate command and then
 * synchronizes. Either sync outcome shows a dialog and closes the screen with the CREATED result.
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
import br.com.allavio.api.droidutil.dialog.RespostaListener;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.tools.ViewUtil;
import br.com.allavio.api.utils.AllaVioUtil;
import br.com.allavio.oscontrol.loaders.ControleAbastecimentoLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.ControleAbastecimento;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.Posto;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.TipoCombustivel;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ControleAbastecimentoRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoRepository;
import br.com.allavio.oscontrol.repositories.PostoRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * IocBuilder.Build in onCreate applies this layout; onCreate never calls setContentView, yet
 * findViewById for the toolbar relies on the layout being present.
 */
@ContentView(R.layout.activity_contole_abastecimento)
public class ControleAbastecimentoActivity extends AppCompatActivity {

  // region Views

  @Inject
  private Context context;

  @Inject
  private StyleService styleService;

  @Inject
  private AuthService authService;

  /**
   * The spinners are empty until onPostCreate gives each one an adapter through createSpinner.
   */
  @InjectView(R.id.spCAUsuario)
  private Spinner spCAUsuario;

  @InjectView(R.id.spCAEquipamento)
  private Spinner spCAEquipamento;

  @InjectView(R.id.spCAPosto)
  private Spinner spCAPosto;

  @InjectView(R.id.spCATipoCombustivel)
  private Spinner spCATipoCombustivel;

  @InjectView(R.id.txtCAHorimetro)
  private EditText txtCAHorimetro;

  @InjectView(R.id.txtCAListros)
  private EditText txtCAListros;

  @InjectView(R.id.txtCAListrosPrevistos)
  private EditText txtCAListrosPrevistos;

  @InjectView(R.id.lblCAHorimetro)
  private TextView lblCAHorimetro;

  @InjectView(R.id.lblCAListros)
  private TextView lblCAListros;

  @InjectView(R.id.lblCAListrosPrevistos)
  private TextView lblCAListrosPrevistos;

  @InjectView(R.id.lblCAUsuario)
  private TextView lblCAUsuario;

  /**
   * Not injected; onTollbarConfig assigns it when it installs the support action bar.
   */
  private Toolbar toolbar;

  // endregion

  private boolean isAdm;

  private EquipamentoRepository equipamentoRepository;
  private PostoRepository postoRepository;
  private ConfigurationRepository configurationRepository;
  private UserRepository userRepository;
  private ControleAbastecimentoRepository controleAbastecimentoRepository;
  /**
   * Stays null until onPostCreate loads or creates it; fillViewToEntity, onSave and the save
   * Command all work on this same instance.
   */
  private ControleAbastecimento controleAbastecimento;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run first, because authService and every view field used below stay unset until
    // injection.
    new IocBuilder().Build(this);
    setTitle("Novo Abastecimento");

    equipamentoRepository = VelosterRepository.getDynamicFinder(EquipamentoRepository.class, Equipamento.class);
    postoRepository = VelosterRepository.getDynamicFinder(PostoRepository.class, Posto.class);
    controleAbastecimentoRepository = VelosterRepository.getDynamicFinder(ControleAbastecimentoRepository.class, ControleAbastecimento.class);
    configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
    userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
    isAdm = authService.isAdmin();


    // The predicted-liters label and field are hidden, but fillViewToEntity still reads the field
    // on save.
    lblCAListrosPrevistos.setVisibility(View.GONE);
    txtCAListrosPrevistos.setVisibility(View.GONE);


    onTollbarConfig();

  }

  // region Config
  void onTollbarConfig(){
    // Assigns the field and registers it as the action bar in one step, so getSupportActionBar
    // below returns it.
    setSupportActionBar(toolbar = findViewById(R.id.toolbar));
    ActivitySupport.onStatusBarColor(this);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Both cases also fall through to the superclass call, whose value is returned.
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
    // menu_save supplies the item_save entry that onOptionsItemSelected routes to onSave.
    this.getMenuInflater().inflate(R.menu.menu_save, menu);
    return true;
  }
  // endregion

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // With true, a "Selecione.." String sits at index 0, so a spinner left on it yields a
    // non-model item that the instanceof checks in fillViewToEntity skip.
    this.createSpinner(spCAUsuario, userRepository.list(), true);
    this.createSpinner(spCAPosto, postoRepository.list(), true);
    this.createSpinner(spCAEquipamento, equipamentoRepository.list(), true);
    // No placeholder is added here, so the selected item is always a TipoCombustivel and the cast
    // in fillViewToEntity holds.
    this.createSpinner(spCATipoCombustivel, Arrays.asList(TipoCombustivel.GASOLINA_COMUN, TipoCombustivel.GASOLINA_ADITIVADA,
      TipoCombustivel.DIESEL_ADITIVADO, TipoCombustivel.DIESEL_S10, TipoCombustivel.ALCOOL), false);

    // Choosing equipment moves the fuel spinner to that equipment's fuel type; the placeholder row
    // is a String and leaves it alone.
    spCAEquipamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof Equipamento) {
          int p = ((ArrayAdapter) spCATipoCombustivel.getAdapter()).getPosition(((Equipamento) item).getTipoCombustivel());
          spCATipoCombustivel.setSelection(p);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    // The record is looked up by the long "ID" extra; if no record is found, the null check below
    // starts a new one instead.
    Intent intent = getIntent();
    if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("ID")) {
      controleAbastecimento = controleAbastecimentoRepository.load(intent.getExtras().getLong("ID"));
      if (controleAbastecimento != null)
        fillEntityToView();

    }


    // A new record is stamped with the current time before its default values are shown.
    if (controleAbastecimento == null) {
      controleAbastecimento = new ControleAbastecimento();
      controleAbastecimento.setDataHora(new Date());
      fillEntityToView();
    }

  }

  /**
   * Only click and focus are switched, so the field cannot be edited but setEnabled and its look
   * are untouched.
   */
  public void doEdit(EditText editText, boolean enable) {
    editText.setClickable(enable);
    editText.setFocusable(enable);
    editText.setFocusableInTouchMode(enable);
  }

  /**
   * With insertLine the items are copied behind a placeholder; without it the given list backs the
   * adapter directly.
   */
  private void createSpinner(Spinner spinner, List list, boolean insertLine) {

    List l = new ArrayList();

    if (insertLine) {
      l.add("Selecione..");
      for (Object obj : list) {
        l.add(obj);
      }
    }
    // Example: users [A, B] become ["Selecione..", A, B], so A appears at position 1. Both
    // overrides apply the styleService font to closed and open rows alike.
    ArrayAdapter adapter = new ArrayAdapter<Object>(this, R.layout.spinner, insertLine ? l : list) {
      @Override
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

    // Sets the row layout used for the opened list, separate from the R.layout.spinner closed
    // view.
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    spinner.setAdapter(adapter);
  }

  private void fillEntityToView() {

    // getPosition finds a row by equals, so the record's posto, equipment and fuel type only show
    // if they equal an item in the lists.
    spCAPosto.setSelection(((ArrayAdapter) spCAPosto.getAdapter()).getPosition(controleAbastecimento.getPosto()));
    spCAEquipamento.setSelection(((ArrayAdapter) spCAEquipamento.getAdapter()).getPosition(controleAbastecimento.getEquipamento()));
    spCATipoCombustivel.setSelection(((ArrayAdapter) spCATipoCombustivel.getAdapter()).getPosition(controleAbastecimento.getTipoCombustivel()));


    // Only the user has a null guard; the other selections are set whatever the record holds.
    if (controleAbastecimento.getUser() != null) {
      spCAUsuario.setSelection(((ArrayAdapter) spCAUsuario.getAdapter()).getPosition(controleAbastecimento.getUser()));
    }
    txtCAHorimetro.setText(controleAbastecimento.getHorimetro());
    // Litros is turned into text by concatenation, while horimetro is already text.
    txtCAListros.setText(controleAbastecimento.getLitros() + "");
    // A record without a prediction shows an empty field, which reads back as 0 on save.
    txtCAListrosPrevistos.setText(controleAbastecimento.getLitrosPrevistos() != null ? controleAbastecimento.getLitrosPrevistos() + "" : "");

  }

  /**
   * Returns false only when no KEY_USERNAME configuration exists, which stops onSave. Spinners
   * left on the placeholder do not touch their field, so an edited record keeps its earlier posto,
   * equipment or user.
   */
  private boolean fillViewToEntity() {

    if (controleAbastecimento == null) {
      controleAbastecimento = new ControleAbastecimento();
    }

    if (configurationRepository.findByKey("KEY_USERNAME") == null) {
      Dialog.showError(context, "Usuário não informado! Verifique suas configurações.");
      return false;
    }

    if (spCAUsuario.getSelectedItem() instanceof User)
      controleAbastecimento.setUser((User) spCAUsuario.getSelectedItem());

    // The date is overwritten with the save time, even for a loaded record.
    controleAbastecimento.setDataHora(new Date());
    if (spCAPosto.getSelectedItem() instanceof Posto)
      controleAbastecimento.setPosto((Posto) spCAPosto.getSelectedItem());

    if (spCAEquipamento.getSelectedItem() instanceof Equipamento)
      controleAbastecimento.setEquipamento((Equipamento) spCAEquipamento.getSelectedItem());

    controleAbastecimento.setTipoCombustivel((TipoCombustivel) spCATipoCombustivel.getSelectedItem());
    controleAbastecimento.setHorimetro(ViewUtil.getText(txtCAHorimetro));
    controleAbastecimento.setLitros(ViewUtil.getDouble(txtCAListros));
    controleAbastecimento.setLitrosPrevistos(ViewUtil.getDouble(txtCAListrosPrevistos));

    return true;

  }

  /**
   * Steps run in order: copy views, validate, then store and sync inside the Delegate command; a
   * failed step returns without saving.
   */
  private void onSave() {
    if (!fillViewToEntity()) return;
    if (!isValidate(controleAbastecimento)) return;

    Delegate.execute(context, new Command() {
      @Override
      public void run() throws Exception {

        // The sync status is reset to NONE on every save. isPersisted then decides between merge
        // for an existing row and persist for a new one.
        controleAbastecimento.setSyncStatus(SyncStatus.NONE);

        if (controleAbastecimento.isPersisted()) {
          controleAbastecimentoRepository.merge(controleAbastecimento);
        } else {
          controleAbastecimentoRepository.persist(controleAbastecimento);
        }

        // Synchronization starts only after the local write inside the same command.
        sincronizar();
      }
    });

  }

  /**
   * Horimetro is required only when liters are positive. Example: 40 liters with an empty
   * horimetro shows the warning and returns false, while 0 liters with an empty horimetro passes.
   */
  private boolean isValidate(ControleAbastecimento controleAbastecimento) {
    if (controleAbastecimento.getLitros() > 0 && AllaVioUtil.isNullOrEmpty(controleAbastecimento.getHorimetro())) {
      Dialog.showWarning(context, "Informe o valor do horímetro");
      return false;
    }
    return true;

  }

  /**
   * The loader's own message is off. Both outcomes show a dialog whose OK and cancel both set
   * CREATED and finish, so the list screen gets CREATED even when sync fails; the record is
   * already stored locally by then.
   */
  private void sincronizar() {
    new ControleAbastecimentoLoader(this)
      .setShowMessage(false)
      .runOnError(new ControleAbastecimentoLoader.ErrorRunnable() {
        @Override
        public void run(Exception e) {
          Dialog.showSuccess(context, "Não foi possivel sincronizar dados. Tente mais tarde.", new RespostaListener() {
            @Override
            public void onCancel() {
              setResult(ControleAbastecimentoListActivity.CREATED);
              finish();
            }

            @Override
            public void onOk() {
              setResult(ControleAbastecimentoListActivity.CREATED);
              finish();
            }
          });
        }
      })
      .runOnSuccess(new Runnable() {
        @Override
        public void run() {
          Dialog.showSuccess(context, "Operação realizada com sucesso", new RespostaListener() {
            @Override
            public void onCancel() {
              setResult(ControleAbastecimentoListActivity.CREATED);
              finish();
            }

            @Override
            public void onOk() {
              setResult(ControleAbastecimentoListActivity.CREATED);
              finish();
            }
          });
        }
      }).execute();
  }

}
