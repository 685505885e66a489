/*
 * Shows a form that adds one day to the work diary of an obra, with a date and a status. onCreate
 * builds the repositories, fills the injected fields, loads the Obra whose id arrives in the
 * "OBRA_KEY" extra, sets the day's date to now and fills the status spinner and the date button.
 * onShowDate opens a dialog whose button writes the picked date to both the button text and the
 * entity. The save menu item runs onSave. It rejects a date already used in the same diary, then
 * persists the entity inside Delegate.execute and closes with RESULT_OK.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.RespostaListener;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.tools.Display;
import br.com.allavio.api.droidutil.tools.ProgressBarManager;
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.oscontrol.adapters.AdapterFactory;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.ObraDiarioDiaStatus;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@ContentView(value = R.layout.activity_obra_diario_dia)
public class ObraDiarioDiaActivity extends AppCompatActivity implements
		AdapterView.OnItemLongClickListener {

	@Inject
	private Context context;

	@Inject
	private AdapterFactory adapterFactory;

	@InjectView(R.id.spStatusDia)
	private Spinner spStatusDia;

	/**
	 * Created on first use by getEntity; the date dialog and onSave both edit this same instance.
	 */
	private ObraDiarioDia entity;
	@SuppressWarnings("unused")
	private ProgressBarManager progressBar;
	private Obra obra;

	private ObraDiarioDiaRepository obraDiarioDiaRepository;
	private ObraRepository obraRepository;
	private ConfigurationRepository configurationRepository;
	private UserRepository userRepository;

	// DATETIMEPICKER
	@InjectView(R.id.textAbertura)
	private Button textAbertura;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		configurationRepository = VelosterRepository.getDynamicFinder(
				ConfigurationRepository.class, Configuration.class);
		obraRepository = VelosterRepository.getDynamicFinder(
				ObraRepository.class, Obra.class);
		userRepository = VelosterRepository.getDynamicFinder(
				UserRepository.class, User.class);
		obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(
				ObraDiarioDiaRepository.class, ObraDiarioDia.class);

		// Must run before initComponents, which uses context, adapterFactory and textAbertura; no
		// other code in this class assigns them.
		new IocBuilder().Build(this);

		// permitAll lifts every StrictMode check on the current thread, so disk or network work on
		// the main thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// Without the extra, obra stays null.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("OBRA_KEY")) {
				Long obraId = getIntent().getExtras().getLong("OBRA_KEY");
				AppLogger.info(getClass(), "## find OBRA by id=" + obraId);
				try {
					// A failed load is only logged and leaves obra null.
					obra = obraRepository.load(obraId);
				} catch (Exception ex) {
					AppLogger.error(getClass(), ex);
				}
			}
		}
		setTitle("Dias do diário de obra");

		progressBar = new ProgressBarManager(this, getResources().getString(
				R.string.aguarde));

		// The default date is the current moment, and initComponents copies it into the button
		// text.
		getEntity().setData(new Date());

		initComponents();
		onTollbarConfig();
	}

	/**
	 * Fills the spinner with every ObraDiarioDiaStatus constant, in declaration order. Called from
	 * onCreate on the UI thread, so the Runnable runs at once.
	 */
	private void spinnersInit(boolean all) {
		this.runOnUiThread(new Runnable() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void run() {
				adapterFactory.createSpinner(spStatusDia, Arrays
						.asList(ObraDiarioDiaStatus.values()), false);
			}
		});

	}

	private void initComponents() {
		Display.getWidth(context);
		Display.getHeight(context);
		Display.getScreenOrientation(context);

		spinnersInit(true);

		textAbertura.setText(DateUtil.dateToStr(getEntity().getData()));
	}

	@SuppressWarnings("deprecation")
	private void onSave() {
		final ObraDiarioDia diarioDia = getEntity();
		diarioDia.setLastUpdate(new Date());
		// validar se o dia já está cadastrado
		List<ObraDiarioDia> dias = obraDiarioDiaRepository
				.findAllByObraDiarioOrderByDataDesc(obra.getObraDiario());
		for (ObraDiarioDia dia : dias) {
			if (DateUtil.dateToStr(getEntity().getData()).equals(DateUtil.dateToStr(dia.getData()))) {
				Dialog.showWarning(this, "O dia "
						+ DateUtil.dateToStr(getEntity().getData()) + " já está cadastrado");
				return;
			}
		}
		// When Delegate.execute returns false, no dialog is shown and the screen stays open.
		boolean ok = Delegate.execute(this, new Command() {
			
			@Override
			public void run() throws Exception {
				Configuration usuarioConf = configurationRepository.findByKey("KEY_USERNAME");

				// Stays null when the selected item is not an ObraDiarioDiaStatus, for example
				// when nothing is selected.
				ObraDiarioDiaStatus status = null;
				if (spStatusDia.getSelectedItem() instanceof ObraDiarioDiaStatus) {
					status = (ObraDiarioDiaStatus) spStatusDia.getSelectedItem();
				}
				diarioDia.setStatus(status);
				diarioDia.setObraDiario(obra.getObraDiario());

				diarioDia.setSyncStatus(SyncStatus.NONE);

				// A stored entity is merged. A new one is persisted and first gets its user, so a
				// later merge keeps the original user.
				if (diarioDia.isPersisted()) {
					obraDiarioDiaRepository.merge(diarioDia);
				} else {
					// Takes the username stored under the configuration key "KEY_USERNAME" and
					// matches it ignoring case.
					diarioDia.setUser(userRepository.findByUsernameIgnoreCase(usuarioConf.getValue()));
					obraDiarioDiaRepository.persist(diarioDia);
				}

			}
		});

		// onOk and onCancel both finish with RESULT_OK, so the caller sees a success however the
		// dialog is closed.
		if (ok) {
			Dialog.showSuccess(this, "Registro salvo com sucesso", new RespostaListener() {
				
				@Override
				public void onOk() {
					setResult(RESULT_OK);
					finish();
				}
				
				@Override
				public void onCancel()
				{
					setResult(RESULT_OK);
					finish();
				}
			});
		}
	}

	/**
	 * The pickers are looked up after the click listener is attached. That works because the
	 * listener reads datePicker and timePicker only when the button is clicked.
	 */
	public void onShowDate(View view) {
		final android.app.Dialog dialog = new android.app.Dialog(context);
		dialog.setContentView(R.layout.custon_datetime_dialog);
		dialog.setTitle("Selecione a data");

		Button btnSelecionarDateTime = (Button) dialog
				.findViewById(R.id.btnDateTimePickerSelecionar);
		btnSelecionarDateTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The calendar starts at the current time, so seconds and milliseconds come from
				// now rather than from the pickers.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.DAY_OF_MONTH,
						datePicker.getDayOfMonth());
				calendar.set(Calendar.MONTH, datePicker.getMonth());
				calendar.set(Calendar.YEAR, datePicker.getYear());
				calendar.set(Calendar.HOUR_OF_DAY,
						timePicker.getCurrentHour());
				calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				
				textAbertura.setText(DateUtil.dateToStr(calendar.getTime()));
				getEntity().setData(calendar.getTime());
				dialog.dismiss();
			}
		});

		datePicker = (DatePicker) dialog.findViewById(R.id.datePicker1);
		timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);

		timePicker.setIs24HourView(true);
		// The time picker is hidden, so the hour and minute it supplies are its initial values.
		timePicker.setVisibility(View.GONE);
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Home acts as back and item_save runs onSave. The method returns true for every item,
		// including unknown ones.
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.item_save:
			onSave();
			break;
		default:
			break;
		}

		// Please always return true...
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_save, menu);
		return true;
	}

	/**
	 * Must run after IocBuilder has set the content view, because findViewById needs it.
	 * getSupportActionBar is non-null only after setSupportActionBar.
	 */
	void onTollbarConfig() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		ActivitySupport.onStatusBarColor(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	/**
	 * Lazily creates an empty ObraDiarioDia, so callers never get null.
	 */
	private ObraDiarioDia getEntity() {
		if (entity == null) {
			entity = new ObraDiarioDia();
		}
		return entity;
	}

	/**
	 * Consumes every long click without doing anything.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position,
			long id) {
		return true;
	}
}
