/*
 * Screen for recording a material delivery (a load) against a day of an ongoing work, then sending
 * it to the server. onCreate injects dependencies, builds repositories and fills the work, product
 * and (for admins) driver pickers. Picking a work loads its diary days and preselects today's. The
 * save menu item runs onSave, which validates the pickers, stores a new ObraDiarioDiaCarga and
 * starts sincronizarCarga; that closes the screen once syncing ends, whether it succeeded or
 * failed. The obra field is shared with the product adapter, and every query runs on the UI
 * thread.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.tools.Display;
import br.com.allavio.api.droidutil.tools.ProgressBarManager;
import br.com.allavio.api.droidutil.tools.ViewUtil;
import br.com.allavio.api.maildroid.event.MailDroidProcessListener;
import br.com.allavio.oscontrol.adapters.AdapterFactory;
import br.com.allavio.oscontrol.adapters.ProdutoFilterAdapter;
import br.com.allavio.oscontrol.loaders.ObraDiarioDiaCargaLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaCarga;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.ObraDiarioStatus;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaCargaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.sql.type.Criteria;
import br.com.allavio.veloster.sql.type.Eq;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@ContentView(R.layout.activity_carga_chamada)
public class CargaChamadaActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener {
    @Inject
    private Context context;
    @Inject
    private AdapterFactory adapterFactory;
    @Inject
    private AuthService authService;
    private ObraDiarioRepository obraDiarioRepository; 
    private ObraDiarioDiaRepository obraDiarioDiaRepository; 
    private ObraDiarioDiaCargaRepository obraDiarioDiaCargaRepository;
    private ObraRepository obraRepository; 
    private UserRepository userRepository; 
    private ConfigurationRepository configurationRepository;
    private ProgressBarManager progressBar;
    /**
     * The product adapter is given this same instance, and selecting a work copies its obraTipo
     * into it. The object that adapter holds therefore follows the current work, while this field
     * is never replaced.
     */
    private Obra obra = new Obra();
    @InjectView(R.id.spObra)
    private Spinner spObra;
    @InjectView(R.id.spObraDiarioDia)
    private Spinner spObraDiarioDia;
    @InjectView(R.id.textQuantidade)
    private EditText textQuantidade;
    @InjectView(R.id.spMotorista)
    private Spinner spMotorista;
    @InjectView(R.id.lblMotorista)
    private TextView lblMotorista;
    @InjectView(R.id.spProduto)
    private AutoCompleteTextView spProduto;
    @InjectView(R.id.spStatusDia)
    private Spinner spStatusDia;
    @InjectView(R.id.textAbertura)
    private Button textAbertura;
    private Toolbar toolbar;
    
    /**
     * Created lazily by getEntity; onCreate stamps it with the current date and onSave with the
     * update time.
     */
    private ObraDiarioDia entity;
 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // Must run first: authService, context, adapterFactory and the view fields are used below
        // and are unset until this call.
        new IocBuilder().Build(this); 
        // Permits all operations on this thread, so the repository queries and sync calls made
        // from UI callbacks are not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setTitle("Entrega de material");
        // Repositories must exist before initComponents, which queries works and drivers straight
        // away.
        configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
        obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
        userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
        obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class, ObraDiarioDia.class);
        obraDiarioDiaCargaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaCargaRepository.class, ObraDiarioDiaCarga.class);
        progressBar = new ProgressBarManager(this,getResources().getString(R.string.aguarde));
        getEntity().setData(new Date());
        initComponents(); 
        onTollbarConfig();
        // Non-admins never choose a driver; onSave then records the logged-in user as driver.
        if (!authService.isAdmin()) {
        	lblMotorista.setVisibility(View.GONE);
        	spMotorista.setVisibility(View.GONE);
		} 
    }

    private void spinnersInit(boolean isSyncronize) { 

		List<Obra> itemsObras = new ArrayList<Obra>();
		// An empty Obra sits at index 0 so the picker starts with no real work chosen; the
		// selection listener ignores items whose isPersisted is false.
		itemsObras.add(new Obra()); 
		Criteria<Obra> criteria = obraRepository.createCriteria();
		// Only works whose diary status is OBRA_INICIADA are offered.
		criteria.add("obraDiario.status",new Eq<ObraDiarioStatus>(ObraDiarioStatus.OBRA_INICIADA)); 
		itemsObras.addAll(criteria.list());
		
		// Posted with runOnUiThread; since onCreate is already on the UI thread, this runs at
		// once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                adapterFactory.createSpinner(spObra, itemsObras, false); 
                ProdutoFilterAdapter adapter = new ProdutoFilterAdapter(context, android.R.layout.simple_dropdown_item_1line,android.R.id.text1, ProdutoTipoDestino.MATERIAL_OBRA,obra);
                spProduto.setAdapter(adapter); 
                spProduto.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						ProdutoFilterAdapter adapter = (ProdutoFilterAdapter) adapterView.getAdapter();
						// A clicked entry that is not a Produto clears the selection, which onSave
						// then reports as a missing material.
						if (adapterView.getItemAtPosition(position) instanceof Produto) { 
							adapter.setSelectedItem((Produto)adapterView.getItemAtPosition(position));
						}else { 
							adapter.setSelectedItem(null);
						}
						
					} 
				});
                // The prompt is placed as real text, not a hint. The focus listener clears it on
                // focus and puts it back when the field is left empty. onSave checks the adapter's
                // selected item, not this text, so the prompt never counts as a choice.
                spProduto.setText("Selecione o material");
                spProduto.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus) {
							String hint = "Selecione o material";
							if (hint.equals(ViewUtil.getText(spProduto))) {
								spProduto.setText(""); 
							}
						}else {
							if ("".equals(ViewUtil.getText(spProduto))) {
								String hint = "Selecione o material";
								spProduto.setText(hint);
							}
						}
					}
				});
			}
		}); 
		// Only persisted works trigger loading of their days, so choosing the blank first entry
		// leaves the day picker unchanged.
		spObra.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Obra selectedItem = (Obra) spObra.getSelectedItem();
				if (selectedItem.isPersisted()) {
		        	obra.setObraTipo(selectedItem.getObraTipo()); 
					updateSpinnerDias(selectedItem);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { 
			} 
		});  
 
		if (authService.isAdmin()) {
			// Lists only drivers that are also enabled, sorted by name; for non-admins this picker
			// stays empty and hidden.
			List<User> motoristas = userRepository.findAllByMotoristaAndEnabledOrderByName(true, true);
			adapterFactory.createSpinner(spMotorista, motoristas, false); 
		} 
	}


	/**
	 * With null the day picker is cleared. Otherwise it lists the work's diary days newest first
	 * and then selects today's day if one exists.
	 */
	private void updateSpinnerDias(Obra obra) { 
		if (obra==null) {
			adapterFactory.createSpinner(spObraDiarioDia, new ArrayList<ObraDiarioDia>(), false); 
			return;
		}
    	List<ObraDiarioDia> list = obraDiarioDiaRepository.findAllByObraDiarioOrderByDataDesc(obra.getObraDiario());
        adapterFactory.createSpinner(spObraDiarioDia, list, false); 
		
        // The search window runs from local midnight to now. At 14:30, inicio becomes 00:00:00.000
        // today and fim 14:30 today.
        Date fim = new Date();
        Date inicio = new Date(); 
		Calendar calendarInicial = Calendar.getInstance(); 
		calendarInicial.setTime(inicio); 
		calendarInicial.set( Calendar.HOUR_OF_DAY , 0);
		calendarInicial.set( Calendar.MINUTE , 0);
		calendarInicial.set( Calendar.SECOND , 0);
		calendarInicial.set( Calendar.MILLISECOND , 0);
		
		inicio = calendarInicial.getTime();
		ObraDiarioDia dia = obraDiarioDiaRepository.findByObraDiarioAndDataBetween(obra.getObraDiario(), inicio, fim); 
		
		if (dia!=null) {
			// getPosition finds the day through equals against the spinner's items; the day picker
			// keeps its current selection when no day falls in today's window.
			int index = (((ArrayAdapter<Object>)spObraDiarioDia.getAdapter()).getPosition(dia));
			spObraDiarioDia.setSelection(index);
		}
	}

	private void initComponents() {  
		Display.getWidth(context); 
		Display.getHeight(context);
		Display.getScreenOrientation(context);

		// Fills the pickers; the argument is not read by spinnersInit.
		spinnersInit(true); 
    }  

	/**
	 * Validates the work, the day, the material and, for admins, the driver. It then stores a new
	 * load and syncs it.
	 */
	private void onSave() {
		getEntity().setLastUpdate(new Date()); 
		
		// Each failed check adds one newline-ended line, so all missing choices are shown in one
		// error dialog. The progress dialog is closed on both branches.
		progressBar.openProgressDialog();
		Obra obra = (Obra) spObra.getSelectedItem();
		ObraDiarioDia dia = (ObraDiarioDia) spObraDiarioDia.getSelectedItem();
		
		String message = "";
		if (obra == null) {
			message += "Selecione a obra\n";
		}
		if (dia == null) {
			message += "Selecione o dia\n";
		} 
		// The driver is only required for admins; a null selection also fails the instanceof test.
		if (!(spMotorista.getSelectedItem() instanceof User) && authService.isAdmin()) {
			message += "Selecione o motorista\n";
		} 
		// The material counts as selected only through the adapter's selected item, which the
		// item-click listener sets.
		if (((ProdutoFilterAdapter) spProduto.getAdapter()).getSelectedItem() == null) {
			message += "Selecione o material\n";
		}
		if (message.isEmpty()) { 
			Delegate.execute(this, new Command() { 
				@Override
				public void run() throws Exception {  
					User loggedUser = User.getCurrentUser();
					// A new load is built from the current picker values, so each save adds a
					// record rather than editing an earlier one.
					ObraDiarioDiaCarga cargaSalva = new ObraDiarioDiaCarga();  
					cargaSalva.setLastUpdate(new Date());  
					cargaSalva.setUser(loggedUser);  
					if (authService.isAdmin()) {
						cargaSalva.setMotorista((User) spMotorista.getSelectedItem());
					}else {
						cargaSalva.setMotorista(loggedUser);
					}
					// The quantity is read from the text field as a double.
					cargaSalva.setQuantidade(ViewUtil.getDouble(textQuantidade));  
					ProdutoFilterAdapter adapter = (ProdutoFilterAdapter) spProduto.getAdapter();
					cargaSalva.setProduto(adapter.getSelectedItem());
					cargaSalva.setObraDiarioDia((ObraDiarioDia) spObraDiarioDia.getSelectedItem());
					// SyncStatus.NONE is set on the record before it is stored and before syncing
					// starts.
					cargaSalva.setSyncStatus(SyncStatus.NONE);
					
					if (cargaSalva.isPersisted()) {
						obraDiarioDiaCargaRepository.merge(cargaSalva);
					}else {
						obraDiarioDiaCargaRepository.persist(cargaSalva);
					}
					// Syncing starts only after the record has been stored.
					sincronizarCarga();
				} 
			});
			progressBar.closeProgressDialog();

		} else {
			progressBar.closeProgressDialog();
			Dialog.showError(context, message);
		}
	}


	private void showWarning(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.showWarning(context, msg);
			}
		});
	}

	private void showError(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.showError(context, msg);
			}
		});
	}


	/**
	 * The loader's own success message is turned off and replaced by this dialog. Both confirming
	 * and cancelling it call finish. On error the exception goes to Delegate.processException, and
	 * its success, error and cancel outcomes all call finish too.
	 */
	private void sincronizarCarga() {
		new ObraDiarioDiaCargaLoader(this)
		.setShowSuccess(false)
		.runOnSuccess(new Runnable() {
			@Override
			public void run() {
				Dialog.showSuccess(context, "Sincronização realizada com sucesso!",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				}, new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialog) {
						finish();
			        }
			    });
			}
		})
		.runOnError(new ObraDiarioDiaCargaLoader.ErrorRunnable() {
			@Override
			public void run(Exception e) {
				Delegate.processException(context, e, new MailDroidProcessListener() {

					@Override
					public void onSuccess() {
						finish();
					}

					@Override
					public void onError(Exception e) {
						finish();
					}

					@Override
					public void onCancel() {
						finish();
					}
				});
			}
		})
		.execute();
	}



	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back and item_save triggers onSave; true is returned for every item,
        // handled or not.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break; 
            case R.id.item_save:
                onSave();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_save supplies the item_save entry handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    void onTollbarConfig() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must come before the getSupportActionBar calls below, which need the
        // toolbar installed as the action bar.
        setSupportActionBar(toolbar);
        ActivitySupport.onStatusBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setHomeButtonEnabled( true );
    }
    /**
     * Returns the same ObraDiarioDia each time, creating it on first use.
     */
    private ObraDiarioDia getEntity() {
    	if (entity==null) {
    		entity= new ObraDiarioDia();
    	}
		return entity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Returns true, marking the long click as consumed without doing anything.
		return true;
	}
}
