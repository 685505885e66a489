package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.rest.ObraDiarioDiaCargaSincronizer;
import br.com.allavio.oscontrol.rest.ResourcesSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

/**
 * Sends the day's load data. Removed items are synced first, then the post runs. The result is
 * handled in onPostExecute.
 */
public class ObraDiarioDiaCargaLoader extends DataLoader {

    private ObraDiarioDiaCargaSincronizer sincronizer;

    private Runnable  runnable;
    /**
     * On by default. It is only checked when no runOnError callback is set.
     */
    private boolean   showError   = true;
    /**
     * Off by default, so a successful sync shows no dialog unless this is enabled.
     */
    private boolean   showSuccess = false;
    private ResourcesSincronizer resourcesSincronizer;

    private ErrorRunnable runnableError;

    /**
     * @constructor
     *
     * @param activity
     */
    public ObraDiarioDiaCargaLoader(Activity activity) {
        super(activity);
        sincronizer = new ObraDiarioDiaCargaSincronizer(activity);
        resourcesSincronizer = new ResourcesSincronizer(activity);
    }

    /**
     * Permite configurar se ao ocorrer um erro o sistema vai exibir na forma de alerta
     *
     * @return
     */
    public ObraDiarioDiaCargaLoader setShowError(boolean showError) {
        this.showError = showError;
        return this;
    }

    /**
     * Permite configurar se ao ocorrer uma realizacao o sistema vai exibir na forma de um alerta
     *
     * @return
     */
    public ObraDiarioDiaCargaLoader setShowSuccess(boolean showSuccess) {
        this.showSuccess = showSuccess;
        return this;
    }

    /**
     * Executa uma interface caso o processamento seja bem sucedido
     *
     * @return
     */
    public ObraDiarioDiaCargaLoader runOnSuccess(Runnable runnable) {
        this.runnable = runnable;
        return this;
    }

    /**
     * When set, this callback replaces the error dialog, whatever showError says.
     */
    public ObraDiarioDiaCargaLoader runOnError(ErrorRunnable runnableError) {
        this.runnableError = runnableError;
        return this;
    }

    @Override
    public void execute() {
        setMessage("Enviando obra diario carga...");
        super.execute();
    }

    /**
     * Any Exception is logged and returned instead of thrown, so a null result means both steps
     * succeeded. If the removed-items sync fails, the post is never attempted.
     */
    @Override
    protected Object doInBackground(Object... params) {
        try {
            updateMessage("Sincronizando itens removidos..");
            resourcesSincronizer.syncItemsRemovidos();
            // envia os obra diario carga
            updateMessage("Sincronizando carga..");
            sincronizer.post();
        } catch (Exception error) {
            AppLogger.error(getClass(), error);
            return error;
        }
        // OK
        return null;
    }

    /**
     * super.onPostExecute runs first in both branches, before any dialog or callback.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            // efetua a super
            super.onPostExecute(result);

            if (runnableError != null) {
                runnableError.run((Exception)result);
            } else if (showError) {
                // processa o erro
                Delegate.processException(context, (Exception) result, timeoutListener);
            }
        } else {
            // efetua a super
            super.onPostExecute(result);

            // exibe uma msg de sucesso
            if (showSuccess) {
                Dialog.showSuccess(context, "Sincronização realizada com sucesso!");
            }

            // executa uma interface
            if (runnable != null) {
                // Runs only when no exception was returned, after the optional success dialog.
                runnable.run();
            }
        }
    }

    public interface ErrorRunnable {
        public void run(Exception exception);
    }
}
