/*
 * Uploads fuel controls and then downloads them through one sincronizer on an AsyncTask, then
 * reports the outcome on the UI thread. doInBackground hands back either null or the first
 * exception it caught, and onPostExecute branches on that value: it first lets DataLoader close
 * the progress dialog, then calls the error callback or error dialog, or the success dialog and
 * success callback. The builder setters must be called before execute, since their values are read
 * only when the task finishes.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.rest.ControleAbastecimentoSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

public class ControleAbastecimentoLoader extends DataLoader {
	
	private ControleAbastecimentoSincronizer sincronizer;
	
	private Runnable runnable;
	private ErrorRunnable runnableError;
	private boolean showMessage = true;
	
	public ControleAbastecimentoLoader(Activity activity) {
		super(activity);
		this.sincronizer = new ControleAbastecimentoSincronizer(context);
	}
	
	public ControleAbastecimentoLoader runOnSuccess(Runnable r){
		runnable = r;
		return this;		
	}

	public ControleAbastecimentoLoader runOnError(ErrorRunnable r){
		runnableError = r;
		return this;		
	}
	
	public ControleAbastecimentoLoader setShowMessage(boolean show){
		showMessage = show;
		return this;		
	}
	
	@Override
	public void execute() {
		setMessage("Enviando controles de abastecimento...");
		super.execute();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		try {
			// A failed upload returns early, so the download is skipped and the exception becomes
			// the task result.
			sincronizer.post();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			return e;
		}
		
		setMessage("Buscando controles de abastecimento...");
		
		try {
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
			
			// A registered error callback takes precedence: when it is set, showMessage is ignored
			// for errors and no error dialog appears.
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
		
		if(runnable != null) runnable.run();
		
	}
	
	public interface ErrorRunnable {
		public void run(Exception e);
	}
	
}
