package com.meldelix.sdk.zap.adengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.zap.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.zap.model.IncentivizedCredit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * Stores incentivized credits that need to have their rewards granted by
 * AdEngine. All users of the shared instance use a single preferences file.
 *
 */
public class PendingCreditStorage {
    
    private static final String SHARED_PREFS = "adengine_pendingcredits";
    
    /**
     * Created once per process by getSharedStorage; every later Context argument is ignored after
     * the first call.
     */
    private static PendingCreditStorage sStorage;
    private final Map<String, IncentivizedCredit> mCredits;
    private SharedPreferences mPrefs;
    private Object mWriteLock = new Object();
    
    private static final String LOG_TAG = PendingCreditStorage.class.getSimpleName();

    /**
     * Loads every stored credit from preferences at construction, so the in-memory map starts in
     * step with the file.
     */
    PendingCreditStorage(Context ctx) {
        mPrefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        mCredits = readCredits();
    }
    
    /**
     * Synchronized so two threads racing on the first call cannot create two instances with
     * separate caches.
     */
    public synchronized static PendingCreditStorage getSharedStorage(Context ctx) {
        if (sStorage == null) {
            sStorage = new PendingCreditStorage(ctx);
        }
        return sStorage;
    }
    
    /**
     * Gets the pending credits as a JSON-encoded string.
     *  
     * @return JSON-encoded pending credits.
     */
    public String getPendingCreditsAsJson() {
        List<IncentivizedCredit> credits = getPendingCredits();
        
        JSONArray creditsJson = new JSONArray();
        for (IncentivizedCredit credit : credits) {
            creditsJson.put(credit.toJson());
        }
        return creditsJson.toString();
    }
    
    /**
     * Gets all pending credits as a {@link java.util.List} of {@link com.meldelix.sdk.zap.model.IncentivizedCredit}.
     * 
     * @return The current pending credits as a {@link java.util.List} of {@link com.meldelix.sdk.zap.model.IncentivizedCredit}.
     */
    public List<IncentivizedCredit> getPendingCredits() {
        // Locks the map while copying, so callers get a snapshot they can iterate without racing
        // saveCredit or removeCredit.
        synchronized (mCredits) {
            return new ArrayList<IncentivizedCredit>(mCredits.values());
        }
    }
    
    /**
     * Saves a pending incentivized credit, by passing its serialized JSON format.
     * 
     * @param rewardClaimJSON The serialized JSON of the incentivized credit.
     * @param adSlotName The name of the ad slot that this credit pertains to.
     * @param impressionid The unique impression ID that this credit represents.
     */
    public void saveCredit(String rewardClaimJSON, String adSlotName, String impressionid) {
        try {
            IncentivizedCredit credit = new IncentivizedCredit(rewardClaimJSON, adSlotName, impressionid);
            saveCredit(credit);
        }catch (JSONException jsonException) {
            Log.e(LOG_TAG, "Error parsing IncentivizedCredit", jsonException);
        }                
    }
    
    /**
     * Saves a pending incentivized credit, represented by a {@link com.meldelix.sdk.zap.model.IncentivizedCredit}.
     * 
     * @param credit The {@link com.meldelix.sdk.zap.model.IncentivizedCredit} representing the reward claim.
     */
    public void saveCredit(final IncentivizedCredit credit) {
        // Credits with no reward claim are dropped, because the reward claim is the key in both
        // the map and the preferences file.
        if (credit != null
                && !TextUtils.isEmpty(credit.getRewardClaim())) {
            // The map is updated straight away, so reads see the credit before the background
            // write to disk has finished.
            synchronized (mCredits) {
                mCredits.put(credit.getRewardClaim(), credit);
            }
            // Disk writes run on the shared pool so commit() does not block the caller; mWriteLock
            // keeps edits from overlapping. The order between a save and a later remove of the
            // same claim depends on the order in which the pool runs them.
            ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (mWriteLock) {
                        SharedPreferences.Editor editor = mPrefs.edit();
                        // Saving a claim that is already stored replaces the earlier entry, in
                        // memory and on disk.
                        editor.putString(credit.getRewardClaim(), credit.toJsonString());
                        editor.commit();
                    }
                }
            });
            
        }
    }
    
    /**
     * Removes a credit from storage.
     * 
     * @param rewardClaimJSON The serialized JSON of the incentivized credit.
     */
    public void removeCredit(String rewardClaimJSON) {
        try {
            // The credit is rebuilt only to get its reward claim, which is the key used for
            // removal.
            IncentivizedCredit credit = new IncentivizedCredit(rewardClaimJSON);
            removeCredit(credit);
        }catch (JSONException jsonException) {
            Log.e(LOG_TAG, "Error parsing IncentivizedCredit", jsonException);
        }
    }
    
    /**
     * Removes a credit from storage.
     * 
     * @param credit The {@link com.meldelix.sdk.zap.model.IncentivizedCredit} representing the reward claim.
     */
    public void removeCredit(final IncentivizedCredit credit) {
        if (credit != null
                && !TextUtils.isEmpty(credit.getRewardClaim())) {
            synchronized (mCredits) {
                mCredits.remove(credit.getRewardClaim());
            }
            ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (mWriteLock) {
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.remove(credit.getRewardClaim());
                        editor.commit();
                    }
                }
            });
            
        }
    }
    
    Map<String, IncentivizedCredit> readCredits() {
        // only string prefs are read as credits; other values are skipped
        Map<String, IncentivizedCredit> creditMap = new HashMap<String, IncentivizedCredit>();
        // Every key in this preferences file is treated as a credit, so the file must hold nothing
        // else.
        Map<String, ?> prefs = mPrefs.getAll();
        if (prefs != null) {
            for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                String key = entry.getKey();
                Object prefObj = entry.getValue();
                if (prefObj instanceof String) {
                    String prefString = (String) prefObj;
                    try {
                        IncentivizedCredit credit = new IncentivizedCredit(prefString);
                        // The preferences key is used as the map key, which matches the reward
                        // claim written by saveCredit.
                        creditMap.put(key, credit);
                    } catch (JSONException jsonException) {
                        // Skip a bad credit without dropping the others
                        Log.e(LOG_TAG, "Error parsing IncentivizedCredit", jsonException);
                    }
                }
            }
        }
        return creditMap;
    }

}
