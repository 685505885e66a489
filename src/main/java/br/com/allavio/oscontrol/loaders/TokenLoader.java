package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.model.Token;
import br.com.allavio.oscontrol.rest.TokenRest;

/**
 * Fetches a Token in the background for one object, identified by objectName, objectId and
 * resource.
 */
public class TokenLoader extends DataLoader {

    private Token token;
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
            // token is assigned on the background thread and stays null until a fetch succeeds.
            token = tokenRest.get(objectName, objectId, resource);
            return null;
        } catch (Exception e) {
            AppLogger.error(getClass(), e);
            return e;
        }
    }
    /**
     * Returns null before the load finishes or if it failed.
     */
    public Token getToken() {
        return token;
    }

    public TokenRest getTokenRest() {
        return tokenRest;
    }

    /**
     * Callback that receives the exception from a failed load.
     */
    public interface ErrorRunnable {

        void run(Exception e);

    }

}
