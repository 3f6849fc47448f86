/*
 * Holds one enrollment and converts it to and from a JSON object, the form Enrollments keeps as an
 * array in preferences.
 */
package com.lanritec.unlock

import org.json.JSONObject

data class Enrollment(
    val tenant: String,     // lanritec tenant id
    val company: String,
    val person: String,
    val centerUrl: String = "",
    val invite: String = ""
) {
    fun toJson() = JSONObject()
        .put("tenant", tenant).put("company", company).put("person", person)
        .put("centerUrl", centerUrl).put("invite", invite)

    companion object {
        // Throws if tenant or person is missing, which Enrollments.all catches in order to skip
        // that entry.
        fun fromJson(o: JSONObject) = Enrollment(
            tenant = o.getString("tenant"),
            company = o.optString("company"),
            person = o.getString("person"),
            centerUrl = o.optString("centerUrl"),
            invite = o.optString("invite")
        )
    }
}
