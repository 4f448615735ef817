/*
 * Screen that switches an FTP server on and off and shows its address, root folder and Wi-Fi
 * state. On attach it starts and binds FtpService and listens to network changes, a local
 * broadcast and EventBus path events; onDetach undoes these and stops the service if the server is
 * not running. Every status update goes through refreshStatus, which posts updateFtpState to the
 * main thread; that method needs a bound service, stops the server once Wi-Fi is gone, and toggles
 * the URL pane, step markers and button label. Tapping the path opens a folder picker whose choice
 * returns as a TextWrapper event.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.Utils;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.service.FtpBinder;
import filemanger.manager.iostudio.manager.service.FtpService;
import filemanger.manager.iostudio.manager.utils.FileIntents;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.utils.WifiUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FtpFragment extends BaseTitledFragment implements View.OnClickListener {

    /**
     * Created with the fragment, it serves the delayed status refreshes posted by the network
     * callback.
     */
    private final Handler handler = new Handler();
    private Group pointGroup;
    private View hintView;
    private View urlHintView;
    /**
     * Null until onServiceConnected; every method that uses it checks for null first.
     */
    private FtpService ftpService;
    private FtpServiceConnection serviceConnection;
    private TextView ftpUrlText;
    private TextView openButton;
    private TextView pathText;
    private TextView wifiNameText;
    private ConnectivityManager connectivityManager;
    private NetworkChangeCallback networkCallback;
    private TextView wifiDescText;
    private View topView;
    private View wifiStatusView;
    private TextView connectHintText;
    private View urlPane;
    private BroadcastReceiver localReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Intent intent = new Intent(getActivity(), FtpService.class);
        // Starting the service before binding keeps it alive after unbinding, which lets the
        // server keep running when this screen goes away.
        getActivity().startService(intent);
        serviceConnection = new FtpServiceConnection();
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        connectivityManager = (ConnectivityManager) Utils.getApp()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new NetworkChangeCallback();
        if (connectivityManager != null) {
            // Network loss and availability only schedule delayed refreshes; the callback holds no
            // state of its own.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        }
        localReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only this action triggers a refresh; other broadcasts are ignored.
                if ("FJOWJFOE".equals(action)) {
                    refreshStatus();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(localReceiver, new IntentFilter("FJOWJFOE"));

        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreen("ManageonPc");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unbinds only if a connection was made and the activity is still attached.
        if (serviceConnection != null && getActivity() != null) {
            getActivity().unbindService(serviceConnection);
            // A running server keeps the started service alive; an idle one is stopped so it
            // doesn't linger after this screen.
            if (ftpService != null && !ftpService.isRunning()) {
                ftpService.stopSelf();
            }
        }

        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(localReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives the folder chosen in FtpPathSelectFragment; ignored until the service is bound.
     */
    @Subscribe
    public void onPathSelected(TextWrapper wrapper) {
        // Ignored until the service is bound, so a path chosen before binding is dropped rather
        // than shown without being applied.
        if (wrapper.getText() != null && ftpService != null) {
            pathText.setText(wrapper.getText());
            ftpService.setRootPath(wrapper.getText());
        }
    }

    @Override
    protected void onViewInflated(View view) {
        wifiNameText = view.findViewById(R.id.wifi_name);
        pointGroup = view.findViewById(R.id.point_group);
        // The group references both step points and the line so they are shown and hidden
        // together.
        pointGroup.setReferencedIds(new int[]{R.id.step1_point, R.id.step_line, R.id.step2_point});
        pointGroup.setVisibility(View.GONE);
        connectHintText = view.findViewById(R.id.hint_connect);
        wifiStatusView = view.findViewById(R.id.wifi_status);
        wifiDescText = view.findViewById(R.id.wifi_des);
        hintView = view.findViewById(R.id.hint);
        urlHintView = view.findViewById(R.id.hint_url);
        urlHintView.setVisibility(View.GONE);
        urlPane = view.findViewById(R.id.url_pane);
        urlPane.setVisibility(View.GONE);
        view.findViewById(R.id.share).setOnClickListener(this);
        ftpUrlText = view.findViewById(R.id.ftp_url);
        openButton = view.findViewById(R.id.open);
        pathText = view.findViewById(R.id.path);
        topView = view.findViewById(com.obrobex.rate.R.id.top);
        // The top view is drawn slightly transparent in the dark theme.
        topView.setAlpha(ThemeUtils.isDarkTheme() ? 0.95f : 1f);
        pathText.setOnClickListener(this);
        pathText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        openButton.setOnClickListener(this);
        // Shows Wi-Fi state at once, before the service binds and triggers the full refresh.
        updateWifiStatus();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.path) {
            // Opens SortedActivity to choose the root folder; the choice comes back as a
            // TextWrapper event, as posted by FtpPathSelectFragment, and is applied in
            // onPathSelected.
            startActivity(
                    FileIntents.createAppIntent(getContext(), SortedActivity.class)
                            .putExtra("type", 13)
                            .putExtra("code", 3));
            Analytics.logEvent("ManageOnPc", "CurrentPath");
        } else if (v.getId() == R.id.share) {
            FileIntents.shareText(ftpUrlText.getText().toString(), getActivity());
            Analytics.logEvent("ManageOnPc", "Share");
        } else {
            //if open button is clicked
            // 0.needs Network connected
            if (!NetworkUtils.isWifiConnected()) { //needs wifi
                SettingsUtils.openWifiSettings(getActivity());
                return;
            }
            // not bound yet
            if (ftpService == null) {
                return;
            }
            //1. if service is running 2.close
            //else 1.open 2.start
            if (ftpService.isRunning()) {
                ftpService.stopServer();
                Analytics.logEvent("ManageOnPc", "Turnoff");
            } else {
                ftpService.startServer();
                Analytics.logEvent("ManageOnPc", "Turnon");
            }
            // Refreshes after either toggle so the panes and the button label match the new server
            // state.
            refreshStatus();
        }
    }

    private void refreshStatus() {
        // Posting to the main thread lets broadcast, network and service callbacks call this from
        // any thread.
        MyApplication.getInstance().runOnMainThread(() -> updateFtpState());

    }

    private void updateFtpState() {
        if (ftpService == null) {
            return;
        }

        if (ftpService.isRunning()) {
            // is running, is wifi connected
            if (!NetworkUtils.isWifiConnected()) { //wifi 未连接的时候需要断开
                // Stopping the server then refreshing again means the next pass sees it stopped
                // and shows the off state.
                ftpService.stopServer();
                refreshStatus(); //需要再次刷新状态
            } else {
                //connected and opened
                connectHintText.setVisibility(View.VISIBLE);
                urlHintView.setVisibility(View.VISIBLE);
                urlPane.setVisibility(View.VISIBLE);
                pointGroup.setVisibility(View.VISIBLE);
                hintView.setVisibility(View.GONE);
                ftpUrlText.setText("ftp://" + ftpService.getAddress());
                pathText.setText(ftpService.getRootPath());
                openButton.setText(R.string.turn_off);
            }
        } else {
            connectHintText.setVisibility(View.GONE);
            urlHintView.setVisibility(View.GONE);
            urlPane.setVisibility(View.GONE);
            pointGroup.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
            pathText.setText(ftpService.getRootPath());
            openButton.setText(R.string.turn_on);
        }

        // Wi-Fi status is refreshed at the end of every pass that has a bound service.
        updateWifiStatus();
    }

    @Override
    protected String getTitle2() {
        return getString(R.string.manage_pc);
    }

    private void updateWifiStatus() {
        boolean connected = NetworkUtils.isWifiConnected();
        wifiStatusView.setSelected(connected);
        // Clearing the name first keeps a stale SSID from staying visible after a disconnect or on
        // newer releases.
        wifiNameText.setText("");
        if (connected) {
            // From Android O on only a generic connected label is shown; older releases read the
            // SSID and show it after a leading space.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                wifiDescText.setText(R.string.wifi_connected);
            } else {
                wifiDescText.setText(R.string.wifi);
                String wifiSsid = WifiUtils.getWifiSsid();
                wifiNameText.setText(String.format(" %s", wifiSsid));
            }
        } else {
            wifiDescText.setText(R.string.wifi_disconnected);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_ftp;
    }

    private class FtpServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binders of any other type are ignored and the fragment stays unbound.
            if (service instanceof FtpBinder) {
                ftpService = ((FtpBinder) service).getService();
                refreshStatus();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            //状态可能出问题，需要再刷新下
            handler.postDelayed(() -> refreshFromLost(FtpFragment.this), 500L);
        }

        /**
         * Takes the fragment as an argument, so the delayed lambda names the refresh target
         * explicitly.
         */
        static private void refreshFromLost(FtpFragment fragment) {
            fragment.refreshStatus();
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            // Availability gets the same 500 ms delay as loss before refreshing.
            handler.postDelayed(() -> refreshFromAvailable(FtpFragment.this), 500L);
        }

        static private void refreshFromAvailable(FtpFragment fragment) {
            fragment.refreshStatus();
        }
    }

}
