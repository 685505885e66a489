/*
 * Edit screen for one employee entry of a daily log: day, employee, shift, start and end time,
 * absence flag and notes. onCreate fills the three spinners before loadFields selects the stored
 * values in them. The time buttons open a dialog that shows only a time picker. onSave copies
 * every widget back into the entity inside Delegate.execute, then merges or persists it. onDelete
 * removes the record and stores an ItemRemovido marker.
 */
package br.com.allavio.oscontrol;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;

import br.com.allavio.api.droidutil.dialog.RespostaListener;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.oscontrol.adapters.AdapterFactory;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFuncionario;
import br.com.allavio.oscontrol.model.ObraTurno;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaFuncionarioRepository;
import br.com.allavio.oscontrol.repositories.ObraTurnoRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@ContentView(R.layout.activity_obra_diario_dia_funcionario)
public class ObraDiarioDiaFuncionarioActivity extends AbstractObraComponenteActivity<ObraDiarioDiaFuncionario, ObraDiarioDiaFuncionarioRepository> {

	private ObraDiarioDiaFuncionarioRepository obraDiarioDiaFuncionarioRepository;

	private ObraTurnoRepository obraTurnoRepository;

	@InjectView(R.id.spObraDiarioDia)
	private Spinner spObraDiarioDia;
	@InjectView(R.id.spFuncionario)
	private Spinner spFuncionario;
	@InjectView(R.id.spObraTurno)
	private Spinner spObraTurno;
	@InjectView(R.id.textHoraInicio)
	private Button textHoraInicio;
	@InjectView(R.id.textHoraFim)
	private Button textHoraFim;
	@InjectView(R.id.switchFalta)
	private Switch swtFalta;
	@InjectView(R.id.textObservacao)
	private EditText textObservacao;

	@Inject
	private Context context;
	@Inject
	private AdapterFactory adapterFactory;

	private DatePicker datePicker;

	private TimePicker timePicker;

	public ObraDiarioDiaFuncionarioActivity() {
		// The same key string that ObraDiarioDiaFuncionarioListActivity passes to its superclass.
		super("OBRA_DIARIO_DIA_FUNCIONARIO_KEY");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initImmediate();

		// Both repositories must exist before spinnersInit runs, since it queries shifts through
		// obraTurnoRepository.
		this.obraDiarioDiaFuncionarioRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaFuncionarioRepository.class, ObraDiarioDiaFuncionario.class);
		this.obraTurnoRepository = VelosterRepository.getDynamicFinder(ObraTurnoRepository.class, ObraTurno.class);
		
		this.loadBundle();

		// An entity that is already persisted gets the edit title. A new one gets the add title,
		// and its fields are left at their defaults, because loadFields is skipped below.
		if (this.getEntity().isPersisted()) {
			this.setTitle("Editar funcionário");
		} else {
			this.setTitle("Adicionar funcionário");
		}

		// Called from onCreate on the UI thread, where runOnUiThread executes the runnable at
		// once. The spinner adapters are therefore attached before loadFields reads them.
		this.spinnersInit();
		this.initLater();

		if (this.getEntity().isPersisted()) {
			loadFields();
		}

	}
	
	
	public void onShowTimeHoraInicio(View view) {
		onShowDate(view, "horaInicio");
	}
	
	public void onShowTimeHoraFim(View view) {
		onShowDate(view, "horaFim");
	}
	
	/**
	 * Each call builds a new dialog and overwrites datePicker and timePicker. The Selecionar
	 * listener reads those fields only when tapped, so it sees the pickers of the dialog it
	 * belongs to.
	 */
	public void onShowDate(View view, final String prop) {
		Dialog d = new Dialog(context);
		d.setContentView(R.layout.custon_datetime_dialog);
		d.setTitle("Selecione a hora");
		Button b = (Button) d.findViewById(R.id.btnDateTimePickerSelecionar);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The date part comes from the hidden date picker, but only hour and minute reach
				// the entity. For example, picking 7:05 stores "07:05" through the HH:mm pattern,
				// while the button shows whatever DateUtil.timeToStr returns.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
				cal.set(Calendar.MONTH, datePicker.getMonth());
				cal.set(Calendar.YEAR, datePicker.getYear());
				cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				Date dataHoraSelecionado = cal.getTime();
				// Any prop other than these two changes nothing, but the dialog is still closed.
				if(prop.equals("horaInicio")){
					textHoraInicio.setText(DateUtil.timeToStr(dataHoraSelecionado));
					getEntity().setHoraInicio(sdf.format(dataHoraSelecionado));
				}else if(prop.equals("horaFim")){
					textHoraFim.setText(DateUtil.timeToStr(dataHoraSelecionado));
					getEntity().setHoraFim(sdf.format(dataHoraSelecionado));
				}
				d.dismiss();
			}
		});
		datePicker = (DatePicker) d.findViewById(R.id.datePicker1);
		timePicker = (TimePicker) d.findViewById(R.id.timePicker1);
		timePicker.setIs24HourView(true);
		// The date picker is hidden, so the dialog works as a time-only picker despite its layout.
		datePicker.setVisibility(View.GONE);
		d.show();
	}


	private void spinnersInit() {
		// Employees are limited to enabled users sorted by name, and shifts to those of this.obra.
		// The day list diarioDias and userRepository come from the superclass.
		final List<User> itemsFuncionarios = this.userRepository.findAllByEnabledOrderByName(true);
		final List<ObraTurno> itemsObraTurno = this.obraTurnoRepository.findAllByObra(this.obra);

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapterFactory.createSpinner(spObraDiarioDia, diarioDias, false);
				adapterFactory.createSpinner(spFuncionario, itemsFuncionarios, false);
				adapterFactory.createSpinner(spObraTurno, itemsObraTurno, false);
			}
		});

	}

	@Override
	protected ObraDiarioDiaFuncionario createNewEntityInstance() {
		return new ObraDiarioDiaFuncionario();
	}

	@Override
	protected ObraDiarioDiaFuncionarioRepository getEntityRepository() {
		return this.obraDiarioDiaFuncionarioRepository;
	}

	@Override
	protected Context getContext() {
		return this.context;
	}

	@Override
	protected void loadFields() {
		ObraDiarioDiaFuncionario entity = this.getEntity();

		if (entity != null) {
			
			// getPosition matches by equals and returns -1 when the stored value is not among the
			// spinner's items. The casts assume that adapterFactory created ArrayAdapters.
			ArrayAdapter<ObraDiarioDia> obrasDiariosDias = (ArrayAdapter<ObraDiarioDia>) this.spObraDiarioDia.getAdapter();
			int posDia = obrasDiariosDias.getPosition(entity.getObraDiarioDia());
			this.spObraDiarioDia.setSelection(posDia);

			ArrayAdapter<User> users = (ArrayAdapter<User>) this.spFuncionario.getAdapter();
			int posUser = users.getPosition(entity.getFuncionario());
			this.spFuncionario.setSelection(posUser);
			
			ArrayAdapter<ObraTurno> turnos = (ArrayAdapter<ObraTurno>) this.spObraTurno.getAdapter();
			int posTurno = turnos.getPosition(entity.getObraTurno());
			this.spObraTurno.setSelection(posTurno);
			
			// A null or blank time shows the placeholder "Selecione", which onSave turns back into
			// an empty string.
			if(entity.getHoraInicio() != null && !entity.getHoraInicio().trim().equals("")){
				this.textHoraInicio.setText(entity.getHoraInicio());
			}else{
				this.textHoraInicio.setText("Selecione");
			}
			
			if(entity.getHoraFim() != null && !entity.getHoraFim().trim().equals("")){
				this.textHoraFim.setText(entity.getHoraFim());
			}else{
				this.textHoraFim.setText("Selecione");
			}
			
			this.swtFalta.setChecked(entity.getFalta());
			this.textObservacao.setText(entity.getObservacao());
			
		}
	}

	@Override
	protected void onSave() {

		// Delegate.execute runs the command, and its boolean result decides whether the
		// confirmation appears. When it is false, no dialog is shown and the screen stays open
		// with its inputs.
		boolean status = Delegate.execute(this, new Command() {
			@Override
			public void run() throws Exception {
				User user = getCurrentUser();
				ObraDiarioDiaFuncionario entity = getEntity();
				entity.setUser(user);
				entity.setFuncionario( (User) spFuncionario.getSelectedItem());
				// The saved time is the button's text, not the value onShowDate wrote into the
				// entity, so the button text wins. The placeholder in any letter case, for example
				// "SELECIONE", is saved as "".
				String horaInicio = textHoraInicio.getText().toString().trim();
				if(!horaInicio.toLowerCase().equals("selecione")){
					entity.setHoraInicio(horaInicio);
				}else{
					entity.setHoraInicio("");
				}
				
				String horaFim = textHoraFim.getText().toString().trim();
				if(!horaFim.toLowerCase().equals("selecione")){
					entity.setHoraFim(horaFim);
				}else{
					entity.setHoraFim("");
				}
				
				entity.setObraDiarioDia((ObraDiarioDia) spObraDiarioDia.getSelectedItem());
				entity.setObservacao(textObservacao.getText().toString());
				entity.setObraTurno( (ObraTurno) spObraTurno.getSelectedItem());
				entity.setFalta(swtFalta.isChecked());
				
				// Every save, new or edited, stamps lastUpdate with the current time and resets
				// syncStatus to NONE.
				entity.setLastUpdate(new Date());
				entity.setSyncStatus(SyncStatus.NONE);
				
				// isPersisted decides between merge for an existing record and persist for a new
				// one.
				if (entity.isPersisted()) {
					obraDiarioDiaFuncionarioRepository.merge(entity);
				} else {
					obraDiarioDiaFuncionarioRepository.persist(entity);
				}
			}

		});
		
		// The confirmation goes through showSuccess. Both OK and cancel return RESULT_OK and close
		// the screen.
		if (status) {
			br.com.allavio.api.droidutil.dialog.Dialog.showSuccess(ObraDiarioDiaFuncionarioActivity.this, "Registro salvo com sucesso", new RespostaListener() {
				@Override
				public void onOk() {
					setResult(RESULT_OK);
					ObraDiarioDiaFuncionarioActivity.this.finish();
				}

				@Override
				public void onCancel() {
					setResult(RESULT_OK);
					ObraDiarioDiaFuncionarioActivity.this.finish();
				}

			});
		}

	}

	@Override
	protected void onDelete() {
		// Follows the same pattern as the photo list. The record is removed first, then an
		// ItemRemovido tagged "obra-funcionario" is stored with the entity's server id.
		this.obraDiarioDiaFuncionarioRepository.remove(this.getEntity());
		this.itemRemovidoRepository.persist(new ItemRemovido("obra-funcionario",getEntity().getServerId()));
	}

	@Override
	protected Spinner getSpinnerDia() {
		return spObraDiarioDia;
	}
	
}
