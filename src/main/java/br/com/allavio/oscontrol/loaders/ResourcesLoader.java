/*
 * Downloads the app's reference data in one long sequence of sincronizer calls, from clients
 * through removed items. It records the date of the last complete run in the default
 * SharedPreferences. Each step sits in its own try, so the first failure is returned at once and
 * the later steps are skipped. On success, onPostExecute stores today's date under
 * LAST_DATA_MODEL_UPDATE_KEY before the base handling, the dialog and onSuccess run.
 * todayUpdatedDate compares against that stored value, so a caller can check whether a full sync
 * has already finished today.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.oscontrol.rest.ControleManutencaoAlertaSincronizer;
import br.com.allavio.oscontrol.rest.EquipamentoTotalHorasSincronizer;
import br.com.allavio.oscontrol.rest.ResourcesSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

import java.util.Date;

public class ResourcesLoader extends DataLoader {

	/**
	 * Key of the stored last-success date; onPostExecute writes it and todayUpdatedDate reads it.
	 */
	public static final String LAST_DATA_MODEL_UPDATE_KEY = "LAST_DATA_MODEL_UPDATE";

	/**
	 * Controls both the error and the success dialogs; onFail and onSuccess run whatever its
	 * value.
	 */
	private boolean showMessage = true;
	private ResourcesSincronizer sincronizer;
	private ControleManutencaoAlertaSincronizer controleManutencaoAlertaSincronizer;
	private EquipamentoTotalHorasSincronizer equipamentoTotalHorasSincronizer;
	private Runnable onSuccess;
	private Runnable onFail;
	/**
	 * Taken from the activity's default SharedPreferences, so every ResourcesLoader reads and
	 * writes the same stored date.
	 */
	private SharedPreferences sharedPreferences;

	public ResourcesLoader(Activity activity) {
		super(activity);
		this.sincronizer = new ResourcesSincronizer(activity);
		this.controleManutencaoAlertaSincronizer = new ControleManutencaoAlertaSincronizer(activity);
		this.equipamentoTotalHorasSincronizer = new EquipamentoTotalHorasSincronizer(activity);
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	public ResourcesLoader onSuccess(Runnable onSuccess) {
		this.onSuccess = onSuccess;
		return this;
	}

	public ResourcesLoader setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
		return this;
	}

	public ResourcesLoader onFail(Runnable onFail) {
		this.onFail = onFail;
		return this;
	}

	/**
	 * Passed straight to ResourcesSincronizer, which decides its effect on the sync.
	 */
	public ResourcesLoader setForce(boolean force) {
		sincronizer.setForce(force);
		return this;
	}

	@Override
	public void execute() {
		setMessage("Sincronizando dados com servidor...");
		super.execute();
	}

	@Override
	protected Object doInBackground(Object... params) {

		// The client step logs through Log.e under the SYNC tag, while every later step logs
		// through AppLogger.
		try {
			this.updateMessage("Sincronizando clientes...");
			sincronizer.syncCliente();
		} catch (Exception e) {
			Log.e("SYNC", e.getMessage(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando contratos...");
			sincronizer.syncContrato();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando equipes...");
			sincronizer.syncEquipe();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando unidades...");
			sincronizer.syncUnidades();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando produtos...");
			sincronizer.syncProduto();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando ocorrências...");
			sincronizer.syncOcorrencia();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando pavimentações...");
			sincronizer.syncPavimentacao();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Verificando permissões...");
			sincronizer.syncGroup();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando zonas...");
			sincronizer.syncZonas();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando bairros...");
			sincronizer.syncBairro();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando ruas...");
			sincronizer.syncRuas();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando usuários...");
			sincronizer.syncUsers();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando postos...");
			sincronizer.syncPostos();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando manutenções...");
			sincronizer.syncManutencoes();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando manutenção items...");
			sincronizer.syncManutencoesItems();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando equipamentos...");
			sincronizer.syncEquipamentos();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando equipamentos manutenção...");
			sincronizer.syncEquipamentosManutencoes();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		// The alert and equipment-hours steps use their own sincronizers, built with the same
		// activity in the constructor.
		try {
			this.updateMessage("Sincronizando alertas de manutenção...");
			controleManutencaoAlertaSincronizer.get();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando horas totais dos equipamentos...");
			equipamentoTotalHorasSincronizer.get();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando turnos...");
			sincronizer.syncTurno();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		try {
			this.updateMessage("Sincronizando motoristas...");
			sincronizer.syncMotoristas();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		// Removed items come last here, whereas the Obra loaders sync them before their own data.
		try {
			this.updateMessage("Sincronizando itens removidos...");
			sincronizer.syncItemsRemovidos();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}

		// Null is reached only when every step above succeeded.
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof Exception) {

			// On this failure path the stored date is not written, so todayUpdatedDate still
			// reflects the previous successful run.
			super.onPostExecute(result);

			if (showMessage)
				Delegate.processException(context, (Exception) result,
						timeoutListener);

			// onFail runs after the error handling, not instead of it, unlike the runOnError
			// callbacks of the other loaders.
			if (onFail != null) {
				onFail.run();
			}
		} else {

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(LAST_DATA_MODEL_UPDATE_KEY,
					DateUtil.dateToStr(new Date()));
			// commit writes synchronously, so the date is stored before the success dialog and
			// onSuccess run.
			editor.commit();

			super.onPostExecute(result);

			if (showMessage)
				Dialog.showSuccess(context, "Sincronização realizada com sucesso!");

			if (onSuccess != null) {
				onSuccess.run();
			}
		}
	}

	/**
	 * True only when the stored string equals today's date as formatted by the same
	 * DateUtil.dateToStr, so how precise the check is depends on that method's format. When no
	 * entry is stored, the given default is compared instead of a date.
	 */
	public boolean todayUpdatedDate() {
		return DateUtil.dateToStr(new Date()).equals(
				sharedPreferences.getString(LAST_DATA_MODEL_UPDATE_KEY, ""));
	}
}
