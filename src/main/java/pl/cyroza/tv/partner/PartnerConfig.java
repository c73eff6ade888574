package pl.cyroza.tv.partner;

import org.json.JSONException;
import org.json.JSONObject;

/** Partner branding: name, logo, accent colour and an optional announcement. */
public final class PartnerConfig {
    public final String name, logoUrl, accentColor, messageTitle, messageBody;

    private PartnerConfig(String name, String logoUrl, String accentColor, String messageTitle,
                          String messageBody) {
        this.name = name;
        this.logoUrl = logoUrl;
        this.accentColor = accentColor;
        this.messageTitle = messageTitle;
        this.messageBody = messageBody;
    }

    /** No logo and the app's default accent, the one MainActivity resets to on disconnect. */
    public static PartnerConfig preview(String name, String title, String body) {
        return new PartnerConfig(name, "", "#28D9EC", title, body);
    }

    /**
     * Reads schema version 1 as MainActivity.configJson writes it. The name must not be empty
     * after trimming, and the accent must be "#RRGGBB", so Color.parseColor cannot fail on a
     * parsed config. A disabled announcement gives an empty title and body.
     */
    public static PartnerConfig parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (root.getInt("schemaVersion") != 1)
            throw new JSONException("Nieprawidłowa wersja konfiguracji partnera.");
        JSONObject partner = root.getJSONObject("partner");
        String name = partner.getString("name").trim();
        String accent = partner.getString("accentColor").trim();
        if (name.isEmpty() || !accent.matches("#[0-9a-fA-F]{6}"))
            throw new JSONException("Nieprawidłowa konfiguracja partnera.");
        JSONObject announcement = root.getJSONObject("announcement");
        boolean enabled = announcement.getBoolean("enabled");
        return new PartnerConfig(name, partner.getString("logoUrl").trim(), accent,
                enabled ? announcement.getString("title").trim() : "",
                enabled ? announcement.getString("body").trim() : "");
    }
}
