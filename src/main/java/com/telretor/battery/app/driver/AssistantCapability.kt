/*
 * Describes one assistant capability: an enabled flag, example phrases, a card, an action and a
 * policy string.
 */
package com.telretor.battery.app.driver

data class AssistantCapability(
  val id: String,
  val enabled: Boolean,
  val description: String,
  val positiveExamples: List<String>,
  val negativeExamples: List<String>,
  val card: AssistantFeatureCard,
  val action: AssistantAction,
  val executionPolicy: String
)
