package com.dallaza.client.lib.ads;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.telephony.gsm.SmsManager;
import android.text.Html;
import android.text.Spanned;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.content.ContentItem;
import com.dallaza.client.lib.util.DallaZaUtils;
import com.dallaza.client.lib.util.UpdateListener;
import com.dallaza.client.lib.view.appwidget.BannerAdState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/** @brief Represents description of single ad configuration.  Also acts as state machine to control flow during user interaction with ad. */
public class AdSequence extends StreamRecord {

private static final String TAG = AdSequence.class.getSimpleName();

private static String findParamValue(RecordBundle b, String p) {
    String s = null;
    Enumeration e = b.itemRecords.elements();
    while (s == null && e.hasMoreElements()) {
        TypedMessage c = (TypedMessage) e.nextElement();
        if (c.type == 7) {
            String q = c.text;
            if (q != null) {
                Map m = DallaZaUtils.parseQuery(q);
                for (Iterator it = m.keySet().iterator(); it.hasNext(); ) {
                    String k = (String) it.next();
                    String v = (String) m.get(k);
                    if (v != null && k.trim().equalsIgnoreCase(p)) {
                        s = v.trim();
                    }
                }
            }
        }
    }
    return s;
}

private static void putExtrasFromJson(Intent i, String json) {
    try {
        json = DallaZaUtils.trimOrEmpty(json);
        if (json.length() > 0) {
            JSONObject o = new JSONObject(json);
            Iterator it = o.keys();
            while (it.hasNext()) {
                String k = (String) it.next();
                Object v = o.opt(k);
                if (v != null) {
                    if (v instanceof String) {
                        i.putExtra(k, (String) v);
                    } else if (v instanceof Boolean) {
                        i.putExtra(k, (Boolean) v);
                    } else if (v instanceof Integer) {
                        i.putExtra(k, (Integer) v);
                    } else if (v instanceof Double) {
                        i.putExtra(k, (Double) v);
                    } else if (v instanceof Character) {
                        i.putExtra(k, (Character) v);
                    } else if (v instanceof Float) {
                        i.putExtra(k, (Float) v);
                    } else if (v instanceof Long) {
                        i.putExtra(k, (Long) v);
                    } else if (v instanceof Byte) {
                        i.putExtra(k, (Byte) v);
                    } else if (v instanceof Short) {
                        i.putExtra(k, (Short) v);
                    } else if (v instanceof Double[]) {
                        i.putExtra(k, (Double[]) v);
                    } else if (v instanceof Integer[]) {
                        i.putExtra(k, (Integer[]) v);
                    } else if (v instanceof Byte[]) {
                        i.putExtra(k, (Byte[]) v);
                    } else if (v instanceof Long[]) {
                        i.putExtra(k, (Long[]) v);
                    } else if (v instanceof Float[]) {
                        i.putExtra(k, (Float[]) v);
                    } else if (v instanceof String[]) {
                        i.putExtra(k, (String[]) v);
                    } else if (v instanceof Boolean[]) {
                        i.putExtra(k, (Boolean[]) v);
                    } else if (v instanceof Short[]) {
                        i.putExtra(k, (Short[]) v);
                    } else if (v instanceof Character[]) {
                        i.putExtra(k, (Character[]) v);
                    }
                }
            }
        }

        json = DallaZaUtils.trimOrEmpty(null);
        if (json.length() > 0) {
            i.setType(json);
        }
    } catch (Throwable t) {
    }
}

private static boolean canResolveAction(String a) {
    boolean r = false;
    try {
        DallaZaApplication app = DallaZaApplication.getInstance();
        PackageManager pm = app.getPackageManager();
        List l = pm.queryIntentActivities(new Intent(a), PackageManager.MATCH_DEFAULT_ONLY);
        r = l != null && l.size() > 0;
    } catch (Throwable t) {
    }
    return r;
}

private static int parseCategory(RecordBundle b) {
    int cat = 0;
    Enumeration e = b.itemRecords.elements();
    while (e.hasMoreElements()) {
        TypedMessage c = (TypedMessage) e.nextElement();
        if (c.type == 7) {
            String q = c.text;
            if (q != null) {
                Map m = DallaZaUtils.parseQuery(q);
                for (Iterator it = m.keySet().iterator(); it.hasNext(); ) {
                    String k = (String) it.next();
                    String v = (String) m.get(k);
                    if (v != null) {
                        k = k.trim();
                        v = v.trim();

                        if (k.equalsIgnoreCase("cat")) {
                            try {
                                cat = Integer.parseInt(v);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    }
                }
            }
        }
    }
    return cat;
}

public static long FLAG_STARTED = 0x00000001;
public static long FLAG_BLOCKED = 0x00000002;
public static long FLAG_CHALLENGED = 0x00000004;
public static long FLAG_CANCELLED = 0x00000008;

public int adId;
public short variant;

private Vector nodes;
private int priority;

public int startDay;
public int endDay;
public byte startHour;
public byte startMinute;
public byte startSecond;
public byte endHour;
public byte endMinute;
public byte endSecond;

public int startTime;
public int endTime;

public int entryNodeId;

public long stateFlags;
private int cacheId;

private int version;
private int activeNodeId;
private int repeatCount;

private short nodeCount;

private StatEvent currentSlot = null;

private Vector pending; 

boolean embeddedBrowser = false;

private boolean embeddedBrowserDefault = false;

private void applyParams(RecordBundle b) {
    Enumeration e = b.itemRecords.elements();
    embeddedBrowser = embeddedBrowserDefault;
    repeatCount = 0;
    
    while (e.hasMoreElements()) {
        TypedMessage c = (TypedMessage) e.nextElement();
        if (c.type == 7) {
            String q = c.text;
            if (q != null) {
                DallaZaApplication app = DallaZaApplication.getInstance();
                Map m = DallaZaUtils.parseQuery(q);
                for (Iterator it = m.keySet().iterator(); it.hasNext(); ) {
                    String k = (String) it.next();
                    String v = (String) m.get(k);
                    if (v != null) {
                        k = k.trim();
                        v = v.trim();
                        
                        if (k.equalsIgnoreCase("bn")) {
                            try {
                                long f = app.getStateFlags();
                                switch (Integer.parseInt(v)) {
                                case 1:
                                    f |= 1L;
                                    f &= ~0x10L;
                                    f |= 0x800L;
                                    break;
                                    
                                case 2:
                                    f &= ~1L;
                                    f &= ~0x10L;
                                    f |= 0x800L;
                                    break;                                
                                    
                                case 3:
                                    f |= 1L;
                                    f |= 0x10L;
                                    f &= ~0x800L;
                                    break;
                                    
                                case 4:
                                    f &= ~1L;
                                    f |= 0x10L;
                                    f &= ~0x800L;
                                    break;
                                }
                                app.setStateFlags(f);
                            } catch (NumberFormatException nfe) {
                            }

                            continue;
                        }
                        
                        if (k.equalsIgnoreCase("eb")) {
                            try {
                                switch (Integer.parseInt(v)) {
                                case 0:
                                    embeddedBrowser = false;
                                    break;
                                    
                                case 1:
                                    embeddedBrowser = true;
                                    break;
                                }
                            } catch (NumberFormatException nfe) {
                            }
                            
                            continue;
                        }
                        
                        if (k.equalsIgnoreCase("rn")) {
                            try {
                                repeatCount = Integer.parseInt(v);
                            } catch (NumberFormatException nfe) {
                            }
                            
                            continue;
                        }
                        
                        if (k.equalsIgnoreCase("nc") && currentSlot != null) {
                        	currentSlot.appendNetworkCode(v);
                        	continue;
                        }
                    }
                }
            }
        }
    }
}

private StatEvent createSlot(int nodeId, int parentNodeId) {
    DallaZaApplication app = DallaZaApplication.getInstance();
    long timestamp = DallaZaApplication.getServerTimeSeconds();

    if (currentSlot != null) {
        long elapsed = timestamp - currentSlot.timestamp;

        if (elapsed > Short.MAX_VALUE) {
            elapsed = Short.MAX_VALUE;
        }
        currentSlot.duration = (short) elapsed;
        currentSlot.appendLocation();
        if (app.getOnboardingState() != 3) {
            if (currentSlot.nodeId == entryNodeId) {
            	currentSlot.appendDeviceFields();
            }
            app.getDataManager().appendEvent(currentSlot);
        }
        
        StatEvent pendingSlot = null;
        RecordBundle currentNode = null;
        RecordBundle nextNode = (nodeId != currentSlot.nodeId) ? findNode(currentSlot.nodeId) : null;
        
        if (nextNode != null) {
            if (pending != null && pending.size() > 0) {
                pendingSlot = (StatEvent) pending.elementAt(0);
            }
            if (pendingSlot == null || pendingSlot.nodeId != nodeId) {
                currentNode = nextNode;
            }
        }
        
        // Slots of action nodes are not kept for going back
        if (currentNode != null) {
            switch (currentNode.type) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 13:
            case 14:
            case 15:
                currentSlot = null;
                break;
                
            default:
                currentNode = findNode(nodeId);
                if (currentNode != null) {
                    switch (currentNode.type) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 13:
                    case 14:
                    case 15:
                        currentSlot = null;
                        break;
                    }
                }
                
                if (currentSlot != null) {
                    if (pending == null) {
                        pending = new Vector();
                    }
                    pending.insertElementAt(currentSlot, 0);
                }
                break;
            }
        }
        currentSlot = null;
    }
    
    if (nodeId != 0) {
        if (nodeId == entryNodeId) {
            currentSlot = StatEvent.createBearerEvent(adId, variant, nodeId, parentNodeId, (int) timestamp);
        } else {
            String extras = null;
            
            if ((stateFlags & FLAG_BLOCKED) != 0) {
                extras = "bn=5";
                parentNodeId = -1;
            } else if ((stateFlags & FLAG_CHALLENGED) != 0) {
                extras = "bn=6";
            } else if ((stateFlags & FLAG_CANCELLED) != 0) {
                extras = "bn=7";
                parentNodeId = -9;
            }
            currentSlot = new StatEvent(adId, variant, nodeId, parentNodeId, (int) timestamp, extras);
        }
    }
    return currentSlot;
}

private BannerAdState buildWidgetState(RecordBundle b) {
    BannerAdState ctl = new BannerAdState(this, (byte) 0);
    Enumeration e = b.itemRecords.elements();
    
    while (e.hasMoreElements()) {
        TypedMessage c = (TypedMessage) e.nextElement();
        if (c.type == 7) {
            String q = c.text;
            if (q != null) {
                Map m = DallaZaUtils.parseQuery(q);
                for (Iterator it = m.keySet().iterator(); it.hasNext(); ) {
                    String k = (String) it.next();
                    String v = (String) m.get(k);
                    if (v != null) {
                        k = k.trim();
                        v = v.trim();
                        
                        if (k.equalsIgnoreCase("wid")) {
                            try {
                                long f = ctl.getFlags();
                                switch (Integer.parseInt(v)) {
                                case 0:
                                    ctl.setFlags(f & ~3L);
                                    break;
                                    
                                case 2:
                                    f |= 2L;
                                    // fall through
                                case 1:
                                    ctl.setFlags(f | 1L);
                                    break;
                                }
                            } catch (NumberFormatException nfe) {
                            }

                            continue;
                        }
                        
                        if (k.equalsIgnoreCase("wds")) {
                            try {
                                long f = ctl.getFlags();
                                switch (Integer.parseInt(v)) {
                                case 0:
                                    ctl.setFlags(f | 4L);
                                    break;
                                    
                                case 1:
                                    ctl.setFlags(f & ~4L);
                                    break;
                                }
                            } catch (NumberFormatException nfe) {
                            }

                            continue;
                        }
                        
                        if (k.equalsIgnoreCase("wdr")) {
                            try {
                                int s = Integer.parseInt(v);
                                if (s > 0) {
                                    ctl.setRefreshSeconds(s);
                                }
                            } catch (NumberFormatException nfe) {
                            }                            
                        }
                    }
                }
            }
        }
    }
    return ctl;
}

private void openBrowser(RecordBundle b) {
    Enumeration e = b.itemRecords.elements();
    TypedMessage c = null;
    while (c == null && e.hasMoreElements()) {
        c = (TypedMessage) e.nextElement();
        if (c.type != 4) {
            c = null;
        }
    }
    if (c != null && c.text != null) {
        String url = DallaZaUtils.replacePlaceholders(c.text);

        // YouTube, video and non-http links are never opened in the embedded browser
        String lowerUrl = url.trim().toLowerCase();
        if (lowerUrl.contains("youtube.com") || !lowerUrl.startsWith("http") || lowerUrl.endsWith(".mp4") || lowerUrl.contains(".mp4?")) {
            embeddedBrowser = false;
        }

        DallaZaApplication app = DallaZaApplication.getInstance();
        Runnable r = new UrlOpener(this, app, url);

        boolean prompt = DallaZaApplication.getBooleanSetting("promptForBrowserNetworkAccess");
        if (prompt) {
            prompt = (app.getPreferences().flags & AppSettings.FLAG_DATA_USAGE_ACCEPTED) == 0;
        }
        
        if (prompt) {
            app.sendMessage(app.obtainMessage(r));
        } else {
            r.run();
        }
    }
}

private static boolean dialPhone(RecordBundle b) {
    Enumeration e = b.itemRecords.elements();
    TypedMessage phoneNumber = null;
    while (phoneNumber == null && e.hasMoreElements()) {
        phoneNumber = (TypedMessage) e.nextElement();
        if (phoneNumber.type != 1) {
            phoneNumber = null;
        }
    }
    if (phoneNumber != null && phoneNumber.text != null) {
        try {
            DallaZaApplication app = DallaZaApplication.getInstance();
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("tel:" + phoneNumber.text));
            app.startActivity(i);
            return true;
        } catch (ActivityNotFoundException anfe) {
        }
    }
    return false;
}

private static boolean showRegistration(RecordBundle b) {
    Enumeration e = b.textRecords.elements();
    int yesNodeId = -1;
    int noNodeId = -1;
    while (e.hasMoreElements()) {
        TextRecord c = (TextRecord) e.nextElement();
        if (c.code == 23 && c.text != null) {
            if (c.text.equals("0")) {
                noNodeId = c.value;
            } else if (c.text.equals("1")) {
                yesNodeId = c.value;
            }
        }
    }
    if (noNodeId >= 0 && yesNodeId == -1) {
        yesNodeId = noNodeId;
    } else if (yesNodeId >= 0 && noNodeId == -1) {
        noNodeId = yesNodeId;
    }
    boolean r;
    if (noNodeId >= 0 && yesNodeId >= 0) {
        DallaZaApplication app = DallaZaApplication.getInstance();
        app.showRegistrationFromAd(b.nodeId, noNodeId, yesNodeId);
        r = true;
    } else {
        r = false;
    }
    return r;
}

private boolean sendSms(RecordBundle b) {
	boolean isSent;
    try {
        Enumeration e = b.itemRecords.elements();
        TypedMessage phoneNumber = null;
        TypedMessage messageBody = null;
        while ((phoneNumber == null || messageBody == null) && e.hasMoreElements()) {
            TypedMessage c = (TypedMessage) e.nextElement();
            if (phoneNumber == null && c.type == 1 && c.text != null) {
                phoneNumber = c;
            } else if (messageBody == null && c.type == 6 && c.text != null) {
                messageBody = c;
            }
        }
        if (phoneNumber != null && phoneNumber.text != null) {
            DallaZaApplication app = DallaZaApplication.getInstance();
            String dest = phoneNumber.text;
            String text = messageBody != null ? messageBody.text : "";
            
            Intent intent = new Intent(app, app.getClass());
            PendingIntent pi = PendingIntent.getActivity(app, 0, intent, 0);                
            SmsManager sm = SmsManager.getDefault();
            sm.sendTextMessage(dest, null, text, pi, null);
			isSent = true;
        } else {
            isSent = false;
        }
    } catch (Throwable t) {
        Enumeration e = b.textRecords.elements();
        int nodeId = 0;
        boolean found = false;
        while (e.hasMoreElements()) {
            TextRecord c = (TextRecord) e.nextElement();
            if (c.code == 23 && c.text != null && c.text.equals("1")) {
                nodeId = c.value;
                found = true;
            }
        }
        if (found) {
            executeNode(nodeId, currentSlot != null ? currentSlot.nodeId : -1);
        }
        return false;
    }

    String ret = isSent ? "0" : "1";
    Enumeration e = b.textRecords.elements();
    int nodeId = 0;
    boolean found = false;
    while (e.hasMoreElements()) {
        TextRecord c = (TextRecord) e.nextElement();
        if (c.code == 23 && c.text != null && c.text.equals(ret)) {
            nodeId = c.value;
            found = true;
        }
    }
    if (found) {
        executeNode(nodeId, currentSlot != null ? currentSlot.nodeId : -1);
    }
    return isSent ;
}

private void launchPackage(RecordBundle b) {
    Enumeration e = b.itemRecords.elements();
    TypedMessage action = null;
    while (action == null && e.hasMoreElements()) {
        action = (TypedMessage) e.nextElement();
        if (action.type != 6) {
            action = null;
        }
    }
    if (action != null) {
        String id = action.text;
        if (id != null) {
            String d = null;
            while (e.hasMoreElements()) {
                TypedMessage v = (TypedMessage) e.nextElement();
                if (v.type == 6) {
                    d = v.text;
                    break;
                }
            }
            DallaZaApplication app = DallaZaApplication.getInstance();
            PackageManager pm = app.getPackageManager();

            String ret;
            try {
                Intent i = pm.getLaunchIntentForPackage(id);

                if (i == null && canResolveAction(id)) {
                    i = new Intent(id);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                
                if (i != null) {
                    try {
                        putExtrasFromJson(i, d);
                        app.startActivity(i);
                        ret = "0";
                    } catch (Throwable t) {
                        ret = "1";
                    }
                } else {
                    ret = "2";
                }
            } catch (Throwable t) {
                ret = "2";
            }
        
            boolean found = false;
            int nodeId = -1;
            
            Enumeration k = b.textRecords.elements();
            
            while (k.hasMoreElements()) {
                TextRecord c = (TextRecord) k.nextElement();
                if (c.code == 23 && c.text != null && c.text.equals(ret)) {
                    nodeId = c.value;
                    found = true;
                }
            }
            if (found) {
                executeNode(nodeId, currentSlot != null ? currentSlot.nodeId : -1);
            }
        }
    }
}

private static void openUrl(RecordBundle b) {
    try {
        Enumeration e = b.itemRecords.elements();
        TypedMessage c = null;
        while (c == null && e.hasMoreElements()) {
            c = (TypedMessage) e.nextElement();
            if (c.type != 4) {
                c = null;
            }
        }
        DallaZaApplication app = DallaZaApplication.getInstance();
        if (c != null && c.text != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(c.text));
            app.startActivity(i);
        }
    } catch (Throwable t) {
        return;
    }
}

private void followCallback(RecordBundle b) {
    int nodeId = 0;
    Enumeration e = b.textRecords.elements();
    boolean found = false;
    while (e.hasMoreElements()) {
        TextRecord c = (TextRecord) e.nextElement();
        if (c.code == 23) {
            nodeId = c.value;
            found = true;
        }
    }
    if (found) {
        executeNode(nodeId, currentSlot != null ? currentSlot.nodeId : -1);
    }
}

public final StatEvent showNode(int nodeId) {
    createSlot(nodeId, currentSlot != null ? currentSlot.nodeId : DallaZaApplication.getInstance().getOnboardingState() == 0 ? -2 : -1);
    return currentSlot;
}

@Override
public final DataInputStream read(DataInputStream in, UpdateListener observer) throws IOException {
    version = in.readInt();
    adId = in.readInt();
    variant = in.readShort();

    startDay = in.readInt();
    endDay = in.readInt();
    startHour = in.readByte();
    startMinute = in.readByte();
    startSecond = in.readByte();
    endHour = in.readByte();
    endMinute = in.readByte();
    endSecond = in.readByte();

    priority = in.readByte();

    entryNodeId = in.readInt();

    cacheId = in.readInt();
    activeNodeId = in.readInt();

    nodeCount = in.readShort();
    nodes = new Vector();

    for (int i = 0; i < nodeCount; i++) {
        RecordBundle b = new RecordBundle();
        b.read(in, observer);
        nodes.addElement(b);
    }
    embeddedBrowserDefault = DallaZaApplication.getBooleanSetting("embeddedBrowserDefault");
    
    startTime = startDay + startHour * 3600 + startMinute * 60 + startSecond;
    endTime = endDay + endHour * 3600 + endMinute * 60 + endSecond;
    
    return in;
}

@Override
public final DataOutputStream write(DataOutputStream out) throws IOException {
    out.writeInt(version);
    out.writeInt(adId);
    out.writeShort(variant);
    out.writeInt(startDay);
    out.writeInt(endDay);
    out.writeByte(startHour);
    out.writeByte(startMinute);
    out.writeByte(startSecond);
    out.writeByte(endHour);
    out.writeByte(endMinute);
    out.writeByte(endSecond);

    out.writeByte(priority);
    out.writeInt(entryNodeId);

    out.writeInt(cacheId);
    out.writeInt(activeNodeId);
    out.writeShort(nodeCount);

    for (int i = 0; i < nodeCount; i++) {
        RecordBundle b = (RecordBundle) nodes.elementAt(i);
        b.write(out);
    }
    return out;
}

public final void recordBrowserLink(String sessionId, String sequence, String url) {
    StatEvent e = showNode(-4);
    e.appendPayload(StatEvent.buildQuery(sessionId, sequence, url));
    e.appendLocation();
}

public final boolean advance() {
    stateFlags |= FLAG_STARTED;

    StatEvent current = currentSlot;
    StatEvent previous = pending != null && pending.size() > 0 ? (StatEvent) pending.elementAt(0) : null;
    int nodeId;
    if (previous != null) {
        pending.removeElement(previous);
        nodeId = previous.nodeId;
        RecordBundle b = findNode(nodeId);
        if (b != null && b.type == 1) {
            nodeId = 0;
        }
    } else {
        nodeId = 0;
    }
    boolean handled = executeNode(nodeId, 0);

    if (current != null) {
        previous = pending != null && pending.size() > 0 ? (StatEvent) pending.elementAt(0) : null;
        if (previous != null && previous == current) {
            pending.removeElement(previous);
        }
    }
    
    return handled;
}

/** @return true if the node was handled */
public final boolean executeNode(int nodeId, int parentNodeId) {
    DallaZaApplication app = DallaZaApplication.getInstance();

    boolean r = true;
    int op = 0;
    switch (nodeId) {
    case -1:
        app.tryShowNode(this, adId, entryNodeId);
        op = 1;
        break;
    
    case -2:
        app.dismissAdBroadcast();
        app.showRecentOffers(adId, currentSlot != null ? currentSlot.nodeId : -1);
        break;
            
    case -3:
        break;
    
    case -5:
    case -6:
    case -7:
        app.dismissAdBroadcast();
        app.showRegistration(nodeId, false);
        op = 1;
        break;
    
    case 0:
        app.dismissAdBroadcast();
        op = 1;
        break;
    
    default:
        r = false;
        op = 1;
        break;
    }
    if (op != 0) {
        createSlot(nodeId, parentNodeId);
    }
    if (!r) {
        RecordBundle b = findNode(nodeId);
        if (b != null) {
            applyParams(b);

            switch (b.type) {            
            case 1:
            {
                app.showAdScreen(this, nodeId, parentNodeId);
                r = true;
                break;
            }
                
            case 2:
                Message m = app.createDisplayNodeMessage();
                Bundle d = new Bundle();
                d.putInt("KEY_AD_ID", adId);
                d.putInt("KEY_NODE_ID", nodeId);
                d.putInt("KEY_PARENT_NODE_ID", parentNodeId);
                m.setData(d);
                app.sendMessage(m);
                r = true;
                break;
  
            case 3:
                followCallback(b);
                r = true;
                break;
                
            case 4:
                launchPackage(b);
                r = true;
                break;

            case 5:
            {
                boolean savedEmbeddedBrowser = embeddedBrowser;
                embeddedBrowser = false;
                openBrowser(b);
                embeddedBrowser = savedEmbeddedBrowser;
                r = true;
            }
            break;

            case 6:
                openUrl(b);
                r = true;
                break;
                
            case 7:
                r = dialPhone(b);
                break;

            case 8:
            {
                openBrowser(b);
                r = true;
                break;
            }
            
            case 9:
                r = true;
                break;

            case 13:
                sendSms(b);
                r = true;
                break;
            
            case 14:            	
            {
	            String da = findParamValue(b, "da");
	            if (da != null) {
	            	if (da.equals("1")) {
	            		app.getDataManager().reset();
	            	}
	            }
	            app.setUserMode(11);
	            app.setStateFlags(app.getStateFlags() | 4L);
                app.dismissAdBroadcast();
	              
                if (!((Boolean) app.getValueOrDefault("KEY_RO_SCREEN_OPENED_ONCE", Boolean.FALSE)).booleanValue()) {
                    app.showRecentOffers(adId, b.nodeId);
                }
                app.sendDelayedMessage(1, 2000L);

		    	r = true;
            }
            break;
            
            case 15:
                r = showRegistration(b);
                break;
            }
        } else {
            app.dismissAdBroadcast();
        }
    }

    return r;
}

/** Queues the ad as pending for every node whose fs parameter has bit 1 set. */
public final void queuePendingAds() {
    Enumeration e = nodes.elements();
    while (e.hasMoreElements()) {
        RecordBundle b = (RecordBundle) e.nextElement();
        Enumeration c = b.itemRecords.elements();
        while (c.hasMoreElements()) {
            TypedMessage c2 = (TypedMessage) c.nextElement();
            if (c2.type == 7) {
                String q2 = c2.text;
                if (q2 != null) {
                    DallaZaApplication app = DallaZaApplication.getInstance();
                    Map m = DallaZaUtils.parseQuery(q2);
                    for (Iterator it = m.keySet().iterator(); it.hasNext(); ) {
                        String k = (String) it.next();
                        String v = (String) m.get(k);
                        if (v != null) {
                            k = k.trim();
                            v = v.trim();

                            if (k.equalsIgnoreCase("fs")) {
                                try {
                                    if ((Integer.parseInt(v) & 0x0001) == 1) {
                                        app.addPendingAd(adId, b.nodeId, startTime);
                                    }
                                } catch (NumberFormatException nfe) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

public final void activateNode(int nodeId) {
    RecordBundle b = findNode(nodeId);
    if (b != null) {
        applyParams(b);
    }
}

public final int getCategory() {
    int category = 0;
    for (int i = 0; i < version; i++) {
        RecordBundle b = findNode(activeNodeId);
        if (b != null) {
            category = parseCategory(b);
            break;
        }
    }
    return category;
}

public final RecordBundle findNode(int nodeId) {
    RecordBundle b = null;
    int m = nodes.size();
    for (int i = 0; b == null && i < m; i++) {
        b = (RecordBundle) nodes.elementAt(i);
        b = b.nodeId == nodeId ? b : null;
    }
    return b;
}

public final BannerAdState getWidgetState() {
    RecordBundle b = findNode(entryNodeId);
    return b != null ? buildWidgetState(b) : null;
}

public final boolean isHidden() {
    BannerAdState bas = getWidgetState();
    return bas != null && (bas.getFlags() & 2L) != 0;
}

public final ContentItem buildAdData() {
    ContentItem ci = null;

    int c = nodes.size();
    try {
        RecordBundle b = null;
        int category = 0;
        
        byte[] imageData = null;
        Spanned caption = null;
        String title = null;
        int action = 0;
        RecordBundle b2;
        
        for (int i = 0; b == null && i < c; i++) {
            b2 = (RecordBundle) nodes.elementAt(i);
            if (b2.nodeId == activeNodeId) {
                b = b2;
                break;
            }
        }

        if (b != null) {
            applyParams(b);
            category = parseCategory(b);
            for (int i = 0, m = b.textRecords.size(); i < m; i++) {
                TextRecord r = (TextRecord) b.textRecords.elementAt(i);
                if (r.value > 0) {
                    action = r.value;
                    break;
                }
            }
            for (int i = 0, m = b.itemRecords.size(); i < m; i++) {
                TypedMessage c2 = (TypedMessage) b.itemRecords.elementAt(i);
                switch (c2.type) {
                case 2:
                    if (c2.subtype == 1) {
                        imageData = c2.payload;
                    }
                    break;
                    
                case 6:
                    if (c2.subtype == 3) {
                        title = c2.text;
                    }
                    break;
                    
                case 9:
                    caption = Html.fromHtml(c2.text);
                    break;
                }
            }
        }

        ci = imageData != null && title != null ? new ContentItem(imageData, title, caption, adId, variant, activeNodeId, startTime, endTime, action, category, repeatCount) : null;
    } catch (Exception e1) {
        System.err.println(e1 + " : '" + e1.getMessage() + "'");
    } catch (Throwable t) {
        System.err.println(t + " : '" + t.getMessage() + "'");
    }
    return ci;
}

}
