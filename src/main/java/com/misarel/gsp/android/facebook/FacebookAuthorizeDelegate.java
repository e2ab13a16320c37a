/*
 * Connects the game's account interface to Facebook. Login and logout store the caller's callback
 * in a shared bridge-callback holder and then trigger the bridge, while account reads come from
 * that holder's map. getAccountInfo caches that map in a static field, and getUserProfile both
 * requires and enriches it after a token check, so getAccountInfo must run first. getFBFriends
 * pages through the Graph friends list and gathers the ids into a shared static array.
 * syncFBFriends then posts those ids to a server endpoint, and the server's reply becomes the
 * caller's result.
 */
package com.misarel.gsp.android.facebook;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.platform.AuthorizeDelegate;
import com.misarel.gsp.android.CloverGspBridgeCallback;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.googleplay.R;
import com.misarel.gsp.android.utils.ContextUtils;
import com.misarel.gsp.android.utils.HttpUtils;
import com.misarel.gsp.android.utils.SecretUtils;
import com.misarel.gsp.android.utils.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAuthorizeDelegate implements AuthorizeDelegate
{
	private static final String		TAG					= FacebookAuthorizeDelegate.class.getName();
	public static Map<String, String>	uidOpenIdMap;

	/**
	 * Holds the map that getAccountInfo last fetched from the bridge callback. It stays null until
	 * that call, so getUserProfile reports an error and getFBFriends reports that login is needed.
	 * getUserProfile writes profile fields into this same map.
	 */
	private static Map<String, String>	accountInfo;
	/**
	 * Holds the friend ids gathered across Graph pages. The first page of each getFBFriends call
	 * resets it and later pages append to it, so overlapping calls share one array.
	 */
	private static JSONArray			fbFriendOpenids;

	@Override
	public boolean isPlatformInstalled()
	{
		// Reports the platform as available without any device check.
		return true;
	}

	@Override
	public boolean isLogin()
	{
		// Always reports logged out, whatever the bridge state.
		return false;
	}

	@Override
	public void logout(InvokeCallback callback)
	{
		Log.i(TAG, "FacebookAuthorizeDelegate start logout!");
		// The callback is stored in the shared holder before the bridge starts the account switch.
		CloverGspBridgeCallback.getInstance().setLogoutCallback(callback);
		GspEnvironment.getInstance().getBridge().switchAccount();
	}

	@Override
	public void login(InvokeCallback callback)
	{
		Log.i(TAG, "FacebookAuthorizeDelegate start login!");
		GspDcAgent.getInstance().dcUserTrack_101("login", "start_invoke_FacebookAuthorizeDelegate", null);
		// The callback is registered in the shared holder before the bridge login begins.
		CloverGspBridgeCallback.getInstance().setLoginCallback(callback);
		GspEnvironment.getInstance().getBridge().login();
	}

	@Override
	public Map<String, String> getAccountInfo()
	{
		// Caches the bridge's map in the static field, and later profile and friend calls read
		// this cached reference.
		accountInfo = CloverGspBridgeCallback.getInstance().getAccountInfo();
		Map<String, String> accounts = new HashMap<String, String>();

		// Values may carry a prefix ended by a colon, and only the second colon-separated part is
		// kept. For example, "fb:12345" gives "12345" and "a:b:c" gives "b". Keys that are absent
		// or empty are left out of the result.
		if (!StringUtils.isNullOrEmpty(accountInfo.get("openId")))
		{
			if (accountInfo.get("openId").contains(":"))
				accounts.put("openId", accountInfo.get("openId").split(":")[1]);
			else
				accounts.put("openId", accountInfo.get("openId"));
		}
		if (!StringUtils.isNullOrEmpty(accountInfo.get("accessToken")))
		{
			if (accountInfo.get("accessToken").contains(":"))
				accounts.put("accessToken", accountInfo.get("accessToken").split(":")[1]);
			else
				accounts.put("accessToken", accountInfo.get("accessToken"));

		}
		// The result is a new map, so changes to it do not affect the cached account map.
		return accounts;
	}

	@Override
	public void getUserProfile(InvokeCallback callback)
	{
		// Needs both an initialized Sdk and an earlier getAccountInfo call. Otherwise it reports
		// error code 0 and returns without verifying.
		if (Sdk.getInstance() == null || accountInfo == null)
		{
			if (callback != null)
			{
				callback.onError(0, "facebook Sdk not init yet!");
			}
			return;
		}
		TokenVerification.VerificationCallback myCallback = new TokenVerification.VerificationCallback()
		{
			@Override
			public void onVerifySuccess(final JSONObject json)
			{
				Log.i(TAG, json.toString());

				// Results are applied on the GL thread, where the account map is updated before
				// the caller is notified.
				MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Checked again because the static field can be reassigned between
						// verification and this run.
						if (accountInfo != null)
						{
							// optString turns missing profile fields into empty strings, so every
							// key is present after success.
							accountInfo.put("openId", json.optString("openId"));
							accountInfo.put("gender", json.optString("gender"));
							accountInfo.put("headUrl", json.optString("headUrl"));
							accountInfo.put("nickname", json.optString("nickname"));
							accountInfo.put("email", json.optString("email"));
							final JSONArray friendUids;
							// Absent friend arrays are stored as "[]", so callers can always parse
							// the value as a JSON array.
							if ((friendUids = json.optJSONArray("friendUids")) != null) accountInfo.put("friends", friendUids.toString());
							else accountInfo.put("friends", "[]");
							final JSONArray friendOpenIds;
							if ((friendOpenIds = json.optJSONArray("friendOpenIds")) != null) accountInfo.put("friendOpenIds", friendOpenIds.toString());
							else accountInfo.put("friendOpenIds", "[]");
							// Strips the token's colon prefix in place, using the same rule as
							// getAccountInfo.
							if (!StringUtils.isNullOrEmpty(accountInfo.get("accessToken"))) {
								Log.i(TAG, "accessToken present");
								if (accountInfo.get("accessToken").contains(":"))
									accountInfo.put("accessToken", accountInfo.get("accessToken").split(":")[1]);
								else
									accountInfo.put("accessToken", accountInfo.get("accessToken"));
							}
							// The callback receives the shared account map itself, not a copy.
							if (callback != null) callback.onSuccess(accountInfo);
						}
					}
				});

			}

			@Override
			public void onVerifyFailure()
			{
				Log.i(TAG, "verify failure for token!!!");

				MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A failed verification reports code 0 with an empty message.
						if (callback != null) callback.onError(0, "");
					}
				});
			}
		};
		TokenVerification verification = new TokenVerification();
		// The stored openId and token are passed unchanged, including any colon prefix.
		verification.verify(MainActivityHolder.ACTIVITY, accountInfo.get("openId"), accountInfo.get("accessToken"), myCallback);
	}

	@Override
	public void showLeaderBoard()
	{}

	@Override
	public void submitUserScore(long type, double score, InvokeCallback callback)
	{}

	@Override
	public void getFriends(final long type, final long limit, final InvokeCallback callback)
	{

	}

	@Override
	public void inviteFriends(InvokeCallback callback)
	{
	}

	/**
	 * Posts the gathered friend ids and the openId to the server, then reports the server's friend
	 * lists to the callback. It runs inside a background task, so the callback fires on that
	 * task's thread. The callback must not be null.
	 */
	private void syncFBFriends(final String openid, final JSONArray fbFriendOpenids, final InvokeCallback callback)
	{
		ContextUtils.executeTask(new AsyncTask<Void,Void,Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					URL url;
					url = new URL(MainActivityHolder.ACTIVITY.getResources().getString(R.string.gsp_login_verify_url));
					String skey = MainActivityHolder.ACTIVITY.getResources().getString(R.string.gsp_notification_key);
					String urlStr;
					// The endpoint path depends on the host of the configured login verify URL:
					// one host uses a root path and every other host uses the longer web path.
					// Only the authority is reused, and the scheme is always https.
					if (url.getAuthority().equals("login-host.example")){
						urlStr = "https://" + url.getAuthority() + "/updateFbFriends";
					}else{
						urlStr = "https://" + url.getAuthority() + "/clover-web/updateFbFriends";
					}
					Log.i(TAG, "url=" + urlStr);
					Log.i(TAG, "fbFriendOpenids="+fbFriendOpenids.toString());
					final Map<String, String> param = new HashMap<String, String>(3);
					// The s parameter is an MD5 of openid, the friend-id JSON text and the
					// configured key, joined in that order. The f parameter must therefore carry
					// the same JSON text.
					param.put("s", SecretUtils.getMD5Str(openid + fbFriendOpenids.toString() + skey));
					param.put("f", fbFriendOpenids.toString());
					param.put("o", openid);
					Log.i(TAG, "param="+param.toString());
					String ret = HttpUtils.stringFromPost(urlStr, param);
					Log.i(TAG, "syncFBFriends return: " + ret);
					JSONObject json = new JSONObject(ret);
					// Only a status of success counts. A missing array in the reply leaves its key
					// out, because JSONObject.put with null removes the name.
					if (json.optString("status").equals("success")) {

						final JSONArray friendUids = json.optJSONArray("friendUids");
						final JSONArray friendOpenIds = json.optJSONArray("friendOpenIds");

						JSONObject friends = new JSONObject();
						friends.put("friendUids", friendUids);
						friends.put("friendOpenIds", friendOpenIds);
						Log.i(TAG, friends.toString());

						// The result passed on is a JSON string holding friendUids and
						// friendOpenIds.
						callback.onSuccess(friends.toString());
					}
					else {
						// Any other status passes the raw reply text as the error message.
						callback.onError(0, ret);
					}

				}
				catch (final Exception e)
				{
					// Failures from the URL, the network or JSON parsing all end here with code 0.
					Log.e(TAG, "syncFBFriends error, " + e.getMessage(), e);
					callback.onError(0, "syncFBFriends error, "+e.getMessage());
				}
				return null;
			}
		}, new Void[0]);

	}

	/**
	 * Gathers up to four pages of the cached user's Graph friends and then syncs them. The
	 * callback is required: a null one is only logged. It receives either the sync result string
	 * or an error with code 0.
	 */
	public void getFBFriends(final InvokeCallback callback)
	{
		if (callback == null){
			Log.i(TAG, "getFBFriends callback is null");
			return;
		}

		// Starts on the GL thread, where the cached account map is read.
		MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (accountInfo != null && !StringUtils.isNullOrEmpty(accountInfo.get("openId")))
				{
					String openId_temp = "";
					// Uses the same colon-prefix stripping as getAccountInfo, so the Graph path
					// gets the bare id.
					if (accountInfo.get("openId").contains(":"))
						openId_temp = accountInfo.get("openId").split(":")[1];
					else
						openId_temp = accountInfo.get("openId");
					final String openId = openId_temp;
					// Uses the SDK's current access token, not the token stored in the account
					// map.
					GraphRequest request_friends = new GraphRequest(AccessToken.getCurrentAccessToken(), "/"+openId+"/friends", null, HttpMethod.GET,
							new GraphRequest.Callback() {
								public void onCompleted(GraphResponse response) {
									try {
										Log.i(TAG, "getFBFriends 1st, response = " + response.toString());
										if (response.getError() == null) {
											// A fresh array is created on the first page, so ids
											// from any earlier call are dropped.
											fbFriendOpenids = new JSONArray();
											JSONObject json = response.getJSONObject();
											JSONArray jarray = json.optJSONArray("data");
											if (jarray != null){
												for (int i=0; i<jarray.length(); i++){
													// Each friend entry adds its id string, and an entry
													// without an id adds an empty string.
													fbFriendOpenids.put(jarray.optJSONObject(i).optString("id"));
												}
											}
											// The next page is fetched only while paging has a
											// next link. The chain nests up to four requests; for
											// example, with 100 friends per page, 250 friends use
											// three pages and sync after the third.
											if (json.optJSONObject("paging") != null && json.optJSONObject("paging").has("next")) {
												GraphRequest next_request = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
												next_request.setCallback(new GraphRequest.Callback() {
													@Override
													public void onCompleted(GraphResponse response) {
														try {
															Log.i(TAG, "getFBFriends 2nd, response = " + response.toString());
															if (response.getError() == null) {
																JSONObject json = response.getJSONObject();
																JSONArray jarray = json.optJSONArray("data");
																if (jarray != null){
																	for (int i=0; i<jarray.length(); i++){
																		fbFriendOpenids.put(jarray.optJSONObject(i).optString("id"));
																	}
																}
																if (json.optJSONObject("paging") != null && json.optJSONObject("paging").has("next")) {
																	GraphRequest next_request = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
																	next_request.setCallback(new GraphRequest.Callback() {
																		@Override
																		public void onCompleted(GraphResponse response) {
																			try {
																				Log.i(TAG, "getFBFriends 3rd, response = " + response.toString());
																				if (response.getError() == null) {
																					JSONObject json = response.getJSONObject();
																					JSONArray jarray = json.optJSONArray("data");
																					if (jarray != null){
																						for (int i=0; i<jarray.length(); i++){
																							fbFriendOpenids.put(jarray.optJSONObject(i).optString("id"));
																						}
																					}
																						if (json.optJSONObject("paging") != null && json.optJSONObject("paging").has("next")) {
																							GraphRequest next_request = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
																							next_request.setCallback(new GraphRequest.Callback() {
																								@Override
																								public void onCompleted(GraphResponse response) {
																									try {
																										Log.i(TAG, "getFBFriends 4th, response = " + response.toString());
																										if (response.getError() == null) {
																											JSONObject json = response.getJSONObject();
																											JSONArray jarray = json.optJSONArray("data");
																											if (jarray != null){
																												for (int i=0; i<jarray.length(); i++){
																													fbFriendOpenids.put(jarray.optJSONObject(i).optString("id"));
																												}
																											}
																											// The fourth page always ends collection and syncs,
																											// whether or not more pages exist.
																											syncFBFriends(openId, fbFriendOpenids, new InvokeCallback() {
																												@Override
																												public void onError(int errCode, String message) {
																													// A sync error reaches the caller with a fixed
																													// message, and the server's text is not passed on.
																													callback.onError(0, "syncFBFriends error");
																												}

																												@Override
																												public void onCancel() {

																												}

																												@Override
																												public void onSuccess(Object obj) {
																													// The sync result is built as a JSON string, so this
																													// cast holds.
																													callback.onSuccess((String)obj);
																												}
																											});
																										}
																										else {
																											// A Graph error passes the SDK's error message to
																											// the caller.
																											String error = response.getError().getErrorMessage();
																											Log.e(TAG, "getFBFriends 4th, error : " + error);
																											callback.onError(0, error);
																										}
																									}
																									catch (Exception e)
																									{
																										Log.e(TAG, "getFBFriends 4th, error: " + e.getMessage(), e);
																										callback.onError(0, e.getMessage());
																									}
																								}
																							});
																							next_request.executeAsync();
																						}
																						else{
																							syncFBFriends(openId, fbFriendOpenids, new InvokeCallback() {
																								@Override
																								public void onError(int errCode, String message) {
																									callback.onError(0, "syncFBFriends error");
																								}

																								@Override
																								public void onCancel() {

																								}

																								@Override
																								public void onSuccess(Object obj) {
																									callback.onSuccess((String)obj);
																								}
																							});
																						}
																				}
																				else {
																					String error = response.getError().getErrorMessage();
																					Log.e(TAG, "getFBFriends 3rd, error : " + error);
																					callback.onError(0, error);
																				}
																			}
																			catch (Exception e)
																			{
																				Log.e(TAG, "getFBFriends 3rd, error: " + e.getMessage(), e);
																				callback.onError(0, e.getMessage());
																			}
																		}
																	});
																	next_request.executeAsync();
																}
																else{
																	syncFBFriends(openId, fbFriendOpenids, new InvokeCallback() {
																		@Override
																		public void onError(int errCode, String message) {
																			callback.onError(0, "syncFBFriends error");
																		}

																		@Override
																		public void onCancel() {

																		}

																		@Override
																		public void onSuccess(Object obj) {
																			callback.onSuccess((String)obj);
																		}
																	});
																}
															}
															else {
																String error = response.getError().getErrorMessage();
																Log.e(TAG, "getFBFriends 2nd, error : " + error);
																callback.onError(0, error);
															}
														}
														catch (Exception e)
														{
															Log.e(TAG, "getFBFriends 2nd, error: " + e.getMessage(), e);
															callback.onError(0, e.getMessage());
														}
													}
												});
												next_request.executeAsync();
											}
											else{
												// Single-page case: the sync runs straight after the
												// first page.
												syncFBFriends(openId, fbFriendOpenids, new InvokeCallback() {
													@Override
													public void onError(int errCode, String message) {
														callback.onError(0, "syncFBFriends error");
													}

													@Override
													public void onCancel() {

													}

													@Override
													public void onSuccess(Object obj) {
														callback.onSuccess((String)obj);
													}
												});
											}

										}
										else {
											String error = response.getError().getErrorMessage();
											Log.e(TAG, "getFBFriends 1st, error : " + error);
											callback.onError(0, error);
										}
									}
									catch (Exception e)
									{
										Log.e(TAG, "getFBFriends 1st, error: " + e.getMessage(), e);
										// Exceptions report their message, for example a response
										// with no JSON body or a data entry that is not an object.
										callback.onError(0, e.getMessage());
									}
								}
							});
					request_friends.executeAsync();
				}
				else{
					// Without a cached openId, that is before getAccountInfo or after an empty
					// login, the caller gets an error.
					callback.onError(0, "openid is null, please login!!");
				}
			}
		});
	}
}
