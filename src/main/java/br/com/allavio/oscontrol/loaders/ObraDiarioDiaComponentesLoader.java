package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.rest.ObraDiarioDiaComponentesSincronizer;
import br.com.allavio.oscontrol.rest.ObraSincronizer;
import br.com.allavio.oscontrol.rest.ResourcesSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

/**
 * Syncs removed items, then fetches and posts the work's components, then changes the work's
 * status. A failure at any step stops the steps after it.
 */
public class ObraDiarioDiaComponentesLoader extends DataLoader {

    private ObraDiarioDiaComponentesSincronizer sincronizer;
    private ObraSincronizer                     obraSincronizer;

    private Runnable  runnable;
    /**
     * On by default. It is only checked when no runOnError callback is set.
     */
    private boolean   showError   = true;
    private boolean   showSuccess = false;
    private ResourcesSincronizer resourcesSincronizer;

    private ErrorRunnable runnableError;

    /**
     * @constructor
     *
     * @param activity
     */
    public ObraDiarioDiaComponentesLoader(Activity activity, Obra obra) {
        // obra must not be null. getObraTipo() is called on it here, so a null fails at
        // construction, not in the background.
        super(activity);
        sincronizer = new ObraDiarioDiaComponentesSincronizer(activity, obra, obra.getObraTipo());
        resourcesSincronizer = new ResourcesSincronizer(activity);
        obraSincronizer = new ObraSincronizer(activity, obra.getObraTipo());
    }

    /**
     * Permite configurar se ao ocorrer um erro o sistema vai exibir na forma de alerta
     *
     * @return
     */
    public ObraDiarioDiaComponentesLoader setShowError(boolean showError) {
        this.showError = showError;
        return this;
    }

    /**
     * Permite configurar se ao ocorrer uma realizacao o sistema vai exibir na forma de um alerta
     *
     * @return
     */
    public ObraDiarioDiaComponentesLoader setShowSuccess(boolean showSuccess) {
        this.showSuccess = showSuccess;
        return this;
    }

    /**
     * Executa uma interface caso o processamento seja bem sucedido
     *
     * @return
     */
    public ObraDiarioDiaComponentesLoader runOnSuccess(Runnable runnable) {
        this.runnable = runnable;
        return this;
    }

    /**
     * When set, this callback replaces the error dialog, whatever showError says.
     */
    public ObraDiarioDiaComponentesLoader runOnError(ErrorRunnable runnableError) {
        this.runnableError = runnableError;
        return this;
    }

    @Override
    public void execute() {

        setMessage("Sincronzando obra componentes...");
        super.execute();
    }

    /**
     * Any Exception is logged and returned instead of thrown, so a null result means every step
     * succeeded.
     */
    @Override
    protected Object doInBackground(Object... params) {
        try {
            //Sincronizar Remov
            updateMessage("Sincronizando itens removidos..");
            resourcesSincronizer.syncItemsRemovidos();
            // sincroniza os componentes da obra
            updateMessage("Sincronizando componentes da obra..");
            sincronizer.get();
            sincronizer.post();
            // Reached only when get and post both completed, so the status is never changed after
            // a failed send.
            obraSincronizer.changeStatus();
        } catch (Exception error) {
            AppLogger.error(getClass(), error);
            return error;
        }
        // OK
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            // realiza o super
            super.onPostExecute(result);

            // The callback takes precedence over showError. super.onPostExecute has already run by
            // this point.
            if (runnableError != null) {
                runnableError.run((Exception)result);
            } else if (showError) {
                // processa o erro
                Delegate.processException(context, (Exception) result, timeoutListener);
            }
        } else {
            // realiza o super
            super.onPostExecute(result);

            // exibe uma msg de sucesso
            if (showSuccess) {
                Dialog.showSuccess(context, "Sincronização realizada com sucesso!");
            }

            // executa uma interface
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public interface ErrorRunnable {
        public void run(Exception exception);
    }
}
