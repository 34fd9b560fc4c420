package com.garbelio.photo.kb;

/**
 * The keyboard's settings as the keyboard service last read them from the preferences.
 */
public class GlobalKeyboardSettings {

    /**
     * Path of the saved background photo, read from the "CUSTOM_IMAGE_LOCATION" preference when
     * the keyboard's input view starts. Empty until then, or while no photo is saved.
     */
    public static String CUSTOM_IMAGE_LOCATION = "";
}
