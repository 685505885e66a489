/*
 * Edits one load of material (carga) on an obra: quantity, driver, product and diary day. The
 * superclass receives the extra key "OBRA_DIARIO_DIA_CARGA_KEY" and supplies the entity, current
 * user, diary days and obra used here. onCreate runs initImmediate, builds the repositories, calls
 * loadBundle, sets up the spinners, calls initLater, then fills the fields when the entity is
 * already stored. onSave copies the widgets into the entity and merges or persists it. onDelete
 * removes it and stores an ItemRemovido record.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.RespostaListener;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.tools.ViewUtil;
import br.com.allavio.oscontrol.adapters.AdapterFactory;
import br.com.allavio.oscontrol.adapters.ProdutoFilterAdapter;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaCarga;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaCargaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ProdutoRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;
import java.util.List;

@ContentView(value = R.layout.activity_obra_diario_dia_carga)
public class ObraDiarioDiaCargaActivity extends
		AbstractObraComponenteActivity<ObraDiarioDiaCarga, ObraDiarioDiaCargaRepository>
		implements AdapterView.OnItemLongClickListener {

	@Inject
	private Context context;

	@Inject
	private AdapterFactory adapterFactory;

	private ObraDiarioDiaCargaRepository obraDiarioDiaCargaRepository;

	private ObraDiarioDiaRepository obraDiarioDiaRepository;

	private ProdutoRepository produtoRepository;

	@InjectView(R.id.textQuantidade)
	private EditText textQuantidade;
	@InjectView(R.id.spMotorista)
	private Spinner spMotorista;
	@InjectView(R.id.spProduto)
	private AutoCompleteTextView spProduto;
	@InjectView(R.id.spObraDiarioDia)
	private Spinner spObraDiarioDia;
	@InjectView(R.id.lblMotorista)
	private TextView lblMotorista;

	@InjectView(R.id.btnNewOptions)
	private FloatingActionButton btnNewOptions;

	/**
	 * The key passed to the superclass is the same one the list screen uses.
	 */
	public ObraDiarioDiaCargaActivity() {
		super("OBRA_DIARIO_DIA_CARGA_KEY");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initImmediate();

		produtoRepository = VelosterRepository.getDynamicFinder(ProdutoRepository.class, Produto.class);
		obraDiarioDiaCargaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaCargaRepository.class,
				ObraDiarioDiaCarga.class);
		obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class,
				ObraDiarioDia.class);

		super.loadBundle();

		// The title depends on whether the entity loaded by loadBundle is already stored.
		if (getEntity().isPersisted()) {
			setTitle("Editar carga");
		} else {
			setTitle("Adicionar carga");
		}

		spinnersInit();

		initLater();

		// Must follow spinnersInit, because loadFields reads the adapters set there. runOnUiThread
		// runs the Runnable at once on the UI thread, so the adapters already exist.
		if (getEntity().isPersisted()) {
			loadFields();
		}

		// A user who is a driver never sees the driver selector; onSave then records that user as
		// the driver.
		if (this.getCurrentUser().getMotorista()) {
			spMotorista.setVisibility(View.GONE);
			lblMotorista.setVisibility(View.GONE);
		}

	}

	private void spinnersInit() {
		// The query runs on the calling thread, before the Runnable is posted.
		final List<User> motoristas = userRepository
				.findAllByMotoristaAndEnabledOrderByName(true, true);
		this.runOnUiThread(new Runnable() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void run() {
				adapterFactory.createSpinner(spObraDiarioDia, diarioDias,
						false);
				adapterFactory.createSpinner(spMotorista, motoristas, false);

				spProduto.setAdapter(new ProdutoFilterAdapter(context,
						android.R.layout.simple_dropdown_item_1line,
						android.R.id.text1, ProdutoTipoDestino.MATERIAL_OBRA,
						obra));
				// Picking an item stores the Produto in the adapter, and onSave reads that
				// selection. Typed text that is never picked leaves the selection unchanged.
				spProduto
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								ProdutoFilterAdapter adapter = (ProdutoFilterAdapter) parent
										.getAdapter();

								if (parent.getItemAtPosition(position) instanceof Produto) {
									adapter.setSelectedItem((Produto) parent
											.getItemAtPosition(position));
								} else {
									adapter.setSelectedItem(null);
								}
							}
						});
				// The placeholder is real text in the field. The focus listener clears it on focus
				// and puts it back on blur when the field is empty.
				spProduto.setText("Selecione o material");

				spProduto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							String value = ViewUtil.getText(spProduto);
							if ("Selecione o material".equals(value)) {
								spProduto.setText("");
							}
						} else {
							String value = ViewUtil.getText(spProduto);
							if ("".equals(value)) {
								spProduto.setText("Selecione o material");
							}
						}

					}
				});
			}

		});

	}

	@Override
	protected void onDelete() {
		// After the row is removed, an ItemRemovido tagged "obra-carga" keeps the entity's server
		// id.
		obraDiarioDiaCargaRepository.remove(getEntity());
		itemRemovidoRepository.persist(new ItemRemovido("obra-carga",
				getEntity().getServerId()));
	}

	@Override
	protected void onSave() {
		boolean ok = Delegate.execute(this, new Command() {

			@Override
			public void run() throws Exception {

				User user = getCurrentUser();

				ObraDiarioDiaCarga entity = getEntity();
				entity.setLastUpdate(new Date());
				entity.setUser(user);
				// A driver user is always their own driver; any other user takes the driver chosen
				// in the spinner.
				entity.setMotorista(!user.getMotorista() ? (User) spMotorista
						.getSelectedItem() : user);
				entity.setQuantidade(ViewUtil.getDouble(textQuantidade));
				// The product comes from the adapter's selected item, not from the text in the
				// field.
				entity.setProduto(((ProdutoFilterAdapter) spProduto
						.getAdapter()).getSelectedItem());
				entity.setObraDiarioDia((ObraDiarioDia) spObraDiarioDia
						.getSelectedItem());
				// Every save resets the sync status to NONE, for new and stored entities alike.
				entity.setSyncStatus(SyncStatus.NONE);

				if (entity.isPersisted()) {
					obraDiarioDiaCargaRepository.merge(entity);
				} else {
					obraDiarioDiaCargaRepository.persist(entity);
				}
			}
		});

		// Both dialog buttons finish with RESULT_OK.
		if (ok) {
			Dialog.showSuccess(this, "Registro salvo com sucesso",
					new RespostaListener() {

						@Override
						public void onOk() {
							setResult(RESULT_OK);
							finish();
						}

						@Override
						public void onCancel() {
							setResult(RESULT_OK);
							finish();
						}
					});
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void loadFields() {
		ArrayAdapter<User> adapterMotorista = (ArrayAdapter<User>) spMotorista
				.getAdapter();
		// ArrayAdapter.getPosition returns -1 when the driver is not in the list.
		int position = adapterMotorista.getPosition(entity.getMotorista());
		spMotorista.setSelection(position);

		ProdutoFilterAdapter adapterProduto = (ProdutoFilterAdapter) spProduto
				.getAdapter();
		adapterProduto.setSelectedItem(entity.getProduto());

		ArrayAdapter<ObraDiarioDia> adapterDias = (ArrayAdapter<ObraDiarioDia>) spObraDiarioDia
				.getAdapter();
		position = adapterDias.getPosition(entity.getObraDiarioDia());
		spObraDiarioDia.setSelection(position);

		// Shows the stored quantity through its toString.
		textQuantidade.setText(entity.getQuantidade().toString());
	}

	@Override
	protected ObraDiarioDiaCarga createNewEntityInstance() {
		return new ObraDiarioDiaCarga();
	}

	/**
	 * Creates the repository on first call, so it is available even before onCreate assigns it.
	 */
	@Override
	protected ObraDiarioDiaCargaRepository getEntityRepository() {
		if (obraDiarioDiaCargaRepository == null) {
			obraDiarioDiaCargaRepository = VelosterRepository.getDynamicFinder(
					ObraDiarioDiaCargaRepository.class,
					ObraDiarioDiaCarga.class);
		}
		return obraDiarioDiaCargaRepository;
	}

	public FloatingActionButton getBtnNewOptions() {
		return btnNewOptions;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected Spinner getSpinnerDia() {
		return spObraDiarioDia;
	}

}
