/*
 * Builds the home screen and routes the user to the app's list screens. onCreate fills the
 * injected fields, lifts the thread policy, starts push-token registration and initializes
 * ObraService. It then sets up the toolbar, a navigation drawer whose entries come from the user's
 * permissions, and a single messages tab. After creation, onPostCreate refreshes base resources
 * unless the loader reports today's data is present, then checks pending maintenance alerts and
 * loads notifications. The static DrawerOptions.ALL list is shared by the drawer adapter, the
 * click handler and the permission rebuild, so a list position always maps to the label the
 * adapter shows.
 */
package br.com.allavio.oscontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.DialogResult;
import br.com.allavio.api.droidutil.dialog.OnRespostEvent;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.oscontrol.frag.PagerAdapter;
import br.com.allavio.oscontrol.frag.TabHomeMessagesFrag;
import br.com.allavio.oscontrol.loaders.ResourcesLoader;
import br.com.allavio.oscontrol.model.ControleManutencaoAlerta;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.model.enums.OsTipo;
import br.com.allavio.oscontrol.push.fcm.RegistrationIntentService;
import br.com.allavio.oscontrol.repositories.ControleManutencaoAlertaRepository;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.oscontrol.services.ObraService;
import br.com.allavio.oscontrol.util.ActivitySupport;
import br.com.allavio.oscontrol.util.ConnectionTimeoutListener;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.android.material.tabs.TabLayout;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Fields marked InjectView or Inject, except toolbar, are never assigned in this class, so they
 * depend on IocBuilder.Build in onCreate having run first.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends AppCompatActivity {

    @InjectView(R.id.toolbar)
    private Toolbar toolbar;
    @InjectView(R.id.drawer_layout_main)
    private DrawerLayout mDrawerLayout;
    @InjectView(R.id.drawerNavMainList)
    private ListView drawerNavMainList;
    /**
     * Created in onDrawerConfigure; onConfigurationChanged, onPostCreate and onOptionsItemSelected
     * dereference it, so they rely on onCreate having completed.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Backed by DrawerOptions.ALL itself, so rebuilding that list in place and calling
     * notifyDataSetChanged is enough to refresh the drawer.
     */
    private ArrayAdapter<String> mAdapter;

    @Inject
    private AuthService authService;
    /**
     * Set in onTabConfigure from the pager adapter's first item; onPostCreate calls
     * doNotificationLoader on it.
     */
    private TabHomeMessagesFrag fragMessages;
    /**
     * Created in onPushRegistration but only listens between onResume and onPause.
     */
    private BroadcastReceiver registrationBroadcastReceiver;

    /**
     * Used by verifyPenddingManutencao to count alerts whose realizado flag is false.
     */
    private ControleManutencaoAlertaRepository controleManutencaoAlertaRepository;
    @Inject
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any use of toolbar, the drawer views, authService or context, all of
        // which are filled here.
        new IocBuilder().Build(this);

        // permitAll removes every StrictMode thread check for this thread, so disk or network work
        // run on it is not flagged or penalized.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Bitmap patternBmp = BitmapFactory.decodeResource(getResources(), R.drawable.nort_brasil_fundo);
        BitmapDrawable patternBmpDrawable = new BitmapDrawable(patternBmp);
        patternBmpDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // The repository is built from the interface and entity class, so no constructor call is
        // needed here.
        controleManutencaoAlertaRepository = VelosterRepository.getDynamicFinder(ControleManutencaoAlertaRepository.class, ControleManutencaoAlerta.class);

        // Order matters: onDrawerConfigure creates mDrawerToggle and onTabConfigure sets
        // fragMessages, and onPostCreate, which runs after onCreate, uses both.
        onPushRegistration();
        new ObraService().init();
        onTollbarConfig();
        onDrawerConfigure();
        onTabConfigure();
    }

    void onTollbarConfig() {
        // The injected toolbar is replaced by a fresh lookup, and getSupportActionBar returns a
        // bar only after this call, so the next lines depend on it.
        setSupportActionBar(toolbar = findViewById(R.id.toolbar));
        ActivitySupport.onStatusBarColor(this);
        // Showing the home/up button makes taps on it reach onOptionsItemSelected, where the
        // drawer toggle gets them first.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    void onDrawerConfigure() {
        drawerNavMainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is read from DrawerOptions.ALL directly, which works only because
                // the adapter shows that same list in the same order.
                MainActivity.this.onDrawerClicked(DrawerOptions.ALL.get(position));
                mDrawerLayout.closeDrawers();
            }
        });

        // Fills the list before the adapter is created so the drawer's first draw already holds
        // the permitted entries.
        onDrawerItemsChange();
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, DrawerOptions.ALL);
        drawerNavMainList.setAdapter(mAdapter);

        // Both accessibility descriptions use app_name; on each full open or close the menu is
        // invalidated and the soft keyboard is hidden.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                ActivitySupport.closeKeyboard(MainActivity.this);
            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                ActivitySupport.closeKeyboard(MainActivity.this);
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Clears and refills the shared list so repeated calls, such as after a sync, never leave
     * duplicates; an admin gets all eleven entries, others one per granted permission.
     */
    void onDrawerItemsChange() {
        DrawerOptions.ALL.clear();
        if (authService.isAdmin()) {
            DrawerOptions.ALL.add(DrawerOptions.MANUTENCAO_HIDRAULICA);
            DrawerOptions.ALL.add(DrawerOptions.LIGACAO_AGUA);
            DrawerOptions.ALL.add(DrawerOptions.LIGACAO_ESGOTO);
            DrawerOptions.ALL.add(DrawerOptions.PAVIMENTACAO);
            DrawerOptions.ALL.add(DrawerOptions.ABASTECIMENTO);
            DrawerOptions.ALL.add(DrawerOptions.HORAS_USO_EQUIPAMENTO);
            DrawerOptions.ALL.add(DrawerOptions.MANUTENACAO_EQUIPAMENTOS);
            DrawerOptions.ALL.add(DrawerOptions.REPAVIMENTACAO);
            DrawerOptions.ALL.add(DrawerOptions.OBRAS);
            DrawerOptions.ALL.add(DrawerOptions.LIMPEZA);
            DrawerOptions.ALL.add(DrawerOptions.RELATORIOS);
        } else {
            if (authService.isManutenacao()) {
                DrawerOptions.ALL.add(DrawerOptions.MANUTENCAO_HIDRAULICA);
            }
            if (authService.isLigacaoAgua()) {
                DrawerOptions.ALL.add(DrawerOptions.LIGACAO_AGUA);
            }
            if (authService.isLigacaoEsgoto()) {
                DrawerOptions.ALL.add(DrawerOptions.LIGACAO_ESGOTO);
            }
            if (authService.isPavimentacao()) {
                DrawerOptions.ALL.add(DrawerOptions.PAVIMENTACAO);
            }
            if (authService.isAbastecimento()) {
                DrawerOptions.ALL.add(DrawerOptions.ABASTECIMENTO);
            }
            if (authService.isUsoEquipamentos()) {
                DrawerOptions.ALL.add(DrawerOptions.HORAS_USO_EQUIPAMENTO);
            }
            if (authService.isManutencaoEquipamentos()) {
                DrawerOptions.ALL.add(DrawerOptions.MANUTENACAO_EQUIPAMENTOS);
            }
            if (authService.isRepavimentaca()) {
                DrawerOptions.ALL.add(DrawerOptions.REPAVIMENTACAO);
            }
            if (authService.isObras()) {
                DrawerOptions.ALL.add(DrawerOptions.OBRAS);
            }
            if (authService.isLimpeza()) {
                DrawerOptions.ALL.add(DrawerOptions.LIMPEZA);
            }
            if (authService.isRelatorios()){
                DrawerOptions.ALL.add(DrawerOptions.RELATORIOS);
            }
        }
        // Sorts by String.compareTo, which compares UTF-16 code units: "Ligação de Esgoto" comes
        // before "Ligação de Água" because 'E' (0x45) is lower than 'Á' (0xC1).
        Collections.sort(DrawerOptions.ALL);
    }

    void onDrawerClicked(String item) {
        Intent it = null;
        Bundle b = null;
        // The switch on a String compares with equals, so the drawer labels double as routing keys
        // and must match the DrawerOptions constants exactly.
        switch (item) {
            case DrawerOptions.MANUTENACAO_EQUIPAMENTOS:
                it = new Intent(context, ControleManutencaoListActivity.class);
                break;
            case DrawerOptions.CARGAS:
                it = new Intent(context, CargaChamadaActivity.class);
                break;
            case DrawerOptions.REPAVIMENTACAO:
                it = new Intent(context, ObraListActivity.class);
                b = new Bundle();
                b.putString("ObraTipo", ObraTipo.REPAVIMENTACAO.name());
                break;
            case DrawerOptions.OBRAS:
                it = new Intent(context, ObraListActivity.class);
                b = new Bundle();
                b.putString("ObraTipo", ObraTipo.NORMAL.name());
                break;
            // Limpeza opens the same works list as Repavimentação, with the same ObraTipo, and
            // only the extra LIMPEZA_KEY flag sets it apart.
            case DrawerOptions.LIMPEZA:
                it = new Intent(context, ObraListActivity.class);
                b = new Bundle();
                b.putString("ObraTipo", ObraTipo.REPAVIMENTACAO.name());
                b.putBoolean("LIMPEZA_KEY", true);
                break;
            case DrawerOptions.RELATORIOS:
                it = new Intent(context, ServicosValoresPagarListActivity.class);
                break;
            case DrawerOptions.HORAS_USO_EQUIPAMENTO:
                it = new Intent(context, ControleHorasListActivity.class);
                break;
            case DrawerOptions.ABASTECIMENTO:
                it = new Intent(context, ControleAbastecimentoListActivity.class);
                break;

            // Each order-service entry opens the same list activity; only the OsTipo name in the
            // extras tells them apart.
            case DrawerOptions.MANUTENCAO_HIDRAULICA:
                it = new Intent(context, OrdemServicoListActivity.class);
                b = new Bundle();
                b.putString("OsTipo", OsTipo.MANUTENCAO_HIDRAULICA.name());
                break;
            case DrawerOptions.LIGACAO_AGUA:
                it = new Intent(context, OrdemServicoListActivity.class);
                b = new Bundle();
                b.putString("OsTipo", OsTipo.LIGACAO_AGUA.name());
                break;
            case DrawerOptions.LIGACAO_ESGOTO:
                it = new Intent(context, OrdemServicoListActivity.class);
                b = new Bundle();
                b.putString("OsTipo", OsTipo.LIGACAO_ESGOTO.name());
                break;
            case DrawerOptions.PAVIMENTACAO:
                it = new Intent(context, OrdemServicoListActivity.class);
                b = new Bundle();
                b.putString("OsTipo", OsTipo.PAVIMENTACAO.name());
                break;
        }
        // Only cases that built a Bundle add extras; the others start their activity with a bare
        // Intent.
        if (b != null)
            it.putExtras(b);

        startActivity(it);
    }

    void onPushRegistration() {
        // Logs whether sentTokenToServer is set in the default SharedPreferences, reading false
        // when the key is absent.
        registrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean sentToken = PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getBoolean("sentTokenToServer", false);
                Log.d("## SENT TOKEN", "" + sentToken);
            }
        };
        Log.d("## SENT TOKEN", " START SERVICE");
        // The service is started on every onCreate; its outcome is seen only through the receiver
        // registered in onResume.
        startService(new Intent(this, RegistrationIntentService.class));
    }

    void onTabConfigure() {
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        TabLayout.Tab tab1 = tabLayout.newTab().setText("MENSAGENS");
        tabLayout.addTab(tab1);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager viewPager = findViewById(R.id.pager);
        // The adapter is given the tab count, here 1, so the pager holds one page per tab.
        final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swipes update the selected tab, and the listener below moves the pager when a tab is
        // tapped, keeping both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The cast assumes page 0 is the messages fragment; it receives the activity and its tab
        // so it can work with both.
        fragMessages = (TabHomeMessagesFrag) adapter.getItem(0);

        fragMessages.setActivity(this);
        fragMessages.setTab(tab1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button while the drawer indicator is enabled, so the
        // android.R.id.home case below runs only when it declines.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.menu_configuracoes_main:
                startActivity(new Intent(context, ConfigurationsActivity.class));
                break;

            case R.id.menu_sair_main:
                // Exiting goes through onBackPressed so the user is asked to confirm before
                // finish.
                onBackPressed();
                break;
            case R.id.menu_sincronizar_main:
                sincronizar();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Every path, including handled items, still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called; the activity closes only when the user answers YES,
        // and any other answer leaves it open.
        Dialog.showQuestion(context, "Deseja sair?", new OnRespostEvent() {
            @Override
            public void responded(DialogResult result) {
                if (result == DialogResult.YES)
                    MainActivity.this.finish();
            }
        });
    }

    /**
     * Public with a View parameter, the signature an XML onClick handler needs; it finishes
     * without asking for confirmation.
     */
    public void onClose(View view) {
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the drawer indicator adapts to the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after restore so the indicator matches whether the drawer is open.
        mDrawerToggle.syncState();

        ResourcesLoader loader = new ResourcesLoader(this);
        if (!loader.todayUpdatedDate()) {
            // Loads with messages off, and success and failure run the same follow-up, so the
            // alert check and notification load happen whatever the outcome.
            loader.setShowMessage(false)
                    .onSuccess(new Runnable() {
                        @Override
                        public void run() {
                            verifyPenddingManutencao();
                            fragMessages.doNotificationLoader();
                        }
                    })
                    .onFail(new Runnable() {
                        @Override
                        public void run() {
                            verifyPenddingManutencao();
                            fragMessages.doNotificationLoader();
                        }
                    })
                    .execute();
        } else {
            // When the loader reports today's data is present, the same follow-up runs at once
            // with no load.
            verifyPenddingManutencao();
            fragMessages.doNotificationLoader();
        }
    }

    private void verifyPenddingManutencao() {
        // Asks only when at least one alert has realizado false; a count of zero shows nothing.
        if (controleManutencaoAlertaRepository.countByRealizado(false) > 0) {
            Dialog.showQuestion(context, "Existem equipamentos com manutenções previstas para logo. Deseja ir para a lista de manutenções pendentes?", new OnRespostEvent() {
                @Override
                public void responded(DialogResult result) {
                    if (result == DialogResult.YES) {
                        Intent it = new Intent(context, ControleManutencaoAlertaListActivity.class);
                        startActivity(it);
                    }
                }
            });
        }
    }

    private void sincronizar() {
        // Nothing is synced unless the user answers YES.
        Dialog.showQuestion(context, "Os dados base serão sincronizados. Isso pode demoar um pouco. Você confima?", new OnRespostEvent() {
            @Override
            public void responded(DialogResult result) {
                if (result == DialogResult.YES) {
                    doSync();
                }
            }
        });
    }

    private void doSync() {
        // A new loader is built on each call, so a retry starts a fresh request rather than
        // reusing the timed-out one.
        new ResourcesLoader(this)
                .onSuccess(new Runnable() {
                    @Override
                    public void run() {
                        // After a sync the permissions may have changed, so the drawer list is
                        // rebuilt and the adapter told to redraw.
                        onDrawerItemsChange();
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setTimeoutListener(new ConnectionTimeoutListener() {
                    @Override
                    public void on() {
                        Dialog.showQuestion(context, "O servidor demorou para responder. Tentar novamente?", new OnRespostEvent() {
                            @Override
                            public void responded(DialogResult result) {
                                if (result == DialogResult.YES) {
                                    // Retrying calls doSync again, so the user can retry as many
                                    // times as timeouts occur.
                                    doSync();
                                }
                            }
                        });
                    }
                })
                .execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered for the local "registrationComplete" action only while the activity is in the
        // foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so the pairing with onResume stays balanced.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Holds the drawer labels, used as both display text and routing keys; ALL is static, so it is
     * shared by every instance of this activity.
     */
    static class DrawerOptions {
        static final List<String> ALL = new LinkedList<>();

        static final String LIGACAO_AGUA = "Ligação de Água";
        static final String LIGACAO_ESGOTO = "Ligação de Esgoto";
        static final String PAVIMENTACAO = "Pavimentação";
        static final String MANUTENACAO_EQUIPAMENTOS = "Manutenção de Equipamentos";
        static final String MANUTENCAO_HIDRAULICA = "Manutenção Hidráulica";
        static final String REPAVIMENTACAO = "Repavimentação";
        static final String LIMPEZA = "Limpeza";
        static final String OBRAS = "Gerenciamento de Obras";
        static final String HORAS_USO_EQUIPAMENTO = "Uso de Equipamentos";
        static final String ABASTECIMENTO = "Controle de Abastecimento";
        static final String CARGAS = "Gerenciamento de Cargas";
        static final String RELATORIOS = "Relatórios";

    }

}
