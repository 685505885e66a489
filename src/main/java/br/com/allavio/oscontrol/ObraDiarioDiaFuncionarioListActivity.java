/*
 * Shows the employee entries of a daily log as rows of seven labelled text lines and opens
 * ObraDiarioDiaFuncionarioActivity to edit an entry. createAdapter wraps the superclass's items
 * list in an AllaVioListAdapter. Its ViewHolderControl looks up the views in load and sets their
 * text in populate.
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
import br.com.allavio.oscontrol.model.ObraDiarioDiaFuncionario;
import br.com.allavio.oscontrol.services.StyleService;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

@ContentView(R.layout.activity_obra_diario_dia_funcionario_list)
public class ObraDiarioDiaFuncionarioListActivity extends AbstractObraComponenteListActivity<ObraDiarioDiaFuncionario> {

	static Boolean DATA_UPDATING = false;

	@InjectView(R.id.list)
	private ListView listView;

	@InjectView(R.id.btnNewOptions)
	private FloatingActionButton btnNewOptions;

	@Inject
	private Context context;

	@Inject
	private StyleService styleService;

	@Override
	protected ListView getListView() {
		return this.listView;
	}

	@Override
	protected Context getContext() {
		return this.context;
	}

	public ObraDiarioDiaFuncionarioListActivity() {
		// Uses the same key string as the edit activity's constructor.
		super("OBRA_DIARIO_DIA_FUNCIONARIO_KEY", ObraDiarioDiaFuncionario.class);
	}

	@Override
	protected FloatingActionButton getBtnNewOptions() {
		return this.btnNewOptions;
	}

	@Override
	protected StyleService getStyleService() {
		return this.styleService;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same order as the other list screens: initImmediate, then loadBundle, then the title,
		// then initLater.
		this.initImmediate();

		this.loadBundle();

		this.setTitle("Funcionários da obra");
		
		this.initLater();
	}

	@Override
	protected ListAdapter createAdapter() {
		// A new adapter is built on every call over whatever this.items holds at that moment. No
		// query runs in this method.
		this.adapter = new AllaVioListAdapter<ObraDiarioDiaFuncionario>(this, this.items, R.layout.view_column_obra_diario_dia_funcionario_list, ViewHolderGeneric.class);
		this.adapter.setViewHolderControl(new ViewHolderControl<ObraDiarioDiaFuncionario>() {

			@Override
			public void populate(ObraDiarioDiaFuncionario item, ViewHolder viewHolder) {
				// The cast holds because ViewHolderGeneric.class is the holder type passed to the
				// adapter's constructor.
				ViewHolderGeneric viewControll = (ViewHolderGeneric) viewHolder;

				// The day, the employee, the shift and the shift's turno are all dereferenced, so
				// each row needs them set. The start time, end time and notes go through string
				// concatenation, so a null one shows as "null".
				viewControll.textViewOne.setText("Dia: " + item.getObraDiarioDia().toString());
				viewControll.textViewTwo.setText("Funcionário: " + item.getFuncionario().toString());
				viewControll.textViewTree.setText("Turno: " + item.getObraTurno().getTurno().toString());
				viewControll.textViewFour.setText("Hora início: " + item.getHoraInicio());
				viewControll.textViewFive.setText("Hora fim: " + item.getHoraFim());
				viewControll.textViewSix.setText("Observação: " + item.getObservacao());
				
				// An absent employee shows "Sim". Otherwise the label is left empty rather than
				// showing a negative word.
				String falta = "";
				if(item.getFalta()){
					falta = "Sim";
				}
				
				viewControll.textViewSeven.setText("Falta: " + falta);
			}

			@Override
			public void load(View view, ViewHolder viewHolder) {
				// load runs once per row view, so the view lookups and the typeface setup are not
				// repeated each time a row is refilled by populate.
				ViewHolderGeneric viewControll = (ViewHolderGeneric) viewHolder;

				viewControll.textViewOne = (TextView) view.findViewById(R.id.txtObraDiarioDiaFuncionarioDia);
				viewControll.textViewTwo = (TextView) view.findViewById(R.id.txtObraDiarioDiaFuncionarioFuncionario);
				viewControll.textViewTree = (TextView) view.findViewById(R.id.txtObraDiarioDiaFuncionarioObraTurno);
				viewControll.textViewFour = (TextView) view.findViewById(R.id.txtObraDiarioDiaFuncionarioHoraInicio);
				viewControll.textViewFive = (TextView) view.findViewById(R.id.txtObraDiarioDiaFuncionarioHoraFim);
				viewControll.textViewSix = (TextView) view.findViewById(R.id.txtObraDiarioDiaFuncionarioObservacao);
				viewControll.textViewSeven = (TextView) view.findViewById(R.id.txtObraDiarioDiaFuncionarioFalta);
				
				styleService.setTypeFace(viewControll.textViewOne, false);
				styleService.setTypeFace(viewControll.textViewTwo, false);
				styleService.setTypeFace(viewControll.textViewTree, false);
				styleService.setTypeFace(viewControll.textViewFour, false);
				styleService.setTypeFace(viewControll.textViewFive, false);
				styleService.setTypeFace(viewControll.textViewSix, false);
				styleService.setTypeFace(viewControll.textViewSeven, false);
				
			}
		});
		return this.adapter;
	}

	@Override
	protected Intent getEditIntent(Bundle bundle) {
		// The bundle is passed on unchanged, unlike the photo list, which adds an ObraFotoTipo
		// entry first.
		Intent it = new Intent(this.context, ObraDiarioDiaFuncionarioActivity.class);
		it.putExtras(bundle);
		return it;
	}
	
	
}
