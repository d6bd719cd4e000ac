/*
 * One channel entry from JSON; every field, including the headers and DRM settings, is a plain
 * string.
 */
package com.velnorex.androidtv;

public class ChannelJSON {
    public String name;
    public String headers;
    public String icon;
    public String uri;
    public String drm_scheme;
    public String drm_license_url;
    public String transmission_html;
    public String regex_pattern;

}
