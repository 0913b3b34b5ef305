/*
 * Connects native game code to the Facebook Android SDK: it opens and closes the login session,
 * reads the current user, friends and app requests, posts feed and Open Graph stories, and shows
 * request dialogs. Integer handles passed in from native code are wrapped in Runnables that call
 * the matching native on* method when an SDK operation finishes. All state is static: the activity
 * context, the last fetched user, the friend list, the parsed requests and a login flag. The
 * constructor has to run first to store the activity, because session creation, dialogs and
 * UI-thread posting all use it. Session opening, posting and dialogs go through
 * safeExecuteActionInUiThread. Graph reads run executeAndWait on new background threads, so their
 * callbacks run there.
 */
package com.lorrodex.rom;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookManager {

	/**
	 * Prefix for every image URL that getImageUrl builds; that method adds a category folder, the
	 * key and the png extension after it.
	 */
	private static final String FacebookImageUrl = "http://games.example/mobile/swfparts/icons/";
	private static final String PNG_EXTENSION = "png";

	
	private static final boolean IsLog = false;
	/**
	 * Activity shared by every static method and set only by the constructor. It is null until a
	 * FacebookManager is constructed, and UI-thread work posted before then can be dropped.
	 */
	static RoMActivity context;

	/**
	 * Last user returned by the me request in GetMe. It stays null until a request returns a user,
	 * and it keeps its old value when a later request returns none.
	 */
	static GraphUser me = null;
	/**
	 * Replaced with a new list on each friends response that carries users. Otherwise it keeps
	 * null or the earlier list, and onFriends still receives that value.
	 */
	static ArrayList<GraphUser> friends = null;
	/**
	 * Parsed app requests. getRequests callbacks refill this list while holding a lock on the list
	 * itself, and the same list object is passed to native code.
	 */
	static ArrayList<FacebookRequest> requests = new ArrayList<FacebookRequest>();
	
	/**
	 * Init sets this true right before opening a session, and both status callbacks set it false
	 * on OPENED. A failed open leaves it true.
	 */
	static boolean loginInProcess = false;

	
	/**
	 * Asked for by both session openers. The list includes a publish permission, so both open the
	 * session with openForPublish.
	 */
	static final List<String> PERMISSIONS =  Arrays.asList("public_profile", "user_friends", "publish_actions");
	
	
	/**
	 * Stores the activity and, only when the SDK has no active session, installs a new one. That
	 * session is opened only if it loaded a cached token, so a new session without a saved token
	 * stays unopened here.
	 */
	public FacebookManager(RoMActivity pContext){

		context = pContext;
		
		if (Session.getActiveSession() == null){
			
			
			// SSO_WITH_FALLBACK tries the installed app's single sign-on first and falls back to a
			// web login dialog.
			Session.OpenRequest request = new Session.OpenRequest(pContext);

				request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				request.setPermissions(PERMISSIONS);
				
				
				// This callback only logs and clears loginInProcess on OPENED. It calls no native
				// method, so nothing is reported to native code for a startup reopen.
				request.setCallback(new Session.StatusCallback() {

					public void call(Session session, SessionState state, Exception exception) {

						if(state == SessionState.OPENED){
							Log.i("Facebook", "facebook connected");
						
							loginInProcess = false;
						}
						
					}
				});			
				
				// The session is made active before it is opened, so isConnected and every later
				// Session.getActiveSession call see this instance.
				Session session = new Session(context);
				Session.setActiveSession(session);
				
				// reopen only when a cached token was loaded
				if(SessionState.CREATED_TOKEN_LOADED.equals(session.getState()))
		            session.openForPublish(request);
			
		}
		
	}


	/**
	 * Posts action to the activity's UI thread. If context is null, a background thread checks it
	 * once more and drops the action when it is still null; it does not wait or retry.
	 */
	static private void safeExecuteActionInUiThread(final Runnable action){
		if(context == null){
			
			new Thread(new Runnable()
			{
			    @Override
			    public void run()
			    {
					if(context != null)
						context.runOnUiThread(action);
			    }
			}).start();
			
		}else
			context.runOnUiThread(action);
	}
	
	
	
	/**
	 * Calls onLogin with the handle at once when a session is open, and otherwise from Init's
	 * callback after the session opens. If the open never reaches OPENED, onLogin is not called.
	 */
	public static void login(final int pOnLogin){
		
		if(isConnected()){
			
			FacebookManager.onLogin(pOnLogin);
			
		}else{
			
			Log.i("FacebookManager", "Connecting to facebook");
			
			FacebookManager.Init(
				new Runnable(){
					
					@Override
					public void run() {
						FacebookManager.onLogin(pOnLogin);
					}
				
				}, false);
		}
	}
	
	
	/**
	 * Returns true only when an active session exists and reports opened. A NullPointerException
	 * thrown while checking is treated as not connected, and each call logs the result.
	 */
	public static boolean isConnected(){
		
		try{
			
			Session session =  Session.getActiveSession();
			boolean result = session != null && session.isOpened();
			
			Log.i("FacebookManager", "IsConnected : " + String.valueOf(result));
			
			return result;
			
		}catch(NullPointerException e){
			
			return false;
			
		}
		
	}	
	

	/**
	 * The activity must forward its own onActivityResult here so the SDK can finish an SSO or web
	 * login. Without it the session never reaches OPENED and Init's next is never run.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(context, requestCode, resultCode, data);
		}
	}	
	
	
	
	/**
	 * On the UI thread, runs next directly when already connected. Otherwise it creates and
	 * activates a new session, opens it for publishing and runs next from the status callback only
	 * when the state becomes OPENED.
	 */
	private static void Init(final Runnable next, boolean silent){

		 FacebookManager.safeExecuteActionInUiThread(
			new Runnable() {
				
				@Override
				public void run() {	
					
					Session.OpenRequest request = null;
					
					
					// request stays null when a session is already open, and that null selects the
					// already-connected branch below.
					if(!FacebookManager.isConnected()){
					
						Log.i("Facebook", "Is not connected to FB");
						
			
							request = new Session.OpenRequest(FacebookManager.context);

							request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
							request.setPermissions(PERMISSIONS);
							
							

							request.setCallback(new Session.StatusCallback() {

								public void call(Session session, SessionState state, Exception exception) {

									// Any state other than OPENED, such as OPENING or
									// CLOSED_LOGIN_FAILED, is only logged: next is not run and
									// loginInProcess stays true.
									if(state == SessionState.OPENED){
										
										Log.i("Facebook", "Callback :: Session Opened");
										
										loginInProcess = false;
										
										
										next.run();
										
										
									}else{
										
										Log.i("Facebook", "Callback :: Session is " + state.name());
										if(exception != null) Log.i("Facebook", exception.getMessage());
									}
								}
							});			
							
					
					}
					
					if(request != null){
						loginInProcess = true;
						
						// A new Session replaces whatever session was active before, so the open
						// always starts from a fresh instance.
						Session session = new Session(FacebookManager.context);
						Session.setActiveSession(session);
						session.openForPublish(request);
						
					}else{
						Log.i("Facebook", "Already connected to FB");
						next.run();
					}
				
				}
			 
			});
	}
	
	
	/**
	 * Closes the active session and deletes its cached token, then clears the active session.
	 * After that isConnected returns false, and the next Init builds a new session.
	 */
	public static void logout(){
		
		Runnable logoutAction = new Runnable() {
			
			@Override
			public void run() {
				Session currSession = Session.getActiveSession();
				
				if(currSession != null)
					currSession.closeAndClearTokenInformation();
				
				Session.setActiveSession(null);
			}
		};
		
		
		FacebookManager.safeExecuteActionInUiThread(logoutAction);
	}

	/**
	 * Wraps both native handles in Runnables. Success and failure are both reported through
	 * onLogin, and the handle passed tells the native side which outcome it got.
	 */
	public static void Publish(String pTitle, String pMessage, String pImage, final int pOnSuccess, final int pOnFail){	
		FacebookManager.Publish(pTitle, pMessage, pImage,
				new Runnable(){		
					@Override
					public void run() {
						onLogin(pOnSuccess);
					}	
				},
				new Runnable(){		
					@Override
					public void run() {
						onLogin(pOnFail);
					}	
				});
	}
	
	
	
	/**
	 * Posts a link story to the user's feed from the UI thread. When the response carries an
	 * error, pOnFail runs after the error is logged; otherwise pOnSuccess runs.
	 */
	private static void Publish(final String pTitle, final String pMessage, final String pImage, final Runnable pOnSuccess, final Runnable pOnFail){	

		 FacebookManager.safeExecuteActionInUiThread(
					new Runnable() {							
						@Override
						public void run() {							
					
							
							 GraphObject go = GraphObject.Factory.create();
							 
							 go.setProperty("name", pTitle);
							 // The description is padded or shortened by convertToValidMessage,
							 // while the title goes through unchanged.
							 go.setProperty("description" , FacebookManager.convertToValidMessage(pMessage));
							 go.setProperty("caption", "Play Rooms of Memory on Android!");
							 go.setProperty("link", RoMActivity.getSiteAdress());
							 // The picture URL comes from the image key; for example, the key
							 // medal_gold maps to the medals folder with medal_gold.png.
							 go.setProperty("picture", getImageUrl(pImage));
							 
							 Request result = Request.newPostRequest(Session.getActiveSession(),
									 "me/feed",
								     go, 
								     new Request.Callback(){
			
										@Override
										public void onCompleted(Response response) {
											
											if(response.getError() != null){
												
												Log.i("Facebook", "error post data", response.getError().getException());
												pOnFail.run();
												
											} else{
												pOnSuccess.run();
											}
											
										}
								    
							 });
							 
							 
							 if(result != null)
								 result.executeAsync();
			}							
		 });

	}

	
	public static void PublishOG( final int pId, final int pData ){
		
		FacebookManager.safeExecuteActionInUiThread(
					
				new Runnable() {							
					@Override
					public void run() {
						
						// When not connected, nothing is posted and no callback runs. The response
						// is ignored either way.
						if(FacebookManager.isConnected()){

								// OGTYPES and OGIDS are parallel arrays indexed by pId, so pId
								// must lie in 0 to 4 or the lookup throws
								// ArrayIndexOutOfBoundsException.
								final String OGPATH = "http://games.example/mobile/api_og.php";
								final String[] OGTYPES = {"/me/roomsofmemoryios:assemble", "/me/roomsofmemoryios:help", "/me/roomsofmemoryios:reach", "/me/roomsofmemoryios:explore", "/me/roomsofmemoryios:chase_away" };
								final String[] OGIDS   = {"artifact","creature","level","location","poltergeist"};
								
								GraphObject go = GraphObject.Factory.create();
								
								// Example: pId 1 and pData 42 post to the help action path with
								// property creature set to OGPATH followed by ?obj=creature&id=42.
								go.setProperty(OGIDS[pId], OGPATH + "?obj=" + OGIDS[pId] + "&id=" + String.valueOf(pData));
								
								 Request request = Request.newPostRequest(Session.getActiveSession(),
									     OGTYPES[pId], 
									     go, 
									     new Request.Callback(){
	
												@Override
												public void onCompleted(Response response) {
												}
										    
									 });
								 
					  
								 
								 request.executeAsync();
			
						 }
					}
				});
		 
		
	}	
	
	/**
	 * Plain delegates to the GraphUser model; pUser must not be null.
	 */
	public static String getName(GraphUser pUser){
		return pUser.getName();
	}
	
	
	public static String getId(GraphUser pUser){
		return pUser.getId();
	}
	
	/**
	 * When GetMe's request returns a user, onCurrentUser receives the stored me and the handle on
	 * one more new thread, separate from the request thread.
	 */
	public static void GetMe(final int next){
		
		GetMe(
				new Runnable() {		
					@Override
					public void run() {		
						
							  new Thread(new Runnable()
							  {
							    @Override
							    public void run()
							    {							
									onCurrentUser(me, next);			    	
							    }
							  }).start()
							  ;
					}
		
		});
	}


	/**
	 * When connected, runs the me request synchronously on a new thread, so its callback runs on
	 * that thread, stores the user in me and then runs next. When not connected, or when no user
	 * comes back, next is never run and native code gets no reply.
	 */
	private static void GetMe(final Runnable next){		

	
			if(isConnected()){
				
					  Thread myThread = new Thread(new Runnable()
					  {
					    @Override
					    public void run()
					    {
							Request myRequest = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
							 	
								@Override
					            public void onCompleted(GraphUser user, Response response) {
					                if (user != null) {
					                	
					                	Log.i("Facebook", "User name: " + user.getName());
					                	me = user;
					    				next.run();
										
					                }
					             }
									
							});
							
							
				            myRequest.executeAndWait();
				            
				    	
					    }
					  });
					
					myThread.start();
				
			}
		
	}
	
	
	
	/**
	 * onFriends receives whatever friends holds when the callback fires, which can be null or a
	 * list left from an earlier call.
	 */
	public static void GetMyFriends(final int next){
		
		GetMyFriends(
				new Runnable() {		
					@Override
					public void run() {		
						
							  new Thread(new Runnable()
							  {
							    @Override
							    public void run()
							    {							
									onFriends(friends, next);			    	
							    }
							  }).start()
							  ;
					}
		
		});
	}

	
	/**
	 * Unlike GetMe, next runs after every completed friends request, whether or not users came
	 * back, but only when connected at call time.
	 */
	private static void GetMyFriends(final Runnable next){		
	
			if(isConnected()){
				
					  Thread myThread = new Thread(new Runnable()
					  {
					    @Override
					    public void run()
					    {
							Request requestFriends = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
				                      
				                        @Override
				                           public void onCompleted(List<GraphUser> users, Response response) {

						                      // If the response is successful
						                      if (users != null) {	

						                          // A new list is assigned instead of clearing the old
						                          // one, so a list already handed to onFriends is not
						                          // changed by this refresh.
						                          friends = new ArrayList<GraphUser>();	                          
						                          friends.addAll(users);
						                      }
						                      
				                        	next.run();
				                      }
				                        
				             });				
					    	
					    	
				            requestFriends.executeAndWait();
				        	
				            
				    	
					    }
					  });
					
					myThread.start();
				
			}
			
	}
	
	
	
	/**
	 * Works only when connected. It shows the requests dialog and calls onSendRequest with the
	 * handle once the dialog returns a request id. When not connected nothing is shown and the
	 * handle is never answered.
	 */
	public static void SendRequest(final int next, final String text, final String data, final String ids, final boolean force){
	
			if(isConnected()){
				SendRequest(
						new Runnable() {		
							@Override
							public void run() {		
							
								onSendRequest(next);
							}
				
						},text, data, ids, force);
		
		}
	}	

	
	/**
	 * Shows the same dialog with an empty completion action, for callers that need no reply.
	 */
	public static void SendRequest(final String text, final String data, final String ids, final boolean force){
		
		
		
			if(isConnected()){
				
				SendRequest(
						new Runnable() {		
							@Override
							public void run() {		

								
							}
				
						},text, data, ids, force);
				
			}
		
	}	
	
	
	/**
	 * Builds and shows the requests dialog on the UI thread and checks the connection again there.
	 * With force the ids go into to, which addresses those users directly; otherwise they go into
	 * suggestions, which pre-selects them in the picker.
	 */
	private static void SendRequest(final Runnable next, final String text, final String data, final String ids, final boolean force){		
		  
	            FacebookManager.safeExecuteActionInUiThread(
	            	new Runnable() {							
						@Override
						public void run() {		
		                    
		                	// Create the request
		                    WebDialog.RequestsDialogBuilder rdb = null;
		                    
		                    if(isConnected()){
			                    Bundle params = new Bundle();
			                    params.putString("message", FacebookManager.convertToValidMessage(text));
			                    params.putString("data", data);
			                    params.putString(force ? "to" : "suggestions", ids); // Request to send a game request to selected friends 
			                    
								
								
			                    rdb = new WebDialog.RequestsDialogBuilder(context,
			                                                                              Session.getActiveSession(),
			                                                                              params);

		                    
								rdb.setOnCompleteListener(new WebDialog.OnCompleteListener() {

									@Override
									public void onComplete(Bundle values,
											FacebookException error) {
										

			                                if (error == null) {
			                                    Log.i("Facebook", "Requests were sent");
			                                    
			                                    
			                                    
			                                
			                                    // next runs only when there is no error and the
			                                    // result bundle holds a request id; any other
			                                    // outcome leaves the caller unanswered.
			                                    String requestId = values.getString("request");
												if (requestId != null) {
										
													next.run();
												}
			                                }
									}

								});
								
		
		                    }
                    
	                    
		                    if(rdb != null){	
		                    	WebDialog wd = rdb.build();
		                    	wd.show();
		                    }	                    
		                    
		                                        
						}
	            	});
	
	  }
	
	

	/**
	 * When connected, fetches /me/apprequests synchronously on a new thread. Entries whose parsing
	 * throws or whose data is empty are skipped, and the list is then handed to onGotRequest.
	 */
	public static void getRequests(){
	
		if(isConnected()){
		
          Thread myThread = new Thread(new Runnable()
		  {

			@Override
			public void run() {
                    
                    // Get requests.
                    Request requestsRequest = Request.newGraphPathRequest(
                                                                          Session.getActiveSession(),
                                                                          "/me/apprequests",
                                                                          new Request.Callback() {
                                                                                  @Override
                                                                                  public void onCompleted(Response response) {

                                                                                      
                                                                                      // On an error neither the shared list nor native
                                                                                      // code is touched, so the previous contents stay as
                                                                                      // they were.
                                                                                      FacebookRequestError error = response.getError();
                                                                                      if (error == null) {
                                                                                    	  
                                                                                          Log.i("Facebook", "got request data");
                                                                                          // If there are no requests sent, nothing will be returned, not even the "data" object
                                                                                          JSONArray data = (JSONArray) response
                                                                                          .getGraphObject().getProperty("data");
                                                                                          // The list is cleared only when a "data" array came
                                                                                          // back. Without it, earlier entries stay and are
                                                                                          // reported again below. Callbacks of overlapping
                                                                                          // calls take turns with the shared list.
                                                                                          synchronized (requests) {
                                                                                          if (data != null) {
                                                                                                  // Clear previous data
                                                                                                 
                                                                                            	  requests.clear();
                                                                                                  // Add each request to our list of active requests
                                                                                                  for (int i = 0; i < data.length(); i++) {
                                                                                                      try {
                                                                                                          // Construction or getJSONObject can throw on a
                                                                                                          // malformed entry; the catch below skips only that
                                                                                                          // entry and the loop continues.
                                                                                                          FacebookRequest req = new FacebookRequest(data.getJSONObject(i));
                                                                                                          if (!req.getData().equals("")) {
                                                                                                              // Only add properly formatted data
                                                                                                        	  requests.add(req);
                                                                                                          }
                                                                                                      } catch (Exception e) {
                                                                                                          // Just don't do anything with this request.
                                                                                                      }
                                                                                                  }
                                                                                              }
                                                                                              
                                                                                             
                                                                                              // onGotRequest runs while the lock on requests is
                                                                                              // held, so an overlapping callback waits until the
                                                                                              // native call returns.
                                                                                              onGotRequest(requests);
                                                                                          }
                                                                                      }
                                                                                  }
                                                                          });
                    
                    requestsRequest.executeAndWait();
          
			}
			    	
            
		});

        myThread.start();		
		}
	}	
	

	/**
	 * If no session is open, opens one through Init and calls itself again from the callback, and
	 * no retry happens if that open fails. Once connected it sends a DELETE for the id on a new
	 * thread and ignores the response, so a failed delete gives no signal.
	 */
	public static void deleteRequest(final String id){
		
		if(!isConnected()){
			Init( new Runnable() {
				
				@Override
				public void run() {
					deleteRequest(id);
				}
			}, false );
		}else{

              Thread myThread = new Thread(new Runnable()
              {
                @Override
                public void run()
                {	
                	
                    // Create a request for a DELETE call on the id of the request the user wants to close
					
					Request requestToClose = new Request(
					                                     Session.getActiveSession(),
					                                     id,
					                                     null,
					                                     HttpMethod.DELETE,
					                                     new Request.Callback() {
					                                             @Override
					                                             public void onCompleted(Response response) {
					                                             }
					                                     });
					requestToClose.executeAndWait();
                	
                	
                }
              });
            
            myThread.start();
			
		}
		
	}
	
	/**
	 * Wraps the native handle so onInviteDialog receives it once the dialog returns a request id.
	 */
	public static void ShowInviteDialog(final int next, final String text, String ids){
		
		ShowInviteDialog(
				new Runnable() {		
					@Override
					public void run() {		
					
						onInviteDialog(next);
					}
		
			},text, ids);
	}

	
	/**
	 * Shows a requests dialog on the UI thread whose filter app_non_users limits the picker to
	 * people who are not app users. When not connected no dialog appears and next never runs.
	 */
	private static void ShowInviteDialog(final Runnable next, final String text, String ids){		
		  
            FacebookManager.safeExecuteActionInUiThread(
            	new Runnable() {							
					@Override
					public void run() {		
	                    
	                	// Create the request
	                    WebDialog.RequestsDialogBuilder rdb = null;
	                    
	                    if(isConnected()){
	                    Bundle params = new Bundle();

	                    params.putString("message", FacebookManager.convertToValidMessage(text));
	                    params.putString("filters", "app_non_users");
						
	                    rdb = new WebDialog.RequestsDialogBuilder(context,
	                                                              Session.getActiveSession(),
	                                                              params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

																		@Override
																		public void onComplete(
																				Bundle values,
																				FacebookException error) {
																			


										                                    if (error == null) {
										                                    
										                                    	// As in SendRequest, next runs only with no error
										                                    	// and a request id present in the result bundle.
										                                    	String requestId = values.getString("request");
																				if (requestId != null) {
																		
																					next.run();
																				}
										                                    }																			
																		}
																		
				                    });
						
	
	                    }
	                    
	                    if(rdb != null){
	                    	WebDialog wd = rdb.build();
	                    	wd.show();
	                    }
	                    				
							
						
						
					}
            	});

  }
	
	
	/**
	 * True when every element of subset is found in superset, and also for an empty subset. Each
	 * lookup uses superset.contains, so lookup cost depends on the superset's collection type.
	 */
	private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}


	/**
	 * Native methods called back with results. Each int next is the handle the native caller
	 * passed in, and it is returned unchanged.
	 */
	static native void onCurrentUser(GraphUser pUser, int next);
	static native void onFriends(ArrayList<GraphUser> pFriends, int next);
	static native void onGotRequest(ArrayList<FacebookRequest> pRequests);
	private native static void onSendRequest(int next);
	private native static void onLogin(int next);
	private native static void onInviteDialog(int next);

	/**
	 * The first keyword found, in the order listed, chooses the folder, so monster_record goes to
	 * monster/ even though it also contains record. A key matching no keyword gets no subfolder,
	 * and pKey must not be null.
	 */
	static String getImageUrl(String pKey){
		
		String result = FacebookImageUrl;
		
		 if(pKey.contains("collect")){
			 result += "collect/";
		}else if(pKey.contains("levelup")){
			result += "levelup/";					 
		}else if(pKey.contains("marathon")){
			result += "marathon/";					 
		}else if(pKey.contains("monster")){
			result += "monster/";
		}else if(pKey.contains("unlock")){
			result += "unlockmaps/";
		}else if(pKey.contains("medal")){
			result += "medals/";					 
		}else if(pKey.contains("record")){
			result += "records/";							 
		}else if(pKey.contains("maplevel")){
			result += "maplevel/";
		}else if(pKey.contains("phenom")){
			result += "phenom/";							 			 
		}else if(pKey.contains("quest")){
			result += "quests/";							 			 							 
		}
		 
		 return result + pKey + "." + PNG_EXTENSION;
			 
	}
	
	
	
	/**
	 * Null or empty text becomes two spaces. Text longer than 127 characters keeps its first 121
	 * characters plus three dots, so a 200-character message becomes 124 characters. Lengths 1 to
	 * 127 pass through unchanged.
	 */
	static String convertToValidMessage(String source){
		
		String result = source;
		
		if(source == null || source.length() < 1){
			result = "  ";
		}else if(source.length() > 127){
			result = source.substring(0, 121) + "...";
		}
		
		
		return result;
	}	
	
}
