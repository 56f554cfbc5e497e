/*
 * Translates a Severity into Android resource ids: a color, an icon and a label for the severity
 * on its own, and a color for a severity within a named category. The category colors live in a
 * static table built once when the class loads and never changed afterwards.
 */
package severity;

import resourceids.ColorIds;
import resourceids.DrawableIds;
import resources.StringIds;

import rating.Severity;

import java.util.HashMap;
import java.util.Map;

public class SeverityMapper {

	// Create maps for different categories
	private static Map<String, Map<Severity, Integer>> categoryMaps = new HashMap<>();

	static {
		// Geozone Location category
		Map<Severity, Integer> geozoneMap = new HashMap<>();
		geozoneMap.put(Severity.CRITICAL, ColorIds.geozoneCritical);
		geozoneMap.put(Severity.HIGH, ColorIds.geozoneHigh);
		geozoneMap.put(Severity.MEDIUM, ColorIds.geozoneMedium);
		geozoneMap.put(Severity.LOW, ColorIds.geozoneLow);
		categoryMaps.put("geozone_location", geozoneMap);

		// Identity Behavioral category
		Map<Severity, Integer> behavioralMap = new HashMap<>();
		behavioralMap.put(Severity.CRITICAL, ColorIds.behavioralCritical);
		behavioralMap.put(Severity.HIGH, ColorIds.behavioralHigh);
		behavioralMap.put(Severity.MEDIUM, ColorIds.behavioralMedium);
		behavioralMap.put(Severity.LOW, ColorIds.behavioralLow);
		categoryMaps.put("identity_behavioral", behavioralMap);

		// Identity IP Address category
		Map<Severity, Integer> ipAddressMap = new HashMap<>();
		// For this category and the biometric one, CRITICAL, HIGH and MEDIUM share one elevated
		// color and only LOW differs.
		ipAddressMap.put(Severity.CRITICAL, ColorIds.ipAddressElevated);
		ipAddressMap.put(Severity.HIGH, ColorIds.ipAddressElevated);
		ipAddressMap.put(Severity.MEDIUM, ColorIds.ipAddressElevated);
		ipAddressMap.put(Severity.LOW, ColorIds.ipAddressLow);
		categoryMaps.put("identity_ip_address", ipAddressMap);

		// Identity Biometric Patterns category
		Map<Severity, Integer> recordsMap = new HashMap<>();
		recordsMap.put(Severity.CRITICAL, ColorIds.biometricElevated);
		recordsMap.put(Severity.HIGH, ColorIds.biometricElevated);
		recordsMap.put(Severity.MEDIUM, ColorIds.biometricElevated);
		recordsMap.put(Severity.LOW, ColorIds.biometricLow);
		categoryMaps.put("identity_biometric_patterns", recordsMap);
	}

	public static int getPriorityValue(Severity priority) {
		// A null priority throws NullPointerException at the switch; the default branch falls back
		// to the low color for any constant other than the five listed.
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

	public static int getPriorityIcon(Severity priority) {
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
	 * The map value is unboxed to int, so an unknown category (null map) or a severity with no
	 * entry, such as UNKNOWN, throws NullPointerException. For example, ("geozone_location", HIGH)
	 * gives ColorIds.geozoneHigh.
	 */
	public static int getCategoryColor(String category, Severity severity) {
		Map<Severity, Integer> categoryMap = categoryMaps.get(category);
		return categoryMap.get(severity);
	}

	/**
	 * A header text followed by the priority's label, e.g. "Location (high)".
	 */
	public static String formatPriority(String text, Severity priority) {
		// The label comes from Severity.getLabel, not from the string resources that
		// getPriorityLabel returns.
		return text + " (" + priority.getLabel() + ")";
	}

	public static int getPriorityLabel(Severity priority) {
		// Like the color and icon lookups, a constant outside the five listed falls back to the
		// low label.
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
