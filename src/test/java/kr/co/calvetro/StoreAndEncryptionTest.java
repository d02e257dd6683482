/*
 * Checks the settings store's set, overwrite, delete and delete-all behaviour, with the default
 * returned for missing keys. It also checks that Controller's encryption round-trips a short id.
 */
package kr.co.calvetro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoreAndEncryptionTest extends AppTest {

    @Test
    public void settingsAreStoredAndEncryptionRoundTrips() {
        assertEquals("none", DBAdapter.GetSetting("USERID", "none"));
        DBAdapter.SetSetting("USERID", "tester");
        // A second SetSetting on the same key replaces the value, so only other remains.
        DBAdapter.SetSetting("USERID", "other");
        DBAdapter.SetSetting("USERPASS", "secret");
        assertEquals("other", DBAdapter.GetSetting("USERID", "none"));
        DBAdapter.DeleteSetting("USERID");
        assertEquals("none", DBAdapter.GetSetting("USERID", "none"));
        assertEquals("secret", DBAdapter.GetSetting("USERPASS", "none"));
        DBAdapter.DeleteSettingAll();
        assertEquals("none", DBAdapter.GetSetting("USERPASS", "none"));

        Controller controller = new Controller();
        String hex = controller.encrypt("tester");
        // 32 hex characters are 16 bytes, one AES block.
        assertEquals(32, hex.length());
        // decrypt returns the 16-byte block as is, so six letters come back padded with ten
        // spaces.
        assertEquals("tester          ", controller.decrypt(hex));
    }
}
