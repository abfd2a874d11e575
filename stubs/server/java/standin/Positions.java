/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the watches report and what is set for them on the map: position reports, e-fences and safe areas,
 * by watch phone. Coordinates are kept as the app sends and reads them, degrees x 100000 as whole numbers;
 * times in unix seconds. A day is a day of this JVM's time zone (the app's own in tests).
 */
final class Positions {

	/** One position report of a watch. */
	private static final class Report {
		final long lat;
		final long lng;
		final long time;

		Report(long lat, long lng, long time) {
			this.lat = lat;
			this.lng = lng;
			this.time = time;
		}

		JsonObject toJson() {
			JsonObject geo = new JsonObject();
			geo.addProperty("lat", lat);
			geo.addProperty("lng", lng);
			geo.addProperty("time", time);
			return geo;
		}
	}

	/** phone -> reports, in time order */
	private final Map<String, List<Report>> reports = new HashMap<String, List<Report>>();
	/** phone -> fences, each a list of points {lat, lng} */
	private final Map<String, JsonArray> fences = new HashMap<String, JsonArray>();
	/** phone -> the safe area's points {lat, lng} */
	private final Map<String, JsonArray> safeAreas = new HashMap<String, JsonArray>();

	/** Records a report (degrees, unix seconds), kept in time order; a report of the same time comes after. */
	synchronized void report(String phone, double lat, double lng, long time) {
		List<Report> list = reports.computeIfAbsent(phone, p -> new ArrayList<Report>());
		int i = list.size();
		while (i > 0 && list.get(i - 1).time > time) {
			i--;
		}
		list.add(i, new Report(Math.round(lat * 100000), Math.round(lng * 100000), time));
	}

	/** The newest report {lat, lng, time}; all 0 when the watch has reported none. */
	synchronized JsonObject newest(String phone) {
		List<Report> list = reports.get(phone);
		return list == null || list.isEmpty() ? new Report(0, 0, 0).toJson() : list.get(list.size() - 1).toJson();
	}

	/** The reports {lat, lng, time} whose time falls on the day yyyyMMdd, in time order. */
	synchronized JsonArray ofDay(String phone, String day) {
		JsonArray geos = new JsonArray();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		for (Report report : reports.getOrDefault(phone, new ArrayList<Report>())) {
			if (format.format(new Date(report.time * 1000)).equals(day)) {
				geos.add(report.toJson());
			}
		}
		return geos;
	}

	/** Keeps the watch's fences as sent (fence_set's geos), in place of the earlier ones. */
	synchronized void setFences(String phone, JsonArray geos) {
		JsonArray kept = new JsonArray();
		for (JsonElement fence : geos) {
			kept.add(points(fence.getAsJsonArray()));
		}
		fences.put(phone, kept);
	}

	/** The watch's fences, each an array of {lat, lng}; empty when none was set. */
	synchronized JsonArray fences(String phone) {
		JsonArray kept = fences.get(phone);
		return kept == null ? new JsonArray() : kept.deepCopy();
	}

	/** Keeps the watch's safe area as sent (safearea_set's geo), in place of the earlier one. */
	synchronized void setSafeArea(String phone, JsonArray geo) {
		safeAreas.put(phone, points(geo));
	}

	/** The watch's safe area as an array of {lat, lng}; empty when none was set. */
	synchronized JsonArray safeArea(String phone) {
		JsonArray kept = safeAreas.get(phone);
		return kept == null ? new JsonArray() : kept.deepCopy();
	}

	/** The points as {lat, lng} whole numbers, in this key order whatever order they came in. */
	private static JsonArray points(JsonArray sent) {
		JsonArray points = new JsonArray();
		for (JsonElement e : sent) {
			JsonObject point = new JsonObject();
			point.addProperty("lat", e.getAsJsonObject().get("lat").getAsLong());
			point.addProperty("lng", e.getAsJsonObject().get("lng").getAsLong());
			points.add(point);
		}
		return points;
	}
}
