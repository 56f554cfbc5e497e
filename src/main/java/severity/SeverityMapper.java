package severity;

import f2.ColorIds;
import f2.DrawableIds;
import resources.StringIds;

import model.Priority;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps Priority values to color, icon and label resource ids.
 */
public class SeverityMapper {

	// Create maps for different categories
	private static Map<String, Map<Priority, Integer>> categoryMaps = new HashMap<>();

	static {
		// Geozone Location category
		Map<Priority, Integer> geozoneMap = new HashMap<>();
		geozoneMap.put(Priority.CRITICAL, ColorIds.geozoneCritical);
		geozoneMap.put(Priority.HIGH, ColorIds.geozoneHigh);
		geozoneMap.put(Priority.MEDIUM, ColorIds.geozoneMedium);
		geozoneMap.put(Priority.LOW, ColorIds.geozoneLow);
		categoryMaps.put("geozone_location", geozoneMap);

		// Identity Behavioral category
		Map<Priority, Integer> behavioralMap = new HashMap<>();
		behavioralMap.put(Priority.CRITICAL, ColorIds.behavioralCritical);
		behavioralMap.put(Priority.HIGH, ColorIds.behavioralHigh);
		behavioralMap.put(Priority.MEDIUM, ColorIds.behavioralMedium);
		behavioralMap.put(Priority.LOW, ColorIds.behavioralLow);
		categoryMaps.put("identity_behavioral", behavioralMap);

		// Identity IP Address category
		Map<Priority, Integer> ipAddressMap = new HashMap<>();
		// CRITICAL, HIGH and MEDIUM share one elevated color. Only LOW has its own.
		ipAddressMap.put(Priority.CRITICAL, ColorIds.ipAddressElevated);
		ipAddressMap.put(Priority.HIGH, ColorIds.ipAddressElevated);
		ipAddressMap.put(Priority.MEDIUM, ColorIds.ipAddressElevated);
		ipAddressMap.put(Priority.LOW, ColorIds.ipAddressLow);
		categoryMaps.put("identity_ip_address", ipAddressMap);

		// Identity Biometric Patterns category
		Map<Priority, Integer> recordsMap = new HashMap<>();
		recordsMap.put(Priority.CRITICAL, ColorIds.biometricElevated);
		recordsMap.put(Priority.HIGH, ColorIds.biometricElevated);
		recordsMap.put(Priority.MEDIUM, ColorIds.biometricElevated);
		recordsMap.put(Priority.LOW, ColorIds.biometricLow);
		categoryMaps.put("identity_biometric_patterns", recordsMap);
	}

	/**
	 * UNKNOWN has its own color, and any other unlisted value falls back to the low color. A null
	 * priority throws NullPointerException in the switch.
	 */
	public static int getPriorityValue(Priority priority) {
		switch (priority) {
		case CRITICAL:
			return ColorIds.severityCritical;
		case HIGH:
			return ColorIds.severityHigh;
		case MEDIUM:
			return ColorIds.severityMedium;
		case LOW:
			return ColorIds.severityLow;
		case UNKNOWN:
			return ColorIds.severityUnknown;
		default:
			return ColorIds.severityLow;
		}
	}

	public static int getPriorityIcon(Priority priority) {
		switch (priority) {
		case CRITICAL:
			return DrawableIds.severityCritical;
		case HIGH:
			return DrawableIds.severityHigh;
		case MEDIUM:
			return DrawableIds.severityMedium;
		case LOW:
			return DrawableIds.severityLow;
		case UNKNOWN:
			return DrawableIds.severityUnknown;
		default:
			return DrawableIds.severityLow;
		}
	}

	/**
	 * Precondition: the category must be one of the four keys and the severity one of CRITICAL to
	 * LOW. Otherwise a null is unboxed and NullPointerException is thrown.
	 */
	public static int getCategoryColor(String category, Priority severity) {
		Map<Priority, Integer> categoryMap = categoryMaps.get(category);
		return categoryMap.get(severity);
	}

	public static int getPriorityLabel(Priority priority) {
		switch (priority) {
		case CRITICAL:
			return StringIds.severityCritical;
		case HIGH:
			return StringIds.severityHigh;
		case MEDIUM:
			return StringIds.severityMedium;
		case LOW:
			return StringIds.severityLow;
		case UNKNOWN:
			return StringIds.severityUnknown;
		default:
			return StringIds.severityLow;
		}
	}
}
