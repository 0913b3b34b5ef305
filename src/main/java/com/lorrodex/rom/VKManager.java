/*
 * Connects a native game layer to the VK Android SDK: setup and token tracking, login, reading the
 * user's profile and friends, wall posts, app requests and invites, and joining or opening a
 * group. Each public entry point takes int handles from the native side and hands them back,
 * unchanged, through the native callbacks declared at the end. Work runs on newly started threads
 * and in SDK listeners, and results are written to static fields (me, friends, notAppFriends,
 * page, isLastPage) just before the callback reads them. Login that needs the SDK screen stores
 * its continuation in mainCallbackQueue, which mainCallback drains once the activity forwards its
 * result through onActivityResult. The constructor must run first, because context, sdk and the
 * token tracker are set only there.
 */
package com.lorrodex.rom;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.payments.VKPaymentsCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;

public class VKManager {
	/**
	 * Constant switch checked by LogI only; LogIApi and LogForced log whatever its value.
	 */
	private static final boolean IsLog = true;
	private static final String TAG = "VKManager";

	/**
	 * Both flags are written from SDK callbacks and read from other threads, hence volatile;
	 * appIsLoaded stays false until the first TokenIsExpired call.
	 */
	private static volatile boolean appIsLoaded = false;
	private static volatile boolean tokenExpired = false;
	
	static void LogI(String pText) {
		if (IsLog)
			Log.i(TAG, pText);
	}
	
	/**
	 * Logs only when the error carries an apiError, so errors without an API part (no network,
	 * cancelled requests) leave no line here.
	 */
	static void LogIApi(VKError err) {
        if (err != null && err.apiError != null) {
            Log.w(TAG, "Api Error Code: " + err.apiError.errorCode + "\nMessage: " + err.apiError.errorMessage);
        }
	}
	
	static void LogForced(String pText) {
			Log.e(TAG, pText);
	}
	
	private static final String COMMUNITY_PART_LINK =  "https://vk.com/club";
	/**
	 * Profile fields asked for in every users.get call; getPhoto reads the three photo sizes and
	 * getName the two name fields.
	 */
	private static final String USER_FIELDS = "id,first_name,last_name,photo_200,photo_100,photo_50";
	
	/**
	 * Passed to each VKSdk.login call in Init; the groups, friends and wall rights are the ones
	 * JoinToCommunity, the friend lookups and Publish depend on.
	 */
	static final String[] SCOPES = new String[]{
        VKScope.NOTIFY,
        VKScope.OFFLINE,
        VKScope.GROUPS,
        VKScope.FRIENDS,
        VKScope.WALL,
    };

    private static volatile boolean vkInstall = false;

	/**
	 * Set by the constructor and needed by Init, JoinToCommunity and GoToCommunity; it is null
	 * until a VKManager has been built.
	 */
	static RoMActivity context;
	/**
	 * Holds the last fetched profile; overwritten by each successful GetMe and read by the thread
	 * that calls onCurrentUser.
	 */
	static VKApiUser me;
	/**
	 * Result lists are replaced, not synchronized, so a second fetch started before a callback
	 * reads the list can swap it underneath.
	 */
	static ArrayList<VKApiUser> friends = null;
	static ArrayList<VKApiUser> notAppFriends = null;

    // Payments data
    private static VKSdk sdk;
    /**
     * Set only on the success paths of GetNotAppFriends; error paths and a page with no friends at
     * all leave the previous values for the next onNotAppFriends.
     */
    static boolean isLastPage;

    static int page;

    /**
     * Holds at most one continuation, because AddRunnableToLoginCallback clears the queue before
     * adding.
     */
    private static final Queue<Runnable> mainCallbackQueue = new LinkedList<Runnable>();


    /**
     * Replaces any continuation still waiting, so when two logins start before the SDK answers,
     * only the later one runs.
     */
    static void AddRunnableToLoginCallback(Runnable action){
        if (mainCallbackQueue != null) {
            synchronized (mainCallbackQueue) {
                mainCallbackQueue.clear();
                mainCallbackQueue.add(action);
            }
        }
    }

    // Main callback
    private static final VKCallback<VKAccessToken> mainCallback = new VKCallback<VKAccessToken>() {
        @Override
        public void onResult(VKAccessToken res) {
            // A missing or expired token disables payments but still drains the queue below, so
            // the waiting continuation runs in that case too; tokenExpired is cleared only for a
            // valid token.
            if (res == null || res.isExpired()) {
                Bank.DisableVKPayments(sdk);
            } else {
                Bank.EnableVKPayments(sdk);
                tokenExpired = false;
            }

            // Each action is started on its own new thread, so onResult returns without waiting
            // for the continuation and the lock is held only while threads are started.
            if (mainCallbackQueue != null)
                synchronized (mainCallbackQueue) {
                    while (!mainCallbackQueue.isEmpty()) {

                        LogI("getAction from mainCallbackQueue");
                        Runnable action = mainCallbackQueue.remove();
                        if (action != null) {
                            Thread thread = new Thread(action);
                            thread.start();
                        }
                    }

                }
        }

        // A failed or cancelled login drops the waiting continuation, so the native callback for
        // that login is never called.
        @Override
        public void onError(VKError error) {
            LogI("Didn't pass autorize");
            if (mainCallbackQueue != null)
                synchronized (mainCallbackQueue) {
                    mainCallbackQueue.clear();
                }
        }
    };


    /**
     * Kept static so the tracker built in the constructor stays referenced after the constructor
     * returns.
     */
    private static VKAccessTokenTracker tokenTracker;

    // Constructor
	public VKManager(RoMActivity pContext) {
        context = pContext;
        tokenTracker = new VKAccessTokenTracker() {
            @Override
            public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
                // A lost token is only recorded until the app has called TokenIsExpired; after
                // that the native side is told at once through onTokenExpired.
                if (newToken == null) {
                    tokenExpired = true;
                    if (appIsLoaded){
                        onTokenExpired();
                    }
                }
            }
        };

        tokenTracker.startTracking();
        sdk = VKSdk.initialize(context);

        // The store-user check answers asynchronously through the callback.
        VKSdk.requestUserState(pContext, new VKPaymentsCallback() {
            @Override
            public void onUserState(boolean userIsVkStoreUser) {
                Log.e("VKManager", "onUserState " + String.valueOf(userIsVkStoreUser));
                if (userIsVkStoreUser) {
                    vkInstall = true;
                }
            }
        });
        vkInstall = true;
        LogI("Constructor");

	}

    /**
     * Besides reporting the flag, the first call marks the app as loaded, so later token losses
     * are pushed to onTokenExpired instead of waiting to be read here.
     */
    public static boolean TokenIsExpired(){
        appIsLoaded = true;
        return tokenExpired;
    }


    public static boolean isVKStoreInstall() {
        return vkInstall;
    }
	
	/**
	 * Already logged in: onLogin runs synchronously on the caller's thread. Otherwise, for
	 * example, login(7) goes to Init; if wakeUpSession reports LoggedOut, the runnable is queued
	 * and the login screen opens; the activity result reaches mainCallback, which starts the
	 * runnable; it waits 100 ms and calls onLogin(7). If that login fails, onLogin(7) is not
	 * called.
	 */
	public static void login(final int pOnLogin){
		LogI("login");
		LogI("login" + pOnLogin);
		if (isConnected()) {
			onLogin(pOnLogin);
		} else{
			LogI("Connecting to VK");
            Init(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    onLogin(pOnLogin);

                }
            }, false);
		}
	}
	
	/**
	 * The logout work is posted to the UI thread through context; if context is null, the helper
	 * thread checks it once more and does nothing when it is still null.
	 */
	public static void logout(){
		LogI("logout");
        final Runnable logoutAction = new Runnable() {
            public void run() {
                VKSdk.logout();
                Bank.DisableVKPayments(sdk);
            }
        };
        if (context != null){
            context.runOnUiThread(logoutAction);
        } else {
            Thread thread = new Thread(new Runnable(){
                public void run(){
                    if (context != null){
                        context.runOnUiThread(logoutAction);
                    }
                }
            });
            thread.start();
        }
	}
	
	/**
	 * Any exception from the SDK counts as not logged in; isLoggedIn is read twice, once for the
	 * log line and once for the result.
	 */
	public static boolean isConnected() {
		boolean result = false;
		try {
            LogI("isConnected: " + String.valueOf(VKSdk.isLoggedIn()));

            result = VKSdk.isLoggedIn();
        } catch (Exception e) {
		}
		return result;
	}

	
	/**
	 * wakeUpSession is started from a new thread. LoggedIn runs next directly in the SDK callback;
	 * LoggedOut or an error queues next and opens the login screen; any other state runs neither.
	 * The silent argument is not read.
	 */
	private static void  Init(final Runnable next, boolean silent) {
		LogI("Init");
		Thread thread = new Thread(new Runnable(){
			public void run(){
                VKSdk.wakeUpSession(context, new VKCallback<VKSdk.LoginState>() {
                    @Override
                    public void onResult(VKSdk.LoginState res) {
                        LogI("wake uping");
                        if (res == VKSdk.LoginState.LoggedIn) {
                            next.run();
                        }else if(res == VKSdk.LoginState.LoggedOut){
                            AddRunnableToLoginCallback(next);
                            VKSdk.login(context, SCOPES);
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        LogI("wake uping error");
                        AddRunnableToLoginCallback(next);
                        VKSdk.login(context, SCOPES);
                    }
                });
			}
		});
		thread.start();
	}
	
	/**
	 * The handle is wrapped so that, once me is set, onCurrentUser(me, next) runs on a fresh
	 * thread.
	 */
	public static void GetMe(final int next) {
		LogI("GetMe");
		GetMe(new Runnable() {
			@Override
			public void run() {
				Thread thread = new Thread(new Runnable(){
					public void run(){
						onCurrentUser(me, next);
					}
				});
				thread.start();
			}
		});
		LogI("GetMe Ended");
	}	
	
	/**
	 * Runs only when logged in, otherwise nothing is called. It asks users.get for the current
	 * token's user id. Only a non-null first entry stores me and runs next; an error only logs, so
	 * next does not run on failure.
	 */
	private static void GetMe(final Runnable next) {
		LogI("GetMeRunable");
		if (isConnected()) {
			Thread thread = new Thread(new Runnable(){
				public void run(){

                    VKRequest request = VKApi.users().get(VKParameters.from(VKApiConst.USER_ID, VKAccessToken.currentToken().userId, VKApiConst.FIELDS, USER_FIELDS));
                    request.executeWithListener(new VKRequest.VKRequestListener(){

                        @Override
                        public void onComplete(VKResponse response) {
                            VKList<VKApiUser> users = (VKList<VKApiUser>)response.parsedModel;
                            if (users.get(0)!=null){
                                me = users.get(0);
                                next.run();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            LogForced("Error Get User - Code: " + error.errorCode + "\nMessage: " + error.errorMessage);
                            LogIApi(error);
                        }
                    });
				}
			});
			thread.start();
			LogI("GetMeRunable Ended");
		}
	}

    /**
     * onFriends receives the static friends list on a fresh thread after the lookup finishes.
     */
    public static void GetMyFriends(final int next) {
        Log.i("FacebookManager", "GetMyFriends");
        GetMyFriends(new Runnable() {
            @Override
            public void run() {
                Thread thread = new Thread(new Runnable(){
                    public void run(){
                        onFriends(friends, next);
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * Two chained requests: getAppUsers returns the ids of friends who use the app, then users.get
     * loads their profiles into friends. Once connected, every outcome (no app friends, request
     * error, parse exception) still calls next, and failures leave friends as the empty list made
     * at the start.
     */
    private static void GetMyFriends(final Runnable next) {
        Log.i("FacebookManager", "GetMyFriendsRunnable");
        if (isConnected()) {
            Thread thread = new Thread(new Runnable(){
                public void run(){
                    friends = new ArrayList<VKApiUser>();
                    VKRequest appFriendsRequest = VKApi.friends().getAppUsers(null);
                    appFriendsRequest.executeWithListener(new VKRequest.VKRequestListener() {

                        @Override
                        public void onComplete(VKResponse response) {
                            LogI(response.toString());

                            try {
                                // getAppUsers answers with a bare id array under the "response"
                                // key, read here as longs.
                                JSONArray jsonAppUserIDs = response.json.getJSONArray("response");
                                ArrayList<Long> appUserIDs = new ArrayList<Long>();
                                for (int i = 0; i < jsonAppUserIDs.length(); i++) {
                                    appUserIDs.add(jsonAppUserIDs.getLong(i));
                                }

                                // No app friends: the callback gets the empty list and the second
                                // request is skipped.
                                if(appUserIDs.size() <= 0)
                                {
                                    next.run();
                                    return;
                                }
                                // Shuffling before the 1000 cap means that, with 1500 app friends,
                                // each call loads a different random 1000; below the cap the order
                                // is simply random.
                                Collections.shuffle(appUserIDs);
                                String ids = "";
                                // Builds a comma-separated list with a trailing comma, e.g. ids 5
                                // and 9 give "5,9,".
                                for (int i = 0; i < appUserIDs.size() && i < 1000; i++) {
                                    ids += appUserIDs.get(i).toString() + ",";
                                }

                                VKRequest idsRequest =  VKApi.users().get(VKParameters.from("user_ids", ids, VKApiConst.FIELDS, USER_FIELDS));
                                idsRequest.executeWithListener(new VKRequest.VKRequestListener() {

                                    @Override
                                    public void onComplete(VKResponse response) {
                                        VKList<VKApiUser> users = (VKList<VKApiUser>) response.parsedModel;

                                        // A fresh list is made here, so the callback sees only
                                        // this response's users.
                                        friends = new ArrayList<VKApiUser>();

                                        if (users != null) {
                                            for (int i = 0; i < users.getCount(); i++) {
                                                friends.add(users.get(i));
                                            }
                                        }

                                        next.run();
                                    }

                                    @Override
                                    public void onError(VKError error) {
                                        LogForced("Error Get Friends - Code: " + error.errorCode + "\nMessage: " + error.errorMessage);
                                        LogIApi(error);
                                        next.run();
                                    }
                                });

                            } catch (Exception ex) {
                                if (ex.getMessage() != null)
                                    LogI(ex.getMessage());
                                next.run();
                            }

                        }

                        @Override
                        public void onError(VKError error) {

                            LogForced("Error Get AppFriends - Code: " + error.errorCode + "\nMessage: " + error.errorMessage);
                            LogIApi(error);
                            next.run();
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * The callback gets the static page and isLastPage, not the argument; after a successful fetch
     * they equal max(0, page) and the computed flag, after a failure they keep earlier values.
     */
    public static void GetNotAppFriends(final int next, final int page) {
        Log.i("FacebookManager", "GetMyFriends");
        GetNotAppFriends(new Runnable() {
            @Override
            public void run() {
                Thread thread = new Thread(new Runnable(){
                    public void run(){
                        onNotAppFriends(notAppFriends, VKManager.page, isLastPage, next);
                    }
                });
                thread.start();
            }
        }, page);
    }

    /**
     * Three chained requests: getAppUsers for the ids to exclude, friends.get for one page of 20
     * friend ids ordered by hints, then users.get for the remaining ids. A negative page is
     * treated as 0. Once connected, each path ends by calling next.
     */
    private static void GetNotAppFriends(final Runnable next, final int page) {
        Log.i("FacebookManager", "GetMyFriendsRunnable");
        if (isConnected()) {
            Thread thread = new Thread(new Runnable(){
                public void run(){
                    notAppFriends = new ArrayList<VKApiUser>();

                    VKRequest appFriendsRequest = VKApi.friends().getAppUsers(null);
                    appFriendsRequest.executeWithListener(new VKRequest.VKRequestListener() {

                        @Override
                        public void onComplete(VKResponse response) {
                            try {
                                JSONArray jsonAppUserIDs = response.json.getJSONArray("response");
                                final ArrayList<Long> appUserIDs = new ArrayList<Long>();
                                for (int i = 0; i < jsonAppUserIDs.length(); i++) {
                                    appUserIDs.add(jsonAppUserIDs.getLong(i));
                                }


                                // The offset is the page number times 20, e.g. page 2 asks for
                                // friends 40 to 59.
                                VKRequest notAppFriendsRequest = VKApi.friends().get(VKParameters.from(VKApiConst.ORDER, "hints", VKApiConst.COUNT, MAX_COUNT_ON_PAGE, VKApiConst.OFFSET, Math.max(0, page) * MAX_COUNT_ON_PAGE));
                                notAppFriendsRequest.executeWithListener(new VKRequest.VKRequestListener() {

                                    @Override
                                    public void onComplete(VKResponse response) {
                                        LogI(response.toString());

                                        try {
                                            // count is the total number of friends including app
                                            // users, so isLastPage follows the raw paging and not
                                            // the filtered result.
                                            final int totalCount = response.json.getJSONObject("response").getInt("count");

                                            JSONArray jsonIDs = response.json.getJSONObject("response").getJSONArray("items");
                                            ArrayList<Long> IDs = new ArrayList<Long>();
                                            for (int i = 0; i < jsonIDs.length(); i++) {
                                                IDs.add(jsonIDs.getLong(i));
                                            }

                                            // A page beyond the end returns no ids; next runs
                                            // without page or isLastPage being updated.
                                            if (IDs.size() <= 0) {
                                                next.run();
                                                return;
                                            }

                                            String ids = "";
                                            int alreadyCount = 0;
                                            // App users are filtered out after paging, so a page
                                            // can hold fewer than 20 people. For example, 20
                                            // friends of whom 5 use the app gives 15 ids. If all
                                            // use the app, ids is empty and the page is answered
                                            // empty without a lookup, which would give the user.
                                            for (int i = 0; i < IDs.size() && i < 1000 && alreadyCount < MAX_COUNT_ON_PAGE; i++) {
                                                // contains compares boxed Long ids with equals, so
                                                // equal ids match even when the objects differ.
                                                if (!appUserIDs.contains(IDs.get(i))) {
                                                    ids += IDs.get(i).toString() + ",";
                                                    alreadyCount++;
                                                }
                                            }
                                            if (ids.isEmpty()) {
                                                // The same page formula as the success path, so the
                                                // native side can move past a page made up only of
                                                // app users.
                                                VKManager.page = Math.max(0, page);
                                                isLastPage = totalCount <= (VKManager.page + 1) * MAX_COUNT_ON_PAGE;
                                                next.run();
                                                return;
                                            }

                                            VKRequest idsRequest = VKApi.users().get(VKParameters.from("user_ids", ids, VKApiConst.FIELDS, USER_FIELDS));
                                            idsRequest.executeWithListener(new VKRequest.VKRequestListener() {

                                                @Override
                                                public void onComplete(VKResponse response) {
                                                    VKList<VKApiUser> users = (VKList<VKApiUser>) response.parsedModel;

                                                    // Replaced by a fresh list, so only this page's
                                                    // users reach the callback.
                                                    notAppFriends = new ArrayList<VKApiUser>();

                                                    if (users != null) {
                                                        for (int i = 0; i < users.getCount(); i++) {
                                                            notAppFriends.add(users.get(i));
                                                        }
                                                    }

                                                    VKManager.page = Math.max(0, page);
                                                    // With 45 friends in total, page 1 gives 45 <= 40,
                                                    // false, so more pages follow; page 2 gives 45 <=
                                                    // 60, true.
                                                    isLastPage = totalCount <= (VKManager.page + 1) * MAX_COUNT_ON_PAGE;

                                                    next.run();
                                                }

                                                @Override
                                                public void onError(VKError error) {
                                                    LogForced("Error Get Friends - Code: " + error.errorCode + "\nMessage: " + error.errorMessage);
                                                    LogIApi(error);
                                                    next.run();
                                                }
                                            });

                                        } catch (Exception ex) {
                                            if (ex.getMessage() != null)
                                                LogI(ex.getMessage());
                                            next.run();
                                        }
                                    }

                                    @Override
                                    public void onError(VKError error) {
                                        LogForced("Error Get Friends - Code: " + error.errorCode + "\nMessage: " + error.errorMessage);
                                        LogIApi(error);
                                        next.run();
                                    }
                                });
                            } catch (Exception ex) {
                                LogI(ex.getMessage());
                                next.run();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            LogForced("Error Get Friends - Code: " + error.errorCode + "\nMessage: " + error.errorMessage);
                            LogIApi(error);
                            next.run();
                        }
                    });
                }
            });
            thread.start();
        }
    }

	/**
	 * Both outcomes go back through onLogin, which serves here as the generic handle dispatcher,
	 * with the success or failure handle.
	 */
	public static void Publish(String pTitle, String pMessage, String pImage, final int pOnSuccess, final int pOnFail) {
		LogI("Publish");
		Publish(pTitle, pMessage, pImage, new Runnable() {
			@Override
			public void run() {
				onLogin(pOnSuccess);
			}
		}, new Runnable() {
			@Override
			public void run() {
				onLogin(pOnFail);
			}
		});
	}
	
	/**
	 * Prefix to which the image id is appended to form the first wall attachment;
	 * MAX_COUNT_ON_PAGE is the friends.get page size and the cap on ids kept per page.
	 */
	private static final String IMAGES_PART_LINK = "photo162437891_";
	private static final int MAX_COUNT_ON_PAGE = 20;

	/**
	 * The whole body runs on a new thread; not logged in calls pOnFail there at once. The message
	 * is the title, a blank line, then the text. An image id "42" gives attachments of the prefix
	 * plus "42", a comma, then RoMActivity.getSiteAdress(); without an image only the site address
	 * is attached.
	 */
	private static void Publish(final String pTitle, final String pMessage, final String pImage, final Runnable pOnSuccess, final Runnable pOnFail) {
		LogI("PublishRunable");

        Thread thread = new Thread(new Runnable(){
			public void run(){
                if (isConnected() == false) {
                    pOnFail.run();
                }else {
                    VKParameters params = new VKParameters();
                    params.put(VKApiConst.MESSAGE, pTitle + "\n\n" + pMessage);

                    if (!StringIsNullOrEmpty(pImage)) {
                        params.put(VKApiConst.ATTACHMENTS, IMAGES_PART_LINK + pImage + "," + RoMActivity.getSiteAdress());
                    } else {
                        params.put(VKApiConst.ATTACHMENTS, RoMActivity.getSiteAdress());
                    }
                    VKRequest post = VKApi.wall().post(params);
                    post.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            pOnSuccess.run();
                        }

                        @Override
                        public void onError(VKError error) {
                            LogForced("Error Post Data - Code: " + error.errorCode + "\nMessage: " + error.errorMessage);
                            LogIApi(error);
                            pOnFail.run();
                        }
                    });
                }

			}
		});
		thread.start();
	}

	
	/**
	 * Does nothing at all when not logged in; on success onSendRequest(next) is called.
	 */
	public static void SendRequest(final int next, final String text, final String data, final String friendIds)
	{
		Log.i("FacebookManager", "SendRequestNext");
		if(isConnected()) {
			SendRequest(new Runnable() { 
				@Override 
				public void run() { 
					onSendRequest(next); 
				} 
			}, text, data, friendIds);
		}
	}
	
	/**
	 * Same request with an empty continuation, for callers that need no reply.
	 */
	public static void SendRequest(final String text, final String data, final String friendIds)
	{
		Log.i("FacebookManager", "SendRequest");
		if(isConnected()) {
			SendRequest(new Runnable() { 
				@Override 
				public void run() {
				}
			}, text, data, friendIds);
		}
	}

    /**
     * Sends apps.sendRequest of type "request" to only the first id in friendIds, with data as the
     * request key. thread.run() executes the body on the calling thread rather than a new one. No
     * id or no login returns silently, and an API error only logs, so next runs only on success.
     */
    private static void SendRequest(final Runnable next, final String text, final String data, final String friendIds) {
        LogI("SendRequestRunnableNext");
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run(){
                if(isConnected() == false) return;
                String friendId = getFirstId(friendIds);
                if(StringIsNullOrEmpty(friendId)) return;
                VKParameters params = VKParameters.from(VKApiConst.USER_ID, friendId, "text", text, "type", "request", "key", data);
                VKRequest request = new VKRequest("apps.sendRequest", params);
                request.executeWithListener(new VKRequest.VKRequestListener() {

                    @Override
                    public void onComplete(VKResponse responses) {
                        next.run();
                    }

                    @Override
                    public void onError(VKError error) {
                        LogForced("Error Send Request - Code: " + error.errorCode + "\nMessage: " + error.errorMessage);
                        LogIApi(error);
                    }
                });
            }
        });
        thread.run();
    }

	
	/**
	 * Like SendRequest but of type "invite" with no key; the reply also goes through
	 * onSendRequest.
	 */
	public static void SendInvite(final int next, final String text, final String friendIds)
	{
		Log.i("FacebookManager", "SendRequestNext");
		if(isConnected()) {
			SendInvite(new Runnable() { 
				@Override 
				public void run() { 
					onSendRequest(next); 
				} 
			}, text, friendIds);
		}
	}
	
	/**
	 * Same flow and return rules as the private SendRequest, including the body running on the
	 * caller's thread through thread.run().
	 */
	private static void SendInvite(final Runnable next, final String text, final String friendIds){
		LogI("SendRequestRunnableNext");
		Thread thread = new Thread(new Runnable(){
			@Override
            public void run(){
                if(isConnected() == false) return;
                String friendId = getFirstId(friendIds);
                if(StringIsNullOrEmpty(friendId)) return;
                VKParameters params = VKParameters.from(VKApiConst.USER_ID, friendId, "text", text, "type", "invite");
                VKRequest request = new VKRequest("apps.sendRequest", params);
                request.executeWithListener(new VKRequest.VKRequestListener() {

                    @Override
                    public void onComplete(VKResponse responses) {
                            next.run();
                    }

                    @Override
                    public void onError(VKError error) {
                        LogForced("Error Send Request - Code: " + error.errorCode + "\nMessage: " + error.errorMessage);
                        LogIApi(error);
                    }
                });
			}
		});
		thread.run();
	}

	
	/**
	 * Joins the group whose id is the vk_group_id resource; both results come back through
	 * onLogin.
	 */
	public static void JoinToCommunity(final int pOnSuccess, final int pOnFail){
		LogI("JoinToCommunity");
		JoinToCommunity(new Runnable() {
			@Override
			public void run() {
				onLogin(pOnSuccess);
			}
		}, new Runnable() {
			@Override
			public void run() {
				onLogin(pOnFail);
			}
		}, false);
	}

    /**
     * Same as JoinToCommunity but with the vk_games_group_id resource.
     */
    public static void JoinToCommunityVKGames(final int pOnSuccess, final int pOnFail){
        LogI("JoinToCommunity");
        JoinToCommunity(new Runnable() {
            @Override
            public void run() {
                onLogin(pOnSuccess);
            }
        }, new Runnable() {
            @Override
            public void run() {
                onLogin(pOnFail);
            }
        }, true);
    }
	
	/**
	 * Runs on a new thread; not logged in calls pOnFail. context must be set, since the group id
	 * is read from its resources.
	 */
	public static void JoinToCommunity(final Runnable pOnSuccess, final Runnable pOnFail, final boolean isVKGames){
		LogI("JoinToCommunity Runnable");

        Thread thread = new Thread(new Runnable(){
            public void run(){
                if (isConnected() == false) {
                    pOnFail.run();
                }else {
                    String groupId = isVKGames ? context.getString(R.string.vk_games_group_id) : context.getString(R.string.vk_group_id);
                    VKParameters params = VKParameters.from(VKApiConst.GROUP_ID, groupId);
                    VKRequest request = VKApi.groups().join(params);
                    request.executeWithListener(new VKRequest.VKRequestListener() {

                        @Override
                        public void onComplete(VKResponse response) {
                            try {
                                LogI("JoinToCommunity Complete");
                                // Only a response of 1 counts as joined; 0, 2 and any other value
                                // call pOnFail. A response without an int "response" lands in the
                                // catch below, which only logs and calls neither callback.
                                switch (response.json.getInt("response")) {
                                    case 0:
                                        pOnFail.run();
                                        break;
                                    case 1:
                                        pOnSuccess.run();
                                        break;
                                    case 2:
                                        pOnFail.run();
                                        break;
                                    default:
                                        pOnFail.run();
                                        break;
                                }

                            } catch (JSONException ex) {
                                LogI("JoinToCommunity Error " + ((!StringIsNullOrEmpty(ex.getMessage())) ? ex.getMessage() : ""));
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            LogI("JoinToCommunity Error");
                            LogIApi(error);
                            pOnFail.run();
                        }
                    });
                }
            }
        });
        thread.start();
	}
	
	/**
	 * Opens the club link plus vk_group_id with ACTION_VIEW; with no context, the started thread
	 * finds context still null and does nothing.
	 */
	public static void GoToCommunity(){
		LogI("GoToCommunity");
		Runnable action = new Runnable() {
			@Override
			public void run() {
				if (context != null) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(COMMUNITY_PART_LINK + context.getString(R.string.vk_group_id)) );
                    context.startActivity(viewIntent);
                }
			}
		};
		if (context == null) {
			Thread thread = new Thread(action);
			thread.start();
		} else {
			action.run();
		}

	}
	
	/**
	 * Takes the largest of photo_200, photo_100 and photo_50 that is non-empty and has no "camera"
	 * in it. The .gif check comes after that choice, so a photo_200 ending in ".GIF" yields "" and
	 * does not fall back to the smaller sizes. pUser must not be null.
	 */
	public static String getPhoto(VKApiUser pUser) {
		String result;
		if (!StringIsNullOrEmpty(pUser.photo_200) && !pUser.photo_200.contains("camera")){
			result = pUser.photo_200;
		} else if (!StringIsNullOrEmpty(pUser.photo_100) && !pUser.photo_100.contains("camera")) {
			result = pUser.photo_100;
		} else if (!StringIsNullOrEmpty(pUser.photo_50) && !pUser.photo_50.contains("camera")) {
			result = pUser.photo_50;
		} else {
			result = "";
		}
		// The length check keeps substring in range; "x.gif" ends in ".gif" and is cleared.
		if (!StringIsNullOrEmpty(result) && result.length() >= 4 && result.substring(result.length() - 4).compareToIgnoreCase(".gif") == 0) {
			result = "";
		}
		LogI("UserPhoto: " + result);
		return result;
	}
	
	/**
	 * Joins the names with one space; when first_name is null or empty, last_name is returned as
	 * is, which may itself be null or empty.
	 */
	public static String getName(VKApiUser pUser) {
		String result;
		if (StringIsNullOrEmpty(pUser.first_name)) {
			result = pUser.last_name;
		} else if (StringIsNullOrEmpty(pUser.last_name)) {
			result = pUser.first_name;
		} else {
			result = pUser.first_name + " " + pUser.last_name;
		}
		return result;
	}
	
	/**
	 * The numeric id as a decimal string, e.g. 123 gives "123".
	 */
	public static String getId(VKApiUser pUser) {
		return String.valueOf(pUser.id);
	}

	public static boolean StringIsNullOrEmpty(String pString) {
		return ((pString == null) || (pString.length() == 0));
	}

    /**
     * Must be called from the activity's own onActivityResult; this is the only route by which
     * mainCallback gets the login result and the queued continuation runs.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        LogI("onActivityResult");
        VKSdk.onActivityResult(requestCode, resultCode, data, mainCallback);
    }

    /**
     * Trims the whole string, then splits on commas and returns the first piece, which is not
     * trimmed again: " 12,34 " gives "12" and "12 ,34" gives "12 ". "," splits to no pieces and
     * gives "", and ",5" gives "", so callers skip the send.
     */
    static String getFirstId(String ids) {
        if (!StringIsNullOrEmpty(ids)) {
            String s = ids.trim();
            ArrayList<String> friends = new ArrayList<String>(Arrays.asList(s.split(",")));
            if (!friends.isEmpty()){
                return friends.get(0);
            }
        }
        return "";
    }

    /**
     * Declared native, so the bodies live outside Java and are reached through JNI; Java calls
     * them from background or SDK callback threads, and the int arguments are the handles the
     * native caller passed in.
     */
    private static native void onLogin(int next);

    static native void onCurrentUser(VKApiUser user, int next);

    static native void onFriends(ArrayList<VKApiUser> friends, int next);

    static native void onNotAppFriends(ArrayList<VKApiUser> friends, int page, boolean isLastPage, int next);

    private static native void onSendRequest(int next);

    private static native void onInviteDialog(int next);

    private static native void onTokenExpired();

}
