/*
 * Builds the photo list for a daily log and handles the removal of a photo. Each time the screen
 * starts, the list is rebuilt from a Criteria query. A row click then shows a two-option dialog.
 * Choosing the first option drops the row from the adapter, removes the record, stores an
 * ItemRemovido marker and deletes the image file. The edit intent carries a photo type chosen from
 * the work, so the edit screen knows which kind of photo to take.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFoto;
import br.com.allavio.oscontrol.model.enums.ObraFotoTipo;
import br.com.allavio.oscontrol.repositories.ItemRemovidoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaFotoRepository;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.veloster.sql.type.Criteria;
import br.com.allavio.veloster.sql.type.Eq;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

/**
 * Lists the photos of one work's daily log. Tapping a row offers removal of the photo rather than opening
 * it for editing.
 */
@ContentView(R.layout.activity_obra_diario_dia_foto_list)
public class ObraDiarioDiaFotoListActivity extends AbstractObraComponenteListActivity<ObraDiarioDiaFoto> {

	static Boolean DATA_UPDATING = false;

	@InjectView(R.id.listViewImages)
	private ListView listViewImages;

	@InjectView(R.id.btnNewOptions)
	private FloatingActionButton btnNewOptions;

	@Inject
	private Context context;

	@InjectView(R.id.imgViewList)
	private LinearLayout imgViewList;

	@Inject
	private StyleService styleService;
	
	ObraDiarioDiaFotoRepository obraDiarioDiaFotoRepository;
	
	CustomListAdapter customListAdapter;
	
	@Override
	protected ListView getListView() {
		return listViewImages;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	public ObraDiarioDiaFotoListActivity() {
		super("OBRA_DIARIO_DIA_FOTO_KEY", ObraDiarioDiaFoto.class);
	}

	@Override
	protected FloatingActionButton getBtnNewOptions() {
		return btnNewOptions;
	}

	@Override
	protected StyleService getStyleService() {
		return styleService;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cleared before the superclass setup runs, because createAdapter installs its own row
		// click listener.
		this.defaultItemClickAction = false;

		this.obraDiarioDiaFotoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaFotoRepository.class, ObraDiarioDiaFoto.class);
		
		this.initImmediate();

		// createAdapter and getEditIntent both read obraDiario, so it must be set before the
		// adapter is first built.
		this.loadBundle();

		setTitle("Fotos da obra");
		
		this.initLater();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Clearing and nulling the cached adapter makes createAdapter run its query again. The
		// list therefore reflects the database each time the activity becomes visible, not only at
		// creation.
		if(this.customListAdapter != null) {
            this.customListAdapter.clear();
        }

		this.customListAdapter = null;

        this.listViewImages.setAdapter(this.createAdapter());
	}

	/**
	 * A null photo is ignored. Otherwise the photo's row is removed and an ItemRemovido tagged
	 * "obra-foto" is stored with the photo's server id. That id is read from the in-memory object
	 * after the remove call.
	 */
	void onDeleteFoto(ObraDiarioDiaFoto  obraDiarioDiaFoto){
		ObraDiarioDiaFotoRepository fotoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaFotoRepository.class, ObraDiarioDiaFoto.class);
		if (obraDiarioDiaFoto != null) {
			fotoRepository.remove(obraDiarioDiaFoto);
			VelosterRepository.getDynamicFinder(ItemRemovidoRepository.class, ItemRemovido.class).persist(new ItemRemovido("obra-foto",obraDiarioDiaFoto.getServerId()));
		}
	}

	@Override
	protected ListAdapter createAdapter() {
        // Runs only when no adapter is cached. Because onStart nulls the cache, the query and the
        // listener setup happen once per start.
        if(this.customListAdapter == null) {
            // The photos of the whole daily log, as the other lists show (no day is picked here).
            Criteria<ObraDiarioDiaFoto> criteria = new Criteria<ObraDiarioDiaFoto>(ObraDiarioDiaFoto.class);
            criteria.add("obraDiarioDia.obraDiario", new Eq(this.obraDiario));
            // items is replaced by the query result. The click handler indexes into this same list
            // by position, so it must stay in step with the adapter's rows.
            this.items = criteria.list();

            this.customListAdapter = new CustomListAdapter(this, this.items, this.obraDiario.getObra());

            this.customListAdapter.notifyDataSetChanged();

            listViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Captured as final so the dialog callback, which runs later, still refers to
                    // the row that was tapped.
                    final ObraDiarioDiaFoto clicked = ObraDiarioDiaFotoListActivity.this.items.get(position);
                    br.com.allavio.api.droidutil.dialog.Dialog.showOptions(ObraDiarioDiaFotoListActivity.this.context, new String[]{"Remover", "Nada"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 is "Remover". "Nada" (index 1) only closes the dialog.
                            if (which == 0) {
                                // The row leaves the adapter first, then the record, then the file
                                // on disk. The file path is still read from the object after its
                                // record is gone.
                                ObraDiarioDiaFotoListActivity.this.customListAdapter.remove(clicked);
                                ObraDiarioDiaFotoListActivity.this.customListAdapter.notifyDataSetChanged();
                                ObraDiarioDiaFotoListActivity.this.onDeleteFoto(clicked);

                                File fileToDelete = new File(clicked.getImagemPath());

                                // A missing file is skipped silently. The error dialog appears
                                // only if delete throws, and it includes the exception message.
                                if(fileToDelete.exists()){
                                    try {
                                        fileToDelete.delete();
                                    }catch (Exception ex) {
                                        br.com.allavio.api.droidutil.dialog.Dialog.showError(ObraDiarioDiaFotoListActivity.this.context, "Um erro ocorreu ao tentar excluir a foto do dispositivo. Detalhes do erro: " + ex.getMessage());
                                    }
                                }
                            }
                        }
                    }).show();
                }
            });

        }

		return this.customListAdapter;
	}

	@Override
	protected Intent getEditIntent(Bundle bundle) {
		Intent it = new Intent(context, ObraDiarioDiaFotoActivity.class);

		// For a work where isRepevimentacao is true, the type is FECHAMENTO; otherwise it is
		// ABERTURA. The value is written into the caller's bundle before the bundle is attached to
		// the intent.
		if(this.obraDiario.getObra().isRepevimentacao()) {
			bundle.putString("ObraFotoTipo", ObraFotoTipo.FECHAMENTO.name());
		}else{
			bundle.putString("ObraFotoTipo", ObraFotoTipo.ABERTURA.name());
		}

		it.putExtras(bundle);
		return it;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so it has no effect on this list.
		return true;
	}
}
