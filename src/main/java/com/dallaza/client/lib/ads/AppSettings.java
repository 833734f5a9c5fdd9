/*
 * Keeps the app's persisted settings and counters as public fields and mirrors them in one private
 * SharedPreferences file. load() copies every stored value into its field, and save() writes them
 * all back and commits. Callers change the fields and then call save(); nothing is written
 * otherwise, except that setClientIdBytes, setTicketId, clearUserInfo and the first load without a
 * client id save at once. The client id is held twice, as two longs and as a 16-byte array, and
 * load() rebuilds the array from the longs so the two forms stay in step.
 */
package com.dallaza.client.lib.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallaza.client.lib.DallaZaApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class AppSettings {
    private static final String TAG = AppSettings.class.getSimpleName();

    /**
     * Single-bit masks from 1<<14 up to 1<<18. They are public and not final, so any code can
     * reassign them.
     */
    public static long FLAG_16K = 0x4000L;
    public static long FLAG_WELCOME_DONE = 0x8000L;
    public static long FLAG_PRELOAD_RECORDED = 0x10000L;
    public static long FLAG_MESSAGES_OFF = 0x20000L;
    public static long FLAG_DATA_USAGE_ACCEPTED = 0x40000L;

    /** Set by RegistrationScreen.saveInfo when zip, birth date and gender are all valid. */
    public static long FLAG_REGISTERED = 4L;
    /** Set by a successful sync, which also clears FLAG_SYNC_PENDING. */
    public static long FLAG_SYNCED = 0x1000L;
    public static long FLAG_SYNC_PENDING = 0x2000L;

    /** The name used to identify the preferences */
    private final String preferencesName = "DALLAZA_PREFERENCES";

    /** The unique identifier for the version of this record set in permanent storage */
    private final String versionKey = "KEY_VERSION";
    /** The number of report attempts */
    private final String reportAttemptsKey = "KEY_REPORT_ATTEMPTS";
    /** Indicates when the next report needs to be attempted */
    private final String nextReportTimeKey = "KEY_NEXT_REPORT_TIME";
    /** Tracks when the last successful report was performed */
    private final String lastSuccessfulReportTimeKey = "KEY_LAST_SUCCESSFUL_REPORT_TIME";
    /** The time the last report was attempted */
    private final String lastAttemptedReportTimeKey = "KEY_LAST_ATTEMPTED_REPORT_TIME";
    /** Tracks the last run time */
    private final String lastRunTimeKey = "KEY_LAST_RUN_TIME";
    /** Identifies the next demo ad to display */
    private final String nextDemoAdIdKey = "KEY_NEXT_DEMO_AD_ID";
    /** Flags associated with this device */
    private final String flagsKey = "KEY_FLAGS";
    /**
     * The user-profile keys below are also cleared as a group by clearUserInfo, which writes empty
     * or zero values rather than removing the keys.
     */
    private final String zipCodeKey = "KEY_ZIP_CODE";
    private final String birthDateKey = "KEY_BIRTH_DATE";
    private final String genderKey = "KEY_GENDER";
    /** Client Id */
    private final String clientIdLeastKey = "KEY_CLIENT_ID_LONG1";
    private final String clientIdMostKey = "KEY_CLIENT_ID_LONG2";
    private final String ticketIdKey = "KEY_TICKET_ID";
    private final String registrationDisplayCountKey = "KEY_REGISTRATION_DISPLAY_COUNT";
    private final String bonusMessagesKey = "KEY_BONUS_MESSAGES_SETTING";
    private final String carrierMessagesKey = "KEY_CARRIER_MESSAGES_SETTING";
    private final String welcomeDisplayCountKey = "KEY_WELCOME_DISPLAY_COUNT";
    private final String phoneModelKey = "KEY_PHONE_MODEL";

    /**
     * Short keys for the counters. A renamed key makes load() miss the stored value, and the
     * counter falls back to its in-memory default.
     */
    private final String adCountKey = "bfna";
    private final String nfpCountKey = "bnfp";
    private final String nfiCountKey = "bnfi";
    private final String nfmCountKey = "bnfm";
    private final String nfeCountKey = "bnfe";
    private final String aipCountKey = "aip";
    private final String aisCountKey = "ais";
    private final String aicCountKey = "aic";
    private final String aioCountKey = "aio";
    private final String cfCountKey = "cf";
    private final String mfCountKey = "mf";
    private final String cmCountKey = "cm";
    private final String cbCountKey = "cb";
    private final String crCountKey = "cr";

    private final int defaultVersion = 1;

    /** Identifies the version of this record set in permanent storage */
    private int version = 1;
    /** The number of report attempts */
    public int reportAttempts = 0;
    /** Indicates when the next report needs to be attempted */
    public long nextReportTime = 0;
    /** Tracks when the last successful report was performed */
    public long lastSuccessfulReportTime = 0;
    /** The time the last report was attempted */
    public long lastAttemptedReportTime = 0;
    /** Tracks the last run time */
    public long lastRunTime = 0;
    /** Identifies the next demo ad to display */
    public int nextDemoAdId = 0;
    /** Unused counter */
    private int unusedCounter = 0;
    /** Flags associated with this device */
    public long flags;
    public String zipCode;
    public long birthDate;
    public int gender;
    public int registrationDisplayCount;
    public int welcomeDisplayCount;
    /** Not persisted */
    public long reservedValue;
    public boolean bonusMessagesEnabled = true;
    public boolean carrierMessagesEnabled = true;
        
    /** Client Id */
    private long clientIdMost, clientIdLeast;
	/**
	 * Sixteen bytes: clientIdLeast followed by clientIdMost, each big-endian, in the layout that
	 * DataOutputStream writes in load() and DataInputStream reads in setClientIdBytes.
	 */
	private byte[] clientIdBytes;
    /** Ticket Id */
    private byte[] ticketId;
    
    public int crCount=0;
    public int cbCount=0;    
    public int cmCount=0;
    public int mfCount=0;
    public int cfCount=0;
    public int aioCount=0;
    public int aicCount=0;
    private int aisCount=0;
    public int aipCount=0;
    public int nfeCount=0;
    public int nfmCount=0;
    public int nfiCount=0;
    public int nfpCount=0;
    public int adCount=0;
    public int phoneModel = 0;
    
    /**
     * The starting flags depend on the application's boolean setting "isPreLoad": 1 when it is
     * set, otherwise 1024. This value lasts only until load() finds a stored flags entry.
     */
    public AppSettings() {
        super();
        if (DallaZaApplication.getBooleanSetting("isPreLoad")) {
            flags = 1L;
        } else {
            flags = 1024L;
        }
    }
	
	/**
	 * Parses the trimmed text as a decimal int, so " 42 " gives 42. Null or non-numeric input
	 * leaves phoneModel unchanged. Nothing is saved here, so a later save() is needed to persist
	 * the value.
	 */
	public final void setPhoneModel(String modelString) {
		if (modelString != null) {
            try {
				phoneModel = Integer.parseInt(modelString.trim());
			} catch (Throwable t) {
			}
		}
	}	

	/**
	 * Keeps the caller's array itself as clientIdBytes, then decodes its first 8 bytes into
	 * clientIdLeast and the next 8 into clientIdMost. An array shorter than 16 bytes throws an
	 * IOException, which is printed; the halves read before that point stay updated and save()
	 * still runs.
	 */
	public final void setClientIdBytes(byte[] clientId) {
		clientIdBytes = clientId;
        ByteArrayInputStream ba = new ByteArrayInputStream(clientId);
        DataInputStream di = new DataInputStream(ba);
        	
        try {
			clientIdLeast = di.readLong();
			clientIdMost = di.readLong();
		} catch (IOException e) {
			e.printStackTrace();
		}
		save();
	}
	
	public final byte[] getClientIdBytes() {
		return clientIdBytes;
	}	

    /**
     * clientIdLeast is passed as the UUID's most significant half and clientIdMost as its least.
     * Swapping the arguments would change the string produced for an id that is already stored.
     */
    public final String getClientId() {

        UUID cId = new UUID(clientIdLeast, clientIdMost);
	    return cId.toString();
            }

	/**
	 * Stores the array reference as given and persists it at once. save() turns it into a String
	 * with the platform default charset.
	 */
	public final void setTicketId(byte[] id) {
		ticketId = id;
		save();
	}
	
	public final byte[] getTicketId() {
		return ticketId;
	}


    /**
     * The mask ~0xc clears bits 2 and 3 of flags and keeps every other bit, so 0x40F becomes
     * 0x403. The result is saved immediately.
     */
    public final void clearUserInfo() {
        zipCode = "";
        birthDate = 0;
        gender = 0;
        registrationDisplayCount = 0;
        flags = flags & (~0xcL);
        save();
    }


    /**
     * Each getter uses the field's current value as its default, so a missing key keeps the
     * constructor or declaration value. zipCode and phoneModel are the exceptions and always fall
     * back to "" and 0.
     */
    public final void load() {
        SharedPreferences preferences = DallaZaApplication.getInstance().getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE);
        version = preferences.getInt(versionKey, version);
        reportAttempts = preferences.getInt(reportAttemptsKey, reportAttempts);
        nextReportTime = preferences.getLong(nextReportTimeKey, nextReportTime);
        lastSuccessfulReportTime = preferences.getLong(lastSuccessfulReportTimeKey,
                lastSuccessfulReportTime);
        lastAttemptedReportTime = preferences.getLong(lastAttemptedReportTimeKey,
                lastAttemptedReportTime);
        lastRunTime = preferences.getLong(lastRunTimeKey, lastRunTime);
        nextDemoAdId = preferences.getInt(nextDemoAdIdKey, nextDemoAdId);
        flags = preferences.getLong(flagsKey, flags);
        zipCode = preferences.getString(zipCodeKey, "");
        birthDate = preferences.getLong(birthDateKey, birthDate);
        gender = preferences.getInt(genderKey, gender);
        registrationDisplayCount = preferences.getInt(registrationDisplayCountKey, registrationDisplayCount);
        bonusMessagesEnabled = preferences.getBoolean(bonusMessagesKey, bonusMessagesEnabled);
        carrierMessagesEnabled = preferences.getBoolean(carrierMessagesKey, carrierMessagesEnabled);
        welcomeDisplayCount = preferences.getInt(welcomeDisplayCountKey, welcomeDisplayCount);
        phoneModel = preferences.getInt(phoneModelKey, 0);
        
        adCount = preferences.getInt(adCountKey, adCount);
        nfpCount = preferences.getInt(nfpCountKey, nfpCount);
        nfiCount = preferences.getInt(nfiCountKey, nfiCount);
        nfmCount = preferences.getInt(nfmCountKey, nfmCount);
        nfeCount = preferences.getInt(nfeCountKey, nfeCount);
        
        aipCount = preferences.getInt(aipCountKey, aipCount);
        aisCount = preferences.getInt(aisCountKey, aisCount);
        aicCount = preferences.getInt(aicCountKey, aicCount);
        aioCount = preferences.getInt(aioCountKey, aioCount);
        cfCount = preferences.getInt(cfCountKey, cfCount);
        mfCount = preferences.getInt(mfCountKey, mfCount);
        cmCount = preferences.getInt(cmCountKey, cmCount);
        cbCount = preferences.getInt(cbCountKey, cbCount);
        crCount = preferences.getInt(crCountKey, crCount);
        
        // When no ticket id is stored, the default is ten spaces turned into bytes. The 32 is only
        // the initial buffer capacity.
        StringBuffer ids = new StringBuffer(32);
        for (int i=0; i<10; i++) ids.append(" ");
        ticketId = preferences.getString(ticketIdKey, ids.toString()).getBytes();
        clientIdLeast = preferences.getLong(clientIdLeastKey, 0);
        clientIdMost = preferences.getLong(clientIdMostKey, 0);
        // A zero in either half counts as having no id. A fresh random UUID replaces both halves,
        // and save() writes every field right away so the same id comes back on the next launch.
        if (clientIdLeast == 0 || clientIdMost == 0) {
            UUID cId = UUID.randomUUID();
            clientIdLeast = cId.getLeastSignificantBits();
            clientIdMost = cId.getMostSignificantBits();
            save();
        }

        // Rebuilds clientIdBytes from the two longs, least first, to match the byte order that
        // setClientIdBytes reads. Writing to an in-memory stream is not expected to raise the
        // IOException caught here.
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ba);
        try {
            d.writeLong(clientIdLeast);
            d.writeLong(clientIdMost);
            d.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        clientIdBytes = ba.toByteArray();
    }


    /**
     * Writes every persisted field under the same keys that load() reads. A null ticketId or
     * zipCode is skipped, which leaves any previously stored string in place.
     */
    public final void save() {
        SharedPreferences preferences = DallaZaApplication.getInstance()
                .getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(versionKey, version);
        editor.putInt(reportAttemptsKey, reportAttempts);
        editor.putLong(nextReportTimeKey, nextReportTime);
        editor.putLong(lastSuccessfulReportTimeKey, lastSuccessfulReportTime);
        editor.putLong(lastAttemptedReportTimeKey, lastAttemptedReportTime);
        editor.putLong(lastRunTimeKey, lastRunTime);
        editor.putInt(nextDemoAdIdKey, nextDemoAdId);
        editor.putLong(flagsKey, flags);
        editor.putLong(clientIdLeastKey, clientIdLeast);
        editor.putLong(clientIdMostKey, clientIdMost);
        
        if(ticketId!=null) editor.putString(ticketIdKey, new String(ticketId));
        if(zipCode!=null) editor.putString(zipCodeKey, zipCode);
        editor.putLong(birthDateKey, birthDate);
        editor.putInt(genderKey, gender);
        editor.putInt(registrationDisplayCountKey, registrationDisplayCount);
        editor.putBoolean(bonusMessagesKey, bonusMessagesEnabled);
        editor.putBoolean(carrierMessagesKey, carrierMessagesEnabled);
        editor.putInt(welcomeDisplayCountKey, welcomeDisplayCount);
        editor.putInt(phoneModelKey,  phoneModel);
        
        editor.putInt(adCountKey, adCount);
        editor.putInt(nfpCountKey, nfpCount);
        editor.putInt(nfiCountKey, nfiCount);
        editor.putInt(nfmCountKey, nfmCount);
        editor.putInt(nfeCountKey, nfeCount);
        editor.putInt(aipCountKey, aipCount);
        editor.putInt(aisCountKey, aisCount);
        editor.putInt(aicCountKey, aicCount);
        editor.putInt(aioCountKey, aioCount);
        editor.putInt(cfCountKey, cfCount);
        editor.putInt(mfCountKey, mfCount);
        editor.putInt(cmCountKey, cmCount);
        editor.putInt(cbCountKey, cbCount);
        editor.putInt(crCountKey, crCount);
        
        // commit() writes synchronously on the calling thread, so the values are on disk when
        // save() returns.
        editor.commit();
    }
}
