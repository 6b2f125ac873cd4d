/*
 * Tests the driver app's Android-facing pieces under Robolectric. It covers
 * DriverNotificationReceiver posting notifications and building the tap intent, the edge model
 * picker and confirmation dialogs of EdgeModelDownloadSheet, and edge cases in
 * AssistantMarkdownRenderer. It also covers AssistantRecommendationStore keeping topics per
 * account in shared preferences. Tests that start MainActivity initialise the test WorkManager
 * first.
 */
package com.telretor.battery.app.driver

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AssistantUiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val notifications = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Calls the receiver directly with the given string extras, without a broadcast.
     */
    private fun notify(vararg extras: Pair<String, String>) = DriverNotificationReceiver().onReceive(
        context,
        Intent().apply { extras.forEach { (key, value) -> putExtra(key, value) } },
    )

    /**
     * A notification is posted under the hashCode of its string id. This reads the intent saved
     * inside its content PendingIntent.
     */
    private fun tapIntent(id: String): Intent =
        shadowOf(shadowOf(notifications).getNotification(id.hashCode()).contentIntent).savedIntent

    @Test
    fun notificationPostsOnItsChannelAndTapOpensMainActivity() {
        // channelId selects the Android channel, while logicalChannelId is what the tap intent
        // carries as channelId.
        notify("notificationId" to "order-7", "channelId" to "driver.order", "logicalChannelId" to "orders",
            "title" to "新订单", "body" to "热区有新订单", "source" to "push")

        val posted = shadowOf(notifications).getNotification("order-7".hashCode())
        assertEquals("driver.order", posted.channelId)
        assertEquals("新订单", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        // The receiver creates the channel itself when it is missing.
        assertNotNull(notifications.getNotificationChannel("driver.order"))
        val tap = tapIntent("order-7")
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("order-7", tap.getStringExtra("notificationId"))
        assertEquals("orders", tap.getStringExtra("channelId"))
        assertEquals("push", tap.getStringExtra("source"))
    }

    @Test
    fun notificationDefaultsAndRequiredId() {
        // A notification without notificationId is never posted.
        notify("title" to "无编号")
        assertEquals(0, shadowOf(notifications).size())

        notify("notificationId" to "n1", "title" to "旧")
        // The same id replaces the earlier notification, so only one stays posted.
        notify("notificationId" to "n1")
        assertEquals(1, shadowOf(notifications).size())
        val posted = shadowOf(notifications).getNotification("n1".hashCode())
        // Defaults when a field is missing: channel driver.service.message, the app name as the
        // title, and source localNotification.
        assertEquals("driver.service.message", posted.channelId)
        assertEquals(context.getString(R.string.app_name), posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        val tap = tapIntent("n1")
        assertEquals("driver.service.message", tap.getStringExtra("channelId"))
        assertEquals("localNotification", tap.getStringExtra("source"))
    }

    /**
     * The test WorkManager must be initialised before MainActivity starts.
     */
    private fun activity(): Activity {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * One weights file of 3 shl 20 = 3,145,728 bytes, with a 64-character hex digest.
     */
    private fun model(tier: String) = EdgeModelDefinition(
        "qwen-$tier", tier, "v1", "3.5.0", 4096, 256, 6144,
        listOf(EdgeModelFile("weights.mnn", "https://localhost/weights.mnn", 3L shl 20, "ab".repeat(32))),
    )

    /**
     * Flattens the view hierarchy depth-first, parent before children.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

    private fun Dialog.views() = window!!.decorView.tree()

    @Test
    fun pickerTapOnEnabledCardDismissesAndHandsBackItsModel() {
        val lite = model("lite")
        var selected: EdgeModelDefinition? = null
        EdgeModelDownloadSheet.showPicker(activity(), true, listOf(
            EdgeModelSheetItem(lite, "未下载", EdgeModelSheetTone.NEUTRAL, "下载", true, true),
        )) { selected = it }

        val dialog = ShadowDialog.getLatestDialog()
        // The model cards are the clickable LinearLayouts, and there is exactly one.
        val cards = dialog.views().filterIsInstance<LinearLayout>().filter { it.isClickable }
        cards.single().performClick()
        assertFalse(dialog.isShowing)
        assertEquals(lite, selected)
    }

    @Test
    fun pickerIgnoresDisabledCardsAndConfirmationStartsDownload() {
        var selected: EdgeModelDefinition? = null
        EdgeModelDownloadSheet.showPicker(activity(), false, listOf(
            EdgeModelSheetItem(model("lite"), "可用", EdgeModelSheetTone.SUCCESS, "使用", true, true),
            EdgeModelSheetItem(model("quality"), "内存不足", EdgeModelSheetTone.ERROR, "不可用", false, false),
        )) { selected = it }
        val picker = ShadowDialog.getLatestDialog()
        // The picker's content is the single child inside its ScrollView.
        val content = (picker.views().first { it is ScrollView } as ScrollView).getChildAt(0) as ViewGroup
        // Header, banner, one card per item, footer.
        assertEquals(5, content.childCount)
        assertEquals(3, picker.views().filterIsInstance<ImageView>().count { it.drawable != null })
        // Index 3 is the second card, the disabled one.
        val disabled = content.getChildAt(3)
        // Clicking the disabled card or its button does nothing: the picker stays open and no
        // model is handed back.
        assertFalse(disabled.performClick())
        assertFalse(disabled.tree().filterIsInstance<Button>().single().performClick())
        assertTrue(picker.isShowing)
        assertNull(selected)

        var confirmed = 0
        EdgeModelDownloadSheet.showDownloadConfirmation(activity(), true, model("quality")) { confirmed++ }
        val confirmation = ShadowDialog.getLatestDialog()
        val buttons = confirmation.views().filterIsInstance<Button>().associateBy { it.text.toString() }
        // The button labelled 开始下载 (start download) closes the dialog and calls the callback once.
        buttons.getValue("开始下载").performClick()
        assertFalse(confirmation.isShowing)
        assertEquals(1, confirmed)
    }

    @Test
    fun markdownRendersBlankAndClosesAnOpenCodeFence() {
        // Text that is only spaces and line breaks renders as empty. A lone fence with no closing
        // mark still yields closed tags.
        assertEquals("", AssistantMarkdownRenderer.render(" \r\n\r\n ").toString())
        assertEquals("<blockquote><tt></tt></blockquote>", AssistantMarkdownRenderer.toSafeHtml("```"))
    }

    @Test
    fun recommendationsArePerAccountAndFallBackToDefaults() {
        val store = AssistantRecommendationStore(context)
        val defaults = AssistantRecommendationPolicy.defaultQuestions()
        // A prompt with a null account, or a blank prompt, is not recorded.
        store.recordPrompt(null, "电池续航")
        store.recordPrompt("driver-1", "   ")
        assertFalse(store.isPersonalized("driver-1"))
        // A blank account id gets the default questions.
        assertEquals(defaults, store.questions(" "))

        store.recordPrompt("driver-1", "电池续航")
        assertTrue(store.isPersonalized("driver-1"))
        // A personalized account gets the questions for the topics of its recorded prompt.
        assertEquals(
            AssistantRecommendationPolicy.questions(AssistantRecommendationPolicy.topicsForPrompt("电池续航")),
            store.questions("driver-1"),
        )
        // Topics are kept per account, so driver-2 sees nothing from driver-1.
        assertFalse(store.isPersonalized("driver-2"))
        store.clear("driver-1")
        assertFalse(store.isPersonalized("driver-1"))

        // Stores broken JSON under the key the store uses for driver-3's account scope.
        context.getSharedPreferences("assistant-recommendation-topics-v1", Context.MODE_PRIVATE).edit()
            .putString("topics.${ChatFieldCipher.accountScope("driver-3")}", "{not json").commit()
        // A value that cannot be parsed is treated as no history, and the default questions are
        // used.
        assertFalse(store.isPersonalized("driver-3"))
        assertEquals(defaults, store.questions("driver-3"))
    }
}
