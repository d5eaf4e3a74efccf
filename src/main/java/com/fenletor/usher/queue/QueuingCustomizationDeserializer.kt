/*
 * Builds a QueuingCustomization from the "buttonStyle" object in the JSON, turning its three color
 * strings into packed color ints.
 */
package com.fenletor.usher.queue

import android.graphics.Color
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class QueuingCustomizationDeserializer : JsonDeserializer<QueuingCustomization> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): QueuingCustomization {
        // A null element or a missing buttonStyle throws instead of falling back to defaults.
        val buttonJson = json!!.asJsonObject["buttonStyle"].asJsonObject
        // parseColor takes forms such as "#RRGGBB": "#FF0000" gives 0xFFFF0000, and an unknown
        // string throws IllegalArgumentException.
        val fontColor = Color.parseColor(buttonJson["fontColor"].asString)
        val backgorundColor = Color.parseColor(buttonJson["backgroundColor"].asString)
        val borderColor = Color.parseColor(buttonJson["borderColor"].asString)
        return QueuingCustomization(QueuingCustomization.ButtonStyle(fontColor, backgorundColor, borderColor))
    }
}
