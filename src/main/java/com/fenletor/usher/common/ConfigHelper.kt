/*
 * Reads a JSON schema from a stream as UTF-8 text and checks JSON strings against it. Validator
 * keeps both strings; validate() parses them and stores a ProcessingReport that success() and
 * errorMessage() then read, so validate() must run first.
 */
package com.fenletor.usher.common

import android.text.TextUtils
import com.github.fge.jackson.JsonLoader
import com.github.fge.jsonschema.core.report.LogLevel
import com.github.fge.jsonschema.core.report.ProcessingReport
import com.github.fge.jsonschema.main.JsonSchemaFactory
import java.io.InputStream

class ConfigHelper {
    companion object {
        @JvmStatic
        fun getSchema(inputStream: InputStream): String {
            // Reads the whole stream and then closes it, so the caller cannot reuse the stream.
            val bytes = inputStream.readBytes()

            inputStream.close()

            return String(bytes, Charsets.UTF_8)
        }
    }

    class Validator @JvmOverloads
    constructor(var schema: String? = "", var json: String? = "") {
        var report: ProcessingReport? = null

        fun success(): Boolean {
            // Returns false while no report exists, which means validate() has not run yet.
            return report?.isSuccess == true
        }

        fun validate() {
            val schema = JsonSchemaFactory.byDefault().getJsonSchema(JsonLoader.fromString(schema))

            report = schema.validate(JsonLoader.fromString(json), true)
        }

        fun errorMessage():String? {
            val errorList = mutableListOf<String>()
            report!!.forEach {
                if (it.logLevel == LogLevel.ERROR) {
                    // Only ERROR entries are kept, each as its instance pointer and its message.
                    // If there are none, the result is an empty string.
                    errorList.add("Pointer: ${it.asJson()!!["instance"]["pointer"]}\nMessage: ${it.message}")
                }
            }

            return TextUtils.join("\n\n", errorList)
        }
    }

    interface ConfigValidationListener {
        fun error(msg: String)

        fun success()
    }
}
