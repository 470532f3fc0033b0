/*
 * Process-wide manager for the Nero HTTP service: it sends analytics events, looks up whether the
 * device locale is a low-value country, activates serial numbers, and fetches encrypted ad
 * configuration. init must run first, because it creates the HTTP service and the message vector
 * that the other methods dereference. After that, it restores cached ad info, hooks an observer
 * onto the shared hasFreeTime LiveData, and starts CheckAds on a worker thread. Network calls run
 * through RxJava on the io scheduler, and their results are observed on the Android main thread.
 * CheckAds fills decryptedInfo, and checkInfo reads it to decide which ad features are enabled.
 */
package com.obtazo.swiftlink.mirror.service;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADShower;
import com.obtazo.swiftlink.mirror.encrypt.AESEncryptHelper;
import com.obtazo.swiftlink.mirror.encrypt.RSAEncryptHelper;
import com.obtazo.swiftlink.mirror.log.LoggerManager;
import com.obtazo.swiftlink.mirror.service.ipl.NeroServiceHttpService;
import com.obtazo.swiftlink.mirror.service.model.ActivateSerialNumberResponse;
import com.obtazo.swiftlink.mirror.service.model.CheckAdsBody;
import com.obtazo.swiftlink.mirror.service.model.EncryptedBody;
import com.obtazo.swiftlink.mirror.service.model.EncryptedResponse;
import com.obtazo.swiftlink.mirror.service.model.LowValueCountries;
import com.obtazo.swiftlink.mirror.service.model.LowValueCountry;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.util.FileUtil;
import com.obtazo.swiftlink.mirror.util.JsonUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NeroServiceManager {
    private static final int MaxMessageCount = 5;//缓存消息达到该数量时发送
    /**
     * Keys that checkInfo looks up in the decrypted ad info JSON.
     */
    public static final String AFTER_MIRROR_DIALOG_SHOW = "after_mirror_dialog";
    public static final String LAUNCH_BUY_DIALOG_SHOW = "launch_buy_dialog";
    public static final String ALLOW_FREE_TRIAL_SHOW = "allow_free_trial";
    public static final String ADS_SHOW = "ads";

    /**
     * File and folder name under the app cache directory used by readEventsFromFile and
     * clearCacheFile.
     */
    public static final String TEMP_EVENT_FILE_NAME = "events.tmp";
    public static final String TEMP_EVENT_DIR_NAME = "events";
    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    private static final long TICKS_PER_MILLISECOND = 10000L;
    private static final int TRY_COUNT = 2;
    /**
     * Parsed ad configuration. It stays null until init restores it from the stored string or
     * CheckAds replaces it. checkInfo treats null as "everything allowed".
     */
    private JSONObject decryptedInfo;

    /**
     * Guards sendStopEvent so it runs only on the first completion of getLowValueCountries for
     * this instance.
     */
    private boolean initialized = false;
    private String mClientId;
    private String mClientSecret;
    private Vector<NeroMessage> messages;
    private NeroServiceHttpService neroServiceHttpService;

    public static NeroServiceManager _instance = null;
    private static final String TAG = "NeroServiceManager";

    /**
     * Lazily creates the singleton without calling init, so callers must still call init before
     * using the other methods.
     */
    public static NeroServiceManager getInstance() {
        if (_instance == null) {
            _instance = new NeroServiceManager();
        }

        return _instance;
    }

    /**
     * Static and shared by every instance; it holds null until CheckAds first posts a value. The
     * observer registered in init reacts to changes.
     */
    private static MutableLiveData<Boolean> hasFreeTime = new MutableLiveData<>();
    /**
     * EventBus payload posted by the hasFreeTime observer. It is a non-static inner class, so each
     * instance is tied to a NeroServiceManager.
     */
    public class AdsInfoMessage {
        private boolean hasFreeTimes;

        AdsInfoMessage(boolean h) {
            this.hasFreeTimes = h;
        }

        public boolean isHasFreeTimes() {
            return hasFreeTimes;
        }

        public void setHasFreeTimes(boolean hasFreeTimes) {
            this.hasFreeTimes = hasFreeTimes;
        }
    }

    public void init(String clientId, String clientSecret) {
        // Restoring the stored JSON lets checkInfo answer before the background CheckAds finishes.
        // Malformed stored JSON makes init throw a RuntimeException.
        if (MirrorApplication.getInstance().getAdsInfo() != null) {
            try {
                decryptedInfo = new JSONObject(MirrorApplication.getInstance().getAdsInfo());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // observeForever has no lifecycle owner, so the observer stays registered, and every init
        // call adds another one. Only a false value loads a common rewarded ad and broadcasts
        // AdsInfoMessage(false).
        hasFreeTime.observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                Log.e("LoadAD", "get data onChanged: " + aBoolean);
                if (!aBoolean) {
                    RewardedADShower.shower = ExternalADManager.getInstance().loadRewardedAD(MirrorApplication.getInstance().getApplicationContext(), ExternalADManager.PositionRewarded.Common);
                    EventBus.getDefault().post(new NeroServiceManager.AdsInfoMessage(false));
                }
            }
        });
        // These two fields are null until this point, so calling the send methods before init
        // fails.
        this.neroServiceHttpService = new NeroServiceHttpService(clientId, clientSecret);
        this.messages = new Vector<>();

        Log.d("NeroServiceManager", "init: NeroServiceManager has been init");

        // CheckAds does blocking network I/O on its caller's thread, so it gets its own thread
        // here and may finish after init returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CheckAds();
            }
        }).start();

        // Deletes any events.tmp left in the cache folder on every init.
        clearCacheFile();
    }

    /**
     * Returns a constant true; CheckAds posts this value into hasFreeTime.
     */
    public boolean hasFreeTimes() {
        return true;
    }

    //获取低价地区
    public void getLowValueCountries() {


        // Runs on an io thread and compares each entry's country code, ignoring case, with the app
        // locale's country. For example, a code "IN" matches locale country "in". It emits true on
        // the first match and false if nothing matches. If the fetch returns null, it emits only
        // completion.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                LowValueCountries lowValueCountries = neroServiceHttpService.getLowValueCountries();
                Log.d(TAG, "getLowValueCountries: lowValueCountries:" + lowValueCountries);
                if (lowValueCountries != null) {
                    List<LowValueCountry> lowValueCountryList = lowValueCountries.getLowValueCountryList();
                    for (LowValueCountry lowValueCountry : lowValueCountryList) {
                        // Null entries are skipped. A null country code throws instead, ending in
                        // onError, so the stop event is not sent on that pass.
                        if (lowValueCountry != null && lowValueCountry.getCountryCode().equalsIgnoreCase(MirrorApplication.getInstance().getLocale().getCountry())) {
                            emitter.onNext(true);
                            emitter.onComplete();
                            return;
                        }

                    }
                    emitter.onNext(false);
                    emitter.onComplete();
                }
                // After the onComplete in the non-null branch this call is ignored by the emitter.
                // For a null result it is the only signal, so onComplete still runs.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<Boolean>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                Log.d(TAG, "IsLowValueCountries updated, updated data: " + aBoolean);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                Log.e(TAG, e.toString());
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "onComplete: Low-value counties has got (or not)");
                // Completion happens for both a found and a missing list, so the stored stop event
                // goes out once the lookup ends either way.
                if (!initialized) {
                    sendStopEvent();
                    initialized = true;
                }
            }
        });
    }

    /**
     * Builds a message of the given type and sends it at once through the single-message overload,
     * without touching the messages queue.
     */
    public void sendEvent(String content, int type) {
        sendEventToServer(new NeroMessage(type).addContent(content).build());
    }

    //上报 EVENT_APPLICATION_STOP 事件，使用存储的停止时间戳作为clientDateMS
    public void sendStopEvent() {
        Log.d(TAG, "sendStopEvent: " + MirrorApplication.getInstance().getPrefKeyLastStopTime());
        // A stored stop time of 0 or less means no stop was recorded, so nothing is sent.
        if (MirrorApplication.getInstance().getPrefKeyLastStopTime() > 0) {
            sendEventToServer(new NeroMessage(NeroMessage.EVENT_APPLICATION_STOP).addContent("").setClientDateMS(MirrorApplication.getInstance().getPrefKeyLastStopTime()).build());
        }
    }

    /**
     * Flushes the queue regardless of its size.
     */
    public void sendEventToServer() {
        sendEventToServer(true);
    }

    /**
     * Sends only when the queue holds at least MaxMessageCount (5) messages or force is set. For
     * example, 3 queued messages with force false send nothing. Messages go out in queue order,
     * and each sendEvent result is emitted as one onNext.
     */
    public void sendEventToServer(boolean force) {
        if (messages.size() >= MaxMessageCount || force) {
            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) {
                    for (NeroMessage item : messages) {
                        Log.d(TAG, "sendEventToServer: sending");
                        emitter.onNext(neroServiceHttpService.sendEvent(item));
                    }
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<Boolean>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {

                }

                @Override
                public void onNext(@NonNull Boolean aBoolean) {
                    Log.d(TAG, "events sent successfully: " + aBoolean);
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // After trying to persist the events, it calls onComplete by hand, so the
                    // queue is cleared on failure as well as on success.
                    Log.e(TAG, e.toString());
                    writeEventsToFile();
                    onComplete();
                }

                @Override
                public void onComplete() {
                    Log.d(TAG, "events has been sent(or not)");
                    // Empties the whole shared vector once the flush ends, whatever the individual
                    // results were.
                    messages.clear();
                }
            });
        }
    }

    /**
     * Sends one message right away, with no queueing or retry; a failure is only logged.
     */
    public void sendEventToServer(NeroMessage message) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                emitter.onNext(neroServiceHttpService.sendEvent(message));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<Boolean>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                Log.d(TAG, "events sent successfully: " + aBoolean + "  " + message.getType());
            }

            @Override
            public void onError(@NonNull Throwable e) {
                Log.e(TAG, e.toString());
                onComplete();
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "events has been sent(or not)");
            }
        });
    }

    private void writeEventsToFile() {
    }

    //读取缓存事件
    private NeroMessage[] readEventsFromFile() {
        try {
            String cacheDirWithName = FileUtil.getCacheDirWithName(MirrorApplication.getInstance().getApplicationContext(), TEMP_EVENT_DIR_NAME);
            File file = new File(cacheDirWithName);
            if (!file.exists()) {
                file.mkdirs();
                return null;
            }
            Log.d(TAG, "writeEventsToFile: event File" + file.getPath());

            File cache = new File(cacheDirWithName, TEMP_EVENT_FILE_NAME);
            Log.d(TAG, "writeEventsToFile: event File" + cache.getPath());
            if (cache.exists()) {
                FileInputStream fis = new FileInputStream(cache);
                DataInputStream dis = new DataInputStream(fis);
                // Sizes one buffer from available() and fills it with a single read.
                byte[] needBytes = new byte[dis.available()];
                dis.read(needBytes);
                dis.close();
                clearCacheFile();//解析前先清空缓存文件，防止每次读取缓存都出错
                // Bytes are decoded with the platform default charset before JSON parsing.
                return JsonUtils.fromJson(new String(needBytes), NeroMessage[].class);
            }

        } catch (Exception ex) {
            Log.e("readEventsFromFile : ", ex.toString());
        }
        return null;
    }

    /**
     * Deletes only events.tmp and leaves the events folder in place.
     */
    private void clearCacheFile() {
        String cacheDir = FileUtil.getCacheDirWithName(MirrorApplication.getInstance().getApplicationContext(), TEMP_EVENT_DIR_NAME);
        File file = new File(cacheDir, TEMP_EVENT_FILE_NAME);
        Log.d(TAG, "clearFile " + file.getPath());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes files ending in "_crash.txt" directly inside the log folder, without recursing. It
     * returns quietly when the folder is missing or cannot be listed.
     */
    public void clearCrashLog(Context context) {

        String localDir = LoggerManager.GetLogFolder(context);
        File directory = new File(localDir);
        if (!directory.exists())
            return;

        //清理崩溃日志  *_crash.txt
        //读取log目录的当前目录下的所有文件
        File[] fns = directory.listFiles();
        //判空兼错误处理
        if (fns == null) {
            return;
        }
        //遍历删除
        for (int i = 0; i < fns.length; i++) {
            final String filename = fns[i].getName();
            //不用处理的设备信息文件
            if (filename.equalsIgnoreCase("deviceInfo_v1.txt")) {
                continue;
            }

            if (filename.endsWith("_crash.txt")) {
                fns[i].delete();
            }
        }
    }

    /**
     * Receives the activation result on the main thread.
     */
    public interface SubscribeStatusChangedListener {
        public void onSubscribeStatusChanged(ActivateSerialNumberResponse response);
    }

    /**
     * Runs the activation on an io thread and hands the response to the listener on the main
     * thread; the listener may be null. If the service returns null, RxJava turns the null onNext
     * into a NullPointerException error, so the listener is not called.
     */
    public void activateSerialNumber(String serialNumber, final SubscribeStatusChangedListener listener) {
        Observable.create(new ObservableOnSubscribe<ActivateSerialNumberResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ActivateSerialNumberResponse> emitter) {
                Log.d(TAG, "sendEventToServer: sending");
                emitter.onNext(neroServiceHttpService.activateSerialNumber(serialNumber));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<ActivateSerialNumberResponse>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull ActivateSerialNumberResponse response) {
                Log.d(TAG, "check Serial Number successfully: " + response.toJson());
                if (listener != null) {
                    listener.onSubscribeStatusChanged(response);
                }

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
     * Converts ticks counted from TICKS_AT_EPOCH into Unix milliseconds, using truncating integer
     * division. For example, "621355968000010000" gives (10000) / 10000 = 1. Non-numeric input
     * throws NumberFormatException.
     */
    public Long ticks2unixMs(String ticksValue) {
        Long ticks = Long.parseLong(ticksValue);

        return (ticks - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND;
    }

    /**
     * Serializes a CheckAdsBody, RSA-encrypts it, wraps it in EncryptedBody JSON, and posts it. It
     * then decrypts checkResult with AES keyed by that body's MD5 and parses the result as JSON.
     * The parsed JSON is stored in memory and in app storage, and the free-times flag is
     * published. Any exception is printed and swallowed, leaving the previous decryptedInfo in
     * place.
     */
    public void CheckAds() {
        try {
            CheckAdsBody model = new CheckAdsBody();
            //将 CheckAdsBody 序列化为 JSON
            String rawText = JsonUtils.toJson(model);
            Log.d(TAG, "rawText:" + rawText);
            RSAEncryptHelper rsaEncryptHelper = new RSAEncryptHelper();
            String encryptByRSA = rsaEncryptHelper.encryptByRSA(rawText);
            // A null RSA result means no request is sent.
            if (encryptByRSA == null) {
                return;
            }
            EncryptedBody encryptedBody = new EncryptedBody(encryptByRSA);
            String finalBody = encryptedBody.toJson();
            Log.d(TAG, "finalBody:" + finalBody);
            EncryptedResponse encryptedResponse = neroServiceHttpService.CheckAds(finalBody);
            Log.d(TAG, "EncryptedResponse:" + encryptedResponse);
            if (encryptedResponse == null) {
                Log.d(TAG, "CheckAds: " + encryptedResponse);
                return;
            }
            // The AES key must come from the same model instance that was serialized and sent,
            // since the server response is decrypted with it.
            String md5 = model.getmD5();
            Log.d(TAG, "md5:" + md5);
            Log.d(TAG, "getCheckResult:" + encryptedResponse.getCheckResult());
            String decryptedContent = AESEncryptHelper.decrypt(encryptedResponse.getCheckResult(), md5);
            Log.d(TAG, "decryptedContent:" + decryptedContent);
            // Removes every occurrence of the literal "decryptedContent:" before parsing.
            decryptedContent = decryptedContent.replace("decryptedContent:","");
            //将解密后的内容解析为JSON对象
            decryptedInfo = new JSONObject(decryptedContent);

            // Persisting the JSON lets the next init restore decryptedInfo before any network
            // call.
            MirrorApplication.getInstance().setAdsInfo(decryptedInfo.toString());
            Log.d(TAG, "CheckAds json body :" +encryptedResponse);
            boolean hasFreeTimes = hasFreeTimes();
            // Uses postValue because this runs off the main thread. It posts only when the value
            // is unset or has changed, so the init observer fires once per change.
            if (hasFreeTime.getValue() == null || hasFreeTime.getValue() != hasFreeTimes) {
                hasFreeTime.postValue(hasFreeTimes);
            }
            Log.d(TAG, "CheckAds : EventBus posted : " + hasFreeTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns false when ad removal was bought, or when the key's value is present and is not "1".
     * Otherwise it returns true, including when decryptedInfo is null or the key is missing, since
     * the JSONException is caught. For example, {"ads":"0"} gives false for ADS_SHOW, while
     * {"ads":"1"} and {} give true.
     */
    public boolean checkInfo(String key){
        if (MirrorApplication.getInstance().isAdRemoveBought()) {
            return false;
        }
        try {
            if (decryptedInfo != null && !decryptedInfo.getString(key).equals("1")) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }
}
