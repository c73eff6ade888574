/*
 * Checks PartnerConfig.parse on JSON text. A complete config keeps its partner fields and
 * announcement, and a disabled announcement leaves an empty title. A missing partner block, a
 * non-hex colour, a blank name, another schema version or text that is not JSON each raise
 * JSONException.
 */
package pl.cyroza.tv.partner;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class PartnerConfigTest {
    private static final String VALID = "{\"schemaVersion\":1,"
            + "\"partner\":{\"name\":\"Nord TV\",\"logoUrl\":\"https://partner.example/logo.png\",\"accentColor\":\"#FF8800\"},"
            + "\"announcement\":{\"enabled\":true,\"title\":\"News\",\"body\":\"New channels\"}}";

    @Test
    public void keepsAValidConfig() throws JSONException {
        PartnerConfig config = PartnerConfig.parse(VALID);
        assertEquals("Nord TV", config.name);
        assertEquals("https://partner.example/logo.png", config.logoUrl);
        assertEquals("#FF8800", config.accentColor);
        assertEquals("News", config.messageTitle);
        assertEquals("New channels", config.messageBody);
        // Only the enabled flag changes, so the empty title comes from the disabled announcement
        // alone.
        PartnerConfig quiet = PartnerConfig.parse(VALID.replace("\"enabled\":true", "\"enabled\":false"));
        assertEquals("", quiet.messageTitle);
    }

    @Test
    public void rejectsABrokenConfig() {
        // Each case changes a single value of VALID, apart from the first and last, so each
        // failure points to one rule.
        assertThrows(JSONException.class, () -> PartnerConfig.parse("{\"schemaVersion\":1}"));
        assertThrows(JSONException.class, () -> PartnerConfig.parse(VALID.replace("#FF8800", "orange")));
        assertThrows(JSONException.class, () -> PartnerConfig.parse(VALID.replace("Nord TV", " ")));
        assertThrows(JSONException.class, () -> PartnerConfig.parse(VALID.replace("\"schemaVersion\":1", "\"schemaVersion\":2")));
        assertThrows(JSONException.class, () -> PartnerConfig.parse("not json"));
    }
}
