/*
 * Checks AppPreferences' config storage. getConfigData fills in defaults from the bundled string
 * resources and writes them to the "appConfigData" shared preferences. saveConfigData returns true
 * only when one of six fields differs from what is stored. storedCopy builds each candidate from
 * the currently stored values, so every case starts from the saved state, and a save in one step
 * becomes the base for the next.
 */
package com.bridalor.app;

import android.content.Context;

import com.bridalor.app.Model.AndroidModel;
import com.bridalor.app.Model.BridalorConfigData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void getConfigDataStoresTheBundledDefaults() {
        // First read on a fresh app, so every value comes from the resources.
        BridalorConfigData config = AppPreferences.getInstance().getConfigData(context);

        assertEquals(context.getString(R.string.api_endpoint), config.getApiEndPoint());
        assertEquals(context.getString(R.string.bridalor_app_secret), config.getBridalorAppSecret());
        // Stored, not only returned.
        assertEquals(context.getString(R.string.config_endpoint), context.getSharedPreferences("appConfigData",
                Context.MODE_PRIVATE).getString("appConfigDataConfigEndpoint", null));
        // The map_here_app_code resource is stored under the appConfigDataHereAppSecret key.
        assertEquals(context.getString(R.string.map_here_app_code), context.getSharedPreferences("appConfigData",
                Context.MODE_PRIVATE).getString("appConfigDataHereAppSecret", null));
    }

    /**
     * Copies the seven stored string fields and sets a fixed AndroidModel, whose values are not
     * among those compared, so the copy counts as unchanged.
     */
    private BridalorConfigData storedCopy() {
        BridalorConfigData stored = AppPreferences.getInstance().getConfigData(context);
        BridalorConfigData copy = new BridalorConfigData();
        copy.setConfigEndPoint(stored.getConfigEndPoint());
        copy.setApiEndPoint(stored.getApiEndPoint());
        copy.setHereAppId(stored.getHereAppId());
        copy.setHereAppCode(stored.getHereAppCode());
        copy.setFbAppId(stored.getFbAppId());
        copy.setBridalorAppId(stored.getBridalorAppId());
        copy.setBridalorAppSecret(stored.getBridalorAppSecret());
        copy.setAndroid(new AndroidModel(12, 0, null, "1.2"));
        return copy;
    }

    @Test
    public void saveConfigDataReportsAChangeOnlyForTheSixComparedValues() {
        BridalorConfigData config = storedCopy();
        // The config endpoint and the android block both differ, yet the save reports no change
        // because neither is compared.
        config.setConfigEndPoint("http://other.example/config/");
        config.setAndroid(new AndroidModel(20, 15, "2030-01-01T00:00:00.000+0800", "2.0"));
        assertFalse(AppPreferences.getInstance().saveConfigData(context, config));
        // The android block is still written: the latest version read back is the 20 given above.
        assertEquals(20, AppPreferences.getInstance().getConfigData(context).getAndroid().getLatestVersion());

        // Each name selects one field for the switch to change; the default branch changes the
        // secret.
        String[] changed = {"api", "hereId", "hereCode", "fb", "appId", "secret"};
        for (String value : changed) {
            config = storedCopy();
            switch (value) {
                case "api": config.setApiEndPoint("http://other.example/api/"); break;
                case "hereId": config.setHereAppId("other"); break;
                case "hereCode": config.setHereAppCode("other"); break;
                case "fb": config.setFbAppId("other"); break;
                case "appId": config.setBridalorAppId("other"); break;
                default: config.setBridalorAppSecret("other"); break;
            }
            // The value name is the assertion message, so a failure shows which field was not
            // detected.
            assertTrue(value, AppPreferences.getInstance().saveConfigData(context, config));
            // Saved now, so the same values again are no change.
            assertFalse(value, AppPreferences.getInstance().saveConfigData(context, storedCopy()));
        }
    }
}
