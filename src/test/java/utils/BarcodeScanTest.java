package utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    /** A scanned UPC-A and the same product's GTIN-14 ask for the same eligibility lookup. */
    @Test
    public void upcAndGtinOfOneProductLookUpTheSameCode() {
        assertEquals("/producteligibility/00012345678905", BarcodeUtils.normalizeBarcode(null, "012345678905").toString());
        assertEquals("/producteligibility/00012345678905", BarcodeUtils.normalizeBarcode(null, "00012345678905").toString());
    }
}
