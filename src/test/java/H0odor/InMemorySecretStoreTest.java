package H0odor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garrobex.emalib.util.SecureByteValue;
import com.garrobex.emalib.util.SecureCharValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InMemorySecretStoreTest {

    @Test
    public void keepsSecretAndGivesItBack() throws Exception {
        InMemorySecretStore store = new InMemorySecretStore();
        byte[] secret = "token-42".getBytes("UTF-8");

        store.setSecret("enrollment", new SecureByteValue(secret.clone()));
        store.setPassword("vpn", new SecureCharValue("p4ss"));

        assertArrayEquals(secret, store.getSecret("enrollment").getData());
        assertEquals("p4ss", store.getPassword("vpn").getString());
        assertEquals("InMemory", store.getStoreType());
    }

    @Test
    public void unknownAliasGivesNull() throws Exception {
        InMemorySecretStore store = new InMemorySecretStore();

        assertNull(store.getSecret("missing"));
        assertNull(store.getPassword("missing"));
    }
}
