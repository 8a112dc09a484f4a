/*
 * Fetches posts, comments or like counts for a Facebook page or post from the Graph API through
 * AQuery, and reshapes each response into a result object handed to a CallBack. The constructor
 * reads the page name, post id, page size, graph prefix, fields and post source from the request
 * parameters. executeService then picks one path by service name. Every path writes into
 * resultJson, which finalJson already holds under "result", and reports finalJson through success
 * or a message through fail. The data path runs a page-info request and a feed request side by
 * side and joins them through two synchronized flags, so success is sent once, after both have
 * succeeded.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;
import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Override for Facebook get, likes or comments
 * 
 */
public class FacebookExecutor extends ServiceExecutor {

	/**
	 * Ends with a slash, so page names, post ids and object ids are appended straight after it; a
	 * graphPrefix request parameter that replaces it must keep that trailing slash.
	 */
	private static final String		FACEBOOK_GRAPH_PREFIX						= "https://graph.facebook.com/v2.10/";
	// all the fields we want to fetch for each post
	private static final String		FACEBOOK_FEED_FIELDS						= "id,object_id,from,name,description,fan_count,comments.limit(0).summary(true),likes.limit(0).summary(true),message,status_type,story,picture,full_picture,type,created_time,source,icon,link";
	/**
	 * Pattern handed to Utils.DateTime.dateToLong for created_time values; Z matches an offset
	 * written without a colon, such as +0000.
	 */
	private static final String		DATE_FORMAT									= "yyyy-MM-dd'T'HH:mm:ssZ";
	// default number of items to fetch
	private static final int		FACEBOOK_TAKE								= 25;

	/**
	 * Set only when extraInfo is a JSON string with a "type"; the value "posts" selects the /posts
	 * edge, and anything else, including null, selects /feed.
	 */
	private String					mPostSource;
	/**
	 * Target of the comments and likes requests, read from postId; the data path does not use it.
	 */
	private String					mPostId;
	/**
	 * Sent as limit on each request; it is 25 when take is absent.
	 */
	private int						mTake;
	private String					mFacebookGraphPrefix;
	private String					mFields;
	private String					mServiceName;
	/**
	 * Read here and again at the start of each executeService call, so a token or user id stored
	 * after construction is still used.
	 */
	private String					accessToken									= PreferencesWrapper.getStringValue("access_token", null);
	/**
	 * Compared with the first liker's id to set wasLiked when likes come back as a plain data
	 * array.
	 */
	private String					userId										= PreferencesWrapper.getStringValue("facebook_user_id", null);

	/**
	 * Stored before any request starts; every AJAX callback reports through it.
	 */
	private CallBack<JSONObject>	resultCallback;

	private Context					context;

	private String					facebookProfileName;
	/**
	 * Holds page info, posts, comments or like counts; finalJson refers to this same object under
	 * "result", so later writes here appear in what success receives.
	 */
	private JSONObject				resultJson;
	private JSONObject				finalJson;

	/**
	 * Join flags for the data path; after construction they are read and set only inside
	 * dataFinished and headerFinished.
	 */
	private boolean					dataFlag;
	private boolean					headerFlag;

	public FacebookExecutor(Context _context, String serviceName, JSONObject getParams, Map<String, Object> postParams, String overrideUrl, Map<String, String> headers,
			Integer timeout) {
		super(_context, serviceName, getParams, postParams, overrideUrl, headers, timeout);
		facebookProfileName = ParseUtils.getStringValueNotNull(getParams, "pageName");
		mPostId = ParseUtils.getStringValueNotNull(getParams, "postId");
		// getParams must be non-null, since optInt, optString and the other reads are called on it
		// directly.
		mTake = getParams.optInt("take", FACEBOOK_TAKE);
		mFacebookGraphPrefix = getParams.optString("graphPrefix", FACEBOOK_GRAPH_PREFIX);
		mFields = getParams.optString("fields", FACEBOOK_FEED_FIELDS);
		mServiceName = serviceName;
		context = _context;
		finalJson = new JSONObject();
		resultJson = new JSONObject();
		// extraInfo is itself a JSON string; if it fails to parse, the JSONException skips both
		// the post source and the put of resultJson, so finalJson has no "result".
		try {
			if (!Utils.Strings.isBlankString(ParseUtils.getStringValueNotNull(getParams, "extraInfo"))) {
				mPostSource = ParseUtils.getStringValueNotNull(new JSONObject(ParseUtils.getStringValueNotNull(getParams, "extraInfo")), "type");
			}
			finalJson.putOpt("result", resultJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dataFlag = false;
		headerFlag = false;
	}

	/**
	 * Builds a Graph picture URL for a page, user or photo id; for example, prefix, id 123 and
	 * token T give prefix + "123/picture?type=normal&access_token=T".
	 */
	private static String getPictureUrl(String graphPrefix, String objectId, String accessToken) {
		return graphPrefix + objectId + "/picture?type=normal&access_token=" + accessToken;
	}

	@Override
	public void executeService(final CallBack<JSONObject> resultCb, boolean ignoreEmptyResponse) {

		accessToken = PreferencesWrapper.getStringValue("access_token", null);
		userId = PreferencesWrapper.getStringValue("facebook_user_id", null);

		// Service names are compared exactly; any other name starts no request and never calls
		// resultCb.
		if (mServiceName.equals("CMS_FACEBOOK_DATA_GET")) {
			this.resultCallback = resultCb;
			getUserInfo();
			// Neither request waits for the other; whichever callback finishes second sends
			// finalJson.
			getPostsData();
		} else if (mServiceName.equals("CMS_FACEBOOK_COMMENTS_GET")) {
			getComments(resultCb);
		} else if (mServiceName.equals("CMS_FACEBOOK_LIKES_GET")) {
			getLikes(resultCb);
		}
	}

	/**
	 * Requests one page of posts, maps each into the app's post shape, drops those with neither a
	 * message nor a media type, then stores paging and data in resultJson and signals
	 * dataFinished.
	 */
	private void getPostsData() {
		String url = mOverrideUrl;
		// A non-blank override URL is used as is, so its fields, token and limit come from that
		// URL rather than from this object.
		if (Utils.Strings.isBlankString(url)) {
			if ("posts".equals(mPostSource)) {
				url = mFacebookGraphPrefix + facebookProfileName + "/posts?" + "fields=" + mFields + "&" + "access_token=" + accessToken + "&limit=" + mTake;
			} else {
				url = mFacebookGraphPrefix + facebookProfileName + "/feed?" + "fields=" + mFields + "&" + "access_token=" + accessToken + "&limit=" + mTake;
			}
		}
		AQuery aq = new AQuery(context);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						JSONArray data = new JSONArray();
						// getJSONArray throws when "data" is missing, which sends control to the
						// catch and reports fail.
						JSONArray jsonArray = json.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject post = jsonArray.getJSONObject(i);
							JSONObject resultPost = new JSONObject();

							resultPost.putOpt("icon", ParseUtils.getStringValueNotNull(post, "icon"));
							resultPost.putOpt("likeable", true);
							resultPost.putOpt("commentable", true);
							resultPost.putOpt("time", Utils.DateTime.dateToLong(DATE_FORMAT, ParseUtils.getStringValueNotNull(post, "created_time")));
							resultPost.putOpt("videoUrl", ParseUtils.getStringValueNotNull(post, "source"));
							resultPost.putOpt("link", ParseUtils.getStringValueNotNull(post, "link"));
							resultPost.putOpt("name", ParseUtils.getStringValueNotNull(post, "name"));

							// Likes arrive in one of three shapes: a plain count, a summary object
							// (what the default fields request with limit(0).summary(true)), or a
							// data array of likers.
							JSONObject likes = post.optJSONObject("likes");
							if (likes != null) {
								if (likes.has("count")) {
									resultPost.putOpt("likesCount", likes.optInt("count"));
								} else if (likes.has("summary")) {
									JSONObject summary = likes.optJSONObject("summary");
									resultPost.putOpt("likesCount", summary.optLong("total_count", 0));
									resultPost.putOpt("wasLiked", summary.optBoolean("has_liked"));
								} else {
									JSONArray likesArray = likes.optJSONArray("data");
									if (likesArray != null && likesArray.length() > 0) {
										JSONObject firstLike = likesArray.getJSONObject(0);
										// Only the first liker is checked against userId, so
										// wasLiked stays unset when the user appears later in the
										// array.
										if (ParseUtils.getStringValueNotNull(firstLike, "id").equals(userId)) {
											resultPost.putOpt("wasLiked", true);
										}
										// Counts only this page of likers; likesPlusSign marks
										// that a next page exists, so 25 likers plus a next link
										// reads as 25 with a plus sign.
										resultPost.putOpt("likesCount", likesArray.length());
									} else {
										resultPost.putOpt("likesCount", 0);
									}
									JSONObject paging = likes.optJSONObject("paging");
									if (paging != null && paging.has("next")) {
										resultPost.putOpt("likesPlusSign", true);
									} else {
										resultPost.putOpt("likesPlusSign", false);
									}
								}
							}

							// check if comments has summary and get the total comment count 
							JSONObject comments = post.optJSONObject("comments");
							// Comments follow the same rule: summary total_count when present,
							// otherwise the size of the returned data, with commentsPlusSign set
							// when paging has a next link.
							if (comments != null) {
								JSONObject summary = comments.optJSONObject("summary");
								if (summary != null) {
									resultPost.putOpt("commentCount", summary.optLong("total_count", 0));
								} else {
									// When summary is absent, a data array is expected here.
									resultPost.putOpt("commentCount", comments.optJSONArray("data").length());
									JSONObject paging = comments.optJSONObject("paging");
									if (paging != null && paging.has("next")) {
										resultPost.putOpt("commentsPlusSign", true);
									} else {
										resultPost.putOpt("commentsPlusSign", false);
									}
								}
							}

							String type = ParseUtils.getStringValueNotNull(post, "type");
							resultPost.putOpt("type", type);

							// if the post contains a photo 
							if (type.equals("photo")) {
								// Photos use the picture of object_id through getPictureUrl rather
								// than the post's own picture field.
								resultPost.putOpt("largeImage", getPictureUrl(mFacebookGraphPrefix, ParseUtils.getStringValueNotNull(post, "object_id"), accessToken));
							}
							// if the post contains a video or an external link then take the picture's "url" parameter, else full_picture
							else if (type.equals("link") || type.equals("video")) {
								// The picture URL may carry the image address in its url query
								// parameter, which getQueryParameter returns decoded; without it,
								// full_picture is used, and if both are blank, largeImage is left
								// unset.
								String pictureUrl = Uri.parse(ParseUtils.getStringValueNotNull(post, "picture")).getQueryParameter("url");
								if (!Utils.Strings.isBlankString(pictureUrl)) {
									resultPost.putOpt("largeImage", pictureUrl);
								} else {
									pictureUrl = ParseUtils.getStringValueNotNull(post, "full_picture");
									if (!Utils.Strings.isBlankString(pictureUrl)) {
										resultPost.putOpt("largeImage", pictureUrl);
									}
								}
							} else {
								// putOpt ignores a null value, so these posts carry no largeImage
								// key; the same holds for selected and shareInfo below.
								resultPost.putOpt("largeImage", null);
							}

							JSONObject socialInfo = new JSONObject();
							// Story replaces a missing message only for posts with a status_type
							// that are not video, photo or link; message then also decides below
							// whether the post is kept.
							String message = ParseUtils.getStringValueNotNull(post, "message", null);
							// a status update without a message uses its story as the message
							if (message == null && post.has("status_type") && !type.equalsIgnoreCase("video") && !type.equalsIgnoreCase("photo") && !type.equalsIgnoreCase("link"))
								message = ParseUtils.getStringValueNotNull(post, "story");

							socialInfo.putOpt("shortDesc", message);
							// Tags the id with its network, so post id 1_2 becomes Facebook:1_2.
							socialInfo.putOpt("socialId", "Facebook:" + ParseUtils.getStringValueNotNull(post, "id"));
							socialInfo.putOpt("imageUrl", ParseUtils.getStringValueNotNull(post, "picture"));
							socialInfo.putOpt("url", ParseUtils.getStringValueNotNull(post, "link"));

							resultPost.putOpt("socialInfo", socialInfo);
							resultPost.putOpt("message", message);
							resultPost.putOpt("image", ParseUtils.getStringValueNotNull(post, "picture"));
							resultPost.putOpt("id", ParseUtils.getStringValueNotNull(post, "id"));
							resultPost.putOpt("selected", null);
							resultPost.putOpt("items", new JSONArray());
							resultPost.putOpt("fromPicture", ParseUtils.getStringValueNotNull(post, "picture"));
							resultPost.putOpt("shareInfo", null);

							// copy the author info of the post
							JSONObject fromOrigin = post.optJSONObject("from");
							if (fromOrigin != null) {
								resultPost.putOpt("fromName", ParseUtils.getStringValueNotNull(fromOrigin, "name"));
								JSONObject from = new JSONObject();
								from.putOpt("id", ParseUtils.getStringValueNotNull(fromOrigin, "id"));
								from.putOpt("category", ParseUtils.getStringValueNotNull(fromOrigin, "category"));
								from.putOpt("name", ParseUtils.getStringValueNotNull(fromOrigin, "name"));
								resultPost.putOpt("from", from);
							}

							// make sure we don't push posts with out a message
							if (message != null || type.equalsIgnoreCase("video") || type.equalsIgnoreCase("photo") || type.equalsIgnoreCase("link")) {
								// Only posts with a message or a video, photo or link type are
								// added, so data can hold fewer items than the requested limit.
								data.put(resultPost);
							}
						}

						resultJson.putOpt("paging", json.optJSONObject("paging"));
						resultJson.putOpt("data", data);

						// Called only after data and paging are in resultJson, so the joined
						// success carries both parts.
						dataFinished();
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.Log.v(this.getClass().getName(), "JSON Error in execute service CMS_FACEBOOK_DATA_GET ");
						resultCallback.fail("Error when trying to retrieve feed data");
					}
				} else {
					Utils.Log.v(this.getClass().getName(), "Error when trying to retrieve feed data");
					resultCallback.fail("Error when trying to retrieve feed data");
				}
			}
		});
	}

	private void getUserInfo() {
		// Asks only for fan_count, category and name; the callback also reads id from the
		// response.
		String url = mFacebookGraphPrefix + facebookProfileName + "?" + "fields=fan_count,category,name&" + "access_token=" + accessToken;
		AQuery aq = new AQuery(context);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						// These status fields are set only here on the data path; the feed
						// callback never sets them.
						finalJson.putOpt("error", null);
						finalJson.putOpt("maxAge", 900);
						finalJson.putOpt("success", true);
						String facebookPageId = ParseUtils.getStringValueNotNull(json, "id");

						resultJson.putOpt("id", facebookPageId);
						resultJson.putOpt("category", ParseUtils.getStringValueNotNull(json, "category"));
						// Uses a likes field first, then fan_count, then 0.
						resultJson.putOpt("likes", json.optInt("likes", json.optInt("fan_count", 0)));
						resultJson.putOpt("name", ParseUtils.getStringValueNotNull(json, "name"));
						resultJson.putOpt("picture", getPictureUrl(mFacebookGraphPrefix, facebookPageId, accessToken));
						headerFinished();
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.Log.v(this.getClass().getName(), "JSON Error in execute service CMS_FACEBOOK_USER_GET ");
					}
				} else {
					Utils.Log.v(this.getClass().getName(), "Error when trying to retrieve user data");
					resultCallback.fail("Error when trying to retrieve user data");
				}
			}

		});
	}

	/**
	 * Whichever finish call runs second sees the other flag set and sends finalJson. For example,
	 * if the feed finishes first, it sets dataFlag, and page info then finds it and calls success.
	 * Synchronizing both methods means the two calls cannot each see the other unset and both only
	 * set flags.
	 */
	private synchronized void dataFinished() {
		if (headerFlag) {
			resultCallback.success(finalJson);
		} else {
			dataFlag = true;
		}
	}

	/**
	 * Mirror of dataFinished for the page-info request.
	 */
	private synchronized void headerFinished() {
		if (dataFlag) {
			resultCallback.success(finalJson);
		} else {
			headerFlag = true;
		}
	}

	/**
	 * Fetches one page of comments for mPostId, maps each to author name, author picture, message,
	 * id and time, and adds the total from the summary that summary=true requests.
	 */
	private void getComments(final CallBack<JSONObject> resultCb) {
		resultCallback = resultCb;
		String url;
		if (Utils.Strings.isBlankString(mOverrideUrl)) {
			url = mFacebookGraphPrefix + mPostId + "/comments?access_token=" + accessToken + "&limit=" + mTake + "&summary=true";
		} else {
			url = mOverrideUrl;
		}

		AQuery aq = new AQuery(context);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						JSONArray data = new JSONArray();
						JSONArray jsonArray = json.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject comment = jsonArray.getJSONObject(i);
							JSONObject resultComment = new JSONObject();

							// getJSONObject throws when a comment has no from object, so the whole
							// page goes to fail rather than skipping that comment.
							JSONObject from = comment.getJSONObject("from");
							resultComment.putOpt("fromName", ParseUtils.getStringValueNotNull(from, "name"));
							resultComment.putOpt("profilePicture", getPictureUrl(mFacebookGraphPrefix, ParseUtils.getStringValueNotNull(from, "id"), accessToken));
							resultComment.putOpt("message", ParseUtils.getStringValueNotNull(comment, "message"));
							resultComment.putOpt("objectId", ParseUtils.getStringValueNotNull(comment, "id"));
							resultComment.putOpt("time", Utils.DateTime.dateToLong(DATE_FORMAT, ParseUtils.getStringValueNotNull(comment, "created_time")));

							data.put(resultComment);
						}
						resultJson.putOpt("paging", json.optJSONObject("paging"));
						resultJson.putOpt("data", data);
						// Expects a summary object in the response; the default URL requests one,
						// so an override URL needs to as well.
						resultJson.putOpt("total_comments_count", json.optJSONObject("summary").optInt("total_count"));
						finalJson.putOpt("error", null);
						finalJson.putOpt("maxAge", 900);
						finalJson.putOpt("success", true);
						// Reports directly, with no join as on the data path.
						resultCallback.success(finalJson);
					} catch (JSONException e) {
						e.printStackTrace();
						resultCallback.fail("Error when trying to retrieve comments data");
					}
				} else {
					Utils.Log.v(this.getClass().getName(), "Error when trying to retrieve comments data");
					resultCallback.fail("Error when trying to retrieve comments data");
				}
			}
		});
	}

	/**
	 * Fetches only the total like count of mPostId; no list of likers is added to the result.
	 */
	private void getLikes(final CallBack<JSONObject> resultCb) {
		resultCallback = resultCb;
		// The override URL is not consulted here, unlike on the feed and comments paths.
		String url = mFacebookGraphPrefix + mPostId + "/likes?access_token=" + accessToken + "&summary=true";

		AQuery aq = new AQuery(context);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						resultJson.putOpt("total_likes_count", json.optJSONObject("summary").optInt("total_count"));
						finalJson.putOpt("error", null);
						finalJson.putOpt("maxAge", 900);
						finalJson.putOpt("success", true);
						resultCallback.success(finalJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Utils.Log.v(this.getClass().getName(), "Error when trying to retrieve comments data");
					resultCallback.fail("Error when trying to retrieve comments data");
				}
			}
		});
	}

	@Override
	public String getCacheKey() {
		// The key is built apart from the request URLs and omits fields and summary, so it must be
		// kept in step when they change. A non-blank override URL replaces the feed or comments URL,
		// so it is their key. A null mPostSource is concatenated as "null". Unknown service names
		// give an empty key.
		if (!Utils.Strings.isBlankString(mOverrideUrl) && (mServiceName.equals("CMS_FACEBOOK_DATA_GET") || mServiceName.equals("CMS_FACEBOOK_COMMENTS_GET"))) {
			return mOverrideUrl;
		}
		return mServiceName.equals("CMS_FACEBOOK_DATA_GET") ? mFacebookGraphPrefix + facebookProfileName + "/" + mPostSource + "?access_token=" + accessToken + "&limit=" + mTake
				: mServiceName.equals("CMS_FACEBOOK_COMMENTS_GET") ? mFacebookGraphPrefix + mPostId + "/comments?access_token=" + accessToken + "&limit=" + mTake
						: mServiceName.equals("CMS_FACEBOOK_LIKES_GET") ? mFacebookGraphPrefix + mPostId + "/likes?access_token=" + accessToken + "&limit=" + mTake : "";
	}
}
