/*
 * Uploads hour controls and then fetches equipment total hours, each through its own sincronizer,
 * on an AsyncTask. The background step returns null on success or the first exception caught, and
 * onPostExecute routes that value to the error or success path after DataLoader closes the
 * progress dialog. Success and error feedback have separate flags, so a caller can, for example,
 * silence the success dialog yet still see error dialogs.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.rest.ControleHorasSincronizer;
import br.com.allavio.oscontrol.rest.EquipamentoTotalHorasSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

public class ControleHorasLoader extends DataLoader {
	
	private ControleHorasSincronizer sincronizer;
	private EquipamentoTotalHorasSincronizer equipamentoTotalHorasSincronizer;
	
	private Runnable runnable;
	private ErrorRunnable runnableError;
	private boolean showSuccess = true;
	private boolean showError = true;
	
	public ControleHorasLoader(Activity activity) {
		super(activity);
		this.sincronizer = new ControleHorasSincronizer(context);
		this.equipamentoTotalHorasSincronizer = new EquipamentoTotalHorasSincronizer(context);
	}
	
	public ControleHorasLoader setShowError(boolean showError){
		this.showError = showError;
		return this;
	}
	
	public ControleHorasLoader setShowSuccess(boolean showSuccess){
		this.showSuccess = showSuccess;
		return this;
	}
	
	public ControleHorasLoader runOnSuccess(Runnable r){
		runnable = r;
		return this;		
	}

	public ControleHorasLoader runOnError(ErrorRunnable r){
		runnableError = r;
		return this;		
	}
	
	@Override
	public void execute() {
		setMessage("Enviando controles de hora...");
		super.execute();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		try {
			sincronizer.post();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}
		
		try {
			// updateMessage posts the text to the UI thread, so it is the call that changes the
			// visible dialog from this background thread; it does nothing when no dialog was
			// shown.
			updateMessage("Sincronizando horas totais dos equipamentos...");
			equipamentoTotalHorasSincronizer.get();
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
			
			// When an error callback is set it replaces the error dialog regardless of showError.
			if(runnableError != null) {
				runnableError.run((Exception) result);
			} else if(showError) {
				Delegate.processException(context, (Exception) result, timeoutListener);
			}
			
			return;
		}
		
		super.onPostExecute(result);
		
		if(showSuccess) {
			Dialog.showSuccess(context, "Sincronização realizada com sucesso!");
		}
		
		if(runnable != null) runnable.run();
		
	}
	
	public interface ErrorRunnable {
		public void run(Exception e);
	}
	
}
