/*
 * Geocoding here only matches names from the data file's place list, while Google's Geocoding API
 * resolves any address, also reverse-geocodes coordinates given as latlng, and needs an API key,
 * none of which happens in this class.
 */
package com.calsabex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in state of the app's API servers, kept in memory for {@link ApiServer}: accounts,
 * app-id links, stored feedback, and the medias and named places loaded from a data file. Each
 * method answers one route in the wire format the app reads. All methods are synchronized, since
 * the app calls from several threads.
 */
public class ApiState {

	private static final double SEARCH_RADIUS_KM = 5;
	private static final double EARTH_RADIUS_KM = 6371;
	private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

	/** An email account made by sign-up. */
	private static class Account {
		String email, username, password, uid;
	}

	private final List<JsonObject> mMedias = new ArrayList<JsonObject>();
	private final List<JsonObject> mPlaces = new ArrayList<JsonObject>();
	private final Map<String, Account> mAccounts = new HashMap<String, Account>();
	private final Map<String, JsonObject> mLinks = new HashMap<String, JsonObject>();
	private final List<JsonObject> mFeedback = new ArrayList<JsonObject>();

	/**
	 * Loads {"places":[{"name","latitude","longitude"}...],"medias":[media...]}; medias are kept
	 * newest first.
	 */
	public static ApiState load(Path dataFile) throws IOException {
		JsonObject data = JsonParser.parseString(
				new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
		ApiState state = new ApiState();
		for (JsonElement place : data.getAsJsonArray("places")) {
			state.mPlaces.add(place.getAsJsonObject());
		}
		for (JsonElement media : data.getAsJsonArray("medias")) {
			state.mMedias.add(media.getAsJsonObject());
		}
		state.mMedias.sort(Comparator.comparingLong(
				(JsonObject m) -> m.get("create_date").getAsLong()).reversed());
		return state;
	}

	// ---- auth

	public synchronized JsonObject signup(String appId, JsonObject body) {
		String email = string(body, "email");
		String username = string(body, "username");
		String password = string(body, "new_password");
		if (mAccounts.containsKey(key(email))) {
			return error("email", "taken");
		}
		for (Account account : mAccounts.values()) {
			if (account.username.equalsIgnoreCase(username)) {
				return error("username", "taken");
			}
		}
		if (!password.equals(string(body, "new_password_confirmation"))) {
			return error("password", "passwords differ");
		}
		Account account = new Account();
		account.email = email;
		account.username = username;
		account.password = password;
		account.uid = "calsabex_" + (mAccounts.size() + 1);
		mAccounts.put(key(email), account);
		return userData(link(appId, user(account.uid, "calsabex", username, username)));
	}

	/** The credentials come in the body: {"email": ..., "password": ...}. */
	public synchronized JsonObject signin(JsonObject credentials, String appId) {
		Account account = mAccounts.get(key(string(credentials, "email")));
		if (account == null) {
			return error("email", "unknown email");
		}
		if (!account.password.equals(string(credentials, "password"))) {
			return error("password", "wrong password");
		}
		return userData(link(appId,
				user(account.uid, "calsabex", account.username, account.username)));
	}

	public synchronized JsonObject forgotPassword(String email) {
		if (email == null || !mAccounts.containsKey(key(email))) {
			return error("email", "unknown email");
		}
		JsonObject data = new JsonObject();
		data.addProperty("email", email);
		return wrap("data", data);
	}

	/** Links the app id to the provider's user; false for an unknown provider or no app id. */
	public synchronized boolean providerSignin(String provider, String appId) {
		if (!("instagram".equals(provider) || "twitter".equals(provider))
				|| appId == null || appId.isEmpty()) {
			return false;
		}
		String name = Character.toUpperCase(provider.charAt(0)) + provider.substring(1) + " User";
		link(appId, user(provider + "_user", provider, provider + "_user", name));
		return true;
	}

	public synchronized JsonObject status(String appId) {
		JsonObject user = appId == null ? null : mLinks.get(appId);
		return user == null ? error("appId", "unknown") : userData(user);
	}

	public synchronized JsonObject signout(String appId) {
		JsonObject user = appId == null ? null : mLinks.remove(appId);
		return user == null ? error("appId", "unknown") : userData(user);
	}

	// ---- feedback

	public synchronized JsonObject storeFeedback(Map<String, String> params) {
		JsonObject reply = new JsonObject();
		JsonArray errors = new JsonArray();
		String message = params.get("message");
		if (message == null || message.trim().isEmpty()) {
			JsonObject error = new JsonObject();
			error.addProperty("code", 400);
			error.addProperty("description", "empty message");
			errors.add(error);
		} else {
			JsonObject entry = new JsonObject();
			for (String name : new String[] {"api_key", "user_id", "device_id", "message"}) {
				entry.addProperty(name, params.get(name));
			}
			mFeedback.add(entry);
		}
		reply.add("errors", errors);
		return reply;
	}

	public synchronized List<String> feedbackMessages() {
		List<String> messages = new ArrayList<String>();
		for (JsonObject entry : mFeedback) {
			messages.add(entry.get("message").getAsString());
		}
		return messages;
	}

	// ---- medias, hashtags, suggestions

	/** Medias within 5 km of the point, of the providers (an empty set means all). */
	public synchronized JsonObject mediasAround(double lat, double lng, Set<String> providers) {
		JsonArray found = new JsonArray();
		for (JsonObject media : around(lat, lng)) {
			if (ofProviders(media, providers)) {
				found.add(media);
			}
		}
		return endPoint(found);
	}

	/** Medias whose description holds #keyword (case-insensitive), of the providers. */
	public synchronized JsonObject mediasWithHashtag(String keyword, Set<String> providers) {
		String tag = tag(keyword);
		JsonArray found = new JsonArray();
		for (JsonObject media : mMedias) {
			if (ofProviders(media, providers) && hashtags(media).contains(tag)) {
				found.add(media);
			}
		}
		return endPoint(found);
	}

	/** [{"tag": count}...] of the hashtags starting with the keyword, most used first. */
	public synchronized JsonObject popularHashtags(String keyword) {
		String prefix = tag(keyword);
		JsonArray found = new JsonArray();
		for (Map.Entry<String, Integer> count : hashtagCounts()) {
			if (count.getKey().startsWith(prefix)) {
				JsonObject item = new JsonObject();
				item.addProperty(count.getKey(), count.getValue());
				found.add(item);
			}
		}
		return endPoint(found);
	}

	/** [[places that have medias, most medias first], [hashtags, most used first]]. */
	public synchronized JsonObject suggestions() {
		List<JsonObject> places = new ArrayList<JsonObject>();
		for (JsonObject place : mPlaces) {
			if (!around(number(place, "latitude"), number(place, "longitude")).isEmpty()) {
				places.add(place);
			}
		}
		places.sort(Comparator.comparingInt((JsonObject p) ->
				around(number(p, "latitude"), number(p, "longitude")).size()).reversed());
		JsonArray locations = new JsonArray();
		for (JsonObject place : places) {
			JsonObject query = new JsonObject();
			query.add("latitude", place.get("latitude"));
			query.add("longitude", place.get("longitude"));
			JsonObject newest = around(number(place, "latitude"), number(place, "longitude")).get(0);
			locations.add(suggestion(place.get("name").getAsString(), newest, "location", query));
		}
		JsonArray tags = new JsonArray();
		for (Map.Entry<String, Integer> count : hashtagCounts()) {
			JsonObject query = new JsonObject();
			query.addProperty("keyword", count.getKey());
			for (JsonObject media : mMedias) {
				if (hashtags(media).contains(count.getKey())) {
					tags.add(suggestion("#" + count.getKey(), media, "hashtag", query));
					break;
				}
			}
		}
		JsonArray lists = new JsonArray();
		lists.add(locations);
		lists.add(tags);
		return endPoint(lists);
	}

	// ---- geocoding

	/**
	 * The web geocoder's reply: status "OK" with the places whose name holds the address (any
	 * case), as {"formatted_address","geometry":{"location":{"lat","lng"}}}, else "ZERO_RESULTS".
	 */
	public synchronized JsonObject geocode(String address) {
		// A missing or blank address gives ZERO_RESULTS here, while Google's geocoder answers
		// INVALID_REQUEST when no address, components or latlng is given.
		String wanted = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
		JsonArray results = new JsonArray();
		for (JsonObject place : mPlaces) {
			if (!wanted.isEmpty() && string(place, "name").toLowerCase(Locale.ROOT).contains(wanted)) {
				JsonObject location = new JsonObject();
				location.add("lat", place.get("latitude"));
				location.add("lng", place.get("longitude"));
				// Each result holds only formatted_address and geometry.location, while Google's
				// results also carry address_components, place_id and types.
				JsonObject result = wrap("geometry", wrap("location", location));
				result.add("formatted_address", place.get("name"));
				results.add(result);
			}
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		reply.add("results", results);
		return reply;
	}

	// ---- helpers

	private JsonObject link(String appId, JsonObject user) {
		if (appId != null && !appId.isEmpty()) {
			mLinks.put(appId, user);
		}
		return user;
	}

	private static JsonObject user(String uid, String provider, String username, String fullname) {
		JsonObject user = new JsonObject();
		user.addProperty("uid", uid);
		user.addProperty("provider", provider);
		user.addProperty("username", username);
		user.addProperty("fullname", fullname);
		return user;
	}

	private static JsonObject userData(JsonObject user) {
		return wrap("data", wrap("user", user));
	}

	private static JsonObject error(String field, String message) {
		JsonObject error = new JsonObject();
		error.addProperty(field, message);
		return wrap("error", error);
	}

	private static JsonObject wrap(String name, JsonElement value) {
		JsonObject object = new JsonObject();
		object.add(name, value);
		return object;
	}

	/** {"time":..,"errors":[],"data":{"end_point":[...]}} */
	private static JsonObject endPoint(JsonArray items) {
		JsonObject reply = new JsonObject();
		reply.addProperty("time", System.currentTimeMillis() / 1000);
		reply.add("errors", new JsonArray());
		reply.add("data", wrap("end_point", items));
		return reply;
	}

	private static JsonObject suggestion(String title, JsonObject media, String type, JsonObject query) {
		JsonObject data = new JsonObject();
		data.addProperty("type", type);
		data.add("query", query);
		JsonObject suggestion = new JsonObject();
		suggestion.addProperty("title", title);
		suggestion.add("thumbnail", media.getAsJsonArray("medias").get(0).getAsJsonObject()
				.getAsJsonObject("low").get("url"));
		suggestion.add("data", data);
		return suggestion;
	}

	/** Medias within 5 km of the point, newest first. */
	private List<JsonObject> around(double lat, double lng) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject media : mMedias) {
			JsonObject position = media.getAsJsonObject("position");
			if (distanceKm(lat, lng, number(position, "latitude"), number(position, "longitude"))
					<= SEARCH_RADIUS_KM) {
				found.add(media);
			}
		}
		return found;
	}

	/** Hashtag counts over all medias (lower case, without '#'), most used first, then by name. */
	private List<Map.Entry<String, Integer>> hashtagCounts() {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (JsonObject media : mMedias) {
			for (String tag : hashtags(media)) {
				counts.merge(tag, 1, Integer::sum);
			}
		}
		List<Map.Entry<String, Integer>> sorted =
				new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
		sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
				.thenComparing(Map.Entry.comparingByKey()));
		return sorted;
	}

	private static List<String> hashtags(JsonObject media) {
		List<String> tags = new ArrayList<String>();
		Matcher matcher = HASHTAG.matcher(string(media, "description"));
		while (matcher.find()) {
			String tag = matcher.group(1).toLowerCase(Locale.ROOT);
			if (!tags.contains(tag)) {
				tags.add(tag);
			}
		}
		return tags;
	}

	private static boolean ofProviders(JsonObject media, Set<String> providers) {
		return providers.isEmpty() || providers.contains(string(media, "api_name"));
	}

	private static String tag(String keyword) {
		String tag = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
		return tag.startsWith("#") ? tag.substring(1) : tag;
	}

	private static String key(String email) {
		return email.trim().toLowerCase(Locale.ROOT);
	}

	private static String string(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static double number(JsonObject object, String name) {
		return object.get(name).getAsDouble();
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
	}
}
