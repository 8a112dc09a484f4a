/*
 * Runs FacebookExecutor end to end under Robolectric against GraphApiStub serving
 * stubs/graph-data.json. Each test signs in as token T1 and user 7, builds an executor whose
 * getParams carry the stub's graphPrefix, runs it through FacebookExample.execute and checks the
 * JSON under result or the fail message. Paging is tested by feeding a returned paging.next URL
 * back in as the override URL, and getCacheKey is checked without running any request.
 */
package com.zalnovio.app.core.services.override;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import graph.GraphApiStub;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookExecutorTest {

	private GraphApiStub	graph;

	@Before
	public void setUp() throws Exception {
		// times carry their offset, so a default zone other than UTC must not shift them
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		// Port 0 lets the system pick a free port, so URLs are always built from graph.prefix()
		// and never from a fixed port.
		graph = new GraphApiStub("stubs/graph-data.json", 0);
		// User 7 is the one whose likes decide wasLiked in the tests below.
		FacebookExample.signIn("T1", "7");
	}

	@After
	public void tearDown() {
		graph.stop();
	}

	private FacebookExecutor executor(String service, String getParams, String overrideUrl) throws Exception {
		// graphPrefix is added to every getParams so the executor calls the stub; postParams,
		// headers and timeout stay null.
		return new FacebookExecutor(RuntimeEnvironment.getApplication(), service, new JSONObject(getParams).put("graphPrefix", graph.prefix()), null, overrideUrl, null, null);
	}

	private JSONObject result(String service, String getParams, String overrideUrl) throws Exception {
		// A fail hands back a String, so this cast throws and the test stops there; on success the
		// flag must be true and only the inner result object is returned.
		JSONObject json = (JSONObject) FacebookExample.execute(executor(service, getParams, overrideUrl));
		assertTrue(json.getBoolean("success"));
		return json.getJSONObject("result");
	}

	private static String ids(JSONArray data) throws Exception {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			// Comments carry objectId and posts id, so whichever is present is used; ids are
			// joined by spaces, as in "100_1 100_2".
			ids.append(data.getJSONObject(i).getString(data.getJSONObject(i).has("objectId") ? "objectId" : "id")).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void feedMergesPageInfoWithItsPosts() throws Exception {
		JSONObject result = result("CMS_FACEBOOK_DATA_GET", "{\"pageName\":\"riverbakery\"}", null);
		assertEquals("100 River Bakery Bakery 42", result.getString("id") + " " + result.getString("name") + " " + result.getString("category") + " " + result.getInt("likes"));
		assertEquals(graph.prefix() + "100/picture?type=normal&access_token=T1", result.getString("picture"));
		JSONArray data = result.getJSONArray("data");
		// 100_3, a status with neither message nor story, is left out
		assertEquals("100_1 100_2 100_4 100_5 100_6", ids(data));
		JSONObject post = data.getJSONObject(0);
		assertEquals(2, post.getInt("likesCount"));
		// user 7 likes 100_1 but not the photo, 100_4
		assertTrue(post.getBoolean("wasLiked"));
		assertEquals(3, post.getInt("commentCount"));
		assertEquals("Facebook:100_1", post.getJSONObject("socialInfo").getString("socialId"));
		// Epoch milliseconds; with the default zone moved to Paris in setUp, an equal value shows
		// that the offset written in the post's time was used.
		assertEquals(1504260000000L, post.getLong("time"));
		assertEquals("River Bakery", post.getString("fromName"));
		assertEquals("River Bakery updated their cover photo.", data.getJSONObject(1).getString("message"));
		JSONObject photo = data.getJSONObject(2);
		assertFalse(photo.has("message"));
		assertFalse(photo.optBoolean("wasLiked"));
		// The photo's largeImage points at the picture of object 555 on the stub, with the token
		// added, while the next post keeps its outside image URL unchanged.
		assertEquals(graph.prefix() + "555/picture?type=normal&access_token=T1", photo.getString("largeImage"));
		assertEquals("https://example.org/news/bread.jpg", data.getJSONObject(3).getString("largeImage"));
	}

	@Test
	public void postsAreThePagesOwnAndOverrideUrlFetchesTheNextPage() throws Exception {
		// take 3 becomes limit 3, so the stub sends 100_1, 100_2 and 100_3 with paging.next at
		// offset 3; dropping 100_3 leaves two posts. The next page holds only 100_4 and 100_5 and
		// no paging, so 100_6, which the feed shows, is not among the page's own posts.
		String getParams = "{\"pageName\":\"100\",\"take\":3,\"extraInfo\":\"{\\\"type\\\":\\\"posts\\\"}\"}";
		JSONObject first = result("CMS_FACEBOOK_DATA_GET", getParams, null);
		assertEquals("100_1 100_2", ids(first.getJSONArray("data")));
		JSONObject next = result("CMS_FACEBOOK_DATA_GET", getParams, first.getJSONObject("paging").getString("next"));
		assertEquals("100_4 100_5", ids(next.getJSONArray("data")));
		assertFalse(next.has("paging"));
	}

	@Test
	public void likesWithoutSummaryAreCountedFromTheData() throws Exception {
		// With story not among the fields, 100_2 keeps neither message nor story and is dropped
		// like 100_3, so the photo 100_4 comes second; likes.limit(1) gives one like with no
		// summary, and likesPlusSign is true where the stub also sent paging.next.
		JSONArray data = result("CMS_FACEBOOK_DATA_GET", "{\"pageName\":\"riverbakery\",\"fields\":\"id,type,message,likes.limit(1)\"}", null).getJSONArray("data");
		JSONObject liked = data.getJSONObject(0);
		assertEquals(1, liked.getInt("likesCount"));
		assertTrue(liked.getBoolean("likesPlusSign"));
		assertTrue(liked.getBoolean("wasLiked"));
		JSONObject photo = data.getJSONObject(1);
		assertEquals("100_4", photo.getString("id"));
		assertFalse(photo.getBoolean("likesPlusSign"));
		assertFalse(photo.has("wasLiked"));
	}

	@Test
	public void commentsArePagedWithTheirTotal() throws Exception {
		// take 2 gives limit 2: the summary total of 3 becomes total_comments_count, and the
		// paging.next at offset 2 holds only 100_1_3.
		JSONObject first = result("CMS_FACEBOOK_COMMENTS_GET", "{\"postId\":\"100_1\",\"take\":2}", null);
		assertEquals(3, first.getInt("total_comments_count"));
		JSONObject comment = first.getJSONArray("data").getJSONObject(0);
		assertEquals("100_1_1 Ann Lee Lovely!", comment.getString("objectId") + " " + comment.getString("fromName") + " " + comment.getString("message"));
		// The author's picture is built from their id, 7, on the stub prefix with the token.
		assertEquals(graph.prefix() + "7/picture?type=normal&access_token=T1", comment.getString("profilePicture"));
		assertEquals(1504263600000L, comment.getLong("time"));
		assertEquals("100_1_1 100_1_2", ids(first.getJSONArray("data")));
		JSONObject next = result("CMS_FACEBOOK_COMMENTS_GET", "{\"postId\":\"100_1\",\"take\":2}", first.getJSONObject("paging").getString("next"));
		assertEquals("100_1_3", ids(next.getJSONArray("data")));
	}

	@Test
	public void likesGiveTheirTotal() throws Exception {
		// The count comes from the summary total, not from the number of likes returned.
		assertEquals(2, result("CMS_FACEBOOK_LIKES_GET", "{\"postId\":\"100_1\"}", null).getInt("total_likes_count"));
	}

	@Test
	public void cacheKeysNameEachRequest() throws Exception {
		// A key is the stub prefix, the node and its edge, then access_token and limit (25 unless
		// take is given), without summary or offset.
		assertEquals(graph.prefix() + "riverbakery/null?access_token=T1&limit=25", executor("CMS_FACEBOOK_DATA_GET", "{\"pageName\":\"riverbakery\"}", null).getCacheKey());
		assertEquals(graph.prefix() + "riverbakery/posts?access_token=T1&limit=25",
				executor("CMS_FACEBOOK_DATA_GET", "{\"pageName\":\"riverbakery\",\"extraInfo\":\"{\\\"type\\\":\\\"posts\\\"}\"}", null).getCacheKey());
		assertEquals(graph.prefix() + "100_1/comments?access_token=T1&limit=5", executor("CMS_FACEBOOK_COMMENTS_GET", "{\"postId\":\"100_1\",\"take\":5}", null).getCacheKey());
		assertEquals(graph.prefix() + "100_1/likes?access_token=T1&limit=25", executor("CMS_FACEBOOK_LIKES_GET", "{\"postId\":\"100_1\"}", null).getCacheKey());
		// A service the executor does not handle keys to an empty string.
		assertEquals("", executor("CMS_OTHER_GET", "{}", null).getCacheKey());
		// a next page is keyed apart from the first
		String next = graph.prefix() + "100_1/comments?access_token=T1&limit=5&summary=true&offset=5";
		// With an override URL the key is that URL exactly as given, so each page is cached on its
		// own.
		assertEquals(next, executor("CMS_FACEBOOK_COMMENTS_GET", "{\"postId\":\"100_1\",\"take\":5}", next).getCacheKey());
	}

	@Test
	public void refusedRequestsAndUnreadableAnswersFail() throws Exception {
		FacebookExecutor comments = executor("CMS_FACEBOOK_COMMENTS_GET", "{\"postId\":\"100_1\"}", null);
		// the token is read again when the service runs
		FacebookExample.signIn("wrong", "7");
		assertEquals("Error when trying to retrieve comments data", FacebookExample.execute(comments));
		FacebookExample.signIn("T1", "7");
		// No page has the id or username nobody, so the stub answers 404.
		String message = (String) FacebookExample.execute(executor("CMS_FACEBOOK_DATA_GET", "{\"pageName\":\"nobody\"}", null));
		assertTrue(message, message.startsWith("Error when trying to retrieve"));
		// 100_6_2 has no author
		assertEquals("Error when trying to retrieve comments data", FacebookExample.execute(executor("CMS_FACEBOOK_COMMENTS_GET", "{\"postId\":\"100_6\"}", null)));
	}
}
