/*
 * Replacement of the camera SDK's ProfileItem: the camera's menus as option lists, filled from the
 * TreeMap that PrivateMsg.getMenuItemList gives (command to Index to Id).
 */
package com.tortetec.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class ProfileItem {
    public ArrayList<String> list_capture_size = new ArrayList<>();
    public ArrayList<String> list_auto_power_off = new ArrayList<>();
    public ArrayList<String> list_auto_power_off_index = new ArrayList<>();
    public ArrayList<String> list_language = new ArrayList<>();
    public ArrayList<String> list_language_index = new ArrayList<>();
    public ArrayList<String> list_tv_format = new ArrayList<>();
    public ArrayList<String> list_tv_format_index = new ArrayList<>();

    /** Labels from the menu's Ids and indexes from its Index values, in the menu's order. */
    public void fillProfile(TreeMap menuItemList) {
        if (menuItemList == null) return;
        fill(menuItemList, "1002", list_capture_size, new ArrayList<String>());
        fill(menuItemList, "3007", list_auto_power_off, list_auto_power_off_index);
        fill(menuItemList, "3008", list_language, list_language_index);
        fill(menuItemList, "3009", list_tv_format, list_tv_format_index);
    }

    private static void fill(TreeMap menuItemList, String cmd, ArrayList<String> labels, ArrayList<String> indexes) {
        Object menu = menuItemList.get(cmd);
        if (!(menu instanceof Map)) return;
        labels.clear();
        indexes.clear();
        // Index values are numbers kept as text: order them as numbers, not as text.
        TreeMap<Integer, String> ordered = new TreeMap<>();
        for (Object entry : ((Map) menu).entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            try {
                ordered.put(Integer.parseInt((String) e.getKey()), (String) e.getValue());
            } catch (NumberFormatException ignored) {
            }
        }
        for (Map.Entry<Integer, String> e : ordered.entrySet()) {
            indexes.add("" + e.getKey());
            labels.add(e.getValue());
        }
    }
}
