/*
 * Collects analytics events, each identified by an integer type, adds device, session and game
 * fields to them, and sends them in batches to a server URL chosen at construction. The typed
 * dcXxx methods build a parameter map and pass it to dc(), which adds the common fields and, for
 * types 1, 2 and 16, device fields. dc() then hands the map to pushData(), which turns it into a
 * JSON string, queues it and wakes the sender thread; the sender drains the queue batch by batch
 * and deletes each batch once it has been posted. Registered callbacks see every event dc()
 * accepts. A lifecycle adapter runs a five-minute online heartbeat (type 104) and a five-second
 * flush of the queue to file on a shared daemon timer, and cancels both when the app goes to the
 * background.
 */
package com.misarel.gsp.android.dc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.gsp.android.AppTaskManager;
import com.misarel.gsp.android.ApplicationLifeCycle;
import com.misarel.gsp.android.BasicEnvironment;
import com.misarel.gsp.android.GspLocalStorage;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.gsp.android.utils.NetworkUtils;
import com.misarel.gsp.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final and built with a public constructor; the shared instance is whichever agent
 * BasicEnvironment holds, and the heartbeat task reaches it through getInstance().
 */
public final class GspDcAgent {
    private final static String TAG = "GspDcAgent";


    /**
     * Sent as _uniq_key with every batch; when it is null or empty, dc() drops every event before
     * queueing it or calling the callbacks.
     */
    private String uniqueKey;
    /**
     * Fixed at construction; a non-empty platform value from the APK comment replaces the
     * constructor argument.
     */
    private String platform;
    private String sub_platform;
    /**
     * Taken only from the APK comment, so it may be null or empty; several events add channel_id
     * only when it is non-empty.
     */
    private String channelId;
    /**
     * Monitor that the sender thread waits on between drains; pushData() notifies it after each
     * push.
     */
    private final Object msgEvent = new Object();
    private GspMetaInfo metaInfo;
    private GspMetaHive metaHive;
    private Application app;

    /**
     * Daemon timer, so it does not keep the process alive; the heartbeat and flush tasks share its
     * single worker thread and so never run at the same time.
     */
    private Timer dcTimer = new Timer("DcTimer", true);
    /**
     * Holds the pending JSON event strings: pushData() appends to it, sendDataToServer() reads and
     * trims it, and the flush task writes it to file.
     */
    private DataQueue queue;


    /**
     * Stays null when the server node is none of the five nodes matched in the constructor,
     * including when it is null.
     */
    private String dcUrl;

    /**
     * Goes through the environment rather than a static field here, so it returns the agent the
     * environment was given, not necessarily this object.
     */
    public static GspDcAgent getInstance() {
        return BasicEnvironment.getInstance().getDcAgent();
    }
    /**
     * Called from dc() after the event has been queued, with the same map that was serialized,
     * including entries whose null or empty values were left out of the JSON.
     */
    public interface DcCallback {
        public void dc(int acc_type, Map<String, String> params);
    }

    /**
     * A concurrent queue, so callbacks can be added from any thread while dc() is iterating,
     * without ConcurrentModificationException; iteration may or may not see a callback added
     * during it.
     */
    private Queue<DcCallback> dcCallbacks = new ConcurrentLinkedQueue<DcCallback>();

    /**
     * No duplicate check: a callback added twice is called twice per event, and adding null throws
     * NullPointerException from the concurrent queue.
     */
    public void addDcCallback(DcCallback cb) {
        this.dcCallbacks.add(cb);
    }

    /**
     * Accepts 111 through 299 inclusive; for example 110 and 300 return false, while 111 and 299
     * return true.
     */
    private static boolean validateAccType(int acc_type) {
        if (acc_type <= 110 || acc_type >= 300) {
            return false;
        }
        return true;
    }

    /**
     * 构造函数
     *
     * @param server       DC服务器节点
     * @param unique_key   DC上报使用的应用标识，为空时不上报
     * @param platform     平台ID，APK注释中有值时以注释为准
     * @param sub_platform 子平台ID，APK注释中有值时以注释为准
     */
    public GspDcAgent(BasicEnvironment environment, DcServerNode server, String unique_key, String platform, String sub_platform) {
        this.metaInfo = environment.getMetaInfo();
        this.metaHive = environment.getMetaHive();
        this.app = environment.getApplication();
        // The queue has to exist before the sender thread below starts, because that thread reads
        // it straight away.
        this.queue = new DataQueue(app);

        this.uniqueKey = unique_key;
        // The APK comment wins over the argument only when it is non-empty; an empty comment keeps
        // the value passed in.
        if (!TextUtils.isEmpty(metaInfo.getApkCommentPlatform())) {
            platform = metaInfo.getApkCommentPlatform();
        }
        if (!TextUtils.isEmpty(metaInfo.getApkCommentSubPlatform())) {
            sub_platform = metaInfo.getApkCommentSubPlatform();
        }
        this.platform = platform;
        this.channelId = metaInfo.getApkCommentChannelId();
        this.sub_platform = sub_platform;

        // Each branch copies the URL of the matching node; a node not listed here leaves dcUrl
        // null.
        if (server == DcServerNode.CN) {
            this.dcUrl = DcServerNode.CN.getDcUrl();
        } else if (server == DcServerNode.TW) {
            this.dcUrl = DcServerNode.TW.getDcUrl();
        } else if (server == DcServerNode.QA1) {
            this.dcUrl = DcServerNode.QA1.getDcUrl();
        } else if (server == DcServerNode.QA2) {
            this.dcUrl = DcServerNode.QA2.getDcUrl();
        } else if (server == DcServerNode.NA) {
            this.dcUrl = DcServerNode.NA.getDcUrl();
        }

        // Runs for the life of the process: while the network is connected it drains the queue and
        // then blocks until the next push; while offline it checks again every second.
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                for (; ; ) {
                    try {
                        if (NetworkUtils.isConnect(app)) {
                            sendDataToServer();
                            // 等待新数据入队后被唤醒
                            synchronized (msgEvent) {
                                // This wait has no timeout, so after a drain, including one cut
                                // short by a failed post, the thread resumes only when pushData()
                                // queues another event.
                                msgEvent.wait();
                            }
                        } else {
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Daemon, so this never-ending loop does not hold the JVM open.
        sender.setDaemon(true);
        sender.start();

        // One adapter serves as both the application listener and the activity listener; its
        // constructor already starts the queue flush task.
        ApplicationLifeCycle lifeCycle = environment.getApplicationLifeCycle();
        AppActivityAdapter adapter = new AppActivityAdapter();
        lifeCycle.addApplicationEventListener(adapter);
        lifeCycle.addActivityEventListener(adapter);
    }

    /**
     * 返回此版本的包对应的平台ID
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * 返回子平台ID
     */
    public String getSubPlatform() {
        return sub_platform;
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * Posts one batch per pass while the queue reports data: it joins the entries' JSON object
     * strings with commas inside brackets, so {"a":"1"} and {"b":"2"} become
     * [{"a":"1"},{"b":"2"}], sends that as _batch_value with _uniq_key, and after a successful
     * post deletes the queue up to the last entry's index.
     */
    private void sendDataToServer() {
        while (queue.hasData()){
            List<DataQueue.Entry> data = queue.getSendData();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("_uniq_key", uniqueKey);
                StringBuilder jsonArrayString = new StringBuilder();
                for (DataQueue.Entry d : data) {
                    if (jsonArrayString.length() > 0)
                        jsonArrayString.append(',');
                    jsonArrayString.append(d.data);
                }
                params.put("_batch_value", "[" + jsonArrayString.toString() + "]");
                DataHelper.respFromPostDeflate(this.dcUrl, params);
                // Deletion happens only after the post returns, so a failed post leaves the batch
                // queued; an empty batch throws IndexOutOfBoundsException here, which the catch
                // turns into the end of the loop.
                this.queue.delSendData(data.get(data.size() - 1).index);
            }catch (Exception e) {
                Log.e(TAG, "sendDataToServer() Unable to post data to dc", e);
                // Stops draining on the first failure; the sender thread then waits for the next
                // push before trying again.
                break;
            }
        }
    }

    /**
     * 此方法用于数据点埋所用，此方法会将所以的数据填入到acc_params中，比如time，以及必填字段.
     * 此方法是给某些有经验掌握dc的开发人员所用，外部可以更改acc_params的属性，此方法更便于以后改动.
     */
    public void dc(int acc_type, Map<String, String> params) {
        // Checked first, so with no unique key the event is neither queued nor passed to any
        // callback.
        if (TextUtils.isEmpty(uniqueKey)) {
            Log.e(TAG, "unique_key is null, dc exit...");
            return;
        }
        // A non-null map belonging to the caller is changed in place, and the common fields put
        // below overwrite any of the same keys the caller supplied, for example time or udid.
        if (params == null) params = new HashMap<String, String>();
        params.put("_ac_type", String.valueOf(acc_type));
        params.put("time", metaInfo.getBeijingTimeStr());
        params.put("gameversion", String.valueOf(metaInfo.getApkVersion()));
        params.put("dcsession_id", metaInfo.getSessionUuid());
        params.put("seq_id", String.valueOf(metaInfo.getSeq_id()));
        params.put("udid", metaInfo.getUdid());
        // Empty or null game identifiers become "0"; for example, no zone yet gives partition "0".
        params.put("partition", getDefalutValue(metaHive.getGameZoneId(), "0"));
        params.put("server", getDefalutValue(metaHive.getGameServerId(), "0"));
        params.put("role_id", getDefalutValue(metaHive.getGameRoleId(), "0"));
        params.put("_user_id", getDefalutValue(metaHive.getGameUserId(), "0"));
        // Read through GspMetaInfo.getInstance() rather than the metaInfo field taken from the
        // environment.
        params.put("location", GspMetaInfo.getInstance().getSimCountry());

        // 新用户(1)、活跃用户(2)、启动(16)数据点附带设备信息
        if (acc_type == 1 || acc_type == 2 || acc_type == 16) {
            params.put("time_zone", Integer.toString(metaInfo.getTimeZone()));// 时区
            params.put("clienttype", metaInfo.getDeviceModel());
            params.put("clientversion", metaInfo.getOsVersion());
            params.put("platform", platform);
            params.put("dcsdkver", "3.0.0");
            params.put("sub_platform", sub_platform);
            params.put("wifi_mac", metaInfo.getWifiMac());
            params.put("boot_time", String.valueOf(metaInfo.getBootTimeMillis()));

            // Entries from index 3 onward become extra_<index> when they are non-empty; for
            // example, an array of five with [3]="a" and [4]="" yields only extra_3="a".
            String[] apkcomment = metaInfo.getApkCommentFields();
            for (int i = 3; i < apkcomment.length; i++) {
                if (!TextUtils.isEmpty(apkcomment[i])) {
                    params.put("extra_" + i, apkcomment[i]);
                }
            }
        }
        // The event is queued before the callbacks run, so a callback that throws stops the
        // callbacks after it but does not undo the queued event.
        pushData(params);
        for (DcCallback cb : dcCallbacks) {
            cb.dc(acc_type, params);
        }
    }

    /**
     * Null and empty values both fall back; "0" itself is kept as given.
     */
    private String getDefalutValue(String value, String defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Each non-empty value is URL-encoded as UTF-8 and stored as a JSON string, and entries with
     * null or empty values are left out, so a key whose value is null never reaches the server.
     */
    private void pushData(Map<String, String> params) {
        if (params != null) {
            //将params转成json格式的数据放入发送队列
            JSONObject jobj = new JSONObject();
            for (Map.Entry<String, String> ent : params.entrySet()) {
                try {
                    if (!TextUtils.isEmpty(ent.getValue())){
                        jobj.put(ent.getKey(), StringUtils.urlEnocdeUtf8(ent.getValue()));
                    }
                } catch (Exception e) {
                    //这个异常不可能发生
                    Log.e(TAG, "Unable to put set json object, so wierd", e);
                }
            }
            // The queue stores the finished JSON object text, which sendDataToServer() later joins
            // into an array without parsing it again.
            queue.push(jobj.toString());
            // 唤醒发送线程
            synchronized (msgEvent) {
                // notify() wakes the one sender thread that waits on msgEvent.
                msgEvent.notify();
            }
        } else {
            Log.d(TAG, ">>>>>>>>>> GspDcmanager send params is null");
        }
    }

    /**
     * Parses a JSON object into a string map with getString for each key; malformed JSON is logged
     * and yields null.
     */
    private static Map<String, String> jsonToMap(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            Iterator itr = obj.keys();
            Map<String, String> map = new HashMap<String, String>();
            while (itr.hasNext()) {
                String key = itr.next().toString();
                map.put(key, obj.getString(key));
            }
            return map;
        } catch (JSONException e) {
            Log.e(TAG, "jsonToMap() error,json:" + json, e);
        }
        return null;
    }

    /**
     * Maps the jailbreak check to "crack" or "nocrack" for the equipment field.
     */
    private String getEquipment() {
        if (metaInfo.isJailbreak()) {
            return "crack";
        } else {
            return "nocrack";
        }
    }

    /**
     * 自定义数据点埋点，acc_type须大于110且小于300
     */
    public void generalDc(int acc_type, Map<String, String> map) {
        // Only custom types 111 to 299 pass; any other value is logged and dropped, whereas dc()
        // itself checks no range.
        if (!validateAccType(acc_type)) {
            Log.e(TAG, "<<<<<<<<<<<<<<<< generalDc(acc_type must b 110 to 300,not contain 110 and 300 " + acc_type + ") end <<<<<<<<<<<<<<<<");
            return;
        }
        dc(acc_type, map);
    }

    public static enum UserActiveCategory {
        FIRST_OPEN, MARKET
    }

    /**
     * 用户首次启动游戏时数据埋点(只调用一次)
     *
     * @param category 激活渠道来源(first_open: 自然激活, market:从应用商店等第三方渠道)
     * @param src      当category为市场渠道时的渠道ID, 否则为空
     */
    public void dcUserActivate_11(UserActiveCategory category, String src) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcUserActivate_11()");
        // Any non-empty stored value marks activation as already reported for this install, and
        // the method returns without sending.
        String tag = GspLocalStorage.getStringValueByKey(app, GspLocalStorage.KEY.dc_user_activate_11);
        if (!TextUtils.isEmpty(tag)) {
            Log.d(TAG, "dc 11 has saved,function exit.");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        // A null category matches neither constant and becomes "", which pushData() then leaves
        // out, so the event carries no category.
        params.put("category", category == UserActiveCategory.FIRST_OPEN ? "first_open" :
                (category == UserActiveCategory.MARKET ? "market" : ""));
        params.put("install_key", metaInfo.getInstallKey());
        // src is added only for MARKET; for FIRST_OPEN it is ignored even when non-null.
        if (category == UserActiveCategory.MARKET)
            params.put("src", src);
        params.put("mac", metaInfo.getMacAddress());
        params.put("equipment", getEquipment());
        params.put("serial_number", metaInfo.getSerialNumber());
        params.put("android_id", metaInfo.getUdid());
        params.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
        dc(11, params);
        //set each device to send once.
        GspLocalStorage.setStringValueByKey(app, GspLocalStorage.KEY.dc_user_activate_11, "true");
    }

    public static enum GameUpdateCategory {
        START, END
    }

    /**
     * 游戏更新时数据埋点
     *
     * @param category      游戏更新时 开始:start  结束:end
     * @param gameversion1  升级前版本
     * @param gameversion2  升级后版本
     * @param second        升级耗时(s) start时使用0
     */
    public void dcGameUpdate_12(int category, String gameversion1, String gameversion2, int second) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcGameUpdate_12()");
        Map<String, String> params = new HashMap<String, String>();
        // category is an int compared with START's ordinal, 0; any other value, such as 1 or 5, is
        // reported as "end".
        params.put("category", category==GameUpdateCategory.START.ordinal() ? "start" : "end");
        params.put("gameversion1", gameversion1);
        params.put("gameversion2", gameversion2);
        // The elapsed seconds are sent under the key interval.
        params.put("interval", String.valueOf(second));
        dc(12, params);
    }

    /**
     * 用户新手引导后数据埋点
     *
     * @param viral_id  游戏创意编号
     * @param step      新手引导的步数
     * @param is_new    该用户是否是本游戏的新用户
     * @param second    该引导步骤的耗时(s)
     */
    public void dcGameLoading_5(String viral_id, int step, boolean is_new, int second) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcGameLoading_5()");
        Map<String, String> params = new HashMap<String, String>();
        params.put("viral_id", viral_id);
        params.put("install_key", metaInfo.getInstallKey());
        params.put("step", String.valueOf(step));
        // Booleans here are sent as "1" or "0".
        params.put("is_new", is_new ? "1" : "0");
        params.put("interval", String.valueOf(second));
        dc(5, params);
    }

    /**
     * 新创建角色时数据埋点
     *
     * @param params 接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcNewUser_1(Map<String, String> params) {
        // Builds identifiers for type 1; the caller's params are merged last and override these,
        // and dc() then overwrites its own common and device keys on top of that.
        Log.d(TAG, ">>>>>>>>>>>>>>> dcNewUser_1()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("install_key", metaInfo.getInstallKey());
        paramsJson.put("mac", metaInfo.getMacAddress());
        paramsJson.put("clientpixel", metaInfo.getResolution());
        paramsJson.put("clientsize", metaInfo.getClientsize());
        paramsJson.put("equipment", getEquipment());
        paramsJson.put("networktype", NetworkUtils.getNetworkType(app));
        paramsJson.put("serial_number", metaInfo.getSerialNumber());
        paramsJson.put("android_id", metaInfo.getUdid());
        paramsJson.put("google_aid", GspMetaInfo.getGoogleAid());
        paramsJson.put("browser", metaInfo.getBrowserUserAgent());
        paramsJson.put("imei", metaInfo.getImei());
        paramsJson.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
        // channel_id is added only when the APK comment supplied one.
        if (!TextUtils.isEmpty(channelId))
            paramsJson.put("channel_id", channelId);
        if (params != null)
            paramsJson.putAll(params);
        dc(1, paramsJson);
    }

    /**
     * 进入游戏主界面时数据埋点
     *
     * @param level    角色等级
     * @param goFront  用户启动游戏时处于前台或后台 前台：true  后台：false
     * @param params   接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcActiveUser_2(int level, boolean goFront, Map<String, String> params) {
        // Builds type 2 with the same override order as dcNewUser_1; the lifecycle adapter also
        // calls it on resume with level 0 and goFront true.
        Log.d(TAG, ">>>>>>>>>>>>>>> dcActiveUser_2()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("google_aid", GspMetaInfo.getGoogleAid());
        paramsJson.put("install_key", metaInfo.getInstallKey());
        paramsJson.put("mac", metaInfo.getMacAddress());
        paramsJson.put("clientpixel", metaInfo.getResolution());
        paramsJson.put("clientsize", metaInfo.getClientsize());
        paramsJson.put("networktype", NetworkUtils.getNetworkType(app));
        paramsJson.put("serial_number", metaInfo.getSerialNumber());
        paramsJson.put("android_id", metaInfo.getUdid());
        paramsJson.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
        paramsJson.put("level", String.valueOf(level));
        if (!TextUtils.isEmpty(channelId))
            paramsJson.put("channel_id", channelId);
        // gofront is sent only as "1"; when goFront is false the key is absent, not "0".
        if (goFront)
            paramsJson.put("gofront", "1");
        if (params != null)
            paramsJson.putAll(params);
        dc(2, paramsJson);
    }

    /**
     * 角色创建数据埋点
     *
     * @param is_first_role 是否为新角色
     * @param role_type     角色类型
     * @param level         角色等级
     * @param params        接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcCreateRole_8(boolean is_first_role, String role_type , int level, Map<String, String> params) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcCreateRole_8()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        // String.valueOf makes these "true" or "false", unlike the "1"/"0" form used by most other
        // events.
        paramsJson.put("first_role", String.valueOf(is_first_role));
        paramsJson.put("role_type", role_type);
        paramsJson.put("install_key", metaInfo.getInstallKey());
        paramsJson.put("mac", metaInfo.getMacAddress());
        paramsJson.put("equipment", getEquipment());
        paramsJson.put("networktype", NetworkUtils.getNetworkType(app));
        paramsJson.put("serial_number", metaInfo.getSerialNumber());
        paramsJson.put("android_id", metaInfo.getUdid());
        paramsJson.put("level", String.valueOf(level));
        if (params != null)
            paramsJson.putAll(params);
        dc(8, paramsJson);
    }

    /**
     * 用户状态数据埋点
     *
     * @param is_new                是否是新用户 true/false
     * @param vip_level             VIP等级 默认为0
     * @param gamecoin              游戏币余额
     * @param happycoin             钻石币余额
     * @param level                 角色等级
     * @param friendship            角色友好度
     * @param energy                角色当前的耐力
     * @param exp                   经验值
     * @param friend_num            好友人数
     * @param friend_active_num     活跃好友人数
     * @param login_num             连续登陆天数
     * @param total_num             累积登陆天数
     * @param current_stage         当前关卡
     * @param high_stage            历史最高关卡
     * @param params   接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcUserStatus_9(boolean is_new, int vip_level, int gamecoin, int happycoin, int level,
                               int friendship, int energy, int exp, int friend_num, int friend_active_num,
                               int login_num, int total_num, int current_stage, int high_stage, Map<String, String> params) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcUserStatus_9()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        // Sent as "true" or "false"; the numeric counters are sent as decimal strings, with their
        // keys renamed, e.g. gamecoin to game_coin.
        paramsJson.put("is_new", String.valueOf(is_new));
        paramsJson.put("vip_level", String.valueOf(vip_level));
        paramsJson.put("game_coin", String.valueOf(gamecoin));
        paramsJson.put("happy_coin", String.valueOf(happycoin));
        paramsJson.put("level", String.valueOf(level));
        paramsJson.put("friendship", String.valueOf(friendship));
        paramsJson.put("energy", String.valueOf(energy));
        paramsJson.put("exp", String.valueOf(exp));
        paramsJson.put("friend_num", String.valueOf(friend_num));
        paramsJson.put("friend_active_num", String.valueOf(friend_active_num));
        paramsJson.put("login_num", String.valueOf(login_num));
        paramsJson.put("total_num", String.valueOf(total_num));
        paramsJson.put("current_stage", String.valueOf(current_stage));
        paramsJson.put("high_stage", String.valueOf(high_stage));
        if(params != null)
            paramsJson.putAll(params);
        dc(9, paramsJson);
    }

    /**
     * 新手引导阶段数据埋点
     *
     * @param step 新手引导的步数
     */
    public void dcStepOfTutorial_15(int step) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcStepOfTutorial_15()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("step", String.valueOf(step));
        // Only the step is added here; everything else comes from dc()'s common fields.
        dc(15, paramsJson);
    }

    /**
     * 新手引导埋点
     */
    public void dcTutorial_3() {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcTutorial_3()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        // An empty map, so the event carries only the common fields.
        dc(3, paramsJson);
    }

    /**
     * 角色升级数据埋点
     *
     * @param lv1       来源模块等级
     * @param lv1_exp   来源模块经验
     * @param lv2       目标模块等级
     * @param lv2_exp   目标模块经验
     * @param source    来源模块
     * @param date_time 升级日期，格式:yyyy-MM-dd HH:mm:ss
     * @param module    目标模块
     */
    public void dcLevelUp_4(int lv1, int lv1_exp, int lv2, int lv2_exp, String source, String date_time, String module) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcLevelUp_4()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("lv1", String.valueOf(lv1));
        paramsJson.put("lv1_exp", String.valueOf(lv1_exp));
        paramsJson.put("lv2", String.valueOf(lv2));
        paramsJson.put("lv2_exp", String.valueOf(lv2_exp));
        paramsJson.put("source", source);
        // Passed through unchanged; no format check is made against the documented pattern.
        paramsJson.put("date_time", date_time);
        paramsJson.put("module", module);
        dc(4, paramsJson);
    }

    /**
     * 游戏内货币消耗时数据埋点
     *
     * @param activity_id    活动id
     * @param category       商城标签
     * @param item_id        商品id(gamecoin,happycoin)
     * @param item_name      商品名(用户看到的商品名称，如 GamecoinX6000，GamecoinX6000加赠30%)
     * @param cost           消耗的gamecoin(不计算折扣)
     * @param revenue_cost   消耗的钻石币(计算折扣)
     * @param num            消耗的数量
     * @param coin1          获得的gamecoin
     * @param coin2          获得的钻石币
     * @param currency       货币code类型 CNY,TWD,EUR
     * @param main_account   扣费后主账户的实际金额
     * @param second_account 扣费后副账户的实际金额
     * @param level          当前等级
     * @param currentStage   当前进度
     * @param highStage      最高进度
     * @param stageMode      当前模式(normalmode, superhardmode, nightmode)
     * @param params   接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcCoinConsume_71(String activity_id, String category, String item_id, String item_name, int cost,
                                 int revenue_cost, int num, int coin1, int coin2, String currency, float main_account,
                                 float second_account, int level, int currentStage, int highStage, int stageMode, Map<String, String> params) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcCoinConsume_71()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("activity_id", activity_id);
        paramsJson.put("category", category);
        paramsJson.put("item_id", item_id);
        paramsJson.put("item_name", item_name);
        paramsJson.put("cost", String.valueOf(cost));
        paramsJson.put("revenue_cost", String.valueOf(revenue_cost));
        paramsJson.put("num", String.valueOf(num));
        paramsJson.put("coin1", String.valueOf(coin1));
        paramsJson.put("coin2", String.valueOf(coin2));
        paramsJson.put("currency", currency);
        // Floats go through String.valueOf, so 12.5f becomes "12.5" and 3f becomes "3.0".
        paramsJson.put("main_account", String.valueOf(main_account));
        paramsJson.put("second_account", String.valueOf(second_account));
        paramsJson.put("level", String.valueOf(level));
        paramsJson.put("current_stage", String.valueOf(currentStage));
        paramsJson.put("high_stage", String.valueOf(highStage));
        // stageMode is an int here, so a mode is sent as its number, e.g. "2".
        paramsJson.put("stage_mode", String.valueOf(stageMode));
        if(params != null)
            paramsJson.putAll(params);
        dc(71, paramsJson);
    }

    /**
     * 货币获取时数据埋点
     *
     * @param module         来源模块
     * @param category       商城标签
     * @param item_id        商品id(gamecoin,happycoin)
     * @param item_name      商品名(用户看到的商品名称，如 GamecoinX6000，GamecoinX6000加赠30%)
     * @param cost           消耗的gamecoin(不计算折扣)
     * @param num            获得的数量
     * @param coin1          获得这部分货币时全部的gamecoin
     * @param coin2          获得这部分货币时全部的钻石币
     * @param currency       货币code类型 CNY,TWD,EUR
     * @param level          当前等级
     * @param currentStage   当前进度
     * @param highStage      最高进度
     * @param stageMode      当前模式(normalmode, superhardmode, nightmode)
     * @param params   接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcCoinGain_72(String module, String category, String item_id, String item_name,
                              int cost, int num, int coin1, int coin2, String currency, int level, int currentStage,
                              int highStage, int stageMode, Map<String, String> params) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcCoinGain_72()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("module", module);
        paramsJson.put("category", category);
        paramsJson.put("item_id", item_id);
        paramsJson.put("item_name", item_name);
        paramsJson.put("cost", String.valueOf(cost));
        paramsJson.put("num", String.valueOf(num));
        paramsJson.put("coin1", String.valueOf(coin1));
        paramsJson.put("coin2", String.valueOf(coin2));
        paramsJson.put("currency", currency);
        paramsJson.put("level", String.valueOf(level));
        paramsJson.put("current_stage", String.valueOf(currentStage));
        paramsJson.put("high_stage", String.valueOf(highStage));
        paramsJson.put("stage_mode", String.valueOf(stageMode));
        if(params != null)
            paramsJson.putAll(params);
        dc(72, paramsJson);
    }

    /**
     * 道具获取时数据埋点
     *
     * @param category       道具标签
     * @param item_id        道具id
     * @param item_name      道具名称
     * @param source         获得来源标记
     * @param num            获得的数量
     * @param level          当前等级
     * @param currentStage   当前进度
     * @param highStage      最高进度
     * @param stageMode      当前模式(normalmode, superhardmode, nightmode) 非关卡非跑酷填"nocheckproces"
     * @param params         接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcItemGain_102(String category, String item_id, String item_name,String source,
                               int num, int level, int currentStage, int highStage, int stageMode, Map<String, String> params) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcItemGain_102()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("category", category);
        paramsJson.put("item_id", item_id);
        paramsJson.put("item_name", item_name);
        paramsJson.put("source", source);
        paramsJson.put("num", String.valueOf(num));
        paramsJson.put("level", String.valueOf(level));
        paramsJson.put("current_stage", String.valueOf(currentStage));
        paramsJson.put("high_stage", String.valueOf(highStage));
        // stage_mode is the decimal form of an int code.
        paramsJson.put("stage_mode", String.valueOf(stageMode));
        if(params != null)
            paramsJson.putAll(params);
        dc(102, paramsJson);
    }

    /**
     * 道具使用埋点
     *
     * @param category       道具标签
     * @param item_id        道具id
     * @param item_name      道具名称
     * @param use            若为道具使用填写“use” 若为礼物赠送填写giftsend, 若为礼物接受填写“giftreceive”
     * @param num            获得的数量
     * @param level          当前等级
     * @param currentStage   当前进度
     * @param highStage      最高进度
     * @param stageMode      当前模式(normalmode, superhardmode, nightmode) 非关卡非跑酷填"noActiveItem"
     * @param params         接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcItemUse_103(String category, String item_id, String item_name,
                              String use, int num, int level, int currentStage, int highStage, String stageMode, Map<String, String> params) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcItemUse_103()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("category", category);
        paramsJson.put("item_id", item_id);
        paramsJson.put("item_name", item_name);
        paramsJson.put("use", use);
        paramsJson.put("num", String.valueOf(num));
        paramsJson.put("level", String.valueOf(level));
        paramsJson.put("current_stage", String.valueOf(currentStage));
        paramsJson.put("high_stage", String.valueOf(highStage));
        // stageMode is a String here; a null passes String.valueOf as "null", which is non-empty
        // and so is sent.
        paramsJson.put("stage_mode", String.valueOf(stageMode));
        if(params != null)
            paramsJson.putAll(params);
        dc(103, paramsJson);
    }

    /**
     * Shared by types 98 and 99; id is used as the event type, and the constant stage_first field
     * goes with both.
     */
    private void dcStageFirst(boolean is_level_up,boolean use_item,int is_level,int currentStage,int highStage,int stageMode,int stageElapseTime,int id) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcStageFirst_" + id);
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("stage_first", "stage_first");
        // result and use_item are sent as "1" or "0".
        paramsJson.put("result", is_level_up ? "1" : "0");
        paramsJson.put("use_item", use_item ? "1" : "0");
        paramsJson.put("level", String.valueOf(is_level));
        paramsJson.put("current_stage", String.valueOf(currentStage));
        paramsJson.put("high_stage", String.valueOf(highStage));
        paramsJson.put("stage_mode", String.valueOf(stageMode));
        paramsJson.put("stage_time",String.valueOf(stageElapseTime));
        dc(id,paramsJson);
    }
    /**
     * 关卡信息数据埋点
     *
     * @param is_level_up       是否关卡升级
     * @param use_item          是否使用道具
     * @param is_level          角色等级
     * @param currentStage      当前进度
     * @param highStage         历史最高进度
     * @param stageMode         当前游戏模式 （1、2、3）
     * @param stageElapseTime   总用时 (s)
     */
    public void dcStageFirst_98(boolean is_level_up,boolean use_item,int is_level,int currentStage,int highStage,int stageMode,int stageElapseTime) {
        // Same fields as type 99; only the event type differs.
        dcStageFirst(is_level_up,use_item,is_level,currentStage,highStage,stageMode,stageElapseTime,98);
    }

    /**
     * 关卡信息数据埋点
     *
     * @param is_level_up       是否关卡升级
     * @param use_item          是否使用道具
     * @param is_level          角色等级
     * @param currentStage      当前进度
     * @param highStage         历史最高进度
     * @param stageMode         当前游戏模式 （1、2、3）
     * @param stageElapseTime   总用时 (s)
     */
    public void dcStageFirst_99(boolean is_level_up,boolean use_item,int is_level,int currentStage,int highStage,int stageMode,int stageElapseTime) {
        // Same fields as type 98; only the event type differs.
        dcStageFirst(is_level_up, use_item, is_level, currentStage, highStage, stageMode, stageElapseTime, 99);
    }

    /**
     * 用户在线时数据埋点
     *
     * @param cum_time 在线累计时间
     */
    public void dcUserOnline_104(long cum_time) {
        // Called by the heartbeat task with the seconds since its previous run.
        Log.d(TAG, ">>>>>>>>>>>>>>> dcUserOnline_104()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("mac", metaInfo.getMacAddress());
        paramsJson.put("equipment", getEquipment());
        paramsJson.put("networktype", NetworkUtils.getNetworkType(app));
        paramsJson.put("cum_time", String.valueOf(cum_time) );
        dc(104, paramsJson);
    }

    /**
     * 用户登出时数据埋点
     *
     * @param ts        第一次登陆游戏的服务器时间戳，毫秒
     * @param te        上一次登出时间戳，毫秒
     * @param ti        本次游戏在线时间，毫秒
     * @param params   接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcUserLogout_81(long ts,long te,long ti, Map<String, String> params) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcUserLogout_81()");
        // Raw Map type, so putAll accepts the caller's params without generic checks; the
        // timestamps become decimal strings through concatenation.
        Map paramsJson = new HashMap<String, String>();
        paramsJson.put("ts", ts+ "");
        paramsJson.put("te", te+ "");
        paramsJson.put("ti", ti+ "");
        if(params != null)
            paramsJson.putAll(params);
        dc(81, paramsJson);
    }

    /**
     * 此方法用于notification类型数据埋点
     *
     * @param viral_id 游戏创意的编号
     */
    private void dcReceiveNotification(String viral_id,int id, Map<String, String> params) {
        // Shared by types 88 and 89: the fixed notification fields come first, and caller params
        // can override any of them.
        Log.d(TAG, ">>>>>>>>>>>>>>> dcReceiveNotification" + id);
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("category", "noti");
        paramsJson.put("sub_category", "noti_enter");
        paramsJson.put("type", "notification");
        paramsJson.put("viral_id", viral_id);
        paramsJson.put("src", "notification_1");
        if(params != null)
            paramsJson.putAll(params);
        dc(id, paramsJson);
    }

    /**
     * 推送服务心跳数据埋点
     */
    public void dcPollServicePulse_86() {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcPollServicePulse_86()");
        // Same fixed fields as the notification events, with viral_id "0" and no caller params, so
        // nothing overrides them.
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("category", "noti");
        paramsJson.put("sub_category", "noti_enter");
        paramsJson.put("type", "notification");
        paramsJson.put("viral_id", "0");
        paramsJson.put("src", "notification_1");
        dc(86, paramsJson);
    }

    /**
     * 服务器推送时数据埋点
     *
     * @param viral_id      游戏创意的编号
     * @param params   接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcReceiveNotification_88(String viral_id) {
        dcReceiveNotification(viral_id, 88, null);
    }
    /**
     * Same as the one-argument form, with extra params merged over the fixed notification fields.
     */
    public void dcReceiveNotification_88(String viral_id, Map<String, String> params) {
        dcReceiveNotification(viral_id, 88, params);
    }

    /**
     * 用户点击notification时数据点埋点
     *
     * @param viral_id       游戏创意的编号
     * @param params   接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcOnclickNotification_89(String viral_id) {
        dcReceiveNotification(viral_id, 89, null);
    }
    /**
     * Same as the one-argument form, with extra params merged over the fixed notification fields.
     */
    public void dcOnclickNotification_89(String viral_id, Map<String, String> params) {
        dcReceiveNotification(viral_id, 89, params);
    }

    /**
     * 用户跟踪数据埋点
     *
     * @param category  数据点主分类
     * @param subCategory  数据点子分类
     * @param params   接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcUserTrack_101(String category, String subCategory, Map<String, String> params) {
        // The params are logged before merging; merged keys may override category and
        // sub_category.
        if(params != null)
            Log.d(TAG, ">>>>>>>>>>>>>>> dcUserTrack_101: " + category + ", " + subCategory + ", " + params.toString());
        else
            Log.d(TAG, ">>>>>>>>>>>>>>> dcUserTrack_101: " + category + ", " + subCategory);
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("category", category);
        paramsJson.put("sub_category", subCategory);
        if(params != null)
            paramsJson.putAll(params);
        dc(101, paramsJson);
    }

    /**
     * 用户启动游戏时数据埋点
     */
    public void dcUserStart_16() {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcUserActivate_16()");
        Map<String, String> params = new HashMap<String, String>();
        // An empty stored value means this install has not sent type 16 before.
        String tag = GspLocalStorage.getStringValueByKey(app, GspLocalStorage.KEY.dc_start_16);
        //new users:11, old users:2
        params.put("category", (!TextUtils.isEmpty(tag) ? "2" : "11"));
        // The flag is set before dc() runs, so only the first call on an install ever sends "11".
        if(TextUtils.isEmpty(tag))
            GspLocalStorage.setStringValueByKey(app, GspLocalStorage.KEY.dc_start_16, "true");
        params.put("install_key", metaInfo.getInstallKey());
        params.put("mac", metaInfo.getMacAddress());
        params.put("equipment", getEquipment());
        params.put("serial_number", metaInfo.getSerialNumber());
        params.put("android_id", metaInfo.getUdid());
        params.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
        if (!TextUtils.isEmpty(channelId))
            params.put("channel_id", channelId);
        dc(16, params);
    }

    /**
     * 用户点击广告时数据埋点
     */
    public void dc_adClick_13() {
        Log.d(TAG, ">>>>>>>>>>>>>>> dc_adActive_13()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("mac", metaInfo.getMacAddress());
        paramsJson.put("serial_number", metaInfo.getSerialNumber());
        paramsJson.put("android_id", metaInfo.getUdid());
        // Added even when empty; pushData() then leaves it out because its value is empty.
        paramsJson.put("channel_id", channelId);
        dc(13, paramsJson);
    }

    /**
     * 训练课程（可参加次数）数据埋点
     *
     * @param activity_id   活动id(/lessonTypeId)
     * @param category      lesson/movereward/shake
     * @param sub_category  日常训练（dailylesson）/欧洲电讯训练（eurtrainlesson）/H5点击奖励（movereward）/fb分享奖励（fbshare）/
     *                      fb邀请奖励（fbinvite）/fb点赞奖励(fblike)/摇奖奖励（shake）/成就提升等级/兑换码
     * @param item_id       若为lesson 是LessonId
     * @param num           lesson（剩余次数）/movereward（奖励次数：N次）/shake（中奖次数）
     * @param provide_itemid 领取的物品id
     * @param provide_num   领取的物品数量
     * @param level          等级
     * @param params   接入平台有特殊数据点需上报则填充此字段 key为参数名 value为参数值
     */
    public void dcActivity_110(String activity_id, String category, String sub_category, String item_id, int num, String provide_itemid, int provide_num, int level, Map<String, String> params) {
        Log.d(TAG, ">>>>>>>>>>>>>>> dcActivity_110()");
        Map<String, String> paramsJson = new HashMap<String, String>();
        paramsJson.put("activity_id", activity_id);
        paramsJson.put("category", category);
        paramsJson.put("sub_category", sub_category);
        paramsJson.put("item_id", item_id);
        paramsJson.put("num", String.valueOf(num));
        paramsJson.put("provide_itemid", provide_itemid);
        paramsJson.put("provide_num", String.valueOf(provide_num));
        paramsJson.put("level", String.valueOf(level));
        paramsJson.put("android_id", metaInfo.getUdid());
        if(params != null)
            paramsJson.putAll(params);
        // Sent through dc() directly, so type 110 is queued although generalDc() would reject it.
        dc(110, paramsJson);
    }

    /**
     * Owns both periodic tasks: the queue flush runs from construction until the app goes to the
     * background, and the heartbeat starts on launch-activity creation or resume.
     */
    private class AppActivityAdapter implements ApplicationLifeCycle.ActivityEventListener, ApplicationLifeCycle.ApplicationEventListener {

        /**
         * Heartbeat every five minutes after a five-minute delay; the factory hands AppTaskManager
         * a new TimerTask each time, as a Java TimerTask cannot be scheduled again once it has
         * been scheduled or cancelled.
         */
        private AppTaskManager heartbeatTaskManager = new AppTaskManager(dcTimer, new AppTaskManager.TaskFactory() {
            @Override
            public TimerTask createTask() {
                return new TimerTask() {
                    // Set when the task is created and reset after each run, so each report covers
                    // one interval; with the five-minute period that is about 300 seconds.
                    private long heartbeatStartTime = SystemClock.elapsedRealtime();
                    @Override
                    public void run() {
                        // elapsedRealtime counts time in deep sleep, and dividing by 1000
                        // truncates to whole seconds, e.g. 299999 ms gives 299.
                        GspDcAgent.getInstance().dcUserOnline_104((SystemClock.elapsedRealtime() - heartbeatStartTime) / 1000);
                        heartbeatStartTime = SystemClock.elapsedRealtime();
                    }
                };
            }
        }, 5 * 60 * 1000, 5 * 60 * 1000, true);

        /**
         * Writes the in-memory queue to file every five seconds, after an initial five-second
         * delay.
         */
        private AppTaskManager queueFlushTaskManager = new AppTaskManager(dcTimer, new AppTaskManager.TaskFactory() {
            @Override
            public TimerTask createTask() {
                return new TimerTask() {
                    @Override
                    public void run() {
                        queue.flushToFile();
                    }
                };
            }
        }, 5 * 1000, 5 * 1000, true);

        public AppActivityAdapter(){
            // Only the flush is started here; the heartbeat waits for a launch activity or a
            // resume.
            queueFlushTaskManager.schdule();
        }

        @Override
        public void onBackground() {
            // Both tasks stop in the background, so no heartbeat or file flush runs until the next
            // resume.
            heartbeatTaskManager.cancel();
            queueFlushTaskManager.cancel();
        }

        @Override
        public void onResume() {
            // Reports an active user only when a game user id is set and is not "0".
            if (!TextUtils.isEmpty(metaHive.getGameUserId()) && !"0".equalsIgnoreCase(metaHive.getGameUserId())) {
                dcActiveUser_2(0, true, null);
            }
            heartbeatTaskManager.schdule();
            queueFlushTaskManager.schdule();
        }

        @Override
        public void onStateChanged(Activity activity, ApplicationLifeCycle.ActivityState state, Bundle bundle) {
            // Only creation of the launch activity sends the start event (type 16) and starts the
            // heartbeat; other activities and states do nothing here.
            if (state == ApplicationLifeCycle.ActivityState.Create && ApplicationLifeCycle.isLaunchActivity(activity)) {
                GspDcAgent.getInstance().dcUserStart_16();
                heartbeatTaskManager.schdule();
                Log.d(TAG, "dcTimer add heartbeatTask ");
            }
        }
    }
}
