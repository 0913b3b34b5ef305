/*
 * Tests FacebookManager's static API against a Facebook server that the test seeds with users,
 * friendships and requests, and whose feed, actions and requests it reads back. Tests that need a
 * session log in as user 100 through the login page first. Answers come back as named game calls
 * carrying the caller's id and are awaited through NativeGame, while dialogs are answered through
 * FacebookPages with the user's choice. The fixture gives user 100 two friends: 200, who uses the
 * app, and 300, who does not.
 */
package com.lorrodex.rom;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.FacebookPages;
import standin.FacebookServer;
import standin.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FacebookManagerTest extends AppTest {

	@Before
	public void fbUsers() throws Exception {
		// The last argument marks whether the user uses the app, which the friends list and the
		// invite filter depend on.
		FacebookServer.addUser("100", "Ann", "Lee", true);
		FacebookServer.addUser("200", "Bob", "Ray", true);
		FacebookServer.addUser("300", "Cy", "Dee", false);
		FacebookServer.addFriends("100", "200");
		FacebookServer.addFriends("100", "300");
	}

	/**
	 * Logs in with callback id 7 and checks that the login answer echoes it.
	 */
	void logIn() {
		FacebookManager.login(7);
		FacebookPages.login(activity, "100");
		assertEquals(7, NativeGame.await("fb.onLogin")[1]);
	}

	@Test
	public void loginThroughTheLoginPage() {
		logIn();
		assertTrue(FacebookManager.isConnected());
		assertFalse(FacebookManager.loginInProcess);
		// Once connected, login answers at once with the new id, without showing the page.
		FacebookManager.login(8);
		assertEquals(8, NativeGame.await("fb.onLogin")[1]);
	}

	@Test
	public void cancelledLoginGivesNoAnswer() {
		FacebookManager.login(7);
		// A null user dismisses the page: no answer is sent and no session opens.
		FacebookPages.login(activity, null);
		NativeGame.idle(200);
		assertFalse(NativeGame.names().contains("fb.onLogin"));
		assertFalse(FacebookManager.isConnected());
	}

	@Test
	public void newActivityReopensTheCachedSession() {
		logIn();
		// Clearing the active session and building a new activity shows that the token cache alone
		// reopens the session, without the login page.
		Session.setActiveSession(null);
		activity = Robolectric.buildActivity(RoMActivity.class).setup().get();
		NativeGame.idle(100);
		assertEquals(SessionState.OPENED, Session.getActiveSession().getState());
		assertFalse(FacebookPages.loginShown(activity));
	}

	@Test
	public void logoutClearsTheTokenCache() {
		logIn();
		FacebookManager.logout();
		NativeGame.idle(50);
		assertFalse(FacebookManager.isConnected());
		// A fresh Session stays CREATED after logout, meaning no token was loaded from the cache.
		assertEquals(SessionState.CREATED, new Session(activity).getState());
	}

	@Test
	public void publishPostsToTheFeedAndARefusalFails() throws Exception {
		logIn();
		// Publish answers through fb.onLogin with the success id (1) or the failure id (2) it is
		// given.
		FacebookManager.Publish("Title", "Message", "medal_gold", 1, 2);
		assertEquals(1, NativeGame.await("fb.onLogin")[1]);
		JSONObject post = FacebookServer.feed.get(0);
		assertEquals("Title", post.getString("name"));
		assertEquals("Message", post.getString("description"));
		// The caption is fixed, the link is the site address and the picture comes from
		// getImageUrl.
		assertEquals("Play Rooms of Memory on Android!", post.getString("caption"));
		assertEquals(RoMActivity.getSiteAdress(), post.getString("link"));
		assertEquals(FacebookManager.getImageUrl("medal_gold"), post.getString("picture"));
		// The server refuses this second post, so the failure id 2 comes back and the feed still
		// holds one post.
		FacebookManager.Publish("Title", "Message", "medal_gold", 1, 2);
		assertEquals(2, NativeGame.await("fb.onLogin")[1]);
		assertEquals(1, FacebookServer.feed.size());
	}

	@Test
	public void publishOGPostsTheActionWhenConnected() throws Exception {
		// Without a session PublishOG posts nothing.
		FacebookManager.PublishOG(2, 7);
		NativeGame.idle(200);
		assertTrue(FacebookServer.actions.isEmpty());
		logIn();
		FacebookManager.PublishOG(2, 7);
		// The action arrives asynchronously, so the test polls until the list is not empty.
		JSONObject action = NativeGame.until("an Open Graph action", () -> FacebookServer.actions.isEmpty() ? null : FacebookServer.actions.get(0));
		assertEquals("roomsofmemoryios:reach", action.getString("action"));
		// The level URL is built from the site address and the level id (7).
		assertEquals("http://games.example/mobile/api_og.php?obj=level&id=7", action.getString("level"));
	}

	@Test
	public void getMeAnswersTheUser() {
		logIn();
		FacebookManager.GetMe(3);
		Object[] call = NativeGame.await("fb.onCurrentUser");
		// fb.onCurrentUser carries the user first and the callback id second.
		assertEquals(3, call[2]);
		assertEquals("Ann Lee", FacebookManager.getName((GraphUser) call[1]));
		assertEquals("100", FacebookManager.getId((GraphUser) call[1]));
	}

	@Test
	public void getMyFriendsAnswersTheFriendsUsingTheApp() {
		logIn();
		FacebookManager.GetMyFriends(4);
		Object[] call = NativeGame.await("fb.onFriends");
		List<String> names = new ArrayList<String>();
		for (GraphUser friend : (ArrayList<GraphUser>) call[1]) names.add(FacebookManager.getName(friend));
		// Only friend 200 uses the app, so 300 is left out.
		assertEquals(List.of("Bob Ray"), names);
		assertEquals(4, call[2]);
	}

	@Test
	public void sendRequestSendsThroughTheRequestsDialog() throws Exception {
		logIn();
		// With the last flag true the request goes to the given id; with false, as below, the id
		// is offered in the dialog's suggestions instead.
		FacebookManager.SendRequest(5, "Come play", "gift:1", "200", true);
		Map<String, String> dialog = FacebookPages.answerRequests(true);
		assertEquals("Come play", dialog.get("message"));
		assertEquals(5, NativeGame.await("fb.onSendRequest")[1]);
		JSONObject request = FacebookServer.requests().get(0);
		assertEquals("200", request.getJSONObject("to").getString("id"));
		assertEquals("gift:1", request.getString("data"));

		FacebookManager.SendRequest(5, "Come play", "gift:2", "300", false);
		assertEquals("300", FacebookPages.answerRequests(true).get("suggestions"));
		assertEquals(5, NativeGame.await("fb.onSendRequest")[1]);
		// The overload without a callback id sends but answers nothing, and a refused dialog sends
		// and answers nothing, so three requests exist and no further fb.onSendRequest arrives.
		FacebookManager.SendRequest("Come play", "gift:3", "300", true);
		FacebookPages.answerRequests(true);
		FacebookManager.SendRequest(5, "Come play", "gift:4", "300", true);
		FacebookPages.answerRequests(false);
		NativeGame.idle(100);
		assertFalse(NativeGame.names().contains("fb.onSendRequest"));
		assertEquals(3, FacebookServer.requests().size());
	}

	@Test
	public void getRequestsAnswersRequestsWithData() throws Exception {
		// Only the request carrying data is answered, and its id is the request id joined to the
		// recipient's id by an underscore.
		String withData = FacebookServer.addRequest("200", List.of("100"), "Hi", "gift:2");
		FacebookServer.addRequest("300", List.of("100"), "Hey", null);
		logIn();
		FacebookManager.getRequests();
		ArrayList<FacebookRequest> requests = (ArrayList<FacebookRequest>) NativeGame.await("fb.onGotRequest")[1];
		assertEquals(1, requests.size());
		assertEquals(withData + "_100", requests.get(0).getId());
		assertEquals("gift:2", requests.get(0).getData());
	}

	@Test
	public void deleteRequestLogsInFirstThenDeletes() throws Exception {
		String id = FacebookServer.addRequest("200", List.of("100"), "Hi", "gift:2") + "_100";
		// Without a session, deleteRequest shows the login first and deletes once logged in; the
		// loop polls up to about 5 s.
		FacebookManager.deleteRequest(id);
		FacebookPages.login(activity, "100");
		for (int i = 0; i < 500 && !FacebookServer.requests().isEmpty(); i++) NativeGame.idle(10);
		assertTrue(FacebookServer.requests().isEmpty());
	}

	@Test
	public void inviteDialogInvitesFriendsNotUsingTheApp() throws Exception {
		logIn();
		FacebookManager.ShowInviteDialog(6, "Join me", "");
		// The invite dialog is filtered to friends not using the app, so the invite goes to 300.
		assertEquals("app_non_users", FacebookPages.answerRequests(true).get("filters"));
		assertEquals(6, NativeGame.await("fb.onInviteDialog")[1]);
		assertEquals("300", FacebookServer.requests().get(0).getJSONObject("to").getString("id"));
	}

	@Test
	public void messagesAreCutAndImagesFiled() {
		// convertToValidMessage turns null and empty into two spaces, keeps up to 127 characters,
		// and cuts longer text to 121 characters plus "..." (128 in gives 124 out).
		assertEquals("  ", FacebookManager.convertToValidMessage(null));
		assertEquals("  ", FacebookManager.convertToValidMessage(""));
		String x127 = "x".repeat(127);
		assertEquals(x127, FacebookManager.convertToValidMessage(x127));
		assertEquals("x".repeat(121) + "...", FacebookManager.convertToValidMessage(x127 + "x"));
		String icons = "http://games.example/mobile/swfparts/icons/";
		// getImageUrl files names by prefix: medal_collect goes under collect, other medal_ names
		// under medals, quest_ under quests, and any other name sits directly under icons.
		assertEquals(icons + "medals/medal_gold.png", FacebookManager.getImageUrl("medal_gold"));
		assertEquals(icons + "collect/medal_collect.png", FacebookManager.getImageUrl("medal_collect"));
		assertEquals(icons + "quests/quest_1.png", FacebookManager.getImageUrl("quest_1"));
		assertEquals(icons + "plain.png", FacebookManager.getImageUrl("plain"));
	}
}
