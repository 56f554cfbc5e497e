/*
 * Holds one parsed OS rule: the model name (manufacturer-model, manufacturer or All), the lowest
 * OS version it covers, and the rule code with the maintenance window start and end passed to the
 * native update policy. findOsRule also builds one as its default, with rule 0 and window -1 to
 * -1.
 */
package firmware;

/**
 * This class represents an OS rule data.
 *
 */
public class OsRule {

    /**
     * Passed unchanged as the maintenance window rule to the native update policy.
     */
    private int rule;
    private String osVersion;
    private int maintainWindowEnd;
    private int maintainWindowStart;

    private String deviceModelName;

    public void setMaintainWindowEnd(int maintainWindowEnd) {
        this.maintainWindowEnd = maintainWindowEnd;
    }

    public void setMaintainWindowStart(int maintainWindowStart) {
        this.maintainWindowStart = maintainWindowStart;
    }

    public void setDeviceModelName(String deviceModelName) {
        this.deviceModelName = deviceModelName;
    }

    public int getRule() {
        return rule;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public int getMaintainWindowEnd() {
        return maintainWindowEnd;
    }

    public void setRule(int rule) {
        this.rule = rule;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }


    public int getMaintainWindowStart() {
        return maintainWindowStart;
    }


    public String getDeviceModelName() {
        return deviceModelName;
    }
}
