/*
 * Edits one obra diary reminder. onCreate loads the entity and fills the form, and onSave writes
 * the form back before merging or persisting through the repository. The status spinner, the
 * "realizado" switch and the date dialog all write into the same entity returned by getEntity, so
 * the last writer wins; on save the spinner selection decides the status. onDelete removes the
 * entity and stores its server id as an ItemRemovido.
 */
package br.com.allavio.oscontrol;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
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
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.ObraDiarioLembreteStatus;
import br.com.allavio.oscontrol.repositories.ObraDiarioLembreteRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@ContentView(R.layout.activity_obra_diario_lembrete)
public class ObraDiarioLembreteActivity extends AbstractObraComponenteActivity<ObraDiarioLembrete, ObraDiarioLembreteRepository>
        implements AdapterView.OnItemLongClickListener {


    @Inject
    private Context context;

    @InjectView(R.id.textLembrete)
    private EditText textLembrete;

    @InjectView(R.id.spStatusLembrete)
    private Spinner spStatus;

    @InjectView(R.id.textDataLembrar)
    private Button textDataLembrar;

    @InjectView(R.id.switchRealizado)
    private Switch switchRealizado;

    /**
     * Assigned in onCreate, so getEntityRepository returns null before that point.
     */
    private ObraDiarioLembreteRepository obraDiarioLembreteRepository;
    /**
     * Both picker fields point to the pickers of the most recently opened date dialog, and the
     * dialog's button reads them only when clicked.
     */
    private DatePicker datePicker;
    private TimePicker timePicker;

    @Inject
    private AdapterFactory adapterFactory;

    /* ************************
     *
     * Constructor
     *
     * ***********************/

    public ObraDiarioLembreteActivity() {
        super("OBRA_DIARIO_LEMBRETE_KEY");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initImmediate();

        obraDiarioLembreteRepository = VelosterRepository.getDynamicFinder(ObraDiarioLembreteRepository.class, ObraDiarioLembrete.class);

        loadBundle();

        if(getEntity().isPersisted())
            setTitle("Editar lembrete");
        else
            setTitle("Adicionar lembrete");

        initLater();

        // initComponents installs the spinner adapter and the switch listener, and loadFields
        // relies on both, so it must run afterwards. onCreate runs on the UI thread, so
        // runOnUiThread in spinnersInit sets the adapter at once rather than later.
        initComponents();

        // Only a persisted entity is copied into the widgets; a new one leaves the form as
        // initComponents set it.
        if (getEntity().isPersisted()){
            loadFields();
        }
    }

    public void onShowDateDataRealizado(View view) {
        onShowDate(view, "dataRealizado");
    }

    public void onShowDateDataLembrar(View view) {
        onShowDate(view, "dataLembrar");
    }

    /**
     * Opens a fresh date-and-time dialog on each call. prop chooses which entity date receives the
     * value; any other value still closes the dialog but discards the choice.
     */
    public void onShowDate(View view, final String prop) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.custon_datetime_dialog);
        dialog.setTitle("Selecione a data");

        Button btnToFindDate = (Button)dialog.findViewById(R.id.btnDateTimePickerSelecionar);

        btnToFindDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts from the current moment and overwrites day, month, year, hour and minute,
                // so seconds and milliseconds stay those of the click. DatePicker months are
                // zero-based like Calendar.MONTH, so getMonth passes through unchanged.
                final Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                cal.set(Calendar.MONTH, datePicker.getMonth());
                cal.set(Calendar.YEAR, datePicker.getYear());

                cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                // Only the remind date has a visible button to refresh; the completion date is
                // stored on the entity alone.
                if(prop.equals("dataLembrar")){
                    textDataLembrar.setText(DateUtil.dateToStr(cal.getTime()));
                    getEntity().setDataLembrar(cal.getTime());
                }else if(prop.equals("dataRealizado")){
                    getEntity().setDataRealizado(cal.getTime());
                }

                dialog.dismiss();
            }
        });

        datePicker = (DatePicker)dialog.findViewById(R.id.datePicker1);
        timePicker = (TimePicker)dialog.findViewById(R.id.timePicker1);
        // In 24-hour mode getCurrentHour returns 0 to 23, which matches HOUR_OF_DAY directly.
        timePicker.setIs24HourView(true);

        dialog.show();
    }

    private void spinnersInit(boolean isInsert){

        // Every status is offered, in enum declaration order.
        List<ObraDiarioLembreteStatus> itemsStatus = new ArrayList();
        ObraDiarioLembreteStatus[] statuss = ObraDiarioLembreteStatus.values();

        for(ObraDiarioLembreteStatus status : statuss)
            itemsStatus.add(status);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapterFactory.createSpinner(spStatus,itemsStatus,false);
            }
        });
    }

    protected void initComponents() {

        super.initComponents();

        spinnersInit(true);
        if(getEntity().getDataLembrar() != null)
            textDataLembrar.setText(DateUtil.dateToStr(getEntity().getDataLembrar()));

        // Checking sets REALIZADO and stamps dataRealizado with the current time. Unchecking sets
        // PENDENTE but keeps the previous dataRealizado. In both cases the spinner is moved to
        // match, because onSave reads the status from the spinner and not from the entity.
        switchRealizado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){

                    getEntity().setStatus(ObraDiarioLembreteStatus.REALIZADO);
                    int position = ((ArrayAdapter<ObraDiarioLembreteStatus>)spStatus.getAdapter()).getPosition(getEntity().getStatus());
                    spStatus.setSelection(position);

                    getEntity().setDataRealizado(new Date());

                }else{
                    getEntity().setStatus(ObraDiarioLembreteStatus.PENDENTE);
                    int position = ((ArrayAdapter<ObraDiarioLembreteStatus>)spStatus.getAdapter()).getPosition(getEntity().getStatus());
                    spStatus.setSelection(position);
                }
            }
        });
    }

    @Override
    protected ObraDiarioLembrete createNewEntityInstance() {
        // New reminders start with both dates set to the current time, so the list shows a
        // completion date even for a pending reminder saved without changes.
        ObraDiarioLembrete entity =  new ObraDiarioLembrete();
        entity.setDataLembrar(new Date());
        entity.setDataRealizado(new Date());
        return entity;
    }

    @Override
    protected ObraDiarioLembreteRepository getEntityRepository() {
        return obraDiarioLembreteRepository;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected Spinner getSpinnerDia() {
        return null;
    }

    @Override
    protected void loadFields() {

        // Dates are shown as day/month/year only. The hour and minute chosen in the dialog stay on
        // the entity but are not displayed.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        ObraDiarioLembrete lembrete = getEntity();

        if(lembrete != null) {

            textLembrete.setText(lembrete.getLembrete());

            @SuppressWarnings("unchecked")
            int position = ((ArrayAdapter<ObraDiarioLembreteStatus>) spStatus.getAdapter()).getPosition(lembrete.getStatus());
            spStatus.setSelection(position);

            textDataLembrar.setText(sdf.format(lembrete.getDataLembrar()));

            // setChecked(true) fires the switch listener. That stamps dataRealizado with the current
            // time and reselects REALIZADO, so the stored date is put back.
            if (lembrete.getStatus().equals(ObraDiarioLembreteStatus.REALIZADO)) {
                Date dataRealizado = lembrete.getDataRealizado();
                switchRealizado.setChecked(true);
                lembrete.setDataRealizado(dataRealizado);
            }

        }
    }

    @Override
    protected void onSave() {

        // The success dialog and finish happen only when Delegate.execute returns true.
        if (Delegate.execute(this, new Command() {
            @Override
            public void run() throws Exception {

                User user = getCurrentUser();
                ObraDiarioLembrete lembrete = getEntity();
                // The current user is recorded as both author and completer on every save,
                // whatever the status.
                lembrete.setUser(user);
                lembrete.setUserRealizado(user);
                lembrete.setLastUpdate(new Date());

                lembrete.setObraDiario(getObraEntity().getObraDiario());

                lembrete.setLembrete(textLembrete.getText().toString());
                // The spinner selection is what gets stored, overriding any status the switch
                // wrote to the entity.
                lembrete.setStatus((ObraDiarioLembreteStatus)spStatus.getSelectedItem());
                lembrete.setLastUpdate(new Date());
                lembrete.setSyncStatus(SyncStatus.NONE);

                // isPersisted picks merge for an existing row and persist for a new one.
                if (lembrete.isPersisted()) {
                    obraDiarioLembreteRepository.merge(lembrete);
                } else {
                    obraDiarioLembreteRepository.persist(lembrete);
                }
            }
        })) {
            // Both answers to the dialog end the activity with RESULT_OK, so the caller sees a
            // save however the dialog is closed.
            br.com.allavio.api.droidutil.dialog.Dialog.showSuccess(
                    this,
                    "Registro salvo com sucesso",
                    new RespostaListener() {
                        @Override
                        public void onCancel() {
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onOk() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
        }
    }

    @Override
    protected void onDelete() {
        // After removal, the server id is read from the same in-memory entity and stored as an
        // ItemRemovido tagged "obra-lembrete".
        getEntityRepository().remove(getEntity());
        itemRemovidoRepository.persist(new ItemRemovido("obra-lembrete", getEntity().getServerId()));
    }
}
