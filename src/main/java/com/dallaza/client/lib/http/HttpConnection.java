/*
 * Wraps HttpURLConnection for two request flows that share the connection, stream, connected and
 * contentLength fields. download sends a plain GET, requires status 200 and reads the body
 * straight into a StreamRecord. The POST flow needs connect, then send, then receive: connect
 * prepares method and device headers after enabling any configured network features; send writes
 * the record as the body; receive waits for the response and reads it back, optionally through
 * ProgressInputStream. disconnect closes everything and resets the fields so the object can be
 * reused. An optional UpdateListener receives status messages throughout.
 */
package com.dallaza.client.lib.http;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.StreamRecord;
import com.dallaza.client.lib.util.UpdateListener;
import com.dallaza.client.uscellular.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * An HTTP connection.
 */
public class HttpConnection {

    private static final String tag = HttpConnection.class.getSimpleName();
    
    /**
     * Start any networking features that might be needed.
     */
    private static void startNetworkFeatures() {
        try {
            // Built once and kept statically, it maps the constant names used in the setting to
            // ConnectivityManager type values.
            if (featureTypes == null) {
                featureTypes = new Hashtable();
                featureTypes.put("TYPE_MOBILE", ConnectivityManager.TYPE_MOBILE);
                featureTypes.put("TYPE_MOBILE_DUN", ConnectivityManager.TYPE_MOBILE_DUN);
                featureTypes.put("TYPE_MOBILE_HIPRI", ConnectivityManager.TYPE_MOBILE_HIPRI);
                featureTypes.put("TYPE_MOBILE_MMS", ConnectivityManager.TYPE_MOBILE_MMS);
                featureTypes.put("TYPE_MOBILE_SUPL", ConnectivityManager.TYPE_MOBILE_SUPL);
                featureTypes.put("TYPE_WIFI", ConnectivityManager.TYPE_WIFI);
                featureTypes.put("TYPE_WIMAX", ConnectivityManager.TYPE_WIMAX);
            }
            String networkFeatures = DallaZaApplication.getStringSetting("networkFeatures");
            // The setting is a semicolon-separated list of "TYPE_NAME,feature" pairs, for example
            // "TYPE_WIFI,a;TYPE_MOBILE,b".
            if (networkFeatures != null && (networkFeatures = networkFeatures.trim()).length() > 0) {
                String[] fparams = networkFeatures.split(";");
                if (fparams != null) {
                    ConnectivityManager cm = (ConnectivityManager)DallaZaApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                    for (int i = 0, n = fparams.length; i < n; i++) {
                        String f = fparams[i];
                        Log.d(tag, "features= '" + f + "'");
                        String[] ps = f.split(",");
                        // Pairs without exactly two parts or with an unknown type name are
                        // skipped; the name must match exactly, since only the feature part is
                        // trimmed.
                        if (ps != null && ps.length == 2) {
                            Object oprop = featureTypes.get(ps[0]);
                            if (oprop != null) {
                                int prop = ((Integer)oprop).intValue();
                                String feature = ps[1];
                                if (feature != null && (feature = feature.trim()).length() > 0) {
                                    Log.d(tag, "startUsingNetworkFeature(" + prop + ", '" + feature + "')");
                                    int nret = cm.startUsingNetworkFeature(prop, feature);
                                    Log.d(tag, "ret= " + nret);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable thr) {
            // Failures are logged, never thrown, so connect goes on without the features.
            Log.e(tag, Log.getStackTraceString(thr));
        }
    }
    private static Hashtable featureTypes;
    
    /**
     * Getter for the content length value provided in the HTTP header.
     * @return the contentLength
     */
    public final long getContentLength() {
        // Set by receive; -1 when the server sent no length, and 0 before receive or after
        // disconnect.
        return contentLength;
    }
    private long contentLength;
    
    /**
     * HTTP connection method.
     */
    private HttpURLConnection connection;
    
    /**
     * Gets a header field by name.
     * @param name The header name.
     * @return The field value.
     */
    public final String getHeader(String name) {
        String value = null;
        if (connection != null && name != null) {
            try {
                Map fields = connection.getHeaderFields();
                // Looks up the lower-cased name and returns only the first value; any lookup
                // failure yields null.
                Object o = fields.get(name.toLowerCase());
                if (o != null) {
                    List headers = (List)o;
                    value = (String)headers.get(0);
                }
            } catch (Throwable thr) {
                // ignore
            }
        }
        
        return value;
    }
    
    /**
     * Output stream.
     */
    private OutputStream output;
    
    /**
     * Input stream.
     */
    private InputStream input;
    
    /**
     * connected flag
     */
    public boolean connected;
    
    /**
     * Local representation of the URL.
     */
    private String url;
    
    /**
     * Ctor - initialize the URL.
     * @param url The URL string.
     */
    public HttpConnection(String url) {
        this.url = url;
    }
    
    /**
     * Downloads the entire stream of data into the stream record.
     * @param target The stream record to fill.
     * @param progress Progress entity.
     * @throws IOException 
     */
    public final void download(StreamRecord target, UpdateListener progress) throws IOException {
        DallaZaApplication app = DallaZaApplication.getInstance();
        Resources resources = app.getResources();
        
        // A previous connection is closed first so its streams are never mixed with the new
        // request.
        if (connected) {
            disconnect(progress);
        }
        
        try {
            if (progress != null) {
                progress.onMessage(resources.getString(R.string.connecting));
            }

            connection = (HttpURLConnection)(new URL(url)).openConnection();
            // Unlike connect, this GET path sets no custom headers and enables no network
            // features.
            connection.setRequestMethod("GET");

            if (progress != null) {
                progress.onMessage(resources.getString(R.string.connected));
            }

            // Sends the request and blocks; any status but 200, such as 404, becomes an
            // IOException.
            int respCode = connection.getResponseCode();

            if (respCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + respCode);
            }
            // receive checks connected, so it must be set first; this also keeps the finally block
            // from closing the connection, so the caller disconnects after download returns.
            connected = true;
            receive(target, progress);
        } catch (IOException ex) {
            if (progress != null) {
                progress.onMessage(resources.getString(R.string.network_error));
            }
            throw ex;
        } finally {
            // Only failures before the status check reach this with connected still false.
            if (!connected) {
                disconnect(progress);
            }
        }
    }

    /**
     * Establishes a connection to the host, and prepares the streamRecord record and HTTP.
     * @param progress Progress entity.
     * @throws IOException 
     */
    public final void connect(UpdateListener progress) throws IOException {
        DallaZaApplication app = DallaZaApplication.getInstance();
        Resources resources = app.getResources();
        
        if (connected) {
            disconnect(progress);
        }

        String url = this.url;
        try {
            if (progress != null) {
                progress.onMessage(resources.getString(R.string.connecting));
            }

            // A malformed URL throws here and goes through the failure path below.
            URL location = new URL(url);
            //
            // enable any required networking features
            //
            startNetworkFeatures();
            // Opening only creates the connection object; nothing is sent until send asks for the
            // output stream, so the method and headers set below take effect.
            connection = (HttpURLConnection)location.openConnection();

            // set any 'special' HTTP headers
            HttpURLConnection httpCon = HttpConnection.this.connection;
            
            DallaZaApplication instance = DallaZaApplication.getInstance();
            DisplayMetrics metrics = new DisplayMetrics();
                  WindowManager mgr = (WindowManager)instance.getSystemService(Context.WINDOW_SERVICE);
                  Display display = mgr.getDefaultDisplay();
            display.getMetrics(metrics);

            // set required HTTP headers
            httpCon.setRequestProperty("MP-UA", URLEncoder.encode(Build.MODEL));
            // Together with MP-UA, the URL-encoded device model, this reports the default display
            // as width x height in pixels, for example "480x800".
            httpCon.setRequestProperty("MP-RES", new StringBuilder().append(metrics.widthPixels).
                 append("x").append(metrics.heightPixels).toString());
    
            // set method to be post and binary data
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Content-Type", "binary/data");
            // Output must be enabled before send calls getOutputStream.
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);
 
            if (progress != null) {
                progress.onMessage(resources.getString(R.string.connected));
            }
            connected = true;
        } catch (Throwable thr) {
            // Clearing connected makes the finally block disconnect; the message is the network
            // error text followed by the exception message and a closing quote, and the exception
            // is rethrown.
            connected = false;
            if (progress != null) {
                progress.onMessage(resources.getString(R.string.network_error) + thr.getMessage() + "'");
            }
            throw thr;
        } finally {
            if (!connected) {
                disconnect(progress);
            }
        }
   }

    /**
     * Requires a prior connect; writes the record as the request body and flushes it. The stream
     * is kept in output so that disconnect closes it, not this method.
     */
    public final void send(StreamRecord streamRecord, UpdateListener progress) throws IOException {
        DallaZaApplication app = DallaZaApplication.getInstance();
        Resources resources = app.getResources();
        
        if (!connected) {
            // IllegalStateException is unchecked, so callers not expecting it see it propagate.
            throw new IllegalStateException(resources.getString(R.string.not_connected));
        }

        if (progress != null) {
            progress.onMessage(resources.getString(R.string.sending));
        }
        // open output stream for sending data
        output = connection.getOutputStream();

        // wrap output stream for writing
        DataOutputStream dataOutput = new DataOutputStream(output);
        
        // write data and flush
        streamRecord.write(dataOutput);
        
        // for post method flush output
        dataOutput.flush();
    }

    /**
     * Get the input stream and read the data.  Set the record contents.
     * @param streamRecord Stream record intance.
     * @param progress Progress entity.
     * @throws IOException 
     */
    public final void receive(StreamRecord streamRecord, UpdateListener progress) throws IOException {
        // Usable after connect and send, or from download; it only reads and never closes the
        // streams.
        DallaZaApplication app = DallaZaApplication.getInstance();
        Resources resources = app.getResources();
        
        if (progress != null) {
            progress.onMessage(resources.getString(R.string.waiting));
        }

        if (!connected) {
            throw new IllegalStateException(resources.getString(R.string.not_connected));
        }

        // following code blocks, so client blocks until data
        // returned, or an exception
        connection.getResponseCode();

        input = connection.getInputStream();
        // Kept for callers, for example to turn the ProgressInputStream byte counts into a
        // fraction.
        contentLength = connection.getContentLength();

        // get input stream and read data
        InputStream tmp;
        
        if (progress != null) {
            // Progress wrapping happens only when a listener exists; onProgress(0) reports the
            // start before any bytes arrive.
            tmp = new ProgressInputStream(this, input, progress);
            tmp.available();
            progress.onProgress(0);
        } else {
            tmp = input;
        }
        
        // wrap input stream
        
        DataInputStream dataInput = new DataInputStream(tmp);

        if (progress != null) {
            progress.onMessage(resources.getString(R.string.receiving));
        }

        // read in stream record data
        streamRecord.read(dataInput, progress);
    }

    /**
     * Disconnect needed resources.
     */
    public final void disconnect(UpdateListener progress) {
        if (progress != null) {
            progress.onMessage(DallaZaApplication.getInstance().getResources().getString(R.string.disconnecting));
        }

        // Each close sits in its own try so one failure does not stop the others.
        try {
            if (input != null) {
                input.close();
            }
        } catch (Throwable thr) { /* ignore */ }
        
        try {
            if (output != null) {
                output.close();
            }
        } catch (Throwable thr) { /* ignore */ }
        
        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Throwable thr) { /* ignore */ }
        finally {
            // Reset in finally so the object is always left reusable; repeated calls are harmless
            // because every resource is null-checked.
            input = null;
            output = null;
            connection = null;
            connected = false;
            contentLength = 0;
        }
    }
}
