/*
 * Holds a channel's number, name and category from the constructor, plus stream, DRM, header and
 * icon fields that are filled in later.
 */
package com.velnorex.androidtv;

import java.util.List;
import java.util.Map;

// Clase para representar un canal
public class Channel {
    /**
     * ChannelAdapter.getChannelByNumber matches on this value, and each row shows it before the
     * name.
     */
    public int number;
    public String name;
    public String category;
    public String uriEncrypted;
    public String drmLicenseUrlDecrypted;
    public String drmScheme;
    public String headersDecrypted;
    public String transmissionHtmlDecrypted;
    public String regexPatternDecrypted;
    public String icon;
    public boolean isFavorite = false;
    public List<Map<String, String>> headersList;
    public String uriDecrypted;

    public Channel(int number, String name, String category) {
        this.number = number;
        this.name = name;
        this.category = category;
    }
}
