/*
 * Lists the four tones a sheet item's status can take.
 */
package com.telretor.battery.app.driver

internal enum class EdgeModelSheetTone { NEUTRAL, SUCCESS, WARNING, ERROR }
