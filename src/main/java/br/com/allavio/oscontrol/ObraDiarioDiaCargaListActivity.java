/*
 * Lists the material loads of an obra. The superclass receives the key "OBRA_DIARIO_DIA_CARGA_KEY"
 * and the ObraDiarioDiaCarga class, and this subclass supplies the list view, context, add button,
 * style service, edit intent and row adapter. onCreate calls initImmediate, loadBundle and
 * initLater, in that order. Editing passes the current extras unchanged to
 * ObraDiarioDiaCargaActivity, which reads the same key.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.Intent;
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
import br.com.allavio.oscontrol.model.ObraDiarioDiaCarga;
import br.com.allavio.oscontrol.services.StyleService;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

@ContentView(value = R.layout.activity_obra_diario_dia_carga_list)
public class ObraDiarioDiaCargaListActivity extends
		AbstractObraComponenteListActivity<ObraDiarioDiaCarga> {

	@InjectView(R.id.list)
	private ListView listView;

	@Inject
	private Context context;

	@Inject
	private StyleService styleService;

	static Boolean DATA_UPDATING = false;

	@InjectView(R.id.btnNewOptions)
	private FloatingActionButton btnNewOptions;

	@Override
	protected ListView getListView() {
		return listView;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected FloatingActionButton getBtnNewOptions() {
		return btnNewOptions;
	}

	@Override
	protected StyleService getStyleService() {
		return this.styleService;
	}

	public ObraDiarioDiaCargaListActivity() {
		super("OBRA_DIARIO_DIA_CARGA_KEY", ObraDiarioDiaCarga.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initImmediate();

		loadBundle();

		setTitle("Cargas da obra");

		initLater();
	}

	@Override
	protected Intent getEditIntent(Bundle extras) {
		// Copies every extra into the edit intent, so the edit screen receives the same key the
		// list uses.
		Intent editIntent = new Intent(context,
				ObraDiarioDiaCargaActivity.class);
		editIntent.putExtras(extras);
		return editIntent;
	}

	@Override
	protected ListAdapter createAdapter() {
		// adapter and items are superclass fields; this adapter reads rows from the items list.
		adapter = new AllaVioListAdapter<ObraDiarioDiaCarga>(this, items,
				R.layout.view_column_obra_diario_dia_carga_list,
				ViewHolderGeneric.class);

		// load finds the four row TextViews and stores them in the holder, and populate fills
		// their text from each entry.
		adapter.setViewHolderControl(new ViewHolderControl<ObraDiarioDiaCarga>() {

			@Override
			public void populate(ObraDiarioDiaCarga entry, ViewHolder holder) {
				ViewHolderGeneric myholder = (ViewHolderGeneric) holder;
				// textViewFour holds the day, One the product, Two the quantity and Tree the
				// driver, matching the ids assigned in load.
				myholder.textViewFour.setText("Dia: "
						+ entry.getObraDiarioDia().toString());
				myholder.textViewOne.setText("Produto: "
						+ entry.getProduto().toString());
				myholder.textViewTwo.setText("Quantidade: "
						+ entry.getQuantidade().toString());
				myholder.textViewTree.setText("Motorista: "
						+ entry.getMotorista().toString());
			}

			@Override
			public void load(View view, ViewHolder holder) {
				ViewHolderGeneric myholder = (ViewHolderGeneric) holder;
				myholder.textViewOne = (TextView) view
						.findViewById(R.id.txtObraDiarioDiaCargaProduto);
				myholder.textViewTwo = (TextView) view
						.findViewById(R.id.txtObraDiarioDiaCargaQuantidade);
				myholder.textViewTree = (TextView) view
						.findViewById(R.id.txtObraDiarioDiaCargaMotorista);
				myholder.textViewFour = (TextView) view
						.findViewById(R.id.txtObraDiarioDiaCargaDia);

				// Every row view gets the same typeface call from styleService.
				styleService.setTypeFace(myholder.textViewOne, false);
				styleService.setTypeFace(myholder.textViewTwo, false);
				styleService.setTypeFace(myholder.textViewTree, false);
				styleService.setTypeFace(myholder.textViewFour, false);
			}
		});
		return adapter;
	}

}
