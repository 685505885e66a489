/*
 * Login screen that stores the typed credentials and chosen server as configuration records, then
 * loads remote resources and opens the main screen. onCreate runs injection, applies app
 * configuration and either requests permissions or, when the "loggedIn" preference is already
 * true, skips straight to the main screen. The login button path is onLogin, then updateConfigs,
 * then onSync, whose loader sets "loggedIn" only in its success callback. The permission result
 * handler closes the loop: it re-requests on denial and goes home only for an already logged-in
 * user.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.tools.ViewUtil;
import br.com.allavio.oscontrol.loaders.ResourcesLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.startup.AppConfigurator;
import br.com.allavio.oscontrol.startup.Bootstrap;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.AppConfigs;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileWriter;

@ContentView(R.layout.activity_login)
public class LoginActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Inject
    private AppConfigurator configurator;
    @Inject
    private Context context;
    /**
     * Assigned only inside updateConfigs, so it is null before the first login attempt.
     */
    private ConfigurationRepository configurationRepository;
    @InjectView(R.id.txtUserName)
    private EditText txtUserName;
    @InjectView(R.id.txtPassword)
    private EditText txtPassword;
    @InjectView(R.id.btnLogin)
    private Button btnLogin;

    /**
     * Default shared preferences, holding the "loggedIn" flag read at start-up and after
     * permission grants.
     */
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything below, since pref, configurator and the views all come from
        // injected fields.
        new IocBuilder().Build(this);

        pref = PreferenceManager.getDefaultSharedPreferences(context);

        onTollbarConfig();

        configurator.onConfigure();
        configurator.onConfigureDialogDefaultValues();

        // When permissions are missing the user stays here until onRequestPermissionsResult
        // handles the answer, even if already logged in.
        if (!configurator.hasPermissons()) configurator.onRequestPermissions();
        else if (pref.getBoolean("loggedIn",false)){
            gotoHome();
        }
    }

    /**
     * Appends "test" to test.txt in the image directory and reports the outcome in a toast,
     * showing the directory path on success and the exception message on failure.
     */
    void testFileCreate(){
        File imageDir = OrdemServicoActivity.getImageDir(this);

        try {
            FileWriter fw = new FileWriter(new File(imageDir,"test.txt"),true);
            fw.append("test");
            fw.flush();
            fw.close();
            Dialog.showShortToast(LoginActivity.this, "file create with success! " + imageDir.getAbsolutePath());
        } catch (Exception e) {
            Log.e("OS", e.getMessage(), e);
            Dialog.showShortToast(LoginActivity.this, "erro ao salvar arquivo: " + e.getMessage() );
        }
    }

    void onTollbarConfig(){
        ActivitySupport.onStatusBarColor(this);
    }

    public void onLogin(View view) {
        if (!this.isValid()) {
            Snackbar.make(view, "Informe usuário e senha", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            // Credentials and server are saved before the sync starts.
            this.updateConfigs();
            this.onSync();
        }
    }

    private void onSync() {
        Bootstrap b = new Bootstrap();
        b.init();

        ResourcesLoader rl = new ResourcesLoader(this);
        rl.onSuccess(new Runnable() {
            @Override
            public void run() {
                // commit writes synchronously, so the flag is stored before the activity finishes
                // and the next start sees it.
                SharedPreferences.Editor editor=pref.edit();
                editor.putBoolean("loggedIn",true);
                editor.commit();
                gotoHome();
            }
        });
        rl.execute();
    }

    /**
     * Both fields must be non-blank after trimming; a password of "   " makes this return false.
     */
    private boolean isValid() {
        String password = ViewUtil.getText(this.txtPassword);
        String userName = ViewUtil.getText(this.txtUserName);
        if ("".equals(password.trim())) return false;
        else return !"".equals(userName.trim());
    }

    /**
     * Upserts three configuration records by key: password, user name and server. Each is looked
     * up, created when missing, then merged if already persisted or persisted if new. A user name
     * such as "joao/dev" is stored as "joao" and selects URL_DEV; "joao" selects URL. Only the
     * text before the first "/" is kept, so "a/b/dev" stores "a".
     */
    private void updateConfigs() {
        Configuration configuration = (this.configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class)).findByKey("KEY_PASSWORD");
        if (configuration == null) configuration = new Configuration();
        configuration.setKey("KEY_PASSWORD");
        // The raw password text is stored, without the trimming used in isValid.
        configuration.setValue(ViewUtil.getText(this.txtPassword));
        if (configuration.isPersisted()) this.configurationRepository.merge(configuration);
        else this.configurationRepository.persist(configuration);
        Configuration userNameConfiguration = this.configurationRepository.findByKey("KEY_USERNAME");
        if (userNameConfiguration == null) userNameConfiguration = new Configuration();
        String userName = ViewUtil.getText(this.txtUserName);
        // a "/dev" suffix on the user name selects the development server
        boolean isDev = userName.contains("/dev");
        if (isDev) {
            String[] spl = userName.split("/");
            userName = spl[0];
        }
        userNameConfiguration.setKey("KEY_USERNAME");
        userNameConfiguration.setValue(userName);
        if (userNameConfiguration.isPersisted()) this.configurationRepository.merge(userNameConfiguration);
        else this.configurationRepository.persist(userNameConfiguration);
        Configuration serverConfiguration = this.configurationRepository.findByKey("KEY_SERVER");
        if (serverConfiguration == null) serverConfiguration = new Configuration();
        serverConfiguration.setKey("KEY_SERVER");
        if (isDev) serverConfiguration.setValue(AppConfigs.URL_DEV);
        else serverConfiguration.setValue(AppConfigs.URL);
        if (serverConfiguration.isPersisted()) this.configurationRepository.merge(serverConfiguration);
        else this.configurationRepository.persist(serverConfiguration);
    }

    /**
     * finish removes the login screen so Back from the main screen does not return to it.
     */
    private void gotoHome() {
        Intent it = new Intent(this.context, MainActivity.class);
        startActivity(it);
        this.finish();
    }

    private void gotoCamera() {
        Intent it = new Intent(this.context, Camera2Activity.class);
        startActivity(it);
        this.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only AppConfigurator.PERMISSIONS_REQUEST is handled; other request codes fall through
        // with no action.
        switch (requestCode) {
            case AppConfigurator.PERMISSIONS_REQUEST:
                boolean allGranted = true;
                // Stops at the first denied result, showing one error dialog whose button asks for
                // permissions again.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        Dialog.createErrorDialog(
                                this.context,
                                "Todas as permiss?es devem ser liberadas",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        configurator.onRequestPermissions();
                                    }
                                }
                        ).show();
                        break;
                    }
                }
                // An empty grantResults array also counts as all granted here. Users who were
                // never logged in stay on the form to log in.
                if (allGranted){
                    if (pref.getBoolean("loggedIn",false)) gotoHome();
                }
                break;
        }
    }

}
