/*
 * Edits one ObraDiarioDiaProduto record, a material or service quantity tied to a day of a work's
 * diary. The PRODUTO_TIPO_DESTINO extra sets the title, the label, the product filter and whether
 * the quantity goes to quantidade or quantidadeFinal. The base class supplies obra, diarioDias,
 * the entity and the initImmediate/loadBundle/initLater steps. spinnersInit must run before
 * loadFields, which reads the adapters it installs. onSave writes the entity and marks it
 * unsynced; onDelete removes it and records an ItemRemovido carrying its server id.
 */
package br.com.allavio.oscontrol;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.RespostaListener;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.tools.ViewUtil;
import br.com.allavio.oscontrol.adapters.AdapterFactory;
import br.com.allavio.oscontrol.adapters.ProdutoFilterAdapter;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaProduto;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.repositories.ItemRemovidoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaProdutoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ProdutoRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;

@ContentView(R.layout.activity_obra_diario_dia_produto)
public class ObraDiarioDiaProdutoActivity
		extends
		AbstractObraComponenteActivity<ObraDiarioDiaProduto, ObraDiarioDiaProdutoRepository>
		implements AdapterView.OnItemLongClickListener {

	@InjectView(R.id.btnNewOptions)
	private FloatingActionButton btnNewOptions;

	@InjectView(R.id.spObraDiarioDia)
	private Spinner spObraDiarioDia;

	@InjectView(R.id.textQuantidade)
	private EditText textQuantidade;

	@InjectView(R.id.spProduto)
	// TODO: trocar o nome para atProduto devido não conter Spinner
	private AutoCompleteTextView spProduto;

	@Inject
	private Context context;

	@InjectView(R.id.obraProdutoDiaLayout)
	private LinearLayout obraProdutoDiaLayout;

	@InjectView(R.id.lblProduto)
	private TextView lblProduto;

	/**
	 * Set from the PRODUTO_TIPO_DESTINO extra in onCreate and left null when the extra is absent.
	 */
	private ProdutoTipoDestino produtoTipoDestinoBundle;

	@Inject
	private AdapterFactory adapterFactory;

	private ProdutoRepository produtoRepository;

	private ObraDiarioDiaProdutoRepository obraDiarioDiaProdutoRepository;

	private ObraDiarioDiaRepository obraDiarioDiaRepository;

	public ObraDiarioDiaProdutoActivity() {
		// ObraDiarioDiaProdutoListActivity passes the same key string to its own base class.
		super("OBRA_DIARIO_DIA_PRODUTO_KEY");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initImmediate();

		produtoRepository = VelosterRepository.getDynamicFinder(
				ProdutoRepository.class, Produto.class);
		obraDiarioDiaProdutoRepository = VelosterRepository.getDynamicFinder(
				ObraDiarioDiaProdutoRepository.class, ObraDiarioDiaProduto.class);
		obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(
				ObraDiarioDiaRepository.class, ObraDiarioDia.class);

		// Runs before the code below reads getEntity(), obra and diarioDias.
		loadBundle();

		// The extra holds an enum name, as written by the list screen's getEditIntent; valueOf
		// throws IllegalArgumentException for a name it does not know.
		if (getIntent().getExtras().containsKey("PRODUTO_TIPO_DESTINO")) {
			produtoTipoDestinoBundle = ProdutoTipoDestino
					.valueOf(getIntent().getExtras().getString(
							"PRODUTO_TIPO_DESTINO"));
		}

		// The prefix depends on whether the entity is already persisted; the enum's toString
		// supplies the rest.
		String title = ""
				+ (getEntity().isPersisted() ? "Editar " : "Adicionar ") + " "
				+ produtoTipoDestinoBundle.toString();
		if (produtoTipoDestinoBundle == ProdutoTipoDestino.SERVICO_OBRA)
			lblProduto.setText("Serviço");

		setTitle(title);

		// spinnersInit comes before loadFields because loadFields casts and reads the adapters it
		// installs.
		spinnersInit();
		initLater();

		if (getEntity().isPersisted())
			loadFields();

		// For repaving works the layout is hidden; for those works onSave takes the first diary
		// day and the list hides the day column.
		if (obra.getObraTipo() == ObraTipo.REPAVIMENTACAO) {
			obraProdutoDiaLayout.setVisibility(View.GONE);
		}

	}

	private void spinnersInit() {
		// Any value other than MATERIAL_OBRA, null included, filters the products as SERVICO_OBRA.
		final ProdutoTipoDestino tipoDestino = produtoTipoDestinoBundle == ProdutoTipoDestino.MATERIAL_OBRA ? ProdutoTipoDestino.MATERIAL_OBRA
				: ProdutoTipoDestino.SERVICO_OBRA;
		// onCreate already runs on the UI thread, so runOnUiThread executes this at once rather
		// than posting it, and the adapters exist before loadFields runs.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapterFactory.createSpinner(spObraDiarioDia, diarioDias, false);

				String selecionePlacehold = "Selecione o material";
				if (produtoTipoDestinoBundle == ProdutoTipoDestino.SERVICO_OBRA)
					selecionePlacehold = "Selecione o serviço";

				// Besides filtering by destination and work, this adapter holds the selected
				// Produto that onSave and loadFields read and write.
				spProduto.setAdapter(new ProdutoFilterAdapter(context,
						android.R.layout.simple_dropdown_item_1line,
						android.R.id.text1, tipoDestino, obra));
				spProduto
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(final AdapterView<?> parent,
									final View view, final int position,
									final long id) {

								ProdutoFilterAdapter adapter = (ProdutoFilterAdapter) parent
										.getAdapter();
								// A click on a row that is not a Produto clears the selection, so
								// a save then stores a null product.
								if (!(parent.getItemAtPosition(position) instanceof Produto)) {
									adapter.setSelectedItem(null);
									return;
								}

								// Only this click path sets the selection; typing free text leaves
								// the earlier choice in place.
								adapter.setSelectedItem((Produto) parent
										.getItemAtPosition(position));
							}
						});

				spProduto.setText(selecionePlacehold);

				// placeholder text is cleared on focus and restored when left empty
				final String selecionePlacehold2 = selecionePlacehold;
				spProduto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							if (selecionePlacehold2.equals(ViewUtil
									.getText(spProduto)))
								spProduto.setText("");
						} else if ("".equals(ViewUtil.getText(spProduto))) {

							spProduto.setText(selecionePlacehold2);
						}
					}
				});

			}
		});

	}

	@Override
	protected void onDelete() {
		try {
			// A failed removal is only logged, and the ItemRemovido below is still recorded.
			getEntityRepository().remove(getEntity());
		} catch (Exception e) {
			AppLogger.error(this.getClass(), e);
		}

		String itemTipo = produtoTipoDestinoBundle == ProdutoTipoDestino.SERVICO_OBRA ? "obra-servico"
				: "obra-material";
		// The type string follows the destination: "obra-servico" for services, "obra-material"
		// otherwise.
		ItemRemovido removido = new ItemRemovido(itemTipo, getEntity()
				.getServerId());
		// The base-class field is fetched again on each delete.
		itemRemovidoRepository = VelosterRepository.getDynamicFinder(
				ItemRemovidoRepository.class, ItemRemovido.class);
		itemRemovidoRepository.persist(removido);
	}

	@Override
	protected void onSave() {
		// When Delegate.execute reports failure, the method returns before the success dialog, so
		// the screen stays open.
		if (!Delegate.execute(this, new Command() {

			@Override
			public void run() throws Exception {
				User currentUser = getCurrentUser();

				ObraDiarioDiaProduto entity = getEntity();
				entity.setLastUpdate(new Date());
				entity.setUser(currentUser);

				// Repaving service entries keep the typed value in quantidadeFinal; all other
				// entries use quantidade. loadFields and the list rows follow the same rule.
				if (obra.isRepevimentacao()
						&& produtoTipoDestinoBundle == ProdutoTipoDestino.SERVICO_OBRA)
					entity.setQuantidadeFinal(ViewUtil
							.getDouble(textQuantidade));
				else
					entity.setQuantidade(ViewUtil.getDouble(textQuantidade));

				entity.setProduto(((ProdutoFilterAdapter) spProduto
						.getAdapter()).getSelectedItem());
				// Repaving works have no day choice and always take diarioDias.get(0); this
				// requires at least one diary day.
				if (obra.isRepevimentacao())
					entity.setObraDiarioDia(diarioDias.get(0));
				else
					entity.setObraDiarioDia((ObraDiarioDia) spObraDiarioDia
							.getSelectedItem());

				// Every save resets the sync status, including edits of records that were already
				// synced.
				entity.setSyncStatus(SyncStatus.NONE);
				if (entity.isPersisted())
					obraDiarioDiaProdutoRepository.merge(entity);
				else
					obraDiarioDiaProdutoRepository.persist(entity);
			}
		}))
			return;

		Dialog.showSuccess(this, "Registro salvo com sucesso",
				new RespostaListener() {

					@Override
					public void onOk() {
						// OK and cancel both return RESULT_OK, so the caller sees a dismissed
						// dialog as a completed save.
						setResult(Activity.RESULT_OK);
						finish();
					}

					@Override
					public void onCancel() {
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected Spinner getSpinnerDia() {
		return spObraDiarioDia;
	}

	@Override
	public void loadFields() {

		((ProdutoFilterAdapter) spProduto.getAdapter())
				.setSelectedItem(getEntity().getProduto());
		// Writing the description replaces the placeholder text set in spinnersInit.
		spProduto.setText(getEntity().getProduto().getDescricao());
		// getPosition finds the stored day by equality among the spinner's items.
		int position = ((ArrayAdapter) spObraDiarioDia.getAdapter())
				.getPosition(getEntity().getObraDiarioDia());
		spObraDiarioDia.setSelection(position);
		if (obra.isRepevimentacao()
				&& produtoTipoDestinoBundle == ProdutoTipoDestino.SERVICO_OBRA)
			textQuantidade.setText(getEntity().getQuantidadeFinal().toString());
		else
			textQuantidade.setText(getEntity().getQuantidade().toString());
	}

	@Override
	protected ObraDiarioDiaProdutoRepository getEntityRepository() {
		// The repository is created on demand if onCreate has not yet assigned it.
		if (obraDiarioDiaProdutoRepository == null) {
			obraDiarioDiaProdutoRepository = VelosterRepository
					.getDynamicFinder(ObraDiarioDiaProdutoRepository.class,
							ObraDiarioDiaProduto.class);
		}

		return obraDiarioDiaProdutoRepository;
	}

	@Override
	protected ObraDiarioDiaProduto createNewEntityInstance() {
		return new ObraDiarioDiaProduto();
	}

	public FloatingActionButton getBtnNewOptions() {
		return btnNewOptions;
	}

}
