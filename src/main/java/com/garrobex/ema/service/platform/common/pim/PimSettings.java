/*
 * Holds one PIM configuration as an immutable value. Every field is final, assigned once in the
 * constructor and only read through getters. No value is checked, so any String may be null and
 * each getter returns exactly what was passed in.
 */
package com.garrobex.ema.service.platform.common.pim;

/**
 *     Simple wrapper class containing all the PIM configuration properties.
 */
public class PimSettings {

    /**
     * String fields are stored as given, with no trimming or defaults.
     */
    private final String serviceName;
    private final String authority;
    private final String label;
    private final String summary;
    private final String tag;
    private final String mode;
    private final boolean enabled;
    private final boolean required;
    private final String title;
    private final String description;

    private final boolean visible;
    private final String actionName;
    private final String dataUri;
    private final String subtitle;

    private final boolean autoSync;

    private final String name;

    /**
     * The parameter order differs from the field order: name comes first, then serviceName,
     * actionName, dataUri and subtitle, before authority and the rest. Most neighbours are
     * Strings, so swapping two arguments still compiles and silently mislabels the values. Callers
     * must follow this signature.
     */
    public PimSettings(final String name,
                       final String serviceName,
                       final String actionName,
                       final String dataUri,
                       final String subtitle,
                       final String authority,
                       final String label,
                       final String summary,
                       final String tag,
                       final String mode,
                       final boolean enabled,
                       final boolean required,
                       final String title,
                       final String description,
                       final boolean visible,
                       final boolean autoSync) {

        // Each parameter is assigned to the field with the same name, so the order of these
        // assignments has no effect.
        this.name = name;
        this.serviceName = serviceName;
        this.actionName = actionName;
        this.dataUri = dataUri;
        this.subtitle = subtitle;
        this.authority = authority;
        this.label = label;
        this.summary = summary;
        this.tag = tag;
        this.mode = mode;
        this.enabled = enabled;
        this.required = required;
        this.title = title;
        this.description = description;
        this.visible = visible;
        this.autoSync = autoSync;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDataUri() {
        return dataUri;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMode() {
        return mode;
    }

    public String getAuthority() {
        return authority;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Boolean getters are not named consistently: autoSync and visible use a get prefix, while
     * required and enabled use is.
     */
    public boolean getAutoSync() {
        return autoSync;
    }

    public boolean getVisible() {
        return visible;
    }

    public String getDescription() {
        return description;
    }

    public String getTag() {
        return tag;
    }

    public String getSummary() {
        return summary;
    }

    public String getActionName() {
        return actionName;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }
}
