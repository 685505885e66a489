/*
 * Runs a driver synchronization through MotoristaSincronizer and reports the outcome on the
 * activity, with the same configure-then-execute pattern as the token loader. The chained setters
 * choose whether errors and success are shown and which callbacks run. doInBackground posts a
 * progress message, runs the sync and returns null or the caught exception, and onPostExecute acts
 * on that result. Nothing from the sync is kept here, so callers learn only whether it succeeded
 * or failed.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.rest.MotoristaSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

public class UserLoader extends DataLoader {

    private boolean showError = true;
    private boolean showSuccess = false;
    private Runnable runnable;
    private ErrorRunnable runnableError;
    private MotoristaSincronizer motoristaSincronizer;

    public UserLoader(Activity context) {
        super(context);
        motoristaSincronizer = new MotoristaSincronizer(context);
    }

    public UserLoader setShowError(boolean showError) {
        this.showError = showError;
        return this;
    }

    public UserLoader setShowSuccess(boolean showSuccess) {
        this.showSuccess = showSuccess;
        return this;
    }

    public UserLoader runOnSuccess(Runnable runnable) {
        this.runnable = runnable;
        return this;
    }

    public UserLoader runOnError(ErrorRunnable runnableError) {
        this.runnableError = runnableError;
        return this;
    }

    @Override
    public void execute() {
        super.execute();
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            // The progress text is set before the sync call starts.
            updateMessage("Sincronizando motoristas..");
            motoristaSincronizer.get();
            return null;
        } catch (Exception e) {
            AppLogger.error(getClass(), e);
            // The exception is logged here and also returned, so it is recorded even when
            // onPostExecute shows nothing.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            super.onPostExecute(result);
            // A set error callback takes over, and showError is then not consulted.
            if (runnableError != null) {
                runnableError.run((Exception) result);
            } else if (showError) {
                Delegate.processException(context, (Exception) result, timeoutListener);
            }
        } else {
            super.onPostExecute(result);
            if (showSuccess) {
                Dialog.showSuccess(context, "Sincroniza\u00e7\u00e3o realizada com sucesso!");
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public interface ErrorRunnable {

        void run(Exception e);

    }

}
