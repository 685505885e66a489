/*
 * Fetches a Token for one object, given by name, id and resource, through TokenRest and reports
 * the outcome on the activity. Callers chain the setters, each of which returns this, and then
 * call execute. doInBackground stores the fetched token in a field and returns null or the caught
 * exception. onPostExecute routes that result to the error callback, to the default exception
 * handler, or to the success dialog and success callback. getToken is filled only after a
 * successful fetch, so read it from the success runnable or later.
 */
package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.model.Token;
import br.com.allavio.oscontrol.rest.TokenRest;
import br.com.allavio.oscontrol.util.Delegate;

public class TokenLoader extends DataLoader {

    /**
     * Null until a fetch succeeds; a failed fetch leaves any earlier value in place.
     */
    private Token token;
    /**
     * Errors are shown and success is silent by default, so a plain execute surfaces only
     * failures.
     */
    private boolean showError = true;
    private boolean showSuccess = false;
    private Long objectId;
    private String objectName;
    private String resource;
    private Runnable runnable;
    private ErrorRunnable runnableError;
    private TokenRest tokenRest;

    public TokenLoader(Activity context, String objectName, Long objectId, String resource) {
        super(context);
        this.objectId = objectId;
        this.objectName = objectName;
        this.resource = resource;
        tokenRest = new TokenRest(context);
    }

    public TokenLoader setShowError(boolean showError) {
        this.showError = showError;
        return this;
    }

    public TokenLoader setShowSuccess(boolean showSuccess) {
        this.showSuccess = showSuccess;
        return this;
    }

    public TokenLoader runOnSuccess(Runnable runnable) {
        this.runnable = runnable;
        return this;
    }

    public TokenLoader runOnError(ErrorRunnable runnableError) {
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
            // The constructor arguments reach TokenRest unchanged, including any null name or id.
            token = tokenRest.get(objectName, objectId, resource);
            return null;
        } catch (Exception e) {
            AppLogger.error(getClass(), e);
            // Returning the exception instead of throwing carries the failure as the result, which
            // onPostExecute tells apart with instanceof.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            super.onPostExecute(result);
            // An error callback replaces the default error handling, so showError is ignored
            // while runnableError is set.
            if (runnableError != null) {
                runnableError.run((Exception) result);
            } else if (showError) {
                Delegate.processException(context, (Exception) result, timeoutListener);
            }
        } else {
            super.onPostExecute(result);
            // The success dialog is requested before the runnable runs, so any UI the runnable
            // opens comes after it.
            if (showSuccess) {
                Dialog.showSuccess(context, "Sincronização realizada com sucesso!");
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public Token getToken() {
        return token;
    }

    public TokenRest getTokenRest() {
        return tokenRest;
    }

    public interface ErrorRunnable {

        void run(Exception e);

    }

}
