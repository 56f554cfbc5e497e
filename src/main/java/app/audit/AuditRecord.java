/*
 * Holds one parsed audit line: a type fixed at construction, a formatted timestamp string and a
 * map of named fields. setAttributes keeps the passed map itself rather than a copy, so later
 * changes to that map show through getAttributes.
 */
package app.audit;

import java.util.HashMap;
import java.util.Map;

public class AuditRecord {
	private Map<String, String> attributes;
	private String timestamp;
	private final String type;

	public AuditRecord(String type) {
		this.type = type;
		this.attributes = new HashMap<String, String>();
	}

	public void setLineNumber(int lineno) {

	}

	public void setAttributes(Map<String, String> attrs) {
		this.attributes = attrs;
	}

	public void setTimestamp(String time) {
		this.timestamp = time;
	}

	public Map<String, String> getAttributes() {
		return this.attributes;
	}
	
	public String getTimestamp() {
		return this.timestamp;
	}

	public String getType() {
		return this.type;
	}
}
