/*
 * Draws notification cards in one overlay window at the top of the screen, with one card per
 * package kept in a map. show moves itself onto the main thread, adds the window when none is
 * attached, creates or updates the package's card, rebuilds its views and restarts its hide timer.
 * New cards go to the top of the layout. remove takes a card out of the map and the layout, and it
 * detaches the whole window once no card is left, so a later show adds a fresh one. The hide
 * timers post to the main looper through the same handler that show uses.
 */
package com.app.yuwai

import android.content.Context
import android.content.Intent
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The custom notification overlays: one card per app at the top of the screen, drawn over the
 * background chosen in privacy settings. A new notification from an app already shown updates its
 * entry in place; cards hide after a few seconds, on tap (which opens the app), on ✕, when the screen
 * turns off, and all at once in cleanup.
 */
object OverlayNotificationManager {
    /**
     * How long a card stays up after its latest show. Each show restarts the count.
     */
    private const val SHOW_MS = 6000L

    /**
     * hideTask is stored per card so that exact Runnable can be cancelled with removeCallbacks
     * when the card is updated or removed.
     */
    private class Card(val data: OverlayNotifData, val view: LinearLayout, val hideTask: Runnable)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by package, so there is at most one card per app.
     */
    private val cards = LinkedHashMap<String, Card>()
    /**
     * Set together with windowManager while the overlay window is attached, and cleared together
     * in remove.
     */
    private var container: LinearLayout? = null
    private var windowManager: WindowManager? = null

    fun show(context: Context, data: OverlayNotifData) {
        // When called off the main thread, show re-posts itself to the main looper and returns.
        // The map and views are then changed only there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { show(context, data) }
            return
        }
        val app = context.applicationContext
        // Without the draw-over-apps permission nothing is shown and no card state is kept.
        if (!Settings.canDrawOverlays(app)) return
        // Reuses the attached window or adds one. If adding fails, this notification is dropped.
        val root = container ?: addWindow(app) ?: return
        val existing = cards[data.pkg]
        // Example: two notifications from one package 2 s apart. The second updates the first
        // card's data and rebinds it, and the card then hides 6 s after the second.
        val card = if (existing != null) {
            // The shown fields follow the newest notification; the originals keep their first values.
            existing.data.apply {
                title = data.title
                text = data.text
                timestamp = data.timestamp
                isProtected = data.isProtected
                isReaction = data.isReaction
                messageList = data.messageList
            }
            existing
        } else {
            // The new card is inserted at index 0, so the latest package's card sits on top. Its
            // hide task removes it by package.
            Card(data, LinearLayout(app), Runnable { remove(data.pkg) }).also {
                cards[data.pkg] = it
                root.addView(it.view, 0)
            }
        }
        bind(app, card)
        // Cancels the pending hide before scheduling the new one, so each card has a single timer.
        handler.removeCallbacks(card.hideTask)
        handler.postDelayed(card.hideTask, SHOW_MS)
    }

    fun onScreenOff() = cleanup()

    fun cleanup() {
        // The keys are copied first because remove changes the map during the loop.
        cards.keys.toList().forEach { remove(it) }
    }

    private fun remove(pkg: String) {
        // An unknown package returns at once, so a second remove for the same package does
        // nothing.
        val card = cards.remove(pkg) ?: return
        handler.removeCallbacks(card.hideTask)
        container?.removeView(card.view)
        // With the last card gone, both fields are cleared before removeView, so they end up null
        // even if that call throws.
        if (cards.isEmpty()) {
            val wm = windowManager
            val root = container
            windowManager = null
            container = null
            try { if (wm != null && root != null) wm.removeView(root) } catch (e: Exception) {}
        }
    }

    private fun addWindow(context: Context): LinearLayout? {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The window is full width and as tall as its cards. It is not focusable, so key input
        // stays with the app underneath.
        val params = WindowManager.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP
            // 32 dp below the top, converted to pixels. At density 2.75 that is 88 px.
            y = (32 * context.resources.displayMetrics.density).toInt()
        }
        // If addView throws, the fields stay null and show gives up for this notification.
        return try {
            wm.addView(root, params)
            windowManager = wm
            container = root
            root
        } catch (e: Exception) {
            null
        }
    }

    /** The privacy-settings background, when one is on and allowed (free index or premium). */
    private fun backgroundRes(context: Context): Int {
        // Returns 0 in four cases: the custom background is off, the index has no option, the
        // option is not free and the user is not premium, or getIdentifier finds no drawable with
        // that name.
        val index = HomeScreenConfig.getCustomBgIndex(context)
        val option = HomeScreenConfig.bgImages.getOrNull(index)
        if (!HomeScreenConfig.getUseCustomBg(context) || option == null) return 0
        if (index !in HomeScreenConfig.FREE_NOTIFICATION_BG_INDEXES && !PremiumManager.isPremium) return 0
        return context.resources.getIdentifier(option.resName, "drawable", context.packageName)
    }

    private fun bind(context: Context, card: Card) {
        val d = card.data
        val dp = context.resources.displayMetrics.density
        val pad = (14 * dp).toInt()
        card.view.apply {
            // bind runs on every show of a package, so the card is emptied and rebuilt each time.
            removeAllViews()
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            val res = backgroundRes(context)
            // A resource id of 0 means no image, so the card falls back to a mostly opaque dark
            // fill.
            if (res != 0) setBackgroundResource(res) else setBackgroundColor(0xF01E2433.toInt())
            // The outline with 16 dp corners, together with clipToOutline, rounds both the
            // background image and the children.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) =
                    outline.setRoundRect(0, 0, view.width, view.height, 16 * dp)
            }
            clipToOutline = true
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(pad, (6 * dp).toInt(), pad, (6 * dp).toInt())
            }
            // Launches the app when it has a launch intent, then closes the card in either case.
            setOnClickListener {
                context.packageManager.getLaunchIntentForPackage(d.pkg)?.let {
                    context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                remove(d.pkg)
            }
        }
        fun line(text: String, size: Float, color: Int = 0xFFFFFFFF.toInt()) = TextView(context).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            maxLines = 2
            setShadowLayer(4f, 0f, 1f, 0xAA000000.toInt())
        }
        // Falls back to the package name when the app's info can't be read.
        val appName = try {
            context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(d.pkg, 0)).toString()
        } catch (e: Exception) {
            d.pkg
        }
        val header = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Zero width with weight 1 lets the header text fill whatever space the ✕ leaves.
        header.addView(line((if (d.isProtected) "🔒 " else "") + "$appName · ${formatTime(d.timestamp)}", 12f, 0xCCFFFFFF.toInt()),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        header.addView(line("✕", 14f).apply { setOnClickListener { remove(d.pkg) } })
        card.view.addView(header)
        card.view.addView(line(d.title, 15f).apply { setTypeface(typeface, Typeface.BOLD) })
        // Example: five queued messages show only the last three. An empty list shows the text
        // field alone.
        val body = if (d.messageList.isNotEmpty()) d.messageList.takeLast(3) else listOf(d.text)
        body.forEach { msg ->
            card.view.addView(line(msg, 14f).apply { if (d.isReaction) setTypeface(typeface, Typeface.ITALIC) })
        }
    }
}
