/*
 * Unit tests for the functions that turn an H5 page's stored driverUser value and its TokenValue
 * cookie into a native session JSONObject. They also derive identity, Authorization and cookie
 * values from that session, build the session-reset page, and read JSON fields and phone numbers.
 * h5LoginSessionFallback combines what driverUserFromJavascriptResult and
 * tokenValueFromCookieHeader extract.
 */
package com.telretor.battery.app.driver

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class H5SessionBridgeTest {
    @Test
    fun h5StorageAndCookieBecomeNativeSession() {
        val stored = """{"data":{"userId":42,"vehicle":{"id":"v7"},"vehicleList":[{"vehicleId":"v7","plateNo":"京A12345"}]}}"""
        // The driverUser value is itself a JSON string inside an object, and the whole object is
        // quoted once more as a JSON string.
        val jsResult = JSONObject.quote(JSONObject().put("driverUser", stored).toString())

        val session = h5LoginSessionFallback(
            driverUserFromJavascriptResult(jsResult),
            tokenValueFromCookieHeader("lang=zh; TokenValue=Bearer%20abc")
        )

        assertTrue(hasDriverSessionCredential(session))
        assertEquals(DriverSessionIdentity("42", "v7", "京A12345"), driverSessionIdentity(session))
        assertEquals("Bearer abc", authorizationHeaderValue(session.getString("token")))
        assertEquals("abc", h5TokenCookieValue(session.getString("token")))
        // Only scheme and host are kept; path and query are dropped.
        assertEquals(
            "https://h5.test/.well-known/anxing-native-session-reset/",
            h5SessionResetPage("https://h5.test/home?x=1")?.baseUrl
        )
    }

    @Test
    fun fallbackPrefersTopLevelAndLocalToken() {
        val raw = """{"sub":"top","token":"local","expiresIn":60,"data":{"userId":"nested","vehicleId":" v1 ","expiresAtMs":1},
            "vehicles":["京A12345",{"plate":"京a 12345"},{"plate_no":"沪B67890","id":9}]}"""
        // The top-level sub wins over the nested userId, and the vehicleId is trimmed. The plate
        // 京a 12345 differs from 京A12345 only in case and a space, so it is dropped as a duplicate.
        // The numeric id 9 becomes the string "9", and no vehicle matches v1, so there is no
        // plateNo.
        val session = h5LoginSessionFallback(JSONObject.quote(raw), "cookie")
        assertEquals("top", session.getString("userId"))
        assertEquals("v1", session.getString("vehicleId"))
        assertFalse(session.has("plateNo"))
        assertEquals("""[{"plateNo":"京A12345"},{"plateNo":"沪B67890","vehicleId":"9"}]""", session.getJSONArray("vehicles").toString())
        assertEquals("local", session.getString("token"))
        assertEquals(60, session.getInt("expiresIn"))
        assertFalse(session.has("expiresAtMs"))

        assertEquals("c", h5LoginSessionFallback(null, " c ").getString("token"))
        // Unparseable JSON and a blank cookie leave only the source key.
        assertEquals(listOf("source"), h5LoginSessionFallback("not json", " ").keys().asSequence().toList())
    }

    @Test
    fun javascriptAndCookieValuesRefuseMalformedInput() {
        assertNull(driverUserFromJavascriptResult(null))
        assertNull(driverUserFromJavascriptResult("""{"driverUser":"x"}"""))
        assertNull(driverUserFromJavascriptResult(JSONObject.quote("""{"driverUser":" "}""")))
        assertNull(driverUserFromJavascriptResult(JSONObject.quote("not json")))

        // The first TokenValue wins and is form-decoded: %2B becomes + and + becomes a space.
        assertEquals("a+b c", tokenValueFromCookieHeader("x=1;TokenValue=a%2Bb+c; TokenValue=z"))
        assertNull(tokenValueFromCookieHeader("tokenvalue=x"))
        // An empty first TokenValue yields null instead of falling through to the later one.
        assertNull(tokenValueFromCookieHeader("TokenValue=; TokenValue=y"))
        assertNull(tokenValueFromCookieHeader(null))
    }

    @Test
    fun resetPageKeepsOriginAndEscapesDestination() {
        val page = h5SessionResetPage("https://h5.test:8443/p?a=1&b=%22#f")!!
        assertEquals("https://h5.test:8443/.well-known/anxing-native-session-reset/", page.baseUrl)
        assertTrue(page.html.contains("a=1\\u0026b=%22#f\")"))
        assertFalse(page.html.contains("&"))
        // Non-http schemes, a missing host, a malformed authority and a scheme-less URL all give
        // no page.
        listOf("ftp://h5.test/x", "https:///x", "http://[bad", "h5.test/x").forEach { assertNull(it, h5SessionResetPage(it)) }
    }

    @Test
    fun authorizationAndIdentityRules() {
        // A bare token is trimmed and prefixed with Bearer; any other scheme is kept verbatim,
        // including its double space.
        assertEquals("Bearer abc", authorizationHeaderValue(" abc "))
        assertEquals("Basic  xyz", authorizationHeaderValue("Basic  xyz"))
        assertNull(authorizationHeaderValue(" "))
        // A case-insensitive Bearer prefix and its spaces are stripped for the cookie, but a lone
        // Bearer is returned as is.
        assertEquals("xyz", h5TokenCookieValue("bearer  xyz"))
        assertEquals("Token xyz", h5TokenCookieValue("Token xyz"))
        assertEquals("Bearer", h5TokenCookieValue("Bearer"))
        assertNull(h5TokenCookieValue(null))

        // With no usable credential, because the token is blank, every identity field is null even
        // though a vehicleId is present.
        assertEquals(DriverSessionIdentity(null, null, null), driverSessionIdentity(JSONObject("""{"vehicleId":"v","token":" "}""")))
        // accessToken counts as a credential, and a plain string vehicle is taken as the vehicle
        // id.
        assertEquals(DriverSessionIdentity(null, "v5", null), driverSessionIdentity(JSONObject("""{"accessToken":"t","userId":null,"vehicle":"v5"}""")))
        assertEquals(
            DriverSessionIdentity("u", "v6", "P"),
            driverSessionIdentity(JSONObject("""{"userId":" u ","vehicle":{"vehicleId":"v6","plate":"P"}}"""))
        )
        assertNull(driverSessionIdentity(JSONObject("""{"userId":"u","vehicle":{"plate":"P"}}""")).vehicleId)
    }

    @Test
    fun jsonHelpersAndDialUri() {
        val o = JSONObject("""{"a":" ","b":null,"c":"x","n":0.7,"s":"yes","u":"maybe","d":"NaN","e":"2.5","t":true}""")
        assertEquals("x", o.toMap()["c"])
        assertEquals("def", o.optStringOrDefault("a", "def"))
        assertEquals("x", o.firstString("a", "b", "c"))
        // Neither maybe nor 0.7 reads as true, and the result is false rather than null.
        assertEquals(false, o.optionalBoolean("u", "n"))
        assertEquals(true, o.optionalBoolean("s"))
        assertNull(o.optionalBoolean("b", "missing"))
        assertEquals("x", o.firstValue("a", "b", "c"))
        // NaN and the non-numeric x are skipped, and the string 2.5 parses.
        assertEquals(2.5, o.firstFiniteDouble("d", "c", "e")!!, 0.0)
        val values = mutableMapOf<String, Any>()
        values.putSessionValue("flag", o, "b", "t")
        val strings = mutableMapOf<String, String>()
        o.putIfPresent(strings, "k", "a", "c")
        assertEquals(mapOf("flag" to true), values)
        assertEquals(mapOf("k" to "x"), strings)

        assertEquals("tel:5551234567", phoneDialUri("(555) 123-4567").toString())
        // * is kept while # is percent-encoded as %23; in 5551234567 the spaces, parentheses and
        // hyphen are removed.
        assertEquals("tel:*%2331%23", phoneDialUri("*#31#").toString())
        assertNull(phoneDialUri("call me"))
        assertNull(phoneDialUri(" "))
    }
}
