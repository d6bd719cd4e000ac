/*
 * One category parsed from JSON, holding its name and its channel entries.
 */
package com.velnorex.androidtv;

import java.util.List;

public class CategoryJSON {
    public String name;
    public List<ChannelJSON> lista;
}
