/*
 * Edit form for one observation attached to a day of an obra diary, built on
 * AbstractObraComponenteActivity, which supplies the entity, the obra and the diarioDias list used
 * here. onCreate loads the bundle, fills the day spinner and, for a persisted entity, copies its
 * text and day into the fields. onSave writes the form back into the entity and merges or persists
 * it. On success it shows a dialog whose either answer returns RESULT_OK and closes the screen.
 * For repaving works the day section is hidden and the first diary day is used.
 */
package br.com.allavio.oscontrol;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.RespostaListener;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.oscontrol.adapters.AdapterFactory;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaObservacao;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaObservacaoRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.Date;

@ContentView(R.layout.activity_obra_diario_dia_observacao)
public class ObraDiarioDiaObservacaoActivity extends AbstractObraComponenteActivity<ObraDiarioDiaObservacao, ObraDiarioDiaObservacaoRepository>{

    @Inject
    private Context context;
    @Inject
    private AdapterFactory adapterFactory;
    @InjectView(R.id.spObraDiarioDia)
    private Spinner spObraDiarioDia;
    @InjectView(R.id.textObservacao)
    private EditText textObservacao;
    @InjectView(R.id.obraObservacaoDia)
    private LinearLayout obraObservacaoDia;

    private ObraDiarioDiaObservacaoRepository obraDiarioDiaObservacaoRepository;
    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * ObraDiarioDiaObservacaoListActivity passes the same key string to its base class, so both
     * screens agree on the key for this observation.
     */
    public ObraDiarioDiaObservacaoActivity() {
        super("OBRA_DIARIO_DIA_OBSERVACAO_KEY");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initImmediate();

        obraDiarioDiaObservacaoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaObservacaoRepository.class, ObraDiarioDiaObservacao.class);

        loadBundle();
        if (getEntity().isPersisted()){
            setTitle("Editar observação");
        }else{
            setTitle("Adicionar observação");
        }

        // The spinner adapter has to exist before loadFields, which casts it to ArrayAdapter to
        // find the saved day's position.
        spinnersInit();
        initLater();

        if(getEntity().isPersisted()){
            loadFields();
        }

        // For repaving works the whole day section is hidden, and onSave then takes the first
        // diary day instead of the spinner's choice.
        if(obra.isRepevimentacao()){
            obraObservacaoDia.setVisibility(View.GONE);
        }
    }

    private void spinnersInit() {
        // Called from onCreate on the UI thread, so runOnUiThread executes the Runnable at once;
        // the adapter is therefore in place when loadFields runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapterFactory.createSpinner(spObraDiarioDia, diarioDias, false);
            }
        });
    }



    @Override
    protected ObraDiarioDiaObservacao createNewEntityInstance() {
        return new ObraDiarioDiaObservacao();
    }

    @Override
    protected ObraDiarioDiaObservacaoRepository getEntityRepository() {
        return obraDiarioDiaObservacaoRepository;
    }

    @Override
    protected Context getContext() {
        return this.context;
    }



    /**
     * getPosition finds the saved day by equality with the spinner's items and gives -1 when none
     * matches.
     */
    @Override
    protected void loadFields() {
        ObraDiarioDiaObservacao entity = getEntity();
        if (entity != null){
            textObservacao.setText(entity.getObservacao());
            ArrayAdapter<ObraDiarioDia> spinnerAdapter = (ArrayAdapter<ObraDiarioDia>) spObraDiarioDia.getAdapter();
            int spinnerPosition = spinnerAdapter.getPosition(entity.getObraDiarioDia());
            spObraDiarioDia.setSelection(spinnerPosition);
        }
    }

    @Override
    protected void onSave() {
        // Delegate.execute runs the command, and its boolean result decides whether the success
        // dialog is shown; the form closes only on that path.
        if(Delegate.execute(this, new Command() {
            @Override
            public void run() throws Exception {
                User currentUser = getCurrentUser();
                ObraDiarioDiaObservacao entity = getEntity();
                entity.setUser(currentUser);
                if (obra.isRepevimentacao()){
                    // diarioDias must hold at least one day here, since the spinner is hidden and
                    // the first entry is taken.
                    entity.setObraDiarioDia(diarioDias.get(0));
                }else{
                    entity.setObraDiarioDia((ObraDiarioDia) spObraDiarioDia.getSelectedItem());
                }
                entity.setObservacao(textObservacao.getText().toString());
                // Each save stamps the current time and resets the sync status to NONE.
                entity.setLastUpdate(new Date());
                entity.setSyncStatus(SyncStatus.NONE);

                // isPersisted picks merge for an existing row and persist for a new one.
                if (entity.isPersisted()){
                    obraDiarioDiaObservacaoRepository.merge(entity);
                }else{
                    obraDiarioDiaObservacaoRepository.persist(entity);
                }
            }
        })){
                // Both dialog answers set RESULT_OK and finish, so the caller receives RESULT_OK
                // either way.
                Dialog.showSuccess(this, "Registro salvo com sucesso", new RespostaListener() {
                    @Override
                    public void onCancel() {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onOk() {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
        }
    }

    /**
     * Removes the local row and records an ItemRemovido tagged obra-observacao with the entity's
     * server id, which keeps that id after the row itself is gone.
     */
    @Override
    protected void onDelete() {
        getEntityRepository().remove(getEntity());
        itemRemovidoRepository.persist(new ItemRemovido("obra-observacao", getEntity().getServerId()));
    }

    /**
     * Exposes the day spinner to the base class.
     */
    @Override
    protected Spinner getSpinnerDia() {
        return spObraDiarioDia;
    }
}
