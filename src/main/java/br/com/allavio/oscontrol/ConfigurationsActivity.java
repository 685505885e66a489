/*
 * Builds a settings screen whose preferences read and write key/value Configuration records, start
 * data and image synchronization, create, restore and email database backups, email logs, and
 * delete locally stored service orders or works. onCreate runs injection and obtains the
 * Configuration repository and the backup and mail services. It then assembles a PreferenceScreen
 * of five titled categories, and each preference comes from its own factory method that attaches a
 * click or change listener. Editable preferences keep their Configuration in an ObjectWrapper
 * captured by the listener, so every later edit saves that same record. After a successful sync,
 * the team summary is refreshed in place and the push token is registered again.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import br.com.allavio.api.cmd.ObjectWrapper;
import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.DialogResult;
import br.com.allavio.api.droidutil.dialog.OnRespostEvent;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.preferences.PreferencesFactory;
import br.com.allavio.api.maildroid.MailService;
import br.com.allavio.api.utils.AllaVioUtil;
import br.com.allavio.oscontrol.loaders.OrdemServicoImagesLoader;
import br.com.allavio.oscontrol.loaders.ResourcesLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.DeslocamentoOrdemServico;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.Notification;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaCarga;
import br.com.allavio.oscontrol.model.ObraDiarioDiaEquipamento;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFoto;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFuncionario;
import br.com.allavio.oscontrol.model.ObraDiarioDiaObservacao;
import br.com.allavio.oscontrol.model.ObraDiarioDiaProduto;
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
import br.com.allavio.oscontrol.model.ObraTurno;
import br.com.allavio.oscontrol.model.OcorrenciaOrdemServico;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.OrdemServicoProduto;
import br.com.allavio.oscontrol.model.PavimentacaoOrdemServico;
import br.com.allavio.oscontrol.push.PushRegistrationService;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.oscontrol.services.BackupRestoreService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.AppCompatPreferenceActivity;
import br.com.allavio.oscontrol.util.AppConfigs;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.veloster.extra.BackupInfo;
import br.com.allavio.veloster.orm.Veloster;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

/**
 * The layout is expected to contain a view with id toolbar, because onTollbarConfig looks it up
 * and then configures the action bar built from it.
 */
@ContentView(R.layout.activity_settings)
public class ConfigurationsActivity extends AppCompatPreferenceActivity {
    /**
     * The edit-text and log preferences are kept in fields so that their change listeners can set
     * their summaries after each edit.
     */
    private Preference serverPreference, userPreference, passwordPreference,logsPreference;
    /**
     * Every action-preference factory overwrites authPreference, so after the hierarchy is built
     * it refers only to the last one created. admPreference and versionPreference are created once
     * and reused, so later calls update the instance already on screen.
     */
    private Preference enviarFotosPreference, versionPreference, admPreference,authPreference;
    private Toolbar toolbar;
    /**
     * Holds the root screen returned by createPreferenceHierarchy, which is also the screen that
     * is displayed.
     */
    private PreferenceScreen pref;
    private ConfigurationRepository configurationRepository;
    /**
     * Bound to this activity; the backup, restore-list and pre-restore actions below all go
     * through this one instance.
     */
    private BackupRestoreService backupRestoreController;
    private MailService mailService;
    /**
     * Both injected fields are null until IocBuilder.Build runs in onCreate.
     */
    @Inject private AuthService authService;
    @Inject private Context context;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first, because the mail service and the preference factories below
        // read context and authService.
        new IocBuilder().Build(this);
        setTitle("Configurações");
        // The repository must be assigned before the hierarchy is built, because the user,
        // password, server and photo factories look up their keys through it while they are
        // created.
        configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
        backupRestoreController = new BackupRestoreService(this);
        mailService = new MailService(context);
        // Assigns pref and installs it as the visible screen in one step; the toolbar is
        // configured only after this.
        setPreferenceScreen(pref = createPreferenceHierarchy());
        onTollbarConfig();
    }

    /**
     * Sets the toolbar as the support action bar and enables the up arrow. getSupportActionBar is
     * only non-null after setSupportActionBar has run.
     */
    void onTollbarConfig() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActivitySupport.onStatusBarColor(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reports android.R.id.home; it triggers back navigation, but the item still
        // goes on to the superclass, and the superclass result is what gets returned.
        if(item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Categories appear in the order they are added, and each category is attached to the root
     * before its children are added to it.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        final PreferenceScreen rootPreferenceScreen = getPreferenceManager().createPreferenceScreen(this);

        final PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
        inlinePrefCat.setTitle("Autenticação");
        rootPreferenceScreen.addPreference(inlinePrefCat);
        inlinePrefCat.addPreference(createUserPreference());
        inlinePrefCat.addPreference(createPasswordPreference());
        inlinePrefCat.addPreference(createEquipePreference());

        final PreferenceCategory prefCat = new PreferenceCategory(this);
        prefCat.setTitle("Sincronização");
        rootPreferenceScreen.addPreference(prefCat);
        prefCat.addPreference(createSincronizacaoServidorPreference());
            prefCat.addPreference(createEnviarFotosPreference());
        prefCat.addPreference(createSincronizacaoPreference());
        prefCat.addPreference(createSincronizacaoForcadaPreference());
        prefCat.addPreference(createSincronizacaoImagensPreference());

        final PreferenceCategory backupRestorePrefCat = new PreferenceCategory(this);
        backupRestorePrefCat.setTitle("Backup/Restore");
        rootPreferenceScreen.addPreference(backupRestorePrefCat);
        backupRestorePrefCat.addPreference(createBackupPreference());
        backupRestorePrefCat.addPreference(createRestorePreference());
        backupRestorePrefCat.addPreference(createSendBackupPreference());

        final PreferenceCategory logsPrefCat = new PreferenceCategory(this);
        logsPrefCat.setTitle("Logs");
        rootPreferenceScreen.addPreference(logsPrefCat);
        logsPrefCat.addPreference(createEnviarLogsPreference());

        final PreferenceCategory versionPrefCat = new PreferenceCategory(this);
        versionPrefCat.setTitle("Sistema");
        rootPreferenceScreen.addPreference(versionPrefCat);
        versionPrefCat.addPreference(createVersionPreference());
        versionPrefCat.addPreference(createRemoverOrdensPreference());
        versionPrefCat.addPreference(createRemoverObrasPreference());

        return rootPreferenceScreen;
    }

    /**
     * Ordinary sync: it asks for confirmation and then runs ResourcesLoader without force. Only a
     * YES answer starts the loader.
     */
    private Preference createSincronizacaoPreference() {
        authPreference = new Preference(context);
        authPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Dialog.showQuestion(context, "Confirma sincronização?", new OnRespostEvent() {
                    @Override
                    public void responded(DialogResult result) {
                        if(result== DialogResult.YES)
                            new ResourcesLoader(ConfigurationsActivity.this).onSuccess(new Runnable() {
                                @Override
                                public void run() {
                                    // createEquipePreference returns the existing admPreference
                                    // after rewriting its summary, so this refreshes the team list
                                    // already shown instead of adding a new preference.
                                    // changeNotifyInfo then registers the push token again.
                                    createEquipePreference();
                                    changeNotifyInfo();
                                }
                            }).execute();
                    }
                });
                // Returning true tells the framework that the click was handled.
                return true;
            }
        });
        authPreference.setTitle("Sincronização");
        authPreference.setSummary("Sincronizar dados com servidor");
        return authPreference;
    }


    /**
     * Image sync runs OrdemServicoImagesLoader after a YES answer. Unlike data sync, it registers
     * no success callback, so neither the team summary nor the push token is refreshed.
     */
    private Preference createSincronizacaoImagensPreference() {
        authPreference = new Preference(context);
        authPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Dialog.showQuestion(context, "Confirma sincronização?", new OnRespostEvent() {
                    @Override
                    public void responded(DialogResult result) {
                        if(result== DialogResult.YES)
                            new OrdemServicoImagesLoader(ConfigurationsActivity.this).execute();
                    }
                });
                return true;
            }
        });
        authPreference.setTitle("Sincronização Imagens");
        authPreference.setSummary("Sincronizar imagens com servidor");
        return authPreference;
    }

    /**
     * Deletes every locally stored service order together with its related records and
     * notifications, after an explicit YES.
     */
    private Preference createRemoverOrdensPreference() {
        authPreference = new Preference(context);
        authPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Dialog.showQuestion(context, "TODAS as Ordens de Serviço serão removidas localmente? Confirma?", new OnRespostEvent() {
                    @Override
                    public void responded(DialogResult result) {
                        if(result==DialogResult.YES) {
                            // Each Veloster receives a freshly created criteria with no conditions
                            // added, so the delete targets the whole table of that type. The
                            // related types (paving, occurrences, products, displacements) are
                            // deleted before OrdemServico itself.
                            Veloster<PavimentacaoOrdemServico> vPavimentacoes = VelosterRepository.getVeloster(PavimentacaoOrdemServico.class);
                            vPavimentacoes.deleteByCriteria(vPavimentacoes.createCriteria());
                            Veloster<OcorrenciaOrdemServico> vOcorrencias = VelosterRepository.getVeloster(OcorrenciaOrdemServico.class);
                            vOcorrencias.deleteByCriteria(vOcorrencias.createCriteria());
                            Veloster<OrdemServicoProduto> vProdutos = VelosterRepository.getVeloster(OrdemServicoProduto.class);
                            vProdutos.deleteByCriteria(vProdutos.createCriteria());
                            Veloster<DeslocamentoOrdemServico> vDeslocamentos = VelosterRepository.getVeloster(DeslocamentoOrdemServico.class);
                            vDeslocamentos.deleteByCriteria(vDeslocamentos.createCriteria());
                            Veloster<OrdemServico> vOS = VelosterRepository.getVeloster(OrdemServico.class);
                            vOS.deleteByCriteria(vOS.createCriteria());
                            Veloster<Notification> vNotifications = VelosterRepository.getVeloster(Notification.class);
                            vNotifications.deleteByCriteria(vNotifications.createCriteria());

                            // The last-update marker is reset to "0" only when the record exists;
                            // if the key was never stored, no record is created.
                            Configuration configOsLastUpdate = configurationRepository.findByKey("KEY_OS_LASTUPDATE");
                            if(configOsLastUpdate!=null) {
                                configOsLastUpdate.setValue("0");
                                configurationRepository.merge(configOsLastUpdate);
                            }
                            // The success dialog appears after all deletes have run, because they
                            // run one after another inside this callback.
                            Dialog.showSuccess(context, "As ordens de serviço foram removidas com sucesso!");
                        }
                    }
                });
                return true;
            }
        });
        authPreference.setTitle("Remover Ordens de Serviço");
        authPreference.setSummary("Remover todas as ordens de serviço localmente.");
        return authPreference;
    }

    /**
     * Deletes every locally stored work, its daily diary records and shifts, and resets the
     * related configuration markers, after an explicit YES.
     */
    private Preference createRemoverObrasPreference() {
        authPreference = new Preference(context);
        authPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Dialog.showQuestion(context, "TODAS as Obras serão removidas localmente? Confirma?", new OnRespostEvent() {
                    @Override
                    public void responded(DialogResult result) {
                        if(result==DialogResult.YES) {
                            // The loop deletes tables in array order: the per-day detail types
                            // come first, then ObraDiarioDia, Obra, ObraDiario and ObraTurno.
                            for(Class<?> cls: new Class<?>[]{
                                    ObraDiarioDiaFoto.class,
                                    ObraDiarioDiaCarga.class,
                                    ObraDiarioDiaEquipamento.class,
                                    ObraDiarioDiaFuncionario.class,
                                    ObraDiarioDiaObservacao.class,
                                    ObraDiarioDiaProduto.class,
                                    ObraDiarioLembrete.class,
                                    ObraDiarioDia.class,
                                    Obra.class,
                                    ObraDiario.class,
                                    ObraTurno.class}) {

                                // A raw Veloster is used because cls is a wildcard class, so one
                                // loop body serves every type in the array.
                                Veloster veloster = VelosterRepository.getVeloster(cls);
                                veloster.deleteByCriteria(veloster.createCriteria());
                            }

                            // Lists all configurations and compares each key in lower case against
                            // "key_obra". A key beginning with KEY_OBRA or Key_Obra therefore
                            // matches, and its value is set to "0" and merged.
                            List<Configuration> configs = configurationRepository.list();
                            for(Configuration c: configs) {
                                if(c.getKey().toLowerCase().startsWith("key_obra")) {
                                    c.setValue("0");
                                    configurationRepository.merge(c);
                                }
                            }

                            Dialog.showSuccess(context, "As obras foram removidas com sucesso!");
                        }
                    }
                });
                return true;
            }
        });
        authPreference.setTitle("Remover Obras / Repavimentação");
        authPreference.setSummary("Remover todas as obras/repavimentação localmente.");
        return authPreference;
    }

    /**
     * Forced sync asks for confirmation and then delegates to doSync, which adds force and a
     * timeout retry.
     */
    private Preference createSincronizacaoForcadaPreference() {
        authPreference = new Preference(context);
        authPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Dialog.showQuestion(context, "Todos os dados serão sincronizado. Você confirma?", new OnRespostEvent() {
                    @Override
                    public void responded(DialogResult result) {
                        if(result== DialogResult.YES) {
                            doSync();
                        }
                    }
                });
                return true;
            }
        });
        authPreference.setTitle("Sincronização Forçada");
        authPreference.setSummary("Forçar sincronizar dados com servidor");
        return authPreference;
    }

    private void doSync() {
        // setForce(true) is the difference from ordinary sync. The success callback is the same:
        // refresh the team summary and register the push token.
        new ResourcesLoader(this).setForce(true).onSuccess(new Runnable() {
            @Override
            public void run() {
                createEquipePreference();
                changeNotifyInfo();
            }
        }).setTimeoutListener(new ConnectionTimeoutListener() {
            @Override
            public void on() {
                Dialog.showQuestion(context, "O servidor demorou para responder. Tentar novamente?", new OnRespostEvent() {
                    @Override
                    public void responded(DialogResult result) {
                        if (result == DialogResult.YES)
                            doSync();
                    }
                });
            }
        }).execute();
    }

    /**
     * Fetches the Firebase Messaging token asynchronously, so registration happens later, in the
     * completion listener, and not before this method returns.
     */
    private void changeNotifyInfo() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token fetch is only logged as a warning, and no registration is
                        // attempted.
                        if (!task.isSuccessful()) {
                            Log.w(ConfigurationsActivity.class.getName(), "Fetching firebase TOKEN failed: ", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        // Registers the fetched token for this app's package name through
                        // PushRegistrationService, with false as the last argument.
                        PushRegistrationService.onRegister(context, token, "br.com.allavio.oscontrol", false);
                    }
                });
    }

    /**
     * Builds the server URL preference and stores it under KEY_SERVER.
     */
    private Preference createSincronizacaoServidorPreference() {
        // The wrapper is final, so the anonymous listener can reach the record. Every edit reuses
        // this one Configuration, so after the first save later edits merge it.
        final ObjectWrapper<Configuration> me = new ObjectWrapper<>();
        me.value = configurationRepository.findByKey("KEY_SERVER");
        // A missing key yields a new, unsaved Configuration carrying only the key. It is written
        // only when the first non-empty value is entered.
        if (me.value == null) {
            me.value = new Configuration();
            me.value.setKey("KEY_SERVER");
        }
        String server = me.value.getValue();
        // A null or empty stored value is shown as an empty string, both as the default text and
        // as the summary.
        String defaultString = AllaVioUtil.isNullOrEmpty(server) ? "" : server;

        serverPreference = PreferencesFactory.buildEditTextPreference(context, "KEY_SERVER", defaultString, "Servidor", defaultString, true,
                new OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String value = newValue.toString();
                        // Empty input saves nothing, so the stored server stays as it was, but the
                        // summary below becomes blank.
                        if (AllaVioUtil.isNullOrEmpty(value)) {
                            value = "";
                        } else {
                            // "dev" and "prod" are shortcuts for the known servers; anything else is forced to https
                            if(value.equals("dev")) {
                                value = AppConfigs.URL_DEV;
                            } else if(value.equals("prod")) {
                                value = AppConfigs.URL;
                            } else {
                                if (value.startsWith("http://")) {
                                    value = value.replace("http://", "https://");
                                }
                                if (!value.startsWith("https://")) {
                                    value = "https://" + value;
                                }
                            }
                            me.value.setValue(value);

                            // isPersisted decides between merge and persist, so the first save of
                            // a new record inserts it and later saves update it.
                            if (me.value.isPersisted())
                                configurationRepository.merge(me.value);
                            else configurationRepository.persist(me.value);
                        }

                        // The summary shows the normalized value. For example, typing dev displays
                        // the AppConfigs.URL_DEV constant, not the word dev.
                        serverPreference.setSummary(value);
                        return true;
                    }
                });
        ((EditTextPreference)serverPreference).getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        return serverPreference;
    }

    /**
     * Backup runs immediately on click with no confirmation dialog; all the work is done by
     * BackupRestoreService.doBackup.
     */
    private Preference createBackupPreference() {
        authPreference = new Preference(context);
        authPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                backupRestoreController.doBackup();
                return true;
            }
        });
        authPreference.setTitle("Backup");
        authPreference.setSummary("Criar Backup");
        return authPreference;
    }


    /**
     * Each click creates a fresh MailService from the injected context and opens its report dialog
     * to send the logs.
     */
    private Preference createEnviarLogsPreference() {
        logsPreference = new Preference(context);
        logsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                new MailService(context).showReportDialog();
                return true;
            }
        });
        logsPreference.setTitle("Logs");
        logsPreference.setSummary("Enviar logs");
        return logsPreference;
    }

    /**
     * The backup list is reloaded on every click, so backups made since the screen opened also
     * appear.
     */
    private Preference createRestorePreference() {
        authPreference = new Preference(context);
        authPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                final String[] backups = backupRestoreController.loadRestoreList();
                android.app.Dialog dlg = Dialog.showOptions(context, backups, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same array that was passed to showOptions, so the
                        // chosen name maps directly to the backup handed to doPreRestore.
                        backupRestoreController.doPreRestore(backups[which]);
                    }
                });
                dlg.setTitle("Selecione um Backup");
                dlg.show();
                return true;
            }
        });
        authPreference.setTitle("Restore");
        authPreference.setSummary("Restaurar Backup");
        return authPreference;
    }

    /**
     * Lets the user pick a backup from the same restore list and emails that file.
     */
    private Preference createSendBackupPreference() {
        authPreference = new Preference(context);
        authPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                final String[] backups = backupRestoreController.loadRestoreList();
                android.app.Dialog dlg = Dialog.showOptions(context, backups, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BackupInfo backupSelected = backupRestoreController.getSelectedBackup(backups[which]);
                        // If getSelectedBackup finds no matching backup, nothing is sent and no
                        // message is shown.
                        if (backupSelected != null) {
                            mailService.sendDatabaseBackup(backupSelected.getLocation());
                        }
                    }
                });
                dlg.setTitle("Selecione um Backup");
                dlg.show();
                return true;
            }
        });
        authPreference.setTitle("Enviar Backup");
        authPreference.setSummary("Enviar backup para Exemplo Sistemas");
        return authPreference;
    }

    /**
     * Builds the username preference under KEY_USERNAME. It follows the same load, save and
     * blank-on-empty pattern as the server preference, without any normalization.
     */
    private Preference createUserPreference() {
        final ObjectWrapper<Configuration> me = new ObjectWrapper<>();
        me.value = configurationRepository.findByKey("KEY_USERNAME");
        if (me.value == null) {
            me.value = new Configuration();
            me.value.setKey("KEY_USERNAME");
        }
        String username = me.value.getValue();
        String defaultString = AllaVioUtil.isNullOrEmpty(username) ? "" : username;

        userPreference = PreferencesFactory.buildEditTextPreference(context, "KEY_USERNAME", defaultString, "Usuário", defaultString, true,
                new OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String value = newValue.toString();
                        if (AllaVioUtil.isNullOrEmpty(value)) {
                            value = "";
                        } else {
                            me.value.setValue(value);

                            if (me.value.isPersisted())
                                configurationRepository.merge(me.value);
                            else configurationRepository.persist(me.value);
                        }

                        // The summary shows the entered username; after an empty entry it shows
                        // blank while the stored name is kept.
                        userPreference.setSummary(value);
                        return true;
                    }
                });
        ((EditTextPreference)userPreference).getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        return userPreference;
    }


    /**
     * Builds a checkbox that controls the ENVIAR_FOTOS flag and saves it as a string.
     */
    private Preference createEnviarFotosPreference() {
        final ObjectWrapper<Configuration> me = new ObjectWrapper<>();
        me.value = configurationRepository.findByKey("ENVIAR_FOTOS");
        if (me.value == null) {
            me.value = new Configuration();
            me.value.setKey("ENVIAR_FOTOS");
        }
        String enviarFotos = me.value.getValue();

        enviarFotosPreference = new CheckBoxPreference(context);
        enviarFotosPreference.setTitle("Enviar fotos na sincronização");
        // A missing or empty stored value counts as checked. Otherwise Boolean.valueOf decides:
        // "true" in any letter case is checked, and any other text, such as "yes", is unchecked.
        boolean isEnviarFotos = AllaVioUtil.isNullOrEmpty(enviarFotos) || Boolean.valueOf(enviarFotos);
        ((CheckBoxPreference)enviarFotosPreference).setChecked(isEnviarFotos);

        enviarFotosPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A checkbox reports its new state as a Boolean, and every toggle is saved right
                // away as "true" or "false".
                Boolean value = (Boolean) newValue;

                me.value.setValue(value.toString());
                if (me.value.isPersisted()) {
                    configurationRepository.merge(me.value);
                } else configurationRepository.persist(me.value);
                return true;
            }
        });
        return enviarFotosPreference;
    }

    /**
     * Builds the password preference under KEY_PASSWORD. The stored password itself is never
     * shown.
     */
    private Preference createPasswordPreference() {
        final ObjectWrapper<Configuration> me = new ObjectWrapper<>();
        me.value = configurationRepository.findByKey("KEY_PASSWORD");
        if (me.value == null) {
            me.value = new Configuration();
            me.value.setKey("KEY_PASSWORD");
        }
        String password = me.value.getValue();
        // The summary is "******" when any password is stored and empty otherwise, so the length
        // of the real password is not revealed.
        String defaultString = AllaVioUtil.isNullOrEmpty(password) ? "" : "******";

        // Unlike the user and server builders, this call passes no current value, only the title
        // and the masked summary.
        passwordPreference = PreferencesFactory.buildEditTextPreference(context, "KEY_PASSWORD", "Senha", defaultString, true,
                new OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String value = newValue.toString();
                        if (AllaVioUtil.isNullOrEmpty(value)) {
                            value = "";
                        } else {
                            me.value.setValue(value);

                            if (me.value.isPersisted())
                                configurationRepository.merge(me.value);
                            else configurationRepository.persist(me.value);

                            // After a save the summary is masked again. Empty input leaves the
                            // stored password unchanged and blanks the summary.
                            value = "******";
                        }

                        passwordPreference.setSummary(value);
                        return true;
                    }
                });
        ((EditTextPreference)passwordPreference).getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        return passwordPreference;
    }

    /**
     * Builds the team summary from authService.getGroups. Each description is followed by ", ", so
     * groups A and B give "A, B, ", and an empty list gives an empty summary.
     */
    private Preference createEquipePreference() {
        List<Equipe> equipes = authService.getGroups();
        String description = "";
        for(Equipe e: equipes)
            description+=e.getDescricao()+", ";

        // The first call, made while the hierarchy is built, creates the preference. Later calls
        // from the sync callbacks reuse it, so the summary on screen is updated.
        if(admPreference==null)
            admPreference = new Preference(context);

        admPreference.setTitle("Equipe/Grupos");
        admPreference.setSummary(description);
        return admPreference;
    }

    /**
     * Shows the installed versionName of this app's own package, looked up with flags 0.
     */
    private Preference createVersionPreference() {
        if(versionPreference==null)
            versionPreference = new Preference(context);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionPreference.setTitle("Versão");
            versionPreference.setSummary(pInfo.versionName);
        } catch (Exception e) {
            AppLogger.error(this.getClass(), e);
        }
        return versionPreference;
    }
}
