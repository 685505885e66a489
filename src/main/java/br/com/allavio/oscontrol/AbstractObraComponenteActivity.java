/*
 * Base activity for viewing and editing one component of a work (Obra), tied to that work's diary
 * and its days. Subclasses supply the entity type, its repository, a context, the day spinner and
 * the save, delete and field-loading logic. The constructor builds the repositories. At runtime,
 * initImmediate runs injection and relaxes StrictMode, loadBundle resolves the work, diary and
 * entity from intent extras, and initLater builds the UI and preselects today's diary day. Both
 * initLater and onCreateOptionsMenu dereference obra, so loadBundle, or a subclass, must have set
 * it before they run.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.DialogResult;
import br.com.allavio.api.droidutil.dialog.OnRespostEvent;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.tools.Display;
import br.com.allavio.api.droidutil.tools.ProgressBarManager;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraComponente;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ItemRemovidoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.veloster.orm.RepositoryModel;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * T is the component being edited; R is the repository returned by getEntityRepository, whose load
 * result is cast to T.
 */
public abstract class AbstractObraComponenteActivity<T extends ObraComponente, R extends RepositoryModel>
		extends AppCompatActivity {

	protected Toolbar toolbar;
	protected T entity;
	protected Obra obra;
	/**
	 * CREATE is set only when the intent has no extras at all, and EDIT only when the extras hold
	 * entityBundleKey; both stay false when extras exist without that key.
	 */
	protected boolean CREATE;
	protected boolean EDIT;
	protected ProgressBarManager progressBar;

	/**
	 * Filled by loadDiarioDias with the work's diary days, newest date first.
	 */
	protected List<ObraDiarioDia> diarioDias;

	protected ObraDiario obraDiario;
	/**
	 * Intent extra name under which the edited entity's id is passed; each subclass chooses it
	 * through the constructor.
	 */
	protected String entityBundleKey;

	protected ObraRepository obraRepository;
	protected ObraDiarioDiaRepository obraDiarioDiaRepository;
	protected ObraDiarioRepository obraDiarioRepository;
	protected ConfigurationRepository configurationRepository;
	protected UserRepository userRepository;
	protected ItemRemovidoRepository itemRemovidoRepository;

	/**
	 * The repositories are created here, before onCreate runs, so they are usable from the first
	 * lifecycle call.
	 */
	public AbstractObraComponenteActivity(String entityBundleKey) {
		this.entityBundleKey = entityBundleKey;

		obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
		obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class,
				ObraDiarioDia.class);
		obraDiarioRepository = VelosterRepository.getDynamicFinder(ObraDiarioRepository.class, ObraDiario.class);
		configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class,
				Configuration.class);
		userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
		itemRemovidoRepository = VelosterRepository.getDynamicFinder(ItemRemovidoRepository.class, ItemRemovido.class);
	}

	void initImmediate() {
		new IocBuilder().Build(this);
		// permitAll turns off StrictMode checks on this thread, so repository access from the main
		// thread is not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	void initLater() {
		progressBar = new ProgressBarManager(this,
				getResources().getString(br.com.allavio.oscontrol.R.string.aguarde));
		initComponents();
		onTollbarConfig();
		Spinner spDia = getSpinnerDia();
		if (spDia != null) {
			// select today's day, if there is one, in the spinner
			Date now = new Date();
			Date date = new Date();
			// Truncating to midnight gives the start of today; at 14:30 the search covers 00:00 to
			// 14:30 today.
			Calendar instance = Calendar.getInstance();
			instance.setTime(date);
			instance.set(Calendar.HOUR_OF_DAY, 0);
			instance.set(Calendar.MINUTE, 0);
			instance.set(Calendar.SECOND, 0);
			instance.set(Calendar.MILLISECOND, 0);
			Date firstDate = instance.getTime();

			// Only this work's diary is searched: another work may have a day today too.
			ObraDiarioDia dia = obraDiarioDiaRepository.findByObraDiarioAndDataBetween(obra.getObraDiario(), firstDate, now);
			if (dia != null) {
				// getPosition matches the found day against the adapter's items by equals.
				int position = ((ArrayAdapter) spDia.getAdapter()).getPosition(dia);
				spDia.setSelection(position);
			}

		}
	}

	protected void initComponents() {
		Display.getWidth(getContext());
		Display.getHeight(getContext());
		Display.getScreenOrientation(getContext());
	}

	void onTollbarConfig() {
		toolbar = (Toolbar) findViewById(br.com.allavio.oscontrol.R.id.toolbar);
		setSupportActionBar(toolbar);
		ActivitySupport.onStatusBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * Extras are read in a fixed order: OBRA_KEY sets obra and its diary, OBRA_DIARIO_KEY can then
	 * replace obraDiario, and the entity key loads the entity last. Load failures are only logged,
	 * which leaves the affected fields null. loadDiarioDias runs whenever any extras exist, so
	 * obra must be non-null by then.
	 */
	protected void loadBundle() {
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("OBRA_KEY")) {
				Long key = getIntent().getExtras().getLong("OBRA_KEY");
				try {
					obra = obraRepository.load(key);
					if (obra != null) {
						obraDiario = obra.getObraDiario();
					}
				} catch (Exception e) {
					AppLogger.error(getClass(), e);
				}
			}
			if (getIntent().getExtras().containsKey("OBRA_DIARIO_KEY")) {
				Long key = getIntent().getExtras().getLong("OBRA_DIARIO_KEY");
				try {
					obraDiario = obraDiarioRepository.load(key);
				} catch (Exception e) {
					AppLogger.error(getClass(), e);
				}
			}
			if (getIntent().getExtras().containsKey(entityBundleKey)) {
				EDIT = true;
				Long key = getIntent().getExtras().getLong(entityBundleKey);
				try {
					entity = (T) getEntityRepository().load(key);
					// getObraEntity keeps an obra already loaded from OBRA_KEY and derives it from
					// the entity only when none was loaded.
					obra = getObraEntity();
				} catch (Exception e) {
					AppLogger.error(getClass(), e);
				}
			}
			loadDiarioDias();
		} else {
			CREATE = true;
		}
	}

	protected void loadDiarioDias() {
		// Needs obra to be non-null; the days are looked up through the work's own diary.
		diarioDias = obraDiarioDiaRepository.findAllByObraDiarioOrderByDataDesc(obra.getObraDiario());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Repaving works get a save-only menu. Other works get a delete item only when the entity
		// is already persisted.
		if (obra.isRepevimentacao()) {
			getMenuInflater().inflate(br.com.allavio.oscontrol.R.menu.menu_save, menu);
		} else {
			if (getEntity().isPersisted()) {
				getMenuInflater().inflate(br.com.allavio.oscontrol.R.menu.menu_save_delete, menu);
			} else {
				getMenuInflater().inflate(br.com.allavio.oscontrol.R.menu.menu_save, menu);
			}
		}
		return true;
	}

	protected abstract void loadFields();

	/**
	 * Creates the entity lazily, so a new instance exists even in create mode without an entity
	 * key.
	 */
	protected T getEntity() {
		if (entity == null) {
			entity = createNewEntityInstance();
		}
		return entity;
	}

	protected Obra getObraEntity() {
		Obra obra = null;
		// The work is derived only when the entity has a diary day; otherwise this returns null
		// and this.obra stays null.
		if (this.obra == null) {
			if (getEntity().getObraDiarioDia() != null) {
				obra = getEntity().getObra();
				this.obra = obra;
			}
		} else {
			obra = this.obra;
		}
		return obra;
	}

	protected abstract T createNewEntityInstance();

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case br.com.allavio.oscontrol.R.id.item_delete:
			// onDelete runs only after a YES answer, and any exception it throws is logged rather
			// than propagated.
			Dialog.showQuestion(getContext(), "Confirma?", new OnRespostEvent() {
				@Override
				public void responded(DialogResult dialogResult) {
					if (dialogResult == DialogResult.YES) {
						try {
							onDelete();
						} catch (Exception e) {
							AppLogger.error(getClass(), e);
						}
					}
				}
			});
			break;
		case br.com.allavio.oscontrol.R.id.item_save:
			onSave();
			break;
		default:
			break;
		}
		// Returning true for every item, unknown ones included, reports the event as handled.
		return true;
	}

	protected abstract void onDelete();

	protected abstract Context getContext();

	protected abstract R getEntityRepository();

	protected abstract void onSave();

	protected User getCurrentUser() {
		// The current user is found by the username stored under the configuration key
		// KEY_USERNAME, matched without regard to case.
		return userRepository.findByUsernameIgnoreCase(configurationRepository.findByKey("KEY_USERNAME").getValue());
	}
	/**
	 * Posting to the UI thread lets background tasks call this and showError directly.
	 */
	protected void showWarning(final String mensagem) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.showWarning(getContext(), mensagem);
			}
		});
	}

	protected void showError(final String mensagem) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.showError(getContext(), mensagem);
			}
		});
	}

	protected abstract Spinner getSpinnerDia();

}
