/*
 * Tests VKManager's static API against a VK server the test seeds with users, friendships and
 * groups and reads back for posts and requests. User 1 is friends with users 2 to 26, of whom only
 * 2 uses the app. Callbacks come back as named game calls carrying the caller's id, and login goes
 * through the VK login page. Connecting also switches Bank's VK payments, so the two classes share
 * that state.
 */
package com.lorrodex.rom;

import android.content.Intent;

import com.vk.sdk.api.VKServer;
import com.vk.sdk.api.model.VKApiUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import standin.NativeGame;
import standin.VKLoginPage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VKManagerTest extends AppTest {

	@Before
	public void vkUsers() throws Exception {
		VKServer.addUser(1, "Ann", "Lee", true).put("photo_200", "https://vk.example/a_200.jpg");
		VKServer.addUser(2, "Bob", "Ray", true);
		VKServer.addUser(3, "Cy", "Dee", false);
		// Users 4 to 26 are created here as non-app users, while 2 and 3 already exist, so all 25
		// become friends of user 1.
		for (int id = 2; id <= 26; id++) {
			if (id > 3) VKServer.addUser(id, "Friend", "" + id, false);
			VKServer.addFriends(1, id);
		}
		VKServer.addGroup(10000001);
		VKServer.addGroup(10000002);
	}

	/**
	 * Logs in as the given user with callback id 7 and checks the echo.
	 */
	void logIn(int userId) {
		VKManager.login(7);
		VKLoginPage.answer(activity, userId);
		assertEquals(7, NativeGame.await("vk.onLogin")[1]);
	}

	static List<Integer> ids(Object users) {
		List<Integer> ids = new ArrayList<Integer>();
		for (VKApiUser user : (ArrayList<VKApiUser>) users) ids.add(user.id);
		return ids;
	}

	static VKApiUser user(String json) throws Exception {
		return new VKApiUser(new JSONObject(json));
	}

	@Test
	public void loginThroughTheLoginPageTurnsVKPaymentsOn() {
		assertFalse(VKManager.isConnected());
		logIn(1);
		assertTrue(VKManager.isConnected());
		assertTrue(Bank.mIsVKPayments);
		// Already connected, so login answers the new id without the page.
		VKManager.login(8);
		assertEquals(8, NativeGame.await("vk.onLogin")[1]);
	}

	@Test
	public void cancelledLoginDropsTheQueuedAction() {
		VKManager.login(7);
		// Cancelling drops the queued login: the next login answers only its own id 8, and no late
		// 7 follows.
		VKLoginPage.answer(activity, null);
		NativeGame.idle(300);
		assertFalse(NativeGame.names().contains("vk.onLogin"));
		VKManager.login(8);
		VKLoginPage.answer(activity, 1);
		assertEquals(8, NativeGame.await("vk.onLogin")[1]);
		NativeGame.idle(200);
		assertFalse(NativeGame.names().contains("vk.onLogin"));
	}

	@Test
	public void savedTokenWakesTheSessionOfANewActivity() {
		logIn(1);
		// A new activity is not connected at first, but login wakes the saved token without
		// showing the page.
		activity = Robolectric.buildActivity(RoMActivity.class).setup().get();
		assertFalse(VKManager.isConnected());
		VKManager.login(9);
		assertEquals(9, NativeGame.await("vk.onLogin")[1]);
		assertFalse(VKLoginPage.shown(activity));
	}

	@Test
	public void logoutTurnsVKPaymentsOff() {
		logIn(1);
		VKManager.logout();
		NativeGame.idle(50);
		assertFalse(VKManager.isConnected());
		assertFalse(Bank.mIsVKPayments);
	}

	@Test
	public void tokenLossBeforeThePollIsOnlyStored() {
		logIn(1);
		// The token is lost before TokenIsExpired has ever been polled, so the loss is only
		// stored; after a poll, as in the next test, it is reported through vk.onTokenExpired.
		VKManager.logout();
		NativeGame.idle(100);
		assertFalse(NativeGame.names().contains("vk.onTokenExpired"));
		assertTrue(VKManager.TokenIsExpired());
	}

	@Test
	public void tokenLossAfterThePollCallsOnTokenExpired() {
		logIn(1);
		assertFalse(VKManager.TokenIsExpired());
		VKManager.logout();
		NativeGame.await("vk.onTokenExpired");
		assertTrue(VKManager.TokenIsExpired());
	}

	@Test
	public void getMeAnswersTheCurrentUser() {
		logIn(1);
		VKManager.GetMe(3);
		Object[] call = NativeGame.await("vk.onCurrentUser");
		VKApiUser me = (VKApiUser) call[1];
		assertEquals(3, call[2]);
		assertEquals("Ann Lee", VKManager.getName(me));
		assertEquals("1", VKManager.getId(me));
		assertEquals("https://vk.example/a_200.jpg", VKManager.getPhoto(me));
	}

	@Test
	public void photoAndNameChoice() throws Exception {
		// getPhoto prefers photo_200, then photo_100, then photo_50, passing over a URL containing
		// camera or ending in GIF in any case; when nothing usable is left it answers "".
		assertEquals("p100.jpg", VKManager.getPhoto(user("{photo_200:'https://vk.example/camera_200.png', photo_100:'p100.jpg', photo_50:'p50.jpg'}")));
		assertEquals("p50.jpg", VKManager.getPhoto(user("{photo_50:'p50.jpg'}")));
		assertEquals("", VKManager.getPhoto(user("{photo_200:'https://vk.example/a.GIF'}")));
		assertEquals("", VKManager.getPhoto(user("{photo_100:'camera.png'}")));
		// getName uses whichever of the first and last names is present.
		assertEquals("Ann", VKManager.getName(user("{first_name:'Ann'}")));
		assertEquals("Lee", VKManager.getName(user("{last_name:'Lee'}")));
	}

	@Test
	public void getMyFriendsAnswersTheAppUsers() throws Exception {
		logIn(1);
		VKManager.GetMyFriends(4);
		Object[] call = NativeGame.await("vk.onFriends");
		// Of user 1's friends only 2 uses the app.
		assertEquals(List.of(2), ids(call[1]));
		assertEquals("Bob Ray", VKManager.getName(((ArrayList<VKApiUser>) call[1]).get(0)));
		assertEquals(4, call[2]);
	}

	@Test
	public void getMyFriendsWithNoAppFriendsAnswersEmpty() throws Exception {
		VKServer.addUser(30, "Dee", "Noe", false);
		logIn(30);
		VKManager.GetMyFriends(4);
		// With no friends at all the answer is an empty list, not a failure.
		assertEquals(List.of(), ids(NativeGame.await("vk.onFriends")[1]));
	}

	@Test
	public void getNotAppFriendsPagesThroughFriendsNotUsingTheApp() {
		logIn(1);
		VKManager.GetNotAppFriends(5, 0);
		Object[] call = NativeGame.await("vk.onNotAppFriends");
		List<Integer> firstPage = ids(call[1]);
		// Pages hold 19 non-app friends: friends 3 to 26 give 24, so page 0 holds 3 to 21 and page
		// 1 the last five, 22 to 26.
		assertEquals(19, firstPage.size());
		assertEquals(3, (int) firstPage.get(0));
		assertFalse(firstPage.contains(2));
		// The answer carries the page number, whether it is the last page, and the callback id.
		assertArrayEquals(new Object[] {0, false, 5}, new Object[] {call[2], call[3], call[4]});

		VKManager.GetNotAppFriends(6, 1);
		call = NativeGame.await("vk.onNotAppFriends");
		assertEquals(List.of(22, 23, 24, 25, 26), ids(call[1]));
		assertArrayEquals(new Object[] {1, true, 6}, new Object[] {call[2], call[3], call[4]});

		// A negative page is treated as page 0.
		VKManager.GetNotAppFriends(7, -3);
		call = NativeGame.await("vk.onNotAppFriends");
		assertEquals(firstPage, ids(call[1]));
		assertEquals(0, call[2]);
	}

	@Test
	public void getNotAppFriendsOfAPageOfAppUsersIsEmpty() {
		// User 2's only friend is user 1, who uses the app, so page 0 is empty and is also the
		// last.
		logIn(2);
		VKManager.GetNotAppFriends(5, 0);
		Object[] call = NativeGame.await("vk.onNotAppFriends");
		assertEquals(List.of(), ids(call[1]));
		assertArrayEquals(new Object[] {0, true, 5}, new Object[] {call[2], call[3], call[4]});
	}

	@Test
	public void publishPostsOnTheWall() throws Exception {
		logIn(1);
		// Publish answers through vk.onLogin with the success id 1 or failure id 2; the photo id
		// is attached after a fixed owner prefix, followed by the site address.
		VKManager.Publish("Title", "Text", "456", 1, 2);
		assertEquals(1, NativeGame.await("vk.onLogin")[1]);
		JSONObject post = VKServer.wall.get(0);
		assertEquals("Title\n\nText", post.getString("message"));
		assertEquals("photo162437891_456," + RoMActivity.getSiteAdress(), post.getString("attachments"));
		// An empty photo id leaves only the site address as attachment.
		VKManager.Publish("Title", "Text", "", 1, 2);
		assertEquals(1, NativeGame.await("vk.onLogin")[1]);
		assertEquals(RoMActivity.getSiteAdress(), VKServer.wall.get(1).getString("attachments"));
	}

	@Test
	public void publishRefusedOrLoggedOutFailsAndARefusedTokenExpires() {
		// Logged out, Publish fails at once with id 2.
		VKManager.Publish("Title", "Text", "456", 1, 2);
		assertEquals(2, NativeGame.await("vk.onLogin")[1]);
		logIn(1);
		assertFalse(VKManager.TokenIsExpired());
		// With tokens revoked the server refuses the post, so VKManager answers failure, reports
		// the token expired and disconnects, and nothing reaches the wall.
		VKServer.revokeTokens();
		VKManager.Publish("Title", "Text", "456", 1, 2);
		assertEquals(2, NativeGame.await("vk.onLogin")[1]);
		NativeGame.await("vk.onTokenExpired");
		assertFalse(VKManager.isConnected());
		assertTrue(VKServer.wall.isEmpty());
	}

	@Test
	public void sendRequestSendsToTheFirstId() throws Exception {
		logIn(1);
		// Only the first id of the comma list gets the request, of type request with the data as
		// key.
		VKManager.SendRequest(5, "Come", "gift:1", "2,3");
		assertEquals(5, NativeGame.await("vk.onSendRequest")[1]);
		JSONObject request = VKServer.requests.get(0);
		assertEquals(2, request.getInt("user_id"));
		assertEquals("request", request.getString("type"));
		assertEquals("gift:1", request.getString("key"));
		// The overload without a callback id sends but answers nothing; an empty list or unknown
		// user 99 sends and answers nothing.
		VKManager.SendRequest("Come", "gift:2", "3");
		assertEquals("gift:2", VKServer.requests.get(1).getString("key"));
		VKManager.SendRequest(5, "Come", "gift:3", "");
		VKManager.SendRequest(5, "Come", "gift:4", "99");
		NativeGame.idle(100);
		assertEquals(2, VKServer.requests.size());
		assertFalse(NativeGame.names().contains("vk.onSendRequest"));
	}

	@Test
	public void sendInviteSendsAnInvite() throws Exception {
		logIn(1);
		// SendInvite records type invite and answers through vk.onSendRequest.
		VKManager.SendInvite(6, "Join", "3");
		assertEquals(6, NativeGame.await("vk.onSendRequest")[1]);
		assertEquals(3, VKServer.requests.get(0).getInt("user_id"));
		assertEquals("invite", VKServer.requests.get(0).getString("type"));
	}

	@Test
	public void joinToCommunityJoinsEachGroup() {
		logIn(1);
		// JoinToCommunity joins group 10000001 and JoinToCommunityVKGames joins 10000002, each
		// answering through vk.onLogin with the success or failure id given.
		VKManager.JoinToCommunity(1, 2);
		assertEquals(1, NativeGame.await("vk.onLogin")[1]);
		assertTrue(VKServer.groupMembers(10000001).contains(1));
		VKManager.JoinToCommunityVKGames(3, 4);
		assertEquals(3, NativeGame.await("vk.onLogin")[1]);
		assertTrue(VKServer.groupMembers(10000002).contains(1));
		VKServer.revokeTokens();
		VKManager.JoinToCommunity(1, 2);
		assertEquals(2, NativeGame.await("vk.onLogin")[1]);
	}

	@Test
	public void goToCommunityOpensTheGroupPage() {
		// Opens the first group's page as a VIEW intent, without needing a login.
		VKManager.GoToCommunity();
		Intent view = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://vk.com/club10000001", view.getDataString());
	}

	@Test
	public void getFirstIdTakesTheFirstItem() {
		// getFirstId answers the trimmed first comma-separated item; a blank first item or null
		// gives "".
		assertEquals("12", VKManager.getFirstId("12, 34"));
		assertEquals("", VKManager.getFirstId(" ,5"));
		assertEquals("", VKManager.getFirstId(null));
	}
}
