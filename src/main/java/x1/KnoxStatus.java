package x1;

import com.garrobex.emalib.bdmitransport.KnoxContainerState;

/**
 * Class that contains the information for a KNOX container.
 */
public class KnoxStatus {

    /**
     * Fields are final. period is a boxed Integer and may be null.
     */
    private final String serialNumber;
    private final KnoxContainerState status;
    private final Integer period;
    private final int errorCode;
    private final String errorString;

    /**
     * Parametrized contructor.
     * @param serialNumber The serial number.
     * @param status The status of the container.
     * @param period The period.
     * @param errorCode The error code.
     * @param errorString The error string.
     */
    public KnoxStatus(String serialNumber, KnoxContainerState status, Integer period, int errorCode, String errorString) {
        super();
        this.serialNumber = serialNumber;
        this.status = status;
        this.period = period;
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    /**
     * Get the period.
     * @return the period
     */
    public Integer getPeriod() {
        return period;
    }

    /**
     * Get the status of the Knox status.
     * @return the status
     */
    public KnoxContainerState getStatus() {
        return status;
    }

    /**
     * Get the serial number of the knox container.
     * @return the serial number
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Get the error string if an error has occurred.
     * @return the error string
     */
    public String getErrorString() {
        return errorString;
    }

    /**
     * Get the error code.
     * @return the error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // A null status throws NullPointerException from name(), while a null period or
        // errorString prints as "null".
        return "SN: " + serialNumber + ", Status: " + status.name() + ", Period: " + period + ", Err Code: " + errorCode + ", Err String: " + errorString;
    }
}
