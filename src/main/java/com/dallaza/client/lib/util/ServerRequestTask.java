/*
 * Runs one download from a server on the calling thread and applies the result to application
 * state. run opens an HttpConnection to the server set by setServer, or to the configured update
 * URL. It hands itself to download, and read turns the body into text for
 * ResourceConfig.loadFromXml, setting responseReceived. The finally block always notifies the
 * listener, disconnects and then uses responseReceived to choose the next step. cancel and the
 * finally block both lock on this before touching the connection.
 */
package com.dallaza.client.lib.util;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.StreamRecord;
import com.dallaza.client.lib.http.HttpConnection;
import com.dallaza.client.lib.view.screens.SplashScreen;
import com.dallaza.client.uscellular.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ServerRequestTask extends StreamRecord implements ActionCallback, Runnable {

    private static final String TAG = ServerRequestTask.class.getSimpleName();

    private HttpConnection connection;

    private UpdateListener listener;

    private boolean responseReceived = false;

    /**
     * Server to contact; when null the configured update URL is used
     */
    private String server = null;

    private boolean cancelled = false;
    private boolean reportFailure = true;
        

    public ServerRequestTask() {
          
    }

    @Override
    public final DataInputStream read(DataInputStream cin, UpdateListener updateListener)
            throws IOException {
        if (!cancelled) {

            // A length of zero or less means unknown. The stream is then drained in 50 KB chunks
            // until read returns 0 or -1.
            final int contentLen = (int) this.connection.getContentLength();
            String response;
            int total = 0;
            if (contentLen <= 0) {
                // length unknown: read until the stream ends
                int len = 0;
                byte[] data = new byte[50 * 1024];
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                do {
                    len = cin.read(data);
                    if (len > 0) {
                        buffer.write(data, 0, len);
                    }
                } while (len > 0);
                response = buffer.toString();
            } else {
                // With a known length the body fills an exact-size buffer, and total moves forward
                // by each read. For example, with contentLen 1000 and reads of 600 then 400, total
                // reaches 1000 and the loop stops.
                int len = 0;
                final byte[] message = new byte[contentLen];
                do {
                    len = cin.read(message, total, contentLen - total);
                    total += len;
                } while (total != contentLen && len != -1);
                response = new String(message);

            }
            // Only a non-empty body is loaded and counts as a response. An empty body leaves
            // responseReceived false, so run treats it as a failure.
            if ((response != null) && (response.length() > 0)) {
                ResourceConfig.getInstance().loadFromXml(response);
                this.responseReceived = true;
            }
        }
        return cin;
    }

    @Override
    public final DataOutputStream write(DataOutputStream cout)
            {
        // No request body is written; the stream is handed back unchanged.
        return cout;
    }

    @Override
    public final void cancel() {
        synchronized (this) {
            this.cancelled = true;
            // The connection is disconnected only while it reports connected, and the lock keeps
            // this from overlapping the disconnect in run's finally block.
            if (this.connection != null && this.connection.connected) {
                this.connection.disconnect(listener);
            }
        }
    }

    public final void setListener(UpdateListener listener) {
        this.listener = listener;
    }
    
    public final void setServer(String server) {
        this.server = server;
    }

    @Override
    public void run() {
        final DallaZaApplication dallaZa = DallaZaApplication
                .getInstance();
        final AppSettings preferences = dallaZa.getPreferences();
        final ResourceConfig resConfig = ResourceConfig.getInstance();
        if (listener != null) {
            listener.onMessage(dallaZa.getResources().getString(
                    R.string.processing));
        }
        
        // A server given to setServer takes priority. Otherwise the update URL is stored in the
        // field, so later calls to run reuse it.
        if (server == null) {
            server = ResourceConfig.getUpdateUrl();
        }
        this.connection = new HttpConnection(server);

        try {
            // This flag is reset before each download so that an earlier success is not counted
            // for this attempt.
            this.responseReceived = false;

            this.connection.download(this, this.listener);
        } catch (Throwable e) {            
            // On any failure the error text goes to the listener and a toast, then the thread
            // pauses three seconds so it can be read. With no listener the failure shows nothing.
            final String errMsg = dallaZa.getResources().getString(
                    R.string.error) + " : " + e.getMessage();
            if (this.listener != null) {
                this.listener.onMessage(errMsg);
                DallaZaApplication.getInstance().showToast(errMsg);

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                }
            }
        } finally {
        	
            // onCancel is called here and again at the end of this block, so the listener must
            // tolerate repeated calls.
            if (listener != null) {
                listener.onCancel();
            }

            synchronized (this) {
                if (this.connection != null) {
                    this.connection.disconnect(listener);
                }
            }

            // leave the status visible for a moment when no response arrived
            if (!this.cancelled && !this.responseReceived && this.listener != null) {
                try {
                    int delay = 3000;
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                }
            }

            long flags = dallaZa.getStateFlags();
            
                // first-run state flag
                if ((flags & 8L) != 0) {
                	final int onBoardingState = dallaZa.getOnboardingState();
                    if (this.responseReceived) {
                    	dallaZa.setStateFlags(flags & (~8L));
                        resConfig.loadStoredSettings();
                        preferences.reportAttempts = 0;
                        dallaZa.savePreferences();
                        if (onBoardingState == 1) {
                            dallaZa.recordAppOpen(false);
                        } else {
                        	SplashScreen.routeToNextScreen();
                        }
                    } else {
                        // If no response arrived, onboarding state 1 sends message 4 to the
                        // application, and any other state shows the offer or register screen.
                        final boolean forceLaunch = onBoardingState == 1 ? false : true;
                        if (forceLaunch) {
                            dallaZa.showRecentOffers(0, 0);
                        } else {
                            dallaZa.sendEmptyMessage(4);
                        }
                    }
                } else {
                    // Outside first run, the stored settings are loaded again when reportFailure is
                    // set, whether or not a response arrived.
                    if (this.reportFailure) {
                    	resConfig.loadStoredSettings();
                    }
                }
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

}
