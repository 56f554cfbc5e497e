package x1;

import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ServerException;
import com.brarovia.mdm.v1.dto.ItemList;

/**
 * Wraps the item list parsed from a seed payload.
 */
public class SeedResponse {
    final ItemList itemList;

    /**
     * @param payload the server payload
     * @throws ServerException if payload is not accepted
     */
    public SeedResponse(byte[] payload) throws ServerException {

        // Bytes are decoded with the platform default charset, and any parse failure yields null,
        // which is reported as SERVER_ERROR.
        itemList = XmlPayloadUtils.fromXml(ItemList.class, new String(payload));
        if (itemList == null) {
            throw new ServerException(ServerException.Reason.SERVER_ERROR, "Server returned invalid data");
        }

    }

    /**
     * @return the seed value
     */
    public String getSeed() {
        // Returns whatever findItemListValue gives for the "seed" item.
        return BDMIUtils.findItemListValue("seed", itemList);
    }

    /**
     * @return the algorithm value
     */
    public String getAlgorithm() {
        return BDMIUtils.findItemListValue("algorithm", itemList);
    }

}
