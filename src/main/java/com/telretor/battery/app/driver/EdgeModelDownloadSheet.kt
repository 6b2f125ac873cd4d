/*
 * Builds two bottom-sheet dialogs entirely in code: a scrollable picker that shows one card per
 * model item, and a confirmation that describes a single model's download before it starts. Each
 * public entry point resolves a day or night Palette once and creates a fresh Dialog. It then
 * assembles a LinearLayout tree through the text, rounded and actionButton helpers and passes that
 * tree to presentBottomSheet, which sets up the window and shows it. Every click path that reaches
 * a caller's callback dismisses the dialog first and then invokes the callback. All sizes go
 * through dp, so layout values are density-independent numbers converted to pixels at build time.
 */
package com.telretor.battery.app.driver

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Holds no state between calls; every call builds new views and a new Dialog, so nothing from an
 * earlier sheet is reused or needs clearing.
 */
object EdgeModelDownloadSheet {
    /**
     * Builds the picker in this order: a header with a close button, an info banner, one card per
     * item in list order, and a footer note. With an empty items list, only the header, banner and
     * footer appear.
     */
    internal fun showPicker(
        activity: Activity,
        dayMode: Boolean,
        items: List<EdgeModelSheetItem>,
        onSelected: (EdgeModelDefinition) -> Unit,
    ) {
        val palette = palette(dayMode)
        // The Dialog is created before any views so that the close button and card lambdas can
        // capture it and dismiss it.
        val dialog = Dialog(activity)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20), dp(activity, 14), dp(activity, 20), dp(activity, 24))
            background = sheetBackground(activity, palette.surface)
        }

        // In the header row, the title column has width 0 and weight 1, so it takes all space left
        // after the fixed 40dp close button, which stays pinned at the end however long the title
        // is.
        content.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(text(activity, "端侧模型", 22f, palette.primary, bold = true))
                        addView(
                            text(activity, "下载后可在本机离线对话", 14f, palette.secondary),
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ).apply { topMargin = dp(activity, 3) },
                        )
                    },
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f,
                    ),
                )
                addView(
                    ImageView(activity).apply {
                        setImageResource(R.drawable.ic_assistant_close)
                        imageTintList = ColorStateList.valueOf(palette.primary)
                        scaleType = ImageView.ScaleType.CENTER
                        contentDescription = "关闭端侧模型页面"
                        isClickable = true
                        isFocusable = true
                        // A 20dp corner radius on a 40dp square makes the close button's
                        // background a circle.
                        background = rounded(activity, 20, palette.neutralSoft, palette.stroke)
                        // Closing only dismisses; onSelected is not called, so the caller gets no
                        // signal for a close tap, and none for a tap outside the sheet either.
                        setOnClickListener { dialog.dismiss() }
                    },
                    LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 40)),
                )
            },
        )

        content.addView(
            text(activity, "模型只保存在本机，下载支持断点续传", 13f, palette.secondary).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(activity, 14), dp(activity, 11), dp(activity, 14), dp(activity, 11))
                background = rounded(activity, 14, palette.accentSoft, 0)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(activity, 18)
                bottomMargin = dp(activity, 16)
            },
        )

        // Only cards after the first get a 12dp top margin, so the gap appears between cards; the
        // first card's spacing above comes from the banner's 16dp bottomMargin.
        items.forEachIndexed { index, item ->
            content.addView(
                modelCard(activity, dayMode, palette, item) {
                    // The sheet is dismissed before the caller's callback runs, so it is already
                    // gone when onSelected receives the model.
                    dialog.dismiss()
                    onSelected(item.model)
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    if (index > 0) topMargin = dp(activity, 12)
                },
            )
        }

        content.addView(
            text(activity, "下载和校验会在后台继续，你可以正常使用其他功能", 12f, palette.secondary).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(activity, 16) },
        )

        // The rounded sheet background lives on the content, not on the ScrollView, so the rounded
        // top corners scroll with the content. fillViewport lets short content still fill the
        // scroll area.
        presentBottomSheet(activity, dialog, ScrollView(activity).apply {
            isFillViewport = true
            clipToPadding = false
            addView(content, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }, palette.surface)
    }

    /**
     * Builds a non-scrolling sheet: the heading uses the model tier's category, the body reports
     * totalSizeBytes through formatBytes, and two buttons share a row. The content is passed
     * straight to presentBottomSheet without a ScrollView.
     */
    fun showDownloadConfirmation(
        activity: Activity,
        dayMode: Boolean,
        model: EdgeModelDefinition,
        onConfirm: () -> Unit,
    ) {
        val palette = palette(dayMode)
        val dialog = Dialog(activity)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 22), dp(activity, 20), dp(activity, 22), dp(activity, 24))
            background = sheetBackground(activity, palette.surface)
        }
        content.addView(
            text(
                activity,
                "下载${EdgeModelPresentation.category(model.tier)}模型",
                22f,
                palette.primary,
                bold = true,
            ),
        )
        content.addView(
            text(
                activity,
                "需要 ${EdgeModelManager.formatBytes(model.totalSizeBytes)} 存储空间。建议连接 Wi-Fi，" +
                    "下载完成后会自动校验并启用。",
                15f,
                palette.secondary,
            ).apply { setLineSpacing(0f, 1.18f) },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(activity, 10) },
        )
        content.addView(
            text(activity, "下载可暂停和续传，不会使用登录信息", 13f, palette.accent).apply {
                setPadding(dp(activity, 14), dp(activity, 11), dp(activity, 14), dp(activity, 11))
                background = rounded(activity, 14, palette.accentSoft, 0)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(activity, 18) },
        )

        // Both buttons have width 0 and weight 1, so they split the row equally after the second
        // button's 12dp start margin is taken out. Both are 48dp tall.
        content.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    actionButton(activity, "暂不下载", primary = false, enabled = true, palette) {
                        dialog.dismiss()
                    },
                    LinearLayout.LayoutParams(0, dp(activity, 48), 1f),
                )
                addView(
                    actionButton(activity, "开始下载", primary = true, enabled = true, palette) {
                        // Dismissal happens before onConfirm, matching the picker, so the
                        // confirmation is closed when the caller starts its work.
                        dialog.dismiss()
                        onConfirm()
                    },
                    LinearLayout.LayoutParams(0, dp(activity, 48), 1f).apply {
                        marginStart = dp(activity, 12)
                    },
                )
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(activity, 22) },
        )

        presentBottomSheet(activity, dialog, content, palette.surface)
    }

    /**
     * Builds one card with two rows. The top row holds a 48dp icon tile, the title with an
     * optional badge, and the tier description. The bottom row holds the status text and the
     * action button. When actionEnabled is true, the button and the whole card both call the same
     * onSelected.
     */
    private fun modelCard(
        activity: Activity,
        dayMode: Boolean,
        palette: Palette,
        item: EdgeModelSheetItem,
        onSelected: () -> Unit,
    ): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 14))
            background = rounded(activity, 18, palette.card, palette.stroke)
            addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.TOP
                    addView(
                        FrameLayout(activity).apply {
                            background = rounded(activity, 14, palette.accentSoft, 0)
                            addView(
                                ImageView(activity).apply {
                                    setImageResource(
                                        if (item.model.tier == "lite") {
                                            R.drawable.ic_assistant_battery
                                        } else {
                                            R.drawable.ic_assistant_send
                                        },
                                    )
                                    imageTintList = ColorStateList.valueOf(palette.accent)
                                    scaleType = ImageView.ScaleType.CENTER
                                    // The icon is left without a description because, when the
                                    // card is clickable, the card itself carries a spoken
                                    // description built from the title, status and action.
                                    contentDescription = null
                                },
                                FrameLayout.LayoutParams(dp(activity, 24), dp(activity, 24), Gravity.CENTER),
                            )
                        },
                        LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)),
                    )
                    addView(
                        LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(
                                LinearLayout(activity).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER_VERTICAL
                                    addView(
                                        text(
                                            activity,
                                            EdgeModelPresentation.title(item.model.tier, item.model.totalSizeBytes),
                                            17f,
                                            palette.primary,
                                            bold = true,
                                        ),
                                    )
                                    // The badge is added only for recommended items; otherwise the
                                    // title sits alone in its row.
                                    if (item.recommended) {
                                        addView(
                                            text(activity, "推荐", 11f, palette.accent, bold = true).apply {
                                                gravity = Gravity.CENTER
                                                setPadding(dp(activity, 9), dp(activity, 3), dp(activity, 9), dp(activity, 3))
                                                background = rounded(activity, 12, palette.accentSoft, 0)
                                            },
                                            LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                            ).apply { marginStart = dp(activity, 8) },
                                        )
                                    }
                                },
                            )
                            addView(
                                text(
                                    activity,
                                    EdgeModelPresentation.description(item.model.tier),
                                    13f,
                                    palette.secondary,
                                ),
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                ).apply { topMargin = dp(activity, 4) },
                            )
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginStart = dp(activity, 13)
                        },
                    )
                },
            )

            addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // The status text is coloured by tone and bolded only for SUCCESS. Weight 1
                    // with a 12dp end margin lets a long status wrap instead of pushing the fixed
                    // 104x42dp button off the card.
                    addView(
                        text(
                            activity,
                            item.status,
                            13f,
                            item.tone.color(palette),
                            bold = item.tone == EdgeModelSheetTone.SUCCESS,
                        ),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginEnd = dp(activity, 12)
                        },
                    )
                    addView(
                        actionButton(
                            activity = activity,
                            label = item.actionLabel,
                            primary = true,
                            enabled = item.actionEnabled,
                            palette = palette,
                            onClick = onSelected,
                        ),
                        LinearLayout.LayoutParams(dp(activity, 104), dp(activity, 42)),
                    )
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(activity, 15) },
            )
            // When actionEnabled is false, neither the card nor its button responds to taps, so
            // that item cannot be selected at all. When it is true, the card's accessibility text
            // joins the title, status and action label.
            if (item.actionEnabled) {
                isClickable = true
                isFocusable = true
                contentDescription =
                    EdgeModelPresentation.title(item.model.tier, item.model.totalSizeBytes) +
                        "，${item.status}，${item.actionLabel}"
                setOnClickListener { onSelected() }
            }
            if (!dayMode) alpha = 0.99f
        }
    }

    /**
     * Picks colours with when branches in which disabled is checked first, so it overrides
     * primary. For example, primary = true with enabled = false gives a neutralSoft background,
     * secondary text, no border, alpha 0.78 and no click listener.
     */
    private fun actionButton(
        activity: Activity,
        label: String,
        primary: Boolean,
        enabled: Boolean,
        palette: Palette,
        onClick: () -> Unit,
    ): Button {
        val background = when {
            !enabled -> palette.neutralSoft
            primary -> palette.accent
            else -> 0
        }
        val textColor = when {
            !enabled -> palette.secondary
            primary -> Color.WHITE
            else -> palette.primary
        }
        return Button(activity).apply {
            text = label
            textSize = 14f
            isAllCaps = false
            gravity = Gravity.CENTER
            // Both the TextView minimums and the View minimums are cleared so the button takes the
            // exact height and width from its layout params (42dp or 48dp tall) rather than a
            // theme default minimum.
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            // Clearing the state list animator removes the default press elevation animation, so
            // the flat rounded background stays unshadowed.
            stateListAnimator = null
            setPadding(dp(activity, 10), 0, dp(activity, 10), 0)
            setTextColor(textColor)
            // The border is drawn only for an enabled non-primary button. Primary and disabled
            // buttons rely on their fill alone.
            this.background = rounded(activity, 14, background, if (primary || !enabled) 0 else palette.stroke)
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.78f
            // The listener is attached only when enabled. This works together with isEnabled =
            // false to make sure a disabled button never calls onClick.
            if (enabled) setOnClickListener { onClick() }
        }
    }

    /**
     * Applies the window attributes (transparent background, dim, bottom gravity, navigation bar
     * colour) before show. Full-width, wrap-content layout, bottom gravity and zero decor padding
     * are applied after show, so the sheet spans the screen width and sits flush at the bottom.
     */
    private fun presentBottomSheet(activity: Activity, dialog: Dialog, content: View, navigationBarColor: Int) {
        dialog.setContentView(content)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            // A transparent window background lets the content's rounded top corners show over the
            // dimmed screen instead of over a window-coloured rectangle.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.58f)
            setGravity(Gravity.BOTTOM)
            // The navigation bar takes the sheet's surface colour, so the bottom of the sheet runs
            // into the system bar without a colour break.
            setNavigationBarColor(navigationBarColor)
        }
        dialog.show()
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
        }
    }

    /**
     * With bold set, the TextView's current typeface is kept and only its style changes to bold.
     * Otherwise the default style is left as it is.
     */
    private fun text(activity: Activity, value: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * Maps each tone to a foreground colour from the chosen palette. The when is exhaustive over
     * the four tones, so adding a tone requires a branch here.
     */
    private fun EdgeModelSheetTone.color(palette: Palette): Int = when (this) {
        EdgeModelSheetTone.NEUTRAL -> palette.secondary
        EdgeModelSheetTone.SUCCESS -> palette.accent
        EdgeModelSheetTone.WARNING -> palette.warning
        EdgeModelSheetTone.ERROR -> palette.error
    }

    /**
     * Returns one of two fixed colour sets. The mode comes only from the caller's dayMode
     * argument, and the set is resolved once per sheet and passed down to every helper.
     */
    private fun palette(dayMode: Boolean) = if (dayMode) {
        Palette(
            surface = Color.rgb(247, 251, 253),
            card = Color.WHITE,
            primary = Color.rgb(17, 45, 62),
            secondary = Color.rgb(94, 121, 137),
            stroke = Color.rgb(202, 224, 235),
            accent = Color.rgb(23, 143, 119),
            accentSoft = Color.rgb(231, 247, 242),
            neutralSoft = Color.rgb(236, 243, 247),
            warning = Color.rgb(178, 104, 16),
            warningSoft = Color.rgb(255, 244, 224),
            error = Color.rgb(198, 62, 51),
            errorSoft = Color.rgb(255, 235, 232),
        )
    } else {
        Palette(
            surface = Color.rgb(12, 31, 42),
            card = Color.rgb(20, 43, 57),
            primary = Color.WHITE,
            secondary = Color.rgb(148, 176, 191),
            stroke = Color.rgb(49, 78, 94),
            accent = Color.rgb(66, 199, 171),
            accentSoft = Color.rgb(20, 62, 58),
            neutralSoft = Color.rgb(30, 53, 66),
            warning = Color.rgb(245, 179, 82),
            warningSoft = Color.rgb(65, 52, 30),
            error = Color.rgb(255, 136, 125),
            errorSoft = Color.rgb(74, 40, 40),
        )
    }

    /**
     * Corner radius and stroke width are converted through dp. For example, radiusDp 14 at density
     * 2.0 gives a 28px radius. A strokeColor of 0 means no border at all, so callers pass 0 to get
     * a fill-only shape.
     */
    private fun rounded(activity: Activity, radiusDp: Int, color: Int, strokeColor: Int): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(activity, radiusDp).toFloat()
            setColor(color)
            if (strokeColor != 0) setStroke(dp(activity, 1), strokeColor)
        }

    private fun sheetBackground(activity: Activity, color: Int): GradientDrawable {
        // The 26dp radius is applied to the top-left and top-right corner pairs; the remaining
        // four values give square bottom corners against the screen edge.
        val radius = dp(activity, 26).toFloat()
        return GradientDrawable().apply {
            setColor(color)
            // Only the top corners are rounded.
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        }
    }

    /**
     * Multiplies by the screen density and truncates toward zero. For example, 20 at density 2.625
     * gives 52.5, which becomes 52px; 0 stays 0.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Holds one sheet's colours as ARGB ints. A single instance is built per public call and
     * shared by every card, button and text created for that sheet.
     */
    private data class Palette(
        val surface: Int,
        val card: Int,
        val primary: Int,
        val secondary: Int,
        val stroke: Int,
        val accent: Int,
        val accentSoft: Int,
        val neutralSoft: Int,
        val warning: Int,
        val warningSoft: Int,
        val error: Int,
        val errorSoft: Int,
    )
}
