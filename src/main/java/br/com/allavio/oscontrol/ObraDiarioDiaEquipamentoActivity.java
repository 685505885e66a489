/*
 * Adds or edits one equipment entry of a work day: which day, which equipment, which driver, and
 * the start and final hour-meter readings. onCreate sets up the two repositories, loads the
 * bundle, fills the three spinners and, only for a stored entity, selects its saved values, so the
 * spinners must have adapters before loadFields runs. onSave copies the form into the entity and
 * merges or persists it, while onDelete removes it and records an ItemRemovido. The key passed to
 * the base class is the same one ObraDiarioDiaEquipamentoListActivity passes to its own base
 * class.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.RespostaListener;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.tools.ViewUtil;
import br.com.allavio.oscontrol.adapters.AdapterFactory;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaEquipamento;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.repositories.EquipamentoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaEquipamentoRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.Date;
import java.util.List;

/**
 * Add or edit an equipment of a work day
 *
 */
@ContentView(R.layout.activity_obra_diario_dia_equipamento)
public class ObraDiarioDiaEquipamentoActivity
    extends
    AbstractObraComponenteActivity< ObraDiarioDiaEquipamento , ObraDiarioDiaEquipamentoRepository>
    implements
        AdapterView.OnItemLongClickListener
{

    @Inject
    private AdapterFactory adapterFactory;
    
    @Inject
    private Context context;
    
    @InjectView(R.id.spObraDiarioDia)
    private Spinner spObraDiarioDia;
    
    @InjectView(R.id.spEquipamento)
    private Spinner spEquipamento;
    
    @InjectView(R.id.spMotorista)
    private Spinner spMotorista;

    @InjectView(R.id.textHorimetroInicio)
    private EditText textHorimetroInicio;
    
    @InjectView(R.id.textHorimetroFim)
    private EditText textHorimetroFim;
    
    /**
     * Both repositories are assigned in onCreate, and getEntityRepository returns the second, so
     * they stay null until onCreate has run.
     */
    private EquipamentoRepository equipamentoRepository;
    private ObraDiarioDiaEquipamentoRepository obraDiarioDiaEquipamentoRepository;
    
    public ObraDiarioDiaEquipamentoActivity()
    {
        super( "OBRA_DIARIO_DIA_EQUIPAMENTO_KEY" );
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        initImmediate();
        
        equipamentoRepository 
            = VelosterRepository.getDynamicFinder( EquipamentoRepository.class, Equipamento.class ) ;
        
        obraDiarioDiaEquipamentoRepository 
            = VelosterRepository.getDynamicFinder( ObraDiarioDiaEquipamentoRepository.class, ObraDiarioDiaEquipamento.class ) ;
        
        // Fills the entity through the base class's loadBundle; the title and the later loadFields
        // call both depend on whether that entity is already persisted.
        loadBundle();

        if ( getEntity().isPersisted() )
            setTitle( "Editar equipamento" ) ;
        else
            setTitle( "Adicionar equipamento" ) ;

        // onCreate runs on the main thread, so the runOnUiThread call inside spinnersInit runs its
        // Runnable at once and the adapters exist before loadFields reads them.
        spinnersInit() ;

        initLater(); //Data loading is before this method

        if ( getEntity().isPersisted() )
            loadFields() ;
    }
    
    private void spinnersInit()
    {
        // The choices are read before the Runnable: equipment sorted by description, and users who
        // are both drivers and enabled; diarioDias and userRepository come from the base class.
        final List<Equipamento> itemsEquipamentos = equipamentoRepository.findAllOrderByDescricao() ;
        final List<User> motoristas = userRepository.findAllByMotoristaAndEnabledOrderByName( true, true ) ;
        
        runOnUiThread( new Runnable() {
            
            @Override
            public void run()
            {
                adapterFactory.createSpinner( spObraDiarioDia, diarioDias, false ) ;
                adapterFactory.createSpinner( spEquipamento, itemsEquipamentos, false ) ;
                adapterFactory.createSpinner( spMotorista, motoristas, false ) ;
            }
        } );
    }

    @Override
    protected ObraDiarioDiaEquipamento createNewEntityInstance()
    {
        return new ObraDiarioDiaEquipamento();
    }

    @Override
    protected ObraDiarioDiaEquipamentoRepository getEntityRepository()
    {
        return obraDiarioDiaEquipamentoRepository;
    }

    @Override
    protected Context getContext()
    {
        return context;
    }

    @Override
    protected void loadFields()
    {
        ObraDiarioDiaEquipamento oe = getEntity();
        
        if ( oe != null )
        {
            SpinnerAdapter adapterEquipamento = spEquipamento.getAdapter();
            // ArrayAdapter.getPosition finds the item with equals, so the model classes' equals
            // decides which entry is selected; the cast needs createSpinner to have installed an
            // ArrayAdapter.
            int spinnerPositionEquipamento = ((ArrayAdapter) adapterEquipamento).getPosition( oe.getEquipamento() ) ;
            spEquipamento.setSelection( spinnerPositionEquipamento );
            
            SpinnerAdapter adapterMotorista = spMotorista.getAdapter();
            int spinnerPositionMotorista = ((ArrayAdapter) adapterMotorista).getPosition( oe.getMotorista() ) ;
            spMotorista.setSelection( spinnerPositionMotorista );
            
            SpinnerAdapter adapterObraDiarioDia = spObraDiarioDia.getAdapter();
            int spinnerPositionObraDiarioDia = ((ArrayAdapter) adapterObraDiarioDia).getPosition( oe.getObraDiarioDia() ) ;
            spObraDiarioDia.setSelection( spinnerPositionObraDiarioDia );
            
            // The readings are kept on the entity as strings, so they go into the fields
            // unchanged.
            textHorimetroInicio.setText( oe.getHorimetroInicio() );
            textHorimetroFim.setText( oe.getHorimetroFinal() ) ;
        }
    }
    
    @Override
    protected void onSave()
    {
        // The success dialog is shown only when Delegate.execute returns true for the command
        // below.
        if ( Delegate.execute( this, new Command(){
            
            public void run() throws Exception
            {
                User currentUser = getCurrentUser();
                
                ObraDiarioDiaEquipamento equipamentoDia = getEntity();
                
                equipamentoDia.setLastUpdate( new Date() );
                equipamentoDia.setUser( currentUser );
                equipamentoDia.setMotorista( (User) spMotorista.getSelectedItem() ) ;
                // Each reading is read as an int and stored as its decimal string, so typing 1250
                // stores "1250".
                equipamentoDia.setHorimetroFinal( Integer.valueOf( ViewUtil.getInt( textHorimetroFim ) ).toString() ) ;
                equipamentoDia.setHorimetroInicio( Integer.valueOf( ViewUtil.getInt( textHorimetroInicio ) ).toString() );
                equipamentoDia.setEquipamento( (Equipamento) spEquipamento.getSelectedItem() );
                equipamentoDia.setObraDiarioDia( (ObraDiarioDia) spObraDiarioDia.getSelectedItem() );
                // Every save, new or edited, sets SyncStatus.NONE together with a fresh lastUpdate
                // and the current user.
                equipamentoDia.setSyncStatus( SyncStatus.NONE ) ;
                
                // isPersisted picks the operation: merge updates a stored record, persist inserts
                // a new one.
                if ( equipamentoDia.isPersisted() )
                    obraDiarioDiaEquipamentoRepository.merge( equipamentoDia );
                else
                    obraDiarioDiaEquipamentoRepository.persist( equipamentoDia );
            }
        } ) )
            Dialog.showSuccess( this, "Registro salvo com sucesso", new RespostaListener() {
                
                // Both buttons end with RESULT_OK and finish, so the caller sees the save however
                // the dialog is closed.
                @Override
                public void onOk()
                {
                    setResult( RESULT_OK ) ;
                    finish() ;
                }
                
                @Override
                public void onCancel()
                {
                    setResult( RESULT_OK ) ;
                    finish() ;
                }
            } ) ;
    }

    @Override
    protected void onDelete()
    {
        // Removes the local record, then logs an ItemRemovido with the key "obra-equipamento" and
        // the entity's server id, read from the same entity object after removal.
        obraDiarioDiaEquipamentoRepository.remove( getEntity() );
        itemRemovidoRepository.persist( new ItemRemovido( "obra-equipamento" , getEntity().getServerId() ) );
    }

    /**
     * Hands the day spinner to the base class.
     */
    @Override
    protected Spinner getSpinnerDia()
    {
        return spObraDiarioDia ;
    }
}
