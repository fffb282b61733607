/*
 * Base class for the client's connection to the live server. It lazily builds one TransportClient,
 * logs users on and off through it and runs a periodic keep-alive ping. accessTransport creates or
 * reconnects the shared transport under the object's lock, and logon, disconnect and every ping go
 * through it. Keep-alive uses an IDLE/BUSY/QUEUED state and a generation counter, both guarded by
 * keepAliveLock, so at most one ping loop runs at a time and disconnect can stop it. Subclasses
 * supply the connection listener, and gold-purchase updates are passed to every registered
 * listener.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.d20server.BasicAppDefinitions;
import com.calsatro.d20server.client.ServerLocatorImpl;
import com.calsatro.d20server.client.transport.ServerStub;
import com.calsatro.d20server.communications.interfaces.UpdateHandler;
import com.calsatro.d20server.communications.messages.GoldPurchaseUpdate;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.transport2.client.ClientConfig;
import com.calsatro.transport2.client.ConnectionListener;
import com.calsatro.transport2.client.TransportClient;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.interfaces.anon.LogonServices;
import com.calsatro.userdb.communications.transport.AnonymousTransport;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;

import java.security.PublicKey;
import java.util.ArrayList;

public abstract class LiveConnectionProvider implements LiveConnectionServices {
    /**
     * Incremented by each new keep-alive loop and by disconnect, and read and written only under
     * keepAliveLock; a running loop whose id no longer matches stops at its next check.
     */
    private int keepAliveGeneration = 0;
    /**
     * 5 × 60 × 1000 = 300000 ms, so pings within one loop are at least five minutes apart.
     */
    private static final int KEEP_ALIVE_INTERVAL_MILLIS = 5 * 60 * 1000;

    /**
     * IDLE means no loop is running, BUSY means a loop is running with nothing pending, and QUEUED
     * means another keepAlive call arrived while busy and earns one more ping after the current
     * sleep.
     */
    private KeepAliveStates keepAliveState = KeepAliveStates.IDLE;

    private final Object keepAliveLock = new Object();
    private enum KeepAliveStates { IDLE, BUSY, QUEUED }

    private TransportClient transport = null;

    private ConnectionListener connectionListener = null;

    /**
     * Volatile because assignUser and accessUser take no shared lock and may run on different
     * threads.
     */
    private volatile String user = null;

    /**
     * Guarded by its own monitor, not by the object's lock.
     */
    private final ArrayList<GoldPurchasedListener> goldPurchaseListeners = new ArrayList<>();

    public final void logon(String userID, String password, ProgressListener listener) throws UserVisibleException, LiveConnectionException {
        listener.updateMessage("Connecting...");
        LogonServices logon = (LogonServices) accessTransport().accessServerStub();

        listener.updateMessage("Logging on...");
        final Credentials credentials = Credentials.createCredentials(userID, password);

        try {
            logon.logon(credentials, false);
        } catch (AuthenticationException e) {
            // The transport exists here because accessTransport returned it; only
            // AuthenticationException triggers a disconnect, and other failures from logon
            // propagate with the connection left open.
            disconnect();

            LoggingManager.info(LiveConnectionProvider.class, "Failed to logon:" + e.getMessage());

            throw new UserVisibleException("Unable to log on to d20Pro Live.", e);
        }
    }

    /**
     * Reports only that a transport object exists, not that it is connected; a failed first
     * connection attempt still leaves this true.
     */
    public final boolean isTransportValid() {
        return null != this.transport;
    }

    /**
     * Synchronized so that concurrent callers share one transport. The field is assigned before
     * initiateServerConnection, so if the first attempt throws, the next call takes the reconnect
     * branch instead of building a new transport. Every exception, including one from
     * createTransport, is wrapped in LiveConnectionException.
     */
    public final synchronized TransportClient accessTransport() throws LiveConnectionException {
        try {
            if (null == this.transport) {
                ServerLocatorImpl locator = new ServerLocatorImpl();
                this.transport = createTransport(locator);
                this.connectionListener = buildConnectionListener();
                this.transport.addConnectionListener(this.connectionListener);

                this.transport.initiateServerConnection();
            } else if (!this.transport.isConnected()) {
                this.transport.initiateServerConnection();
            }
        } catch (Exception e) {
            String msg = "Unable to connect.";
            LoggingManager.warn(LiveConnectionProvider.class, msg, e);
            throw new LiveConnectionException(msg, e);
        }
        return this.transport;
    }

    public final synchronized void disconnect() {
        // A second call in a row throws, because the first call sets the field to null.
        if (null == this.transport)
            throw new UnsupportedOperationException("can't disconnect if no transport");

        // The bump makes a loop that comes back from a queued sleep stop without pinging;
        // pingServer goes through accessTransport, which would otherwise build a fresh transport.
        synchronized (keepAliveLock) {
            this.keepAliveGeneration++;
        }
        // The listener is detached before logoff and shutdown, and a later accessTransport builds
        // a fresh listener for the new transport.
        this.transport.removeConnectionListener(this.connectionListener);
        this.connectionListener = null;
        ((LogonServices) transport.accessServerStub()).logoff();
        this.transport.loggoffAndShutdown();
        this.transport = null;
        LoggingManager.debug(LiveConnectionProvider.class, "Disconnected.");
    }

    private TransportClient createTransport(ServerLocatorImpl locator) throws Exception {
        PublicKey publicKey = BasicAppDefinitions.buildServerPublicKey();
        ClientConfig config = new ClientConfig("1.0.0");
        config.setServerCallbackInterface(UpdateHandler.class);
        config.setServerStub(new ServerStub());
        // Registers this provider as the bridge for UpdateHandler callbacks from the server.
        config.setServerCallbackBridge(this);
        config.setServerPublicKey(publicKey);
        config.setServerLocator(locator);
        config.setDefaultMethodSecurity(true);

        return new TransportClient(config);
    }

    /**
     * Never waits for a ping; it only starts a thread or records a pending request. Example: a
     * call at 0 min starts a loop, which pings; a call at 2 min marks QUEUED, and further calls
     * change nothing. At 5 min the loop wakes, goes back to BUSY and pings again; if no call comes
     * before 10 min, it goes IDLE and exits.
     */
    public final void keepAlive() {
        synchronized (keepAliveLock) {
            if (keepAliveState == KeepAliveStates.IDLE) {
                final int logicID = ++keepAliveGeneration;
                keepAliveState = KeepAliveStates.BUSY;

                class KeepAliveThread extends SafeThread {
                    KeepAliveThread() {
                        // The thread name carries the generation id.
                        super(KeepAliveThread.class.getName() + logicID, new KeepAliveLogic(logicID));
                    }
                }
                new KeepAliveThread().start();
            } else if (keepAliveState == KeepAliveStates.BUSY) {
                LoggingManager.debug(LiveFrameWRP.class, "Going from busy to queued");
                keepAliveState = KeepAliveStates.QUEUED;
            } else {
                LoggingManager.debug(LiveFrameWRP.class, "Already queued");
            }
        }
    }

    private class KeepAliveLogic extends SafeRunnable {
        private final int logicId;

        private KeepAliveLogic(int logicId) {
            super(KeepAliveLogic.class.getName() + logicId);
            this.logicId = logicId;
        }

        @Override
        protected void safeRun() {
            while (true) {
                synchronized (keepAliveLock) {
                    // A disconnect or a newer generation makes the ids differ, and setting IDLE
                    // lets the next keepAlive start a fresh loop.
                    if (logicId != keepAliveGeneration) {
                        LoggingManager.debug(KeepAliveLogic.class, "Aborting keep alive");
                        keepAliveState = KeepAliveStates.IDLE;
                        return;
                    }
                }

                pingServer();

                try {
                    Thread.sleep(KEEP_ALIVE_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    LoggingManager.warn(KeepAliveLogic.class, "Interrupted", e);
                }

                synchronized (keepAliveLock) {
                    if (keepAliveState == KeepAliveStates.QUEUED) {
                        LoggingManager.debug(KeepAliveLogic.class, "Ping was queued, going to busy and reping");
                        keepAliveState = KeepAliveStates.BUSY;
                    } else {
                        LoggingManager.debug(KeepAliveLogic.class, "Going back to idle");
                        keepAliveState = KeepAliveStates.IDLE;
                        break;
                    }
                }
            }
        }

        /**
         * Goes through accessTransport, so a ping reconnects a dropped transport or builds one if
         * none exists; every failure is logged and swallowed, so the loop keeps its schedule.
         */
        private void pingServer() {
            LoggingManager.debug(KeepAliveLogic.class, "Pinging server to keep alive");

            try {
                AnonymousTransport anonSvc = (AnonymousTransport) accessTransport().accessServerStub();
                anonSvc.ping();
            } catch (Exception e) {
                LoggingManager.severe(KeepAliveLogic.class, "Unexpected exception in keepAlive", e);
            }
        }
    }

    @SuppressWarnings({"WeakerAccess"})
    protected abstract ConnectionListener buildConnectionListener();

    /**
     * Empty hook that subclasses may override.
     */
    public void postInit() {
    }

    public final void assignUser(String user) {
        this.user = user;
    }

    public final String accessUser() {
        return this.user;
    }

    public final void addGoldPurchaseListener(GoldPurchasedListener goldPurchasedListener) {
        synchronized (this.goldPurchaseListeners) {
            this.goldPurchaseListeners.add(goldPurchasedListener);
        }
    }

    public final void removeGoldPurchaseListener(GoldPurchasedListener goldPurchasedListener) {
        synchronized (this.goldPurchaseListeners) {
            this.goldPurchaseListeners.remove(goldPurchasedListener);
        }
    }

    /**
     * Holds the list lock for the whole dispatch, so add and remove calls from other threads wait
     * until every listener has run. A listener must not add or remove listeners from inside its
     * callback, because the list is iterated directly. One listener's exception is logged and the
     * remaining listeners still run.
     */
    public final void handleNewGoldPurchased(GoldPurchaseUpdate newPurchase) {
        synchronized (this.goldPurchaseListeners) {
            for (GoldPurchasedListener listener : this.goldPurchaseListeners) {
                try {
                    listener.handleNewGoldPurchased(newPurchase);
                } catch (Exception e) {
                    LoggingManager.severe(LiveConnectionProvider.class, "Listener bombed: " + listener, e);
                }
            }
        }
    }

    /**
     * Does nothing by default, and subclasses override it to react.
     */
    public void recognizeProductDownloaded(ProductMetaData productDownloaded) {

    }
}
