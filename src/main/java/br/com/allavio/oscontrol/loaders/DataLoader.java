/*
 * Base for the loaders: runs a raw AsyncTask that shows a modal progress dialog before work starts
 * and dismisses it when the result arrives. Subclasses set the dialog text with setMessage before
 * calling execute, and call updateMessage from doInBackground to change it while it is shown.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;

abstract public class DataLoader extends AsyncTask {
	private String message;
	private String title;
	protected Activity context;
	private ProgressDialog _pd;
	protected ConnectionTimeoutListener timeoutListener;
	private boolean notShowMessage;
	
	public DataLoader(Activity activity) {
		super();
		context = activity;
	}
	
	public DataLoader setNotShowMessage(boolean notShowMessage) {
		this.notShowMessage = notShowMessage;
		return this;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public DataLoader setTimeoutListener(ConnectionTimeoutListener listener) {
		this.timeoutListener = listener;
		return this;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void updateMessage(final String message){
		if(_pd != null){
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					_pd.setMessage(message);
				}
			});
			
		}
	}
	
	public void execute() {
		super.execute((String[])null);
	}
	
	public void execute(String[] params) {
		super.execute(params);
	}
	
	@Override
	protected void onPreExecute() {
		
		if(!notShowMessage) { 
		
			// Indeterminate and not cancelable, so the user cannot close it and it stays until
			// onPostExecute; skipped when notShowMessage is set, which leaves _pd null.
			_pd = 
					ProgressDialog.show(
							context, 
							title, 
							message,
							true,
							false
					        );
		
		}
	    super.onPreExecute();
	    
	}	
	
	
	@Override
	protected void onPostExecute(Object result) {
		// Any exception from dismiss is swallowed so subclass result handling after
		// super.onPostExecute still runs.
		try {
			if(_pd != null) {
				_pd.dismiss();
			}
		} catch (Exception e) {}
		super.onPostExecute(result);
	}
	
}
