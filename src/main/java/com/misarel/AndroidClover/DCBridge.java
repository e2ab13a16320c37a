/*
 * Forwards game events to GspDcAgent, one method per event type, and each method hands its
 * arguments unchanged to the agent method of the same name. Each call is wrapped in runOnUiThread
 * on the activity stored by setActivity, so the agent is reached on the UI thread, and setActivity
 * must be called before any event is sent. The single shared instance comes from getInstance.
 * Without a stored activity, dc logs an error and every other method drops the event silently.
 */
package com.misarel.AndroidClover;

import android.util.Log;

import com.misarel.gsp.android.dc.GspDcAgent;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class DCBridge {
    private static final String TAG = "DCBridge";
    /**
     * Activity whose UI thread runs each forwarded call; it is null until setActivity is called,
     * and while it is null events are discarded.
     */
    private Cocos2dxActivity ccsActivity;
    private static DCBridge bridge;
    
    /**
     * Creates the instance lazily on the first call and hands back that same instance on every
     * later call.
     */
    public static DCBridge getInstance(){
        if (bridge == null) {
            bridge = new DCBridge();
        }
        return bridge;
    }
    /**
     * Replaces the stored activity; passing null stops all forwarding until another activity is
     * set.
     */
    public void setActivity(Cocos2dxActivity cocos2dxActivity){
        ccsActivity = cocos2dxActivity;
    }
    
    /**
     * Generic entry point: acType selects the event kind and params carries its fields. Only this
     * method reports a missing activity, through an error log.
     */
    public void dc(final int acType, final Map<String, String> params){
        if (ccsActivity != null) {
            // runOnUiThread runs the task at once when already on the UI thread and otherwise
            // queues it, so the agent call may happen after this method returns.
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // params is the caller's own map reference, so any change the caller makes
                    // before the queued task runs reaches the agent.
                    GspDcAgent.getInstance().dc(acType, params);
                }
            });
        }else{
            Log.e(TAG, "<<<<<<<<<<<<<<<< DCBridge main activity not exist <<<<<<<<<<<<<<<<");
        }
    }

    /**
     * New-user event carrying only the extra status map.
     */
    public void dcNewUser_1(final Map<String, String> attachStatus) {
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                    GspDcAgent.getInstance().dcNewUser_1(attachStatus);
                }
            });
        }
    }

    /**
     * Active-user event carrying a level, a lock flag and the status map, all captured as final
     * values for the posted task.
     */
    public void dcActiveUser_2(final int lv,final boolean lock,final Map<String, String> attachStatus) {
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcActiveUser_2(lv,lock,attachStatus);
                }
            });
        }
    }

    /**
     * Tutorial event with no payload.
     */
    public void dcTutorial_3() {
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcTutorial_3();
                }
            });
        }
    }

    /**
     * Level-up event with two level/experience pairs plus source, date-time text and module,
     * passed through without checks.
     */
    public void dcLevelUp_4(final int lv1,final int lv1_exp, final int lv2,final int lv2_exp, final String source, final String dateTime, final String module) {
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                    GspDcAgent.getInstance().dcLevelUp_4(lv1, lv1_exp, lv2, lv2_exp, source, dateTime, module);
                }
            });
        }
    }

    /**
     * Loading-step event; step and interval reach the agent as given, with no range check here.
     */
    public void dcGameLoading_5(final String viral_id, final int step, final boolean is_new, final int interval) {
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcGameLoading_5(viral_id, step, is_new, interval);
                }
            });
        }
    }

    /**
     * User snapshot of fifteen values. The agent call repeats them in the same order, so a new
     * field must go into both lists at matching positions.
     */
    public void dcUserStatus_9(final boolean isNew, final int vipLevel, final int gameCoin,
                               final int happyCoin, final int level, final int friendship,
                               final int energy, final int exp, final int friendNum,
                               final int friendActiveNum, final int loginNum, final int totalNum,
                               final int currentStage, final int highStage, final Map<String, String> attachStatus){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                    GspDcAgent.getInstance().dcUserStatus_9(isNew, vipLevel, gameCoin, happyCoin,
                            level, friendship, energy, exp, friendNum, friendActiveNum, loginNum, totalNum,
                            currentStage, highStage, attachStatus);
                }
            });
        }
    }

    /**
     * Game-update event with a category code, two version strings and an interval.
     */
    public void dcGameUpdate_12(final int guCategory, final String gameversion1, final String gameversion2, final int interval){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcGameUpdate_12(guCategory, gameversion1, gameversion2, interval);
                }
            });
        }
    }

    /**
     * Ad-click event with no payload.
     */
    public void dc_adClick_13(){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dc_adClick_13();
                }
            });
        }
    }

    /**
     * Tutorial-step event carrying only the step number.
     */
    public void dcStepOfTutorial_15(final int step){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcStepOfTutorial_15(step);
                }
            });
        }
    }

    /**
     * Currency-spend event of seventeen arguments. The two account amounts are floats and the
     * other numbers are ints, and all are passed by position, so their order must match the
     * agent's signature.
     */
    public void dcCoinConsume_71(final String activity_id, final String category, final String itemId, final String itemName, final int cost, final int revenueCost, final int num, final int coin1, final int coin2, final String currency, final float mainAccount, final float secondAccount, final int level, final int currentStage, final int highStage, final int stageMode, final Map<String, String> attachStatus){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcCoinConsume_71(activity_id, category, itemId, itemName, cost, revenueCost, num, coin1, coin2, currency, mainAccount, secondAccount, level, currentStage, highStage, stageMode, attachStatus);
                }
            });
        }
    }

    /**
     * Currency-gain event. Unlike the spend event, it starts with a module string and has no
     * activity id, revenue cost or account amounts.
     */
    public void dcCoinGain_72(final String module, final String category, final String itemId, final String itemName, final int cost, 
            final int num, final int coin1, final int coin2, final String currency, final int level,
            final int currentStage, final int highStage, final int stageMode, final Map<String, String> attachStatus){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcCoinGain_72(module, category, itemId, itemName, 
                 cost, num, coin1, coin2, currency, level,
                 currentStage, highStage, stageMode, attachStatus);
                }
            });
        }
    }

    /**
     * Logout event with three long values and the status map, forwarded as is.
     */
    public void dcUserLogout_81(final long ts, final long te, final long ti, final Map<String, String> attachStatus){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcUserLogout_81(ts, te, ti, attachStatus);
                }
            });
        }
    }

    /**
     * Notification-received event identified only by its id string.
     */
    public void dcReceiveNotification_88(final String id){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcReceiveNotification_88(id);
                }
            });
        }
    }

    /**
     * Notification-click event, taking the same single id as the received event.
     */
    public void dcOnclickNotification_89(final String id){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcOnclickNotification_89(id);
                }
            });
        }
    }

    /**
     * Stage event with result and item-use flags, level, stage numbers, mode and time. It has the
     * same parameters as the _99 method and differs only in the agent method it calls.
     */
    public void dcStageFirst_98(final boolean result, final boolean use_item, final int level, final int current_stage, final int high_stage, final int stage_mode, final int stage_time){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcStageFirst_98(result, use_item, level, current_stage, high_stage, stage_mode, stage_time);
                }
            });
        }
    }

    /**
     * Same argument list as the _98 method, forwarded to the _99 agent call.
     */
    public void dcStageFirst_99(final boolean result, final boolean use_item, final int level, final int current_stage, final int high_stage, final int stage_mode, final int stage_time){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcStageFirst_99(result, use_item, level, current_stage, high_stage, stage_mode, stage_time);
                }
            });
        }
    }

    /**
     * Free-form tracking event with a category, a sub-category and the status map.
     */
    public void dcUserTrack_101(final String category, final String sub_category, final Map<String, String> attachStatus){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcUserTrack_101(category, sub_category, attachStatus);
                }
            });
        }
    }

    /**
     * Item-gain event; here stageMode is an int.
     */
    public void dcItemGain_102(final String category, final String itemId, final String itemName, final String source, final int num, 
        final int level, final int currentStage, final int highStage, final int stageMode, final Map<String, String> attachStatus){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcItemGain_102(category, itemId, itemName, source, num,
                  level, currentStage, highStage, stageMode, attachStatus);
                }
            });
        }
    }

    /**
     * Item-use event. Here stageMode is a String, unlike the int in the item-gain and currency
     * events, so callers must pass text.
     */
    public void dcItemUse_103(final String category, final String itemId, final String itemName, final String use, final int num, 
          final int level, final int currentStage, final int highStage, final String stageMode, final Map<String, String> attachStatus){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcItemUse_103(category, itemId, itemName, use, num,
                level, currentStage, highStage, stageMode, attachStatus);
                }
            });
        }
    }

    /**
     * Online-time event with one cumulative long value.
     */
    public void dcUserOnline_104(final long cum_time){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcUserOnline_104(cum_time);
                }
            });
        }
    }

    /**
     * Activity event with two id/count pairs (item_id/num and provide_itemid/provide_num), the
     * level and the status map.
     */
    public void dcActivity_110(final String activity_id, final String category, final String sub_category, final String item_id, final int num, final String provide_itemid, 
        final int provide_num, final int level, final Map<String, String> attachStatus){
        if (ccsActivity != null) {
            ccsActivity.runOnUiThread(new Runnable() {
                public void run() {
                 GspDcAgent.getInstance().dcActivity_110(activity_id, category, sub_category, item_id, num, provide_itemid,provide_num,level, attachStatus);
                }
            });
        }
    }
}
