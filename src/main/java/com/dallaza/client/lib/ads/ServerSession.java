/*
 * Runs one exchange with the ad server and serializes both sides of it. run() builds the request
 * URL from the stored server address, optional registration fields and the carrier id, then opens
 * an HttpConnection and passes this session to send and receive. write() emits the client state,
 * schedule entries and stored stat events, and read() parses the returned plan and its ads into
 * the data manager. read() sets success, which run() uses to either count a failure or reset the
 * preference counters, and cancel() shares this object's lock with the connection assignment.
 */
package com.dallaza.client.lib.ads;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.content.ScheduledEvent;
import com.dallaza.client.lib.http.HttpConnection;
import com.dallaza.client.lib.util.ActionCallback;
import com.dallaza.client.lib.util.ResourceConfig;
import com.dallaza.client.lib.util.UpdateListener;
import com.dallaza.client.uscellular.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class ServerSession extends StreamRecord implements ActionCallback, Runnable {
    private static final String logTag = ServerSession.class.getSimpleName();

    private HttpConnection connection;

    private int accountId;
    private int carrierCode;
    private short carrierSubcode;
    private String deviceName;
    private int flags;
    private UpdateListener listener;
    private boolean success;
    private short version;

    public ServerSession() {
        success = false;
    }

    private void reportStatus(String message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
    public final DataInputStream read(DataInputStream dataInputStream, UpdateListener updateListener) throws IOException {
        DallaZaApplication instance = DallaZaApplication.getInstance();
        AppSettings preferences = instance.getPreferences();
        Scheduler adSession = instance.getAdSession();
        Scheduler plan = new Scheduler();
        // The plan header is read first, and the stream it returns is the one the ad records and
        // the trailing int are read from.
        DataInputStream planStream = plan.read(dataInputStream, updateListener);
        byte[] clientIdBytes = preferences.getClientIdBytes();
        byte[] ticketId = preferences.getTicketId();
        // The server's client id is adopted when it differs from the stored one, except that an
        // all-zero reply leaves the stored id unchanged.
        if (!Arrays.equals(clientIdBytes, plan.clientId)) {
            byte[] emptyClientId = new byte[16];
            Arrays.fill(emptyClientId, (byte) 0);
            if (!Arrays.equals(emptyClientId, plan.clientId)) {
                preferences.setClientIdBytes(plan.clientId);
            }
        }
        // The ticket id follows the same rule, except that a reply of ten space characters is the
        // one that is ignored.
        if (!Arrays.equals(ticketId, plan.ticketId)) {
            byte[] blankTicketId = new byte[10];
            Arrays.fill(blankTicketId, (byte) 32);
            if (!Arrays.equals(blankTicketId, plan.ticketId)) {
                preferences.setTicketId(plan.ticketId);
            }
        }
        // The new plan takes the current session's entries vector by reference, so both refer to
        // one list.
        plan.entries = adSession.entries;
        // adCount first gives the number of ad records that follow; it is overwritten with the
        // entries count before the plan is saved.
        int adCount = plan.adCount;
        WidgetRotation recentOffers = ResourceConfig.getInstance().getRecentOffers();
        boolean deleteBogusAds = DallaZaApplication.getBooleanSetting("deleteBogusCategoryAds");
        try {
            for (int i = 0; i < adCount; i++) {
                AdSequence ad = new AdSequence();
                ad.read(planStream, updateListener);
                int category = ad.getCategory();
                boolean known = true;
                // an ad whose category matches none of the known offers is dropped
                if (category != 0 && deleteBogusAds) {
                    known = false;
                    for (int j = 0; j < recentOffers.size(); j++) {
                        if (((AdItem) recentOffers.get(j)).getType() == category) {
                            known = true;
                            break;
                        }
                    }
                }
                if (known) {
                    // Pending ads are queued unless user mode is 1 or 2, and server onboarding in
                    // state 10 forces queueing regardless of mode.
                    boolean queuePending = instance.getUserMode() != 1 && instance.getUserMode() != 2;
                    if (DallaZaApplication.getBooleanSetting("doServerOnboarding") && instance.getOnboardingState() == 10) {
                        queuePending = true;
                    }
                    if (queuePending) {
                        ad.queuePendingAds();
                    }
                    // A failure while scheduling ends the loop but not the read: the trailing int
                    // is still read and the plan is still saved.
                    synchronized (instance) {
                        try {
                            instance.getDataManager().scheduleAd(ad);
                        } catch (Throwable t) {
                            break;
                        }
                    }
                } else {
                    // An ad that fails the category check is also removed from the data manager by
                    // its id, not just skipped.
                    instance.getDataManager().removeAd(ad.adId);
                }
            }
            // Reads the int after the ad records; an exception here or in the loop does not stop
            // the plan from being saved below.
            planStream.readInt();
        } catch (Throwable t) {
            // a broken ad list keeps the ads read so far
        }
        synchronized (instance) {
            plan.adCount = plan.entries.size();
            instance.setScheduler(plan);
            instance.getDataManager().savePlan(plan);
            preferences.reportAttempts = 0;
            preferences.lastSuccessfulReportTime = DallaZaApplication.currentTimeSeconds();
            plan.resetSchedule();
            // The running session's schedule is also reset only when the new plan's total and
            // counter both equal the session's.
            if (plan.getTotal() == adSession.getTotal() && plan.getCounter() == adSession.getCounter()) {
                adSession.resetSchedule();
            }
            instance.savePreferences();
        }
        // success becomes true only after the whole reply has been processed.
        success = true;
        return planStream;
    }

    @Override
    public final DataOutputStream write(DataOutputStream dataOutputStream) throws IOException {
        DallaZaApplication instance = DallaZaApplication.getInstance();
        AppSettings preferences = instance.getPreferences();
        Scheduler adSession = instance.getAdSession();
        // The request header holds version 20, zero flags, the phone number with a one-byte length
        // prefix, the phoneModel preference as accountId, and the server time truncated to an int
        // of seconds.
        version = 20;
        flags = 0;
        deviceName = instance.getPhoneNumber();
        accountId = preferences.phoneModel;
        int serverTimeSeconds = (int) DallaZaApplication.getServerTimeSeconds();
        dataOutputStream.writeShort(version);
        dataOutputStream.writeInt(flags);
        byte[] bytes = deviceName.getBytes();
        dataOutputStream.writeByte(bytes.length);
        dataOutputStream.write(bytes);
        dataOutputStream.writeInt(accountId);
        dataOutputStream.writeInt(serverTimeSeconds);
        // The session's total and counter go out here; read() later compares the same pair against
        // the new plan.
        carrierCode = adSession.getTotal();
        carrierSubcode = adSession.getCounter();
        dataOutputStream.writeInt(carrierCode);
        dataOutputStream.writeShort(carrierSubcode);
        // Capability bits start at 454. Carrier messages add 8, preload selects 1024 and otherwise
        // 512, and 2048 is always added, so carrier messages on with preload off gives
        // 454|8|512|2048 = 3022.
        long capabilities = 454;
        if (DallaZaApplication.getBooleanSetting("enableCarrierMessages")) {
            capabilities |= 8;
        }
        if (DallaZaApplication.getBooleanSetting("isPreLoad")) {
            capabilities |= 1024;
        } else {
            capabilities |= 512;
        }
        dataOutputStream.writeLong(capabilities | 2048);
        byte[] clientIdBytes = preferences.getClientIdBytes();
        byte[] ticketId = preferences.getTicketId();
        // The client id and ticket id are written raw with no length prefix, so the stored array
        // sizes decide how many bytes are sent.
        dataOutputStream.write(clientIdBytes, 0, clientIdBytes.length);
        dataOutputStream.write(ticketId, 0, ticketId.length);
        Vector entries = adSession.entries;
        int size = entries.size();
        dataOutputStream.writeShort(size);
        for (int i = 0; i < size; i++) {
            ScheduledEvent scheduledEvent = (ScheduledEvent) entries.elementAt(i);
            dataOutputStream.writeInt(scheduledEvent.adId);
            dataOutputStream.writeShort(scheduledEvent.slot);
        }
        Vector allEvents = instance.getDataManager().loadEvents();
        // A freshly built device info event goes first, ahead of the stored events, and the count
        // includes it.
        allEvents.insertElementAt(StatEvent.createDeviceInfoEvent(), 0);
        int eventCount = allEvents.size();
        dataOutputStream.writeShort(eventCount);
        for (int i = 0; i < eventCount; i++) {
            ((StatEvent) allEvents.elementAt(i)).write(dataOutputStream);
        }
        // Stored events are cleared as soon as they are serialized, before any reply is seen.
        instance.getDataManager().clearEvents();
        return dataOutputStream;
    }

    @Override
    public final void cancel() {
        // The lock keeps this in step with the connection assignment in run(); locks are released
        // even when no connection is open.
        synchronized (this) {
            DallaZaApplication.getInstance().releaseLocks();
            if (connection != null && connection.connected) {
                connection.disconnect(listener);
            }
        }
    }

    public final void setListener(UpdateListener updateListener) {
        listener = updateListener;
    }

    @Override
    public void run() {
        String header = null;
        DallaZaApplication instance = DallaZaApplication.getInstance();
        try {
            // Any earlier connection is dropped and locks are released before a new exchange
            // begins.
            cancel();
            // With a listener set, onComplete is called up front; without one, run calls
            // reconnectWifi and sleeps 10000 ms first.
            if (listener != null) {
                listener.onComplete();
            } else {
                instance.reconnectWifi();
                Thread.sleep(10000);
            }

            Scheduler adSession = instance.getAdSession();
            AppSettings preferences = instance.getPreferences();
            // A null or empty stored address falls back to the default server address, which is
            // also written into the session label.
            if (adSession.label == null || adSession.label.length() == 0) {
                adSession.label = DallaZaApplication.getServerAddress();
            }
            String url = adSession.label;
            String carrierId = DallaZaApplication.getStringSetting("carrierID");
            // Registration fields are appended only while flag bit 8 is clear, and bit 32 selects
            // cmd=regup over cmd=reg.
            if ((preferences.flags & 8) == 0) {
                String zip = "";
                // zip ends up as the trimmed code, or empty when the code is null or only
                // whitespace.
                if (!(preferences.zipCode == null || (zip = preferences.zipCode.trim()).length() != 0)) {
                    zip = "";
                }
                long birthDate = preferences.birthDate;
                // birthDate is passed to Date as milliseconds; zero means no date and gives an
                // empty dob.
                String dob = birthDate != 0 ? new SimpleDateFormat("yyyyMMdd").format(new Date(birthDate)) : "";
                String gender;
                switch (preferences.gender) {
                    case 1:
                        gender = "M";
                        break;
                    case 2:
                        gender = "F";
                        break;
                    default:
                        gender = "";
                        break;
                }
                // Each append uses ? when the URL has no query yet and & otherwise, so a base with
                // empty fields becomes base?cmd=reg&zip=&dob=&gnd= and then gets &cid= plus the
                // carrier id.
                url = url + (url.indexOf('?') == -1 ? '?' : '&') + "cmd=" + ((preferences.flags & 32) != 0 ? "regup" : "reg")
                        + "&zip=" + zip + "&dob=" + dob + "&gnd=" + gender;
            }
            url = url + (url.indexOf('?') == -1 ? '?' : '&') + "cid=" + carrierId;
            synchronized (this) {
                connection = new HttpConnection(url);
            }
            instance.getDataManager().cancelExpired();
            // success is reset so a value from an earlier run cannot count, and only read() sets
            // it back to true.
            success = false;
            try {
                connection.connect(listener);
                if (connection.connected) {
                    connection.send(this, listener);
                    connection.receive(this, listener);
                }
                // A failed or incomplete exchange only increments cfCount. On success the other
                // counters are zeroed, and cmCount or crCount is set to 1 depending on whether the
                // onboarding state is 0.
                if (!success) {
                    preferences.cfCount++;
                } else {
                    preferences.aioCount = 0;
                    preferences.aipCount = 0;
                    preferences.aioCount = 0;
                    preferences.aicCount = 0;
                    preferences.nfpCount = 0;
                    preferences.nfmCount = 0;
                    preferences.nfiCount = 0;
                    preferences.nfeCount = 0;
                    preferences.adCount = 0;
                    preferences.cbCount = 0;
                    preferences.mfCount = 0;
                    preferences.cfCount = 0;
                    if (instance.getOnboardingState() == 0) {
                        preferences.crCount = 0;
                        preferences.cmCount = 1;
                    } else {
                        preferences.cmCount = 0;
                        preferences.crCount = 1;
                    }
                    // Sets bits 42 and FLAG_SYNCED and clears FLAG_SYNC_PENDING. The MP-LNK header
                    // is kept only on success and is applied in the finally block after
                    // disconnecting.
                    preferences.flags |= 42 | AppSettings.FLAG_SYNCED;
                    preferences.flags &= ~AppSettings.FLAG_SYNC_PENDING;
                    header = connection.getHeader("MP-LNK");
                }
                // MP-PID is stored and preferences are saved whether or not the exchange
                // succeeded.
                preferences.setPhoneModel(connection.getHeader("MP-PID"));
                preferences.save();
            } catch (IllegalArgumentException e) {
                // A failed exchange counts in cfCount too.
                // An error whose message mentions URL resets the label to the default server
                // address, so the next run does not reuse the stored one.
                if (e.getMessage() != null && e.getMessage().indexOf("URL") != -1) {
                    adSession.label = DallaZaApplication.getServerAddress();
                }
                preferences.cfCount++;
                preferences.save();
                reportStatus(instance.getResources().getString(R.string.error) + " : " + e.getMessage());
            } catch (Exception e) {
                // MalformedURLException is recognized by its class name and gets the same label
                // reset; other exceptions are only reported.
                String className = e.getClass().toString();
                if (className != null && className.indexOf("MalformedURLException") != -1) {
                    adSession.label = DallaZaApplication.getServerAddress();
                }
                preferences.cfCount++;
                preferences.save();
                reportStatus(instance.getResources().getString(R.string.error) + " : " + e.getMessage());
            }
        } catch (Throwable t) {
            reportStatus(instance.getResources().getString(R.string.error) + " : " + t.getMessage());
        } finally {
            // Locks are released and the connection is closed on every path, before any MP-LNK
            // update is applied.
            instance.releaseLocks();
            if (connection != null) {
                connection.disconnect(listener);
            }
            try {
                if (header != null) {
                    try {
                        // A failing update is reported with its type and message; if building that
                        // report throws, a shorter message is tried instead.
                        ResourceConfig.getInstance().applyUpdate(header, listener);
                    } catch (Throwable updateError) {
                        try {
                            reportStatus(instance.getResources().getString(R.string.error) + " : " + updateError + " : " + updateError.getMessage());
                        } catch (Throwable reportError) {
                            reportStatus(instance.getResources().getString(R.string.error) + " : " + reportError.getMessage());
                        }
                    }
                }
            } finally {
                if (listener != null) {
                    listener.onCancel();
                }
                int onboardingState = instance.getOnboardingState();
                // Alarms are scheduled in onboarding state 1, or in state 10 when server
                // onboarding is enabled; in that second case, any pending ads also trigger
                // showRecentOffers(12, -1).
                if (onboardingState == 1 || (DallaZaApplication.getBooleanSetting("doServerOnboarding") && onboardingState == 10)) {
                    instance.scheduleAlarms();
                }
                if (DallaZaApplication.getBooleanSetting("doServerOnboarding") && onboardingState == 10) {
                    Vector pendingAds = instance.getPendingAds();
                    if (pendingAds != null && pendingAds.size() > 0) {
                        instance.showRecentOffers(12, -1);
                    }
                }
            }
        }
    }
}
