package severity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.brarovia.mobilefusion.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rating.Severity;

/** The security status screen takes its colour, label and icon for a severity from SeverityMapper. */
@RunWith(RobolectricTestRunner.class)
public class SeverityMapperTest {

    @Test
    public void eachLevelHasItsOwnColourLabelAndIconAndNoneFallsBackToLow() {
        assertEquals(R.color.severity_critical, SeverityMapper.getPriorityValue(Severity.CRITICAL));
        assertEquals(R.color.severity_high, SeverityMapper.getPriorityValue(Severity.HIGH));
        assertEquals(R.string.severity_unknown, SeverityMapper.getPriorityLabel(Severity.UNKNOWN));
        assertEquals(R.drawable.severity_high, SeverityMapper.getPriorityIcon(Severity.HIGH));
        assertEquals(R.color.severity_low, SeverityMapper.getPriorityValue(Severity.NONE));
        assertEquals(R.string.severity_low, SeverityMapper.getPriorityLabel(Severity.NONE));
    }

    @Test
    public void identityCategoriesShareOneElevatedColourAboveLow() {
        assertEquals(R.color.ip_address_elevated, SeverityMapper.getCategoryColor("identity_ip_address", Severity.CRITICAL));
        assertEquals(R.color.ip_address_elevated, SeverityMapper.getCategoryColor("identity_ip_address", Severity.MEDIUM));
        assertEquals(R.color.geozone_high, SeverityMapper.getCategoryColor("geozone_location", Severity.HIGH));
        assertThrows(NullPointerException.class, () -> SeverityMapper.getCategoryColor("geozone_location", Severity.UNKNOWN));
    }
}
