/*
 * Holds one announcement voice: SoundPlayer uses the code and location as the locale's language
 * and country, and the rate as the speech rate.
 */
package com.fenletor.usher.sound;

public class Sound {

    String code, location;
    float rate;
    boolean spacing;

    public Sound(String code, String location, float rate, boolean spacing){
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
