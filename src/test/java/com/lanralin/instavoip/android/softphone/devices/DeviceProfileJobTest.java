package com.lanralin.instavoip.android.softphone.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.Gson;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Device profile rules: the device database is merged manufacturer &lt; product &lt; device over the
 * defaults, matched by Build.MANUFACTURER and Build.MODEL; custom device properties replace the
 * database. (The job itself, saved custom properties used by the engine start, is in
 * debug.DebugScreenJobTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProfileJobTest {

    private static final String DATABASE = "{"
            + "\"manufacturerList\": [{\"name\": \"Other\", \"driver\": \"JNI_DRIVER\"},"
            + " {\"name\": \"Acme\", \"samplingRate\": \"CD_AUDIO_48_KHZ\", \"echoCanceller\": \"AEC\", \"txAudioGain\": \"1\"}],"
            + "\"productList\": [{\"name\": \"rocket\", \"echoCanceller\": \"LEC\", \"txAudioGain\": \"2\"}],"
            + "\"deviceList\": [{\"model\": \"Phone X\", \"product\": \"rocket\", \"txAudioGain\": \"3\"},"
            + " {\"model\": \"Phone Y\", \"product\": \"\", \"rxAudioGain\": \"4\"}]"
            + "}";

    @Before
    public void setUp() {
        DeviceDatabase.currentDevice = null;
        ShadowBuild.setManufacturer("ACME");
        ShadowBuild.setModel("phone x");
    }

    @After
    public void tearDown() {
        AndroidSoftphone.clearCustomDeviceProperties(RuntimeEnvironment.getApplication());
        DeviceDatabase.currentDevice = null;
    }

    private static DeviceProperties merged() {
        DeviceDatabase.currentDevice = null;
        return new Gson().fromJson(DATABASE, DeviceDatabase.class).getDeviceProperties();
    }

    @Test
    public void deviceOverProductOverManufacturerOverDefaults() {
        DeviceProperties dp = merged();
        assertEquals("CD_AUDIO_48_KHZ", dp.samplingRate);   // manufacturer
        assertEquals("LEC", dp.echoCanceller);              // product over manufacturer
        assertEquals("3", dp.txAudioGain);                  // device over product
        assertEquals("OPENSL_DRIVER", dp.driver);           // default: other manufacturer not used
        assertEquals("0", dp.rxAudioGain);                  // default

        // a device without a product, and a manufacturer not listed
        ShadowBuild.setManufacturer("Nobody");
        ShadowBuild.setModel("Phone Y");
        dp = merged();
        assertEquals("4", dp.rxAudioGain);
        assertEquals("WIDEBAND_16_KHZ", dp.samplingRate);
        assertEquals("NONE", dp.echoCanceller);
        assertEquals("0", dp.txAudioGain);

        // the shipped database loads and gives the defaults for an unlisted device
        DeviceDatabase.currentDevice = null;
        DeviceDatabase shipped = DeviceDatabase.loadProperties(RuntimeEnvironment.getApplication());
        assertNotNull(shipped);
        assertEquals("WIDEBAND_16_KHZ", shipped.getDeviceProperties().samplingRate);
    }

    @Test
    public void customPropertiesReplaceTheDatabase() {
        DeviceProperties custom = new DeviceProperties();
        custom.samplingRate = "NARROWBAND_8_KHZ";
        custom.txAudioGain = "5";
        AndroidSoftphone.saveCustomDeviceProperties(custom, RuntimeEnvironment.getApplication());

        DeviceProperties dp = merged();
        assertEquals("NARROWBAND_8_KHZ", dp.samplingRate);
        assertEquals("5", dp.txAudioGain);
        assertEquals("", dp.echoCanceller);   // not taken from the database
    }
}
