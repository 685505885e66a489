/*
 * Runs the alert sincronizer's get and post inside one try block on an AsyncTask and reports the
 * result on the UI thread. The first exception from either call ends the background step and is
 * returned as the result, so post never runs after a failed get. onPostExecute lets DataLoader
 * close the progress dialog, then calls the error callback, an error dialog, or the success dialog
 * and callback, depending on what was set before execute.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.rest.ControleManutencaoAlertaSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

/**
 * Syncs maintenance alerts in two steps: fetch (which advances the alerts' stamp), then send.
 */
public class ControleManutencaoAlertaLoader extends DataLoader {
	
	private ControleManutencaoAlertaSincronizer sincronizer;
	
	private Runnable runnable;
	private ErrorRunnable runnableError;
	private boolean showMessage = true;
	
	public ControleManutencaoAlertaLoader(Activity activity) {
		super(activity);
		this.sincronizer = new ControleManutencaoAlertaSincronizer(context);
	}
	
	public ControleManutencaoAlertaLoader runOnSuccess(Runnable r){
		runnable = r;
		return this;		
	}

	public ControleManutencaoAlertaLoader runOnError(ErrorRunnable r){
		runnableError = r;
		return this;		
	}
	
	public ControleManutencaoAlertaLoader setShowMessage(boolean show){
		showMessage = show;
		return this;		
	}
	
	@Override
	public void execute() {
		setMessage("Sincronizando alerta de manutenção...");
		super.execute();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		try {
			setMessage("Buscando alertas de manutenção...");
			sincronizer.get();
			
			setMessage("Enviando alertas de manutenção...");
			sincronizer.post();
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
			
			// With an error callback set, showMessage no longer affects errors; it still controls
			// the success dialog.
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
		
		// The success callback runs after the success dialog is requested, and also when
		// showMessage is false.
		if(runnable != null) runnable.run();
		
	}
	
	public interface ErrorRunnable {
		public void run(Exception e);
	}
	
}
