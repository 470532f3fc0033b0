/*
 * Keeps the ad permission flags fetched from a server and turns them into a free-trial signal.
 * init loads any cached flags from the application, registers a permanent observer on a shared
 * LiveData, runs checkAds on a new thread and deletes a cached events file. checkAds encrypts a
 * request body, sends it, decrypts the reply using the MD5 value from that same body, stores the
 * JSON on the application and posts the free-trial value when it changes. When the observer sees
 * false, it loads a rewarded ad and posts a FreeTrialEvent(false) on EventBus. isAllowed and
 * hasFreeTimes read the stored flags, and checkSerialNumber runs an activation call off the main
 * thread.
 */
package app.ads;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.service.model.ActivateSerialNumberResponse;
import com.obtazo.swiftlink.mirror.service.model.CheckAdsBody;
import com.obtazo.swiftlink.mirror.service.model.EncryptedBody;
import com.obtazo.swiftlink.mirror.service.model.EncryptedResponse;
import com.obtazo.swiftlink.mirror.util.JsonUtils;
import com.obtazo.swiftlink.mirror.util.FileUtil;

import ad.AdController;

import com.obtazo.swiftlink.mirror.encrypt.AESEncryptHelper;
import com.obtazo.swiftlink.mirror.encrypt.RSAEncryptHelper;
import org.greenrobot.eventbus.EventBus;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import com.obtazo.swiftlink.mirror.service.ipl.NeroServiceHttpService;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsManager {
    private static final String TAG = "NeroServiceManager";
    /**
     * Created lazily by getInstance; the field is public and static, so code can also read or
     * replace it directly.
     */
    public static AdsManager instance;
    /**
     * Static, so every AdsManager shares it; it holds null until the first successful checkAds
     * posts a value.
     */
    private static MutableLiveData<Boolean> freeTrialLive = new MutableLiveData<>();
    private Vector<Object> pendingEvents;
    private NeroServiceHttpService api = new NeroServiceHttpService();
    private boolean checked = false;
    /**
     * Stays null until init finds cached info or checkAds succeeds; isAllowed treats null as
     * allowed.
     */
    private JSONObject adsInfo;


    /**
     * Inner, non-static class; init's observer posts it on EventBus only with false.
     */
    public class FreeTrialEvent {
        private boolean free;

        FreeTrialEvent(boolean free) {

            this.free = free;
        }

        public boolean isFree() {
            return free;
        }
    }


    /**
     * Removes events.tmp from the "events" cache directory if it exists; the result of delete is
     * not checked.
     */
    private void clearEventsFile() {
        final Context context = MirrorApplication.getInstance().getApplicationContext();
        String path = FileUtil.getCacheDirWithName(context, "events");

        final File file = new File(path, "events.tmp");
        Log.d(TAG, "clearFile " + file.getPath());
        if (file.exists()) {
            file.delete();
        }
    }

    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /**
     * Makes the blocking activation call and emits its one result before completing; an exception
     * thrown here reaches the subscriber's onError through Observable.create.
     */
    private void sendEvent(String legacyPresentationControl, ObservableEmitter<ActivateSerialNumberResponse> presentationControl) throws Exception {
        Log.d(TAG, "sendEventToServer: sending");
        presentationControl.onNext(api.activateSerialNumber(legacyPresentationControl));
        presentationControl.onComplete();
    }

    /**
     * Blocks on the network, so init runs it on its own thread; any exception is printed and
     * leaves adsInfo and the LiveData unchanged.
     */
    public void checkAds() {
        try {

            CheckAdsBody checkAdsBody = new CheckAdsBody();
            String str = JsonUtils.toJson(checkAdsBody);
            Log.d(TAG, "rawText:" + str);
            String encodedString = new RSAEncryptHelper().encryptByRSA(str);
            // A null result from the encryptor ends the check before any request is sent.
            if (null == encodedString) {
                return;
            }
            EncryptedBody remoteCallBody = new EncryptedBody(encodedString);
            String finalBody = remoteCallBody.toJson();
            Log.d(TAG, "finalBody:" + finalBody);
            EncryptedResponse response = api.CheckAds(finalBody);
            Log.d(TAG, "EncryptedResponse:" + response);

            if (response == null) {
                Log.d(TAG, "CheckAds: " + response);
                return;
            }
            // The key has to come from the same CheckAdsBody instance that was encrypted and sent,
            // since the reply is decrypted with it.
            String md5 = checkAdsBody.getmD5();
            Log.d(TAG, "getCheckResult:" + response.getCheckResult());
            String value = AESEncryptHelper.decrypt(response.getCheckResult(), md5);
            Log.d(TAG, "decryptedContent:" + value);
            // Strips the prefix before parsing; hasFreeTimes strips it again when it reads the
            // stored string.
            value = value.replace("decryptedContent:", "");
            adsInfo = new JSONObject(value);
            // Must happen before hasFreeTimes on the next line, which reads this stored string
            // rather than adsInfo.
            MirrorApplication.getInstance().setAdsInfo(adsInfo.toString());
            Log.d(TAG, "CheckAds json body :" + response);

            boolean free = hasFreeTimes();
            // Posts only on the first value or a change. With true stored and true computed
            // nothing is posted; with false computed the observer runs on the main thread and
            // loads a rewarded ad. postValue is used because this runs off the main thread.
            if (freeTrialLive.getValue() == null || freeTrialLive.getValue() != free)
                freeTrialLive.postValue(free);

            Log.d(TAG, "CheckAds : EventBus posted : " + freeTrialLive);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request runs on an io thread and the result arrives on the main thread; callback may be
     * null, and it is never called on error.
     */
    public void checkSerialNumber(String serialNumber, @Nullable final SerialCheckCallback callback) {
        Observable.<ActivateSerialNumberResponse>create(presentationControl -> sendEvent(serialNumber, presentationControl))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ActivateSerialNumberResponse>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull ActivateSerialNumberResponse response) {
                        Log.d(TAG, "check Serial Number successfully: " + response.toJson());
                        if (callback != null)
                            callback.onResult(response);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.e(TAG, e.toString());
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "Serial Number has been checked(or not)");
                    }
                });
    }


    /**
     * Returns false whenever ad removal was bought. Otherwise, with {"banner":"0"} stored,
     * isAllowed("banner") is false and isAllowed("splash") is true, because the missing key throws
     * and falls through. Null adsInfo also gives true.
     */
    public boolean isAllowed(String name) {
        if (MirrorApplication.getInstance().isAdRemoveBought())
            return false;

        try {
            if (adsInfo != null) {
                String value = null;
                value = adsInfo.getString(name);
                return value.equals("1");
            }
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * The order matters: no stored info gives true before the purchase is checked. Then "1" for
     * allow_free_trial gives true, and any other value, a missing key or bad JSON gives false.
     */
    public boolean hasFreeTimes() {
        String adsInfoString = MirrorApplication.getInstance().getAdsInfo();
        if (adsInfoString == null)
            return true;

        if (MirrorApplication.getInstance().isAdRemoveBought())
            return true;

        try {
            JSONObject js = new JSONObject(adsInfoString.replace("decryptedContent:", ""));
            if ("1".equals(js.getString("allow_free_trial"))) {
                return true;
            }
        } catch (JSONException e) {
            Log.d(TAG, "hasFreeTimes: get ads info fail");
        }
        return false;
    }

    /**
     * Calls observeForever, which LiveData requires on the main thread. Cached info that is not
     * valid JSON makes init throw a RuntimeException. Each call registers one more observer.
     */
    public void init() {


        if (MirrorApplication.getInstance().getAdsInfo() != null)
            try {
                adsInfo = new JSONObject(MirrorApplication.getInstance().getAdsInfo());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        freeTrialLive.observeForever(new androidx.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                Log.e("LoadAD", "get data onChanged: " + aBoolean);
                // Only non-null values are posted, so unboxing here does not meet null.
                if (!aBoolean) {
                    AdController.instance = ExternalADManager.getInstance().loadRewardedWithContext(MirrorApplication.getInstance().getApplicationContext(), ExternalADManager.PositionRewarded.Common);

                    EventBus.getDefault().post(new FreeTrialEvent(false));
                }
            }
        });
        pendingEvents = new Vector<>();
        Log.d(TAG, "init: NeroServiceManager has been init");

        // Runs on a separate thread because checkAds blocks on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkAds();
            }
        }).start();

        // Delete pending events
        clearEventsFile();
    }

   

    /**
     * Called on the main thread, and only with a successful response.
     */
    public interface SerialCheckCallback {
        public void onResult(ActivateSerialNumberResponse response);
    }
}
