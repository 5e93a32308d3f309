/*
 * Plain checks of helpers used elsewhere: PrefSettings keeps the key under "e_key" in a form that
 * does not contain it and returns it intact, CommonUtils hashes strings to lowercase hex MD5 and
 * maps TelephonyManager network types to a generation number and a name, and PositionUtil converts
 * BD-09 coordinates to WGS-84.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.telephony.TelephonyManager;

import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Gps;
import cn.lantavex.bu4g.utils.PositionUtil;
import cn.lantavex.bu4g.utils.PrefSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the jobs rest on: the stored key, the signatures, the network generation and the
 * coordinate conversion.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void keyIsStoredWrappedAndComesBack() {
        Application app = TestSupport.app();
        PrefSettings.saveKey(app, "3f2a9c0e7b5d41e8a6c2f0b9d8e7a1c4");
        String stored = PrefSettings.getPrefs(app).getString("e_key", "");
        // Only an eight-character prefix is searched for in the stored value; the full round trip
        // is checked through getKey.
        assertFalse(stored.contains("3f2a9c0e"));
        assertEquals("3f2a9c0e7b5d41e8a6c2f0b9d8e7a1c4", PrefSettings.getKey(app));
        // Saving null is accepted and reads back as the empty string, the same value getKey gives
        // when nothing is stored.
        PrefSettings.saveKey(app, null);
        assertEquals("", PrefSettings.getKey(app));
    }

    @Test
    public void md5IsLowercaseHexOfUtf8() {
        // These are the standard MD5 digests of "abc" and of the empty string, so they pin down
        // both the byte encoding and the lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtils.getMd5String("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtils.getMd5String(""));
        // Input with non-ASCII characters still yields 32 hex digits; the digest value itself is
        // not checked.
        assertEquals(32, CommonUtils.getMd5String("BU0008310831APP边疆").length());
    }

    @Test
    public void networkTypeGivesItsGeneration() {
        assertEquals(4, CommonUtils.getNetworkType(TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(3, CommonUtils.getNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals(3, CommonUtils.getNetworkType(TelephonyManager.NETWORK_TYPE_TD_SCDMA));
        assertEquals(2, CommonUtils.getNetworkType(TelephonyManager.NETWORK_TYPE_EDGE));
        // An unknown type maps to generation 0, and a number with no name maps to the name
        // UNKNOWN.
        assertEquals(0, CommonUtils.getNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertEquals("LTE", CommonUtils.getNetworkTypeName(TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("UNKNOWN", CommonUtils.getNetworkTypeName(99));
    }

    @Test
    public void baiduCoordinatesBecomeWgs84() {
        // Tian'anmen: BD-09 116.404, 39.915 lies at about WGS-84 116.3914, 39.9073.
        Gps gps = PositionUtil.bd09_To_Gps84(39.915, 116.404);
        // A 0.0005 degree tolerance is roughly 55 m of latitude.
        assertEquals(39.9073, gps.getWgLat(), 0.0005);
        assertEquals(116.3914, gps.getWgLon(), 0.0005);
    }
}
