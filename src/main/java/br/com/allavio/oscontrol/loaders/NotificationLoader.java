/*
 * Sends messages and then retrieves them through one sincronizer on an AsyncTask, with no progress
 * dialog because the constructor turns it off. The background step returns null or the first
 * exception; onPostExecute routes that value to the error callback or error dialog, or to the
 * success dialog and success callback. A failed send skips the retrieval.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.rest.NotificationSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

public class NotificationLoader extends DataLoader {
	
	private NotificationSincronizer sincronizer;
	
	private Runnable runnable;
	private ErrorRunnable runnableError;
	private boolean showSuccess = true;
	private boolean showError = true;
	
	public NotificationLoader(Activity activity) {
		super(activity);
		this.sincronizer = new NotificationSincronizer(context);
		// With the dialog off, _pd stays null, so the execute message and the updateMessage call
		// show nothing unless a caller turns the dialog back on before execute.
		setNotShowMessage(true);
	}
	
	public NotificationLoader setShowError(boolean showError){
		this.showError = showError;
		return this;
	}
	
	public NotificationLoader setShowSuccess(boolean showSuccess){
		this.showSuccess = showSuccess;
		return this;
	}
	
	public NotificationLoader runOnSuccess(Runnable r){
		runnable = r;
		return this;		
	}

	public NotificationLoader runOnError(ErrorRunnable r){
		runnableError = r;
		return this;		
	}
	
	@Override
	public void execute() {
		setMessage("Enviando mensagens...");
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
			updateMessage("Recuperando mensagens..");
			sincronizer.get();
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
			
			// An error callback, when set, replaces the error dialog whatever showError says.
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
