/*
 * Lists notifications in a tab, marks a notification as read when it is tapped and opens the
 * screen its text refers to. The host must call setActivity and setTab, and onCreateView must have
 * run, before onChange, because onChange uses the activity, the tab label and the list view. The
 * first onChange lazily builds the repository, style service and adapter through init. It then
 * reloads the notifications on a background thread and posts the list and the unread count back to
 * the UI thread. Pull-to-refresh runs the NotificationLoader, which calls onChange whether it
 * succeeds or fails.
 */
package br.com.allavio.oscontrol.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.allavio.api.cmd.ObjectWrapper;
import br.com.allavio.api.droidutil.listview.AllaVioListAdapter;
import br.com.allavio.api.droidutil.listview.ViewHolder;
import br.com.allavio.api.droidutil.listview.ViewHolderControl;
import br.com.allavio.api.droidutil.listview.ViewHolderGeneric;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.MainActivity;
import br.com.allavio.oscontrol.ObraListActivity;
import br.com.allavio.oscontrol.OrdemServicoListActivity;
import br.com.allavio.oscontrol.R;
import br.com.allavio.oscontrol.loaders.NotificationLoader;
import br.com.allavio.oscontrol.model.Notification;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.model.enums.OsTipo;
import br.com.allavio.oscontrol.repositories.NotificationRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.services.StyleService;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("ValidFragment")
public class TabHomeMessagesFrag extends Fragment {
    private NotificationRepository repository;
    private StyleService styleService;
    private Activity activity;
    private AllaVioListAdapter<Notification> adapter;
    private ListView listMessages;
    private View contentView;
    private DateFormat dateFormat;
    private TabLayout.Tab tab;
    private SwipeRefreshLayout swiperefresh;

    /**
     * The pattern gives day/month/year with 24-hour time; populate uses it for each row's sent
     * time.
     */
    public TabHomeMessagesFrag() {
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    }

    /**
     * Kept so onChange can write the unread count into this tab's label; it must be set before
     * onChange runs.
     */
    public void setTab(TabLayout.Tab tab) {
        this.tab = tab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.tab_home_messages_frag, container, false);
        listMessages = contentView.findViewById(R.id.listMessages);
        swiperefresh = (SwipeRefreshLayout) contentView.findViewById(R.id.swiperefresh);

        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started by the pull is stopped at the end of the UI update in
                // onChange, which runs after the loader finishes.
                doNotificationLoader();

            }
        });

        listMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Notification notification = adapter.getItem(position);
                // Only unread notifications are changed. The read time becomes now, the sync
                // status is set to NONE and the entity is merged, then the list is redrawn so the
                // row switches to the read icon and the non-bold typeface. A notification that was
                // already read keeps its first read time. In both cases processMessage runs.
                if (notification.getReadAt() == null) {
                    notification.setReadAt(new Date());
                    notification.setSyncStatus(SyncStatus.NONE);
                    repository.merge(notification);
                    adapter.notifyDataSetChanged();
                    listMessages.refreshDrawableState();
                    listMessages.invalidateViews();
                }
                processMessage(notification);
            }
        });


        return contentView;
    }

    private void processMessage(Notification notification) {
        // Routes by substrings of the lowercased message; a message matching none of them opens
        // nothing. For example, "nova ligação de água" opens OrdemServicoListActivity with OsTipo
        // LIGACAO_AGUA and SYNC set to true.
        if (notification.getMessage().toLowerCase().contains("manutenção hidráulica")) {
            Intent intent = new Intent(activity, OrdemServicoListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("OsTipo", OsTipo.MANUTENCAO_HIDRAULICA.name());
            bundle.putBoolean("SYNC", true);
            intent.putExtras(bundle);

            startActivity(intent);
        } else if (notification.getMessage().toLowerCase().contains("ligação de água")) {
            Intent intent = new Intent(activity, OrdemServicoListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("OsTipo", OsTipo.LIGACAO_AGUA.name());
            bundle.putBoolean("SYNC", true);
            intent.putExtras(bundle);

            startActivity(intent);
        } else if (notification.getMessage().toLowerCase().contains("repavimentação")) {
            Intent intent = new Intent(activity, ObraListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ObraTipo", ObraTipo.REPAVIMENTACAO.name());
            intent.putExtras(bundle);

            startActivity(intent);

        } else if (notification.getMessage().toLowerCase().contains("pavimentação")) {
            // Reached only by messages that contain "pavimentação" but not "repavimentação".
            Intent intent = new Intent(activity, OrdemServicoListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("OsTipo", "PAVIMENTACAO");
            bundle.putBoolean("SYNC", true);
            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    /**
     * Runs once, from the first onChange, and needs listMessages from onCreateView. The adapter
     * built here is what later onChange calls test for null to skip this setup.
     */
    private void init() {
        int[] rgb = {Color.TRANSPARENT,
                Color.rgb(100, 149, 237),
                Color.TRANSPARENT};
        this.repository = VelosterRepository.getDynamicFinder(
                NotificationRepository.class, Notification.class);
        styleService = new StyleService(getActivity());

        listMessages.setDivider(new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, rgb));
        listMessages.setDividerHeight(1);
        adapter = createAdapter();
        listMessages.setAdapter(adapter);
    }

    /**
     * Can be called repeatedly. Each call reloads the whole list from the repository rather than
     * applying changes to it.
     */
    public void onChange() {
        if (adapter == null)
            init();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A wrapper is used because the anonymous Runnable can only capture effectively
                // final locals, yet the query result is assigned after it.
                final ObjectWrapper<List<Notification>> items = new ObjectWrapper<List<Notification>>();

                try {
                    items.value = repository.findAllOrderBySentAtOrderDesc();
                } catch (Exception e) {
                    // A failed query leaves items.value null, so the UI step clears the list and
                    // adds nothing, while the unread count is still queried.
                    AppLogger.error(getClass(), e);
                }
                int count = repository.countByReadAtIsNull();

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The list is cleared first, so each call replaces the old rows instead of
                        // appending duplicates.
                        adapter.clear();
                        // With 3 unread notifications the tab reads "MENSAGENS (3)".
                        tab.setText("MENSAGENS" + " (" + count
                                + ")");
                        if (items.value != null)
                            for (Notification notification : items.value) {
                                adapter.add(notification);
                            }
                        adapter.notifyDataSetChanged();
                        listMessages.refreshDrawableState();
                        listMessages.invalidateViews();
                        // Ends the pull-to-refresh spinner in every case, including an empty or
                        // failed load.
                        if (swiperefresh != null)
                            swiperefresh.setRefreshing(false);
                    }

                });
            }
        }).start();
    }

    /**
     * Starts over an empty LinkedList; onChange fills it. load looks up the four row views once
     * per holder, and populate fills them from each notification.
     */
    private AllaVioListAdapter<Notification> createAdapter() {
        AllaVioListAdapter<Notification> adapter = new AllaVioListAdapter<Notification>(
                activity, new LinkedList<Notification>(),
                R.layout.view_column_notification, ViewHolderGeneric.class);
        adapter.setViewHolderControl(new ViewHolderControl<Notification>() {

            @Override
            public void populate(Notification notification, ViewHolder viewHolder) {
                ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;
                holder.textViewOne.setText(notification.getMessage());
                holder.textViewTwo.setText(dateFormat.format(notification.getSentAt()));
                holder.textViewTree.setText(notification.getUser().getName());

                // Unread rows get the unread icon and the typeface flag true; read rows get the
                // read icon and false. The row therefore changes as soon as a click sets the read
                // time and the list is redrawn.
                if (notification.getReadAt() == null) {
                    holder.imageView.setImageResource(R.drawable.ic_unread);
                    styleService.setTypeFace(holder.textViewOne, true);
                } else {
                    holder.imageView.setImageResource(R.drawable.ic_read);
                    styleService.setTypeFace(holder.textViewOne, false);
                }
            }

            @Override
            public void load(View parent, ViewHolder viewHolder) {
                ViewHolderGeneric holder = (ViewHolderGeneric) viewHolder;
                holder.textViewOne = (TextView) parent
                        .findViewById(R.id.txtMessage);
                holder.textViewTwo = (TextView) parent
                        .findViewById(R.id.txtSentAt);
                holder.imageView = (ImageView) parent
                        .findViewById(R.id.imgStatus);
                holder.textViewTree = (TextView) parent.findViewById(R.id.txtSentUser);
            }

        });

        return adapter;
    }


    /**
     * Error and success messages are turned off. Both outcomes call onChange, so the list reloads
     * from the local repository and the refresh spinner stops even when the loader fails.
     */
    public void doNotificationLoader() {
        new NotificationLoader(activity).setShowError(false).setShowSuccess(false).
                runOnSuccess(new Runnable() {
                    @Override
                    public void run() {
                        onChange();
                    }
                }).runOnError(new NotificationLoader.ErrorRunnable() {
            @Override
            public void run(Exception e) {
                onChange();
            }
        }).execute();

    }

    /**
     * Required before onChange and processMessage, which use this activity to post UI updates,
     * build intents and run the loader.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }
}
