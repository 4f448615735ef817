/*
 * FtpFragment binds through FtpBinder and drives the server with startServer, stopServer and
 * setRootPath. startServer builds one listener on the Wi-Fi address and port 2121, enables
 * anonymous login, saves an anonymous user whose home is the root path, and starts the server. The
 * server field is set only after a successful start, so isRunning stays false when starting fails.
 * Every start attempt and every real stop sends the state broadcast, and onDestroy stops the
 * server so it does not outlive the service.
 */
package filemanger.manager.iostudio.manager.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.NetworkUtils;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.utils.DiskUtils;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the "manage from PC" FTP server (Apache FtpServer) on this device's Wi-Fi address, with
 * anonymous read/write access below the root folder. State changes are told to the screen by the
 * local broadcast ACTION_STATE_CHANGED; while the server runs the service is in the foreground.
 */
public class FtpService extends Service {

    /**
     * The broadcast carries no extras, so receivers must read the state back from the service.
     */
    public static final String ACTION_STATE_CHANGED = "FJOWJFOE";
    /**
     * Above 1023, so binding this port needs no root privileges.
     */
    public static final int PORT = 2121;
    /**
     * Id of the foreground notification; stopForeground(true) removes it.
     */
    private static final int NOTIFICATION_ID = 112;

    private final FtpBinder binder = new FtpBinder(this);
    /**
     * Null while stopped and after a failed start.
     */
    private FtpServer server;
    private UserManager userManager;
    private String rootPath;
    /**
     * Set only after a successful start and not cleared on stop, so it keeps the last address;
     * null before the first successful start.
     */
    private String address;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: the system does not recreate a killed service; the server is started through
        // the bound interface.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    public boolean isRunning() {
        return server != null && !server.isStopped();
    }

    public void startServer() {
        if (isRunning()) {
            return;
        }
        String ip = NetworkUtils.getIpAddressByWifi();
        // No Wi-Fi address known: serve this device only.
        if (TextUtils.isEmpty(ip) || "0.0.0.0".equals(ip)) {
            ip = "127.0.0.1";
        }
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(ip);
        listenerFactory.setPort(PORT);
        serverFactory.addListener("default", listenerFactory.createListener());
        ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
        connectionConfig.setAnonymousLoginEnabled(true);
        serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());
        // A new user manager is created on each start; setRootPath saves into it, which is why it
        // only does so while the server runs.
        userManager = new PropertiesUserManagerFactory().createUserManager();
        serverFactory.setUserManager(userManager);
        try {
            // The user is saved before the server starts, so the first anonymous login finds it.
            saveAnonymousUser();
            FtpServer ftpServer = serverFactory.createServer();
            ftpServer.start();
            // Assigned only after start returns, so a throwing start leaves isRunning false.
            server = ftpServer;
            address = ip + ":" + PORT;
            // address is set first because the notification text shows it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
            server = null;
        }
        // Sent on success and on failure alike.
        sendStateChanged();
    }

    /**
     * Does nothing and sends no broadcast when no server exists.
     */
    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
            stopForeground(true);
            sendStateChanged();
        }
    }

    /** "ip:port" of the running server. */
    public String getAddress() {
        return address;
    }

    /**
     * Resolved once and cached: the internal storage path, or else the external storage directory.
     */
    public String getRootPath() {
        if (rootPath == null) {
            rootPath = DiskUtils.getInternalStoragePath();
            if (rootPath == null) {
                rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        return rootPath;
    }

    /** New sessions of a running server see the new root. */
    public void setRootPath(String path) {
        // When the server is stopped, the path is only stored and takes effect at the next start.
        rootPath = path;
        if (isRunning()) {
            try {
                saveAnonymousUser();
            } catch (FtpException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saving under the same name replaces the earlier anonymous user, which is how setRootPath
     * changes the home folder. WritePermission is the only authority granted.
     */
    private void saveAnonymousUser() throws FtpException {
        BaseUser user = new BaseUser();
        user.setName("anonymous");
        user.setHomeDirectory(getRootPath());
        List<Authority> authorities = new ArrayList<>();
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);
        userManager.save(user);
    }

    private Notification buildNotification() {
        // The channel is created before the notification is built, because on Android 8 and later
        // a notification on a missing channel is not shown.
        MyApplication.createNotificationChannels(this);
        return new NotificationCompat.Builder(this, "Ftp")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.manage_pc))
                .setContentText("ftp://" + address)
                .setOngoing(true)
                .build();
    }

    private void sendStateChanged() {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent(ACTION_STATE_CHANGED));
    }
}
