/*
 * Adds a JSONObject lookup that returns null for absent or empty strings.
 */
package com.quavaren.wallaby.ext

import org.json.JSONObject

internal fun JSONObject.optStringNull(name: String?) = optString(name).takeIf { it != "" }
