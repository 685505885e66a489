/*
 * Lists the equipment entries of a work day and opens ObraDiarioDiaEquipamentoActivity to add or
 * edit one. The base class, built with the shared key and the entity class, gets the list view,
 * the new-item button, the context and the style service from the getters here, and it uses
 * createAdapter and getEditIntent. createAdapter binds each row through a ViewHolderGeneric: load
 * finds the five text views of a row view and sets their typeface, and populate writes one item's
 * day, equipment, driver and readings into them.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.listview.AllaVioListAdapter;
import br.com.allavio.api.droidutil.listview.ViewHolder;
import br.com.allavio.api.droidutil.listview.ViewHolderControl;
import br.com.allavio.api.droidutil.listview.ViewHolderGeneric;
import br.com.allavio.oscontrol.model.ObraDiarioDiaEquipamento;
import br.com.allavio.oscontrol.services.StyleService;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * ObraDiarioDiaEquipamento Listing
 *
 */
@ContentView(R.layout.activity_obra_diario_dia_equipamento_list)
public class ObraDiarioDiaEquipamentoListActivity
    extends
    AbstractObraComponenteListActivity< ObraDiarioDiaEquipamento >
{
    static Boolean DATA_UPDATING = false ;
    
    @Inject
    private Context context;

    @InjectView(R.id.list)
    private ListView listView;

    @InjectView(R.id.btnNewOptions)
    private FloatingActionButton btnNewOptions;
    
    @Override
    protected ListView getListView()
    {
        return listView;
    }

    @Override
    protected Context getContext()
    {
        return context;
    }

    @Override
    protected FloatingActionButton getBtnNewOptions()
    {
        return btnNewOptions;
    }

    @Inject
    private StyleService styleService;

    @Override
    protected StyleService getStyleService()
    {
        return styleService;
    }
    
    public ObraDiarioDiaEquipamentoListActivity()
    {
        // This key must match the one ObraDiarioDiaEquipamentoActivity gives its base class.
        super( "OBRA_DIARIO_DIA_EQUIPAMENTO_KEY" , ObraDiarioDiaEquipamento.class );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        initImmediate();

        loadBundle() ;

        setTitle( "Equipamentos da obra" );

        initLater();
    }

    protected ListAdapter createAdapter()
    {
        // Sets the inherited adapter field as well as returning it; each row uses the given layout
        // and a ViewHolderGeneric holder.
        adapter = new AllaVioListAdapter<ObraDiarioDiaEquipamento>( this, items,
                R.layout.view_column_obra_diario_dia_equipamento_list, ViewHolderGeneric.class );

        adapter.setViewHolderControl( new ViewHolderControl< ObraDiarioDiaEquipamento >()
        {

            @Override
            public void populate( ObraDiarioDiaEquipamento item, ViewHolder vh )
            {
                ViewHolderGeneric viewHolder = (ViewHolderGeneric) vh;
                
                // Labels come from toString of the day, equipment and driver objects, each behind
                // a fixed prefix.
                viewHolder.textViewOne.setText( "Dia: " + item.getObraDiarioDia().toString() );
                viewHolder.textViewTwo.setText( "Equipamento: " + item.getEquipamento().toString() );
                viewHolder.textViewTree.setText( "Motorista: " + item.getMotorista().toString() );
                
                // Clearing the text when the start reading is null stops a reused row view from
                // still showing the reading of an earlier item.
                if ( item.getHorimetroInicio() != null  )
                    viewHolder.textViewFour.setText( "Horimetro inicio: " + item.getHorimetroInicio().toString() ) ;
                else
                    viewHolder.textViewFour.setText( "" ) ;
                
                // The final reading counts as not filled when it is null, "" or "0". A zero saved
                // by the editor is stored as "0", so it also shows here in red as not filled. A
                // filled one takes the colour of the start reading, which is never changed.
                if ( item.getHorimetroFinal() != null
                        && !item.getHorimetroFinal().equals( "" )
                        && !item.getHorimetroFinal().equals( "0" ) ) {
                    viewHolder.textViewFive.setText( "Horimetro fim: " + item.getHorimetroFinal().toString() ) ;
                    // Copying the colour list also resets a reused row that an earlier item had
                    // painted red.
                    viewHolder.textViewFive.setTextColor( viewHolder.textViewFour.getTextColors() );
                }
                else {
                	viewHolder.textViewFive.setText( "Horimetro fim: não preenchido" ) ;
                	viewHolder.textViewFive.setTextColor( Color.RED );
                }
            }

            @Override
            public void load( View v, ViewHolder vh )
            {
                ViewHolderGeneric viewHolder = (ViewHolderGeneric) vh;
                
                // Stores the five text views in the holder so populate can write to them without
                // searching the row view again.
                viewHolder.textViewOne = (TextView) v
                        .findViewById( R.id.txtObraDiarioDiaEquipamentoDia );
                viewHolder.textViewTwo = (TextView) v
                        .findViewById( R.id.txtObraDiarioDiaEquipamentoEquipamento );
                viewHolder.textViewTree = (TextView) v
                        .findViewById( R.id.txtObraDiarioDiaEquipamentoMotorista );
                viewHolder.textViewFour= (TextView) v
                        .findViewById( R.id.txtObraDiarioDiaEquipamentoHorimetroInicio );
                viewHolder.textViewFive = (TextView) v
                        .findViewById( R.id.txtObraDiarioDiaEquipamentoHorimetroFinal );

                styleService.setTypeFace( viewHolder.textViewOne, false );
                styleService.setTypeFace( viewHolder.textViewTwo, false );
                styleService.setTypeFace( viewHolder.textViewTree, false );

                // The two reading views get the typeface only when the layout contains them, while
                // the first three are styled without a check.
                if ( viewHolder.textViewFour != null )
                    styleService.setTypeFace( viewHolder.textViewFour, false );
                
                if ( viewHolder.textViewFive != null )
                    styleService.setTypeFace( viewHolder.textViewFive, false );
            }
        } );

        return adapter;
    }

    @Override
    protected Intent getEditIntent( Bundle b )
    {
        // The bundle supplied by the base class is copied into the extras of the intent that opens
        // the editor.
        Intent intent = new Intent( context, ObraDiarioDiaEquipamentoActivity.class ) ;
        intent.putExtras( b ) ;
        return intent ;
    }
}
