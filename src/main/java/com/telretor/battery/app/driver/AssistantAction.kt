/*
 * Holds one assistant action: a type string, optional target fields and a free-form parameter map.
 */
package com.telretor.battery.app.driver

data class AssistantAction(
  val type: String,
  val routeId: String? = null,
  val url: String? = null,
  val phone: String? = null,
  val name: String? = null,
  val text: String? = null,
  val phoneSource: String? = null,
  val params: Map<String, Any?> = emptyMap()
)
