/*
 * Round-trip check: encrypting a small JSON string with a 32-character key must change it, and
 * decrypting the result must give back exactly the original.
 */
package com.melnetix.nakedking_orcVer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {
    @Test
    public void encryptsAndDecryptsBack() throws Exception {
        AesCipher cipher = new AesCipher("0123456789abcdef0123456789abcdef");
        String secret = cipher.encrypt("{\"gSN\":7,\"name\":\"orc\"}");
        assertNotEquals("{\"gSN\":7,\"name\":\"orc\"}", secret);
        assertEquals("{\"gSN\":7,\"name\":\"orc\"}", cipher.decrypt(secret));
    }
}
