/*
 * Plain value holder for one conversation's list entry; equality compares all six properties.
 */
package com.telretor.battery.app.driver

data class ChatConversationSummary(
  val id: String,
  val title: String,
  val status: String,
  val updatedAtMs: Long,
  val messageCount: Int,
  val agentXAddressFingerprint: String?,
)
