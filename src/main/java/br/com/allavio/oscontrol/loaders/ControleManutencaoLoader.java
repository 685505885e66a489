/*
 * Uploads maintenance controls and then runs the alert sincronizer's post, both on the AsyncTask
 * background thread inside one try block. Any exception stops the sequence, is logged, and becomes
 * the task result; null means both calls completed. onPostExecute lets DataLoader close the
 * progress dialog and then picks the error or success feedback from the callbacks and the
 * showMessage flag set before execute.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.rest.ControleManutencaoAlertaSincronizer;
import br.com.allavio.oscontrol.rest.ControleManutencaoSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

/**
 * Sends maintenance controls, then posts alerts.
 */
public class ControleManutencaoLoader extends DataLoader {
	
	private ControleManutencaoSincronizer sincronizer;
	private ControleManutencaoAlertaSincronizer sincronizerAlerta;
	
	private Runnable runnable;
	private ErrorRunnable runnableError;
	private boolean showMessage = true;
	
	public ControleManutencaoLoader(Activity activity) {
		super(activity);
		this.sincronizer = new ControleManutencaoSincronizer(context);
		this.sincronizerAlerta = new ControleManutencaoAlertaSincronizer(context);
	}
	
	public ControleManutencaoLoader runOnSuccess(Runnable r){
		runnable = r;
		return this;		
	}

	public ControleManutencaoLoader runOnError(ErrorRunnable r){
		runnableError = r;
		return this;		
	}
	
	public ControleManutencaoLoader setShowMessage(boolean show){
		showMessage = show;
		return this;		
	}
	
	@Override
	public void execute() {
		setMessage("Enviando controles de manutenção...");
		super.execute();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		try {
			// If this upload throws, the alert post is skipped and the exception is returned.
			sincronizer.post();
			
			setMessage("Finalizando alertas de manutenção...");
			sincronizerAlerta.post();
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
			// The error callback, when set, replaces the error dialog; showMessage then only
			// governs the success dialog.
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
		// Runs last, after the progress dialog is dismissed and any success message is requested.
		if(runnable != null) runnable.run();
	}
	
	public interface ErrorRunnable {
		public void run(Exception e);
	}
	
}
