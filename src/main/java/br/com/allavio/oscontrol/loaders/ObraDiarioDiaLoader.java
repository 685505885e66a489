package br.com.allavio.oscontrol.loaders;

import android.app.Activity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.rest.ObraDiarioDiaSincronizer;
import br.com.allavio.oscontrol.rest.ResourcesSincronizer;
import br.com.allavio.oscontrol.util.Delegate;

/**
 * Syncs removed items, then fetches and sends the daily log. Each step runs only if the previous
 * one did not throw.
 */
public class ObraDiarioDiaLoader extends DataLoader {

    private ObraDiarioDiaSincronizer sincronizer;
    private ResourcesSincronizer resourcesSincronizer;
    private Runnable  runnable;
    /**
     * On by default. It is only checked when no runOnError callback is set.
     */
    private boolean   showError   = true;
    /**
     * Off by default, so a successful sync shows no dialog unless this is enabled.
     */
    private boolean   showSuccess = false;

    private ErrorRunnable runnableError;

    /**
     * @constructor
     *
     * @param activity
     */
    public ObraDiarioDiaLoader(Activity activity) {
        super(activity);
        sincronizer = new ObraDiarioDiaSincronizer(activity);
        resourcesSincronizer = new ResourcesSincronizer(activity);
    }

    /**
     * Same as the one-argument constructor, except that the synchronizer receives this id.
     */
    public ObraDiarioDiaLoader(Activity activity, Long id) {
        super(activity);
        sincronizer = new ObraDiarioDiaSincronizer(activity, id);
        resourcesSincronizer = new ResourcesSincronizer(activity);
    }

    /**
     * Permite configurar se ao ocorrer um erro o sistema vai exibir na forma de alerta
     *
     * @return
     */
    public ObraDiarioDiaLoader setShowError(boolean showError) {
        this.showError = showError;
        return this;
    }

    /**
     * Permite configurar se ao ocorrer uma realizacao o sistema vai exibir na forma de um alerta
     *
     * @return
     */
    public ObraDiarioDiaLoader setShowSuccess(boolean showSuccess) {
        this.showSuccess = showSuccess;
        return this;
    }

    /**
     * Executa uma interface caso o processamento seja bem sucedido
     *
     * @return
     */
    public ObraDiarioDiaLoader runOnSuccess(Runnable runnable) {
        this.runnable = runnable;
        return this;
    }

    /**
     * When set, this callback replaces the error dialog, whatever showError says.
     */
    public ObraDiarioDiaLoader runOnError(ErrorRunnable runnableError) {
        this.runnableError = runnableError;
        return this;
    }

    @Override
    public void execute() {

        setMessage("Enviando obra diario dia...");
        super.execute();
    }

    /**
     * Any Exception is logged and returned instead of thrown, so a null result means all three
     * steps succeeded.
     */
    @Override
    protected Object doInBackground(Object... params) {
        try {
            //Sincronizar Remov
            updateMessage("Sincronizando itens removidos..");
            resourcesSincronizer.syncItemsRemovidos();
            // pesquisa os obra diario
            updateMessage("Sincronizando obra diário..");
            // The fetch comes before the post, so if it fails nothing is sent.
            sincronizer.get();
            // envia os obra diario
            updateMessage("Enviando obra diário..");
            sincronizer.post();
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

            // The callback takes precedence over showError. super.onPostExecute has already run in
            // both branches.
            if (runnableError != null) {
                runnableError.run((Exception)result);
            } else if (showError) {
                // processa o erro
                Delegate.processException(context, (Exception) result, timeoutListener);
            }
        } else {
            // efetua o super
            super.onPostExecute(result);

            // exibe mensagem de sucesso
            if (showSuccess) {
                Dialog.showSuccess(context, "Sincronização realizada com sucesso!");
            }

            // executa a interface
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public interface ErrorRunnable {
        public void run(Exception exception);
    }
}
