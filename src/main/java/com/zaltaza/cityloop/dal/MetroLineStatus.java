/*
 * Turns a line-status JSON object, keyed by numeric line id, into HealthboardLine objects and
 * derives a status label and colour for each line. parseJson lets Gson map each entry onto a
 * LineAsJson, then copies its fields into a HealthboardLine. The line name comes from the
 * HealthboardLineId list passed to the constructor, and the loosely typed alert and text fields
 * are normalised into lists. Each call overwrites the stored raw JSON and map. getStatusForLine
 * then finds a parsed line by name, or builds an empty one whose status reads as good service.
 */
package com.zaltaza.cityloop.dal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetroLineStatus {

	/**
	 * Raw Gson result of the latest parseJson call, keyed by the line id string.
	 */
	private Map<String, LineAsJson> mHealthboardLines = null;
    private List<HealthboardLineId> mHealthboardLineIds;
	private String mHealthboardJson;
	private Gson mGson;
	public static final String ALERT_TYPE_SUSPENDED = "suspended",
			ALERT_TYPE_MAJOR = "major", ALERT_TYPE_MINOR = "minor",
			ALERT_TYPE_WORKS = "works", ALERT_TYPE_TRAVEL = "travel",
			ALERT_TYPE_EXTRA_SERVICES = "extra";

	public MetroLineStatus(List<HealthboardLineId> healthboardLineIds) {
		mGson = new Gson();
		mHealthboardLines = null;
        mHealthboardLineIds = healthboardLineIds;
    }

	/**
	 * Builds one HealthboardLine per key. A key that is not an integer, or any other exception for
	 * that entry, is printed and the entry is skipped, so the list can be shorter than the map.
	 * Missing event lists are replaced by empty ones so callers such as hasAlertType can call
	 * size() without a null check.
	 */
	public List<HealthboardLine> parseJson(String json) {
		List<HealthboardLine> healthboardLines = new ArrayList<HealthboardLine>();
		mHealthboardJson = json;
		mHealthboardLines = mGson.fromJson(json,
				new TypeToken<Map<String, LineAsJson>>() {}.getType());
		Set<String> healthboardLineNums = mHealthboardLines.keySet();
		for (String healthboardLineNum : healthboardLineNums) {
			try {
				LineAsJson healthboardLineJson = mHealthboardLines
						.get(healthboardLineNum);
	            HealthboardLine healthboardLine = new HealthboardLine();
				// Keys are strings in JSON, for example "3" becomes id 3; a key like "abc" throws
				// NumberFormatException and only that line is dropped.
				healthboardLine.id = Integer.parseInt(healthboardLineNum);
                HealthboardLineId healthboardLineId = HealthboardLineId.lookupById(mHealthboardLineIds,
						healthboardLine.id);
                if (healthboardLineId != null) {
					healthboardLine.lineName = healthboardLineId.getLineName();
				} else {
					healthboardLine.lineName = "Unknown";
				}
				healthboardLine.alerts = getAlerts(healthboardLineJson,
						healthboardLine.id);
				healthboardLine.planned_works = jsonElementOrArrayToString(healthboardLineJson.planned_works);
				healthboardLine.planned_works_list = healthboardLineJson.planned_works_list;
				if (healthboardLine.planned_works_list == null) {
					healthboardLine.planned_works_list = new ArrayList<MetroLineStatus.PlannedWorkEvent>(0);
				}
				healthboardLine.extra_services = jsonElementOrArrayToString(healthboardLineJson.extra_services);
				healthboardLine.extra_services_list = healthboardLineJson.extra_services_list;
				if (healthboardLine.extra_services_list == null) {
					healthboardLine.extra_services_list = new ArrayList<MetroLineStatus.ExtraServiceEvent>(0);
				}
				healthboardLines.add(healthboardLine);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return healthboardLines;
	}

	/**
	 * Only an array-valued alerts field yields alerts. A plain string, an object or an absent
	 * field all give an empty list, which goodService treats as no disruption.
	 */
	private List<Alert> getAlerts(LineAsJson healthboardLineJson, int lineId) {
		List<Alert> alerts = new ArrayList<Alert>();
		if (healthboardLineJson.alerts != null && healthboardLineJson.alerts.isJsonArray()) {
			alerts = mGson.fromJson(healthboardLineJson.alerts,
					new TypeToken<List<Alert>>() {}.getType());
		} else if (healthboardLineJson.alerts != null && healthboardLineJson.alerts.isJsonPrimitive() ) {
			// a plain text alert is ignored
		}
		return alerts;
	}

	/**
	 * A primitive gives a one-item list of its text, and an array gives the "body" text of each
	 * object element that has one. Other array elements, objects and null all add nothing, so the
	 * result is never null.
	 */
	private List<String> jsonElementOrArrayToString(JsonElement jsonElement) {
        List<String> result = new ArrayList<String>();
		if (jsonElement != null && jsonElement.isJsonPrimitive()) {
			result.add(jsonElement.getAsString());
		} else if (jsonElement != null && jsonElement.isJsonArray()) {
            for (JsonElement item : jsonElement.getAsJsonArray()) {
                if (item.isJsonObject() && item.getAsJsonObject().has("body")) {
                    result.add(item.getAsJsonObject().get("body")
                            .getAsString());
                }
            }
		}
		return result;
	}

	/**
	 * Gson target for one line entry; the untyped JsonElement fields accept either a string or an
	 * array.
	 */
	public static class LineAsJson {
        private List<ExtraServiceEvent> extra_services_list;
        private List<PlannedWorkEvent> planned_works_list;
        private JsonElement extra_services;
        private JsonElement planned_works;
        private JsonElement alerts;

		public LineAsJson() {

		}
	}

	public static class Alert {
		private int line_id;
		private String alert_text;
		private String alert_type;
		private long from_date;
		private long to_date;

		/**
		 * from_date and to_date hold seconds; multiplying by 1000 gives milliseconds, so 60
		 * becomes a Date 60000 ms after the epoch.
		 */
		public Date getFrom() {
			return new Date(from_date * 1000);
		}

		public Date getTo() {
			return new Date(to_date * 1000);
		}

		public Alert() {
		}

		public String toString() {
			return alert_text;
		}

		public String getAlertType() {
			return alert_type;
		}

		public String getAlertTypeCap() {
			return Character.toUpperCase(alert_type.charAt(0))
					+ alert_type.substring(1);
		}
	}

	public static class PlannedWorkEvent extends PlannedEvent {
		private String changes_to_travel;

		public String toString() {
			return changes_to_travel;
		}
	}

	public static class ExtraServiceEvent extends PlannedEvent {
		private String event;

		public String toString() {
			return event;
		}
	}

	/**
	 * Shared time range for planned works and extra services, stored in seconds like Alert.
	 */
	public static class PlannedEvent {
		protected long from;
		protected long to;

		public Date getFrom() {
			return new Date(from * 1000);
		}

		public Date getTo() {
			return new Date(to * 1000);
		}
	}

	public static class HealthboardLine {
		private String lineName;
		private int id;
		private List<Alert> alerts;
		private List<String> planned_works;
        private List<PlannedWorkEvent> planned_works_list;
		private List<String> extra_services;
		private List<ExtraServiceEvent> extra_services_list;

		/**
		 * Only alerts count here, so a line with planned works but no alerts still reports good
		 * service.
		 */
		public boolean goodService() {
			return alerts.isEmpty();
		}

		/**
		 * Types are checked in a fixed order and the first match wins, so a line with both a
		 * suspended and a minor alert gets the suspended colour. With no alerts, or no matching
		 * type, the good-service colour is returned.
		 */
		public int getStatusColour() {
			if (goodService() == false) {
				if(hasAlertType(ALERT_TYPE_SUSPENDED)) return 0xff555555;
				if(hasAlertType(ALERT_TYPE_MAJOR)) return 0xfffe001e;
				if(hasAlertType(ALERT_TYPE_MINOR)) return 0xffe87800;
				if(hasAlertType(ALERT_TYPE_WORKS)) return 0xffff9900;
				if(hasAlertType(ALERT_TYPE_TRAVEL)) return 0xffd3ecf4;
			}
			return 0xff35fc00;

		}
		
		/**
		 * The order matches getStatusColour except that travel is checked before works, so a line
		 * with both reads "Travel alert".
		 */
		public String getStatus() {
			if (goodService() == false) {
				if(hasAlertType(ALERT_TYPE_SUSPENDED)) return "Suspended";
				if(hasAlertType(ALERT_TYPE_MAJOR)) return "Major delays";
				if(hasAlertType(ALERT_TYPE_MINOR)) return "Minor delays";
				if(hasAlertType(ALERT_TYPE_TRAVEL)) return "Travel alert";
				if(hasAlertType(ALERT_TYPE_WORKS)) return "Works alert";
			}
			return "Good Service";

		}
		
        /**
         * Compares case-insensitively against each alert's type. For the works type it also counts
         * any planned work event, which is why planned_works_list must be non-null.
         */
        public boolean hasAlertType(String alertType) {
            boolean foundType = false;
            for (Alert alert : alerts) {
                if(alertType.equalsIgnoreCase(alert.alert_type)) {
                    foundType = true;
                    break;
                }
            }
            if (!foundType) {
                if(alertType.equals(ALERT_TYPE_WORKS)) {
                    if(planned_works_list.size()>0) {
                        foundType = true;
                    }
                } else if (alertType.equals(ALERT_TYPE_EXTRA_SERVICES)) {
                	// extra services never count as an alert
                }
            }
            return foundType;
        }
		
		public int getId() {
            return id;
        }

		public String getLineName() {
			return lineName;
		}

		public List<Alert> getAlerts() {
            return alerts;
		}

		public List<String> getPlannedWorks() {
			return planned_works;
		}

		public List<PlannedWorkEvent> getPlannedWorksList() {
			return planned_works_list;
		}

		public List<String> getExtraServices() {
			return extra_services;
		}

		public List<ExtraServiceEvent> getExtraServicesList() {
			return extra_services_list;
		}
		
	}

	/**
	 * Matches on the exact line name. When nothing matches, it returns a fresh line with that
	 * name, id 0 and empty lists, so every status call on it yields good service.
	 */
	public static HealthboardLine getStatusForLine(List<HealthboardLine> healthboardLines, String metroLine) {
		for (HealthboardLine healthboardLine : healthboardLines) {
			if(metroLine.equals(healthboardLine.getLineName()))
				return healthboardLine;
		}
        HealthboardLine healthboardLine = new HealthboardLine();
        healthboardLine.lineName = metroLine;
        healthboardLine.alerts = new ArrayList<Alert>(0);
        healthboardLine.planned_works = new ArrayList<String>(0);
        healthboardLine.planned_works_list = new ArrayList<PlannedWorkEvent>(0);
        healthboardLine.extra_services = new ArrayList<String>(0);
        healthboardLine.extra_services_list = new ArrayList<ExtraServiceEvent>(0);
		return healthboardLine;
	}

}
