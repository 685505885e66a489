/*
 * Fetches services and amounts to pay for a date range and team into a caller-supplied list, then
 * records the day of the last successful fetch in default shared preferences. The caller owns the
 * results list and reads it after the success callback; doInBackground empties it and refills it
 * from the sincronizer's answer. onPostExecute closes the progress dialog, branches on whether the
 * background step returned an exception, and only on success writes today's date string under the
 * stored key. todayUpdatedDate compares that string with today's to tell whether a fetch already
 * succeeded today.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.ServicoValorPagar;
import br.com.allavio.oscontrol.rest.ServicoValorPagarSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

import java.util.Date;
import java.util.List;

public class ControleServicoPagarLoaderLoader extends DataLoader {
	
	private ServicoValorPagarSincronizer sincronizer;
	private SharedPreferences sharedPreferences;
	private final static String LAST_DATA_SERVICO_PAGAR_UPDATE_KEY = "LAST_DATA_SERVICO_PAGAR_UPDATE_KEY";
	
	private Runnable runnable;
	private ErrorRunnable runnableError;
	private boolean showMessage = true;
	private List<ServicoValorPagar> results;
	Date filteredDataInicio;
	Date filteredDataFim;
	Equipe filteredEquipe;
	
	public ControleServicoPagarLoaderLoader(
			Activity activity,
			List<ServicoValorPagar> results,
			Date filteredDataInicio,
			Date filteredDataFim,
			Equipe filteredEquipe) {
		super(activity);
		this.sincronizer = new ServicoValorPagarSincronizer(context);
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		this.results = results;
		this.filteredDataInicio = filteredDataInicio;
		this.filteredDataFim = filteredDataFim;
		this.filteredEquipe = filteredEquipe;
	}
	
	public ControleServicoPagarLoaderLoader runOnSuccess(Runnable r){
		runnable = r;
		return this;		
	}

	public ControleServicoPagarLoaderLoader runOnError(ErrorRunnable r){
		runnableError = r;
		return this;		
	}
	
	public ControleServicoPagarLoaderLoader setShowMessage(boolean show){
		showMessage = show;
		return this;		
	}
	
	@Override
	public void execute() {
		setMessage("Buscando serviços e valores...");
		super.execute();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		try {
			// The list is cleared before the request, so a failing get leaves it empty; it is
			// filled on the background thread, so the UI should not read it until onPostExecute.
			results.clear();
			List<ServicoValorPagar> servicosValoresPagar = sincronizer.get(filteredDataInicio, filteredDataFim, filteredEquipe);
			for (ServicoValorPagar servicoValorPagar : servicosValoresPagar) {
				results.add(servicoValorPagar);
			}
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		if(result instanceof Exception){
			super.onPostExecute(result);
			if(runnableError != null) {
				runnableError.run((Exception) result);
			} else if(showMessage) {
				Delegate.processException(context, (Exception) result, timeoutListener);
			}
			return;
		}
		
		super.onPostExecute(result);
		
		if(showMessage) {
			Dialog.showSuccess(context, "Sincronização realizada com sucesso!");
		}
		
		// Written before the success callback runs, so the callback already sees todayUpdatedDate
		// return true; commit writes synchronously on the UI thread.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(LAST_DATA_SERVICO_PAGAR_UPDATE_KEY, DateUtil.dateToStr(new Date()));
		editor.commit();
		
		if(runnable != null) runnable.run();
	}
	
	/**
	 * Both sides go through DateUtil.dateToStr, so this is true only when the stored text matches
	 * today's formatted text; a fetch from an earlier day gives false.
	 */
	public boolean todayUpdatedDate() {
		return DateUtil.dateToStr(new Date()).equals(
				sharedPreferences.getString(LAST_DATA_SERVICO_PAGAR_UPDATE_KEY, ""));
	}
	
	public interface ErrorRunnable {
		public void run(Exception e);
	}
	
}
