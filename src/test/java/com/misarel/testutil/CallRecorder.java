/*
 * Records each InvokeCallback and IDialogCallback call as one text line in calls, in call order,
 * and keeps the last onSuccess payload in data. onError(3, "busy") adds "onError 3 busy", and
 * onTextInput("hi") adds "onTextInput hi".
 */
package com.misarel.testutil;

import com.misarel.AndroidClover.share.IDialogCallback;
import com.misarel.android.InvokeCallback;

import java.util.ArrayList;
import java.util.List;

/** Plays the game's callback: records each call as text, in order. */
public class CallRecorder implements InvokeCallback, IDialogCallback {
    public final List<String> calls = new ArrayList<>();
    public Object data;

    @Override public void onSuccess(Object data) { this.data = data; calls.add("onSuccess"); }
    @Override public void onError(int code, String message) { calls.add("onError " + code + " " + message); }
    @Override public void onCancel() { calls.add("onCancel"); }
    @Override public void onButton1Click() { calls.add("onButton1Click"); }
    @Override public void onButton2Click() { calls.add("onButton2Click"); }
    @Override public void onTextInput(String text) { calls.add("onTextInput " + text); }
}
