/*
 * Fixed settings for one spoken announcement: the language code and location form a locale, rate
 * is the speech rate, and spacing selects which ticket text is spoken.
 */
package com.fenletor.goqueue_usher.sound;

public class Sound {
    String code, location;
    float rate;
    boolean spacing;

    public Sound(String code, String location, float rate, boolean spacing) {
        this.code = code;
        this.location = location;
        this.rate = rate;
        this.spacing = spacing;
    }

    public String getCode() {
        return code;
    }

    public String getLocation() {
        return location;
    }

    public float getRate() {
        return rate;
    }

    public boolean getSpacing() {
        return spacing;
    }
}
