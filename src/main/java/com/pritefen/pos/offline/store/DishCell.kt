/*
 * Builds the card that shows one dish in the menu: a rounded frame holding a picture with a
 * two-letter marker on top, then the title, price, optional second price, status line and add
 * button. bind fills the card from a NativeDish and the activity's busy and edit state, then
 * starts loadImage. loadImage raises imageGeneration, resets the picture to the marker and, on a
 * cache hit, decodes the file inside activity.work. It applies the bitmap on the main thread only
 * if the generation, image URL, session scope and window attachment all still match. Detaching
 * cancels the job and raises the generation, and attaching loads the image again.
 */
package com.pritefen.pos.offline.store

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pritefen.pos.offline.OfflineApplication
import com.pritefen.pos.offline.R
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DishCell(
    private val activity: NativePosActivity,
    desktop: Boolean,
) : LinearLayout(activity) {
    /**
     * Placeholder shown in the picture frame whenever no bitmap has been applied.
     */
    val marker: TextView = activity.label("", 24f)
    val title: TextView = activity.label("", 17f)
    val price: TextView = activity.label("", 16f)
    val second: TextView = activity.label("", 12f)
    val status: TextView = activity.label("", 12f)
    /**
     * The empty click handler is replaced on every bind.
     */
    val add: Button = activity.button(
        activity.getString(R.string.add_dish),
        true
    ) {}
    internal val picture = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = INVISIBLE
    }
    /**
     * Read by loadImage, which also runs on attach and returns early while this is still null.
     */
    private var boundDish: NativeDish? = null
    private var imageJob: Job? = null
    /**
     * Raised on every load and detach; a decoded bitmap is applied only if its captured value
     * still equals this one. Example: a bind sets 3, a rebind sets 4 before the decode ends, so
     * the bitmap from 3 is recycled.
     */
    internal var imageGeneration: Long = 0

    init {
        orientation = VERTICAL
        setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = activity.dp(16).toFloat()
            setStroke(activity.dp(1), Color.rgb(219, 229, 242))
        }
        marker.setTextColor(activity.green)
        marker.typeface = Typeface.DEFAULT_BOLD
        marker.gravity = Gravity.CENTER
        val pictureFrame = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(Color.rgb(235, 243, 253))
                cornerRadius = activity.dp(10).toFloat()
            }
            // Clips the center-cropped picture to the frame's rounded corners.
            clipToOutline = true
            addView(picture, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            // Added after the picture so it draws on top until a bitmap replaces it.
            addView(marker, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        addView(pictureFrame, LayoutParams(
            LayoutParams.MATCH_PARENT,
            activity.dp(if (desktop) 128 else 104)
        ))
        // The title wraps over as many lines as it needs instead of being cut off.
        title.maxLines = Int.MAX_VALUE
        title.ellipsize = null
        title.typeface = Typeface.DEFAULT_BOLD
        price.typeface = Typeface.DEFAULT_BOLD
        listOf(title, price, second, status, add).forEach { addView(it) }
    }

    fun bind(dish: NativeDish) {
        boundDish = dish
        val name = dish.displayName(activity.localeCode)
        // For example "noodles" becomes "NO"; Locale.ROOT keeps the uppercasing the same on every
        // device language.
        marker.text = name.take(2).uppercase(Locale.ROOT)
        title.text = name
        picture.contentDescription = name
        loadImage()
        price.text = activity.money(dish.priceMinor)
        second.text = activity.secondaryMoney(dish.priceMinor).orEmpty()
        // A null second price becomes empty text, which hides the row.
        second.visibility = if (second.text.isEmpty()) View.GONE else View.VISIBLE
        // Sold out takes precedence; only an available and sellable dish shows its category.
        status.text = when {
            !dish.available -> activity.getString(R.string.sold_out)
            dish.sellable -> dish.categoryName
            else -> activity.getString(R.string.store_capability_off)
        }
        status.setTextColor(
            if (dish.available) Color.rgb(117, 136, 156) else Color.rgb(196, 71, 62)
        )
        add.text = activity.getString(
            if (dish.available) R.string.add_dish else R.string.sold_out
        )
        // Computed once at bind time, so the click handler checks the same four conditions again
        // in case the activity's state has changed.
        add.isEnabled = !activity.busy && activity.canEdit() && dish.available && dish.sellable
        add.alpha = if (add.isEnabled) 1f else 0.4f
        add.setOnClickListener {
            if (!activity.busy && activity.canEdit() && dish.available && dish.sellable) {
                activity.dishOptions(dish)
            }
        }
        // The whole card is dimmed when the dish is unavailable.
        alpha = if (dish.available) 1f else 0.68f
    }

    private fun loadImage() {
        // Reset happens before the early returns, so a dish without a usable image still ends up
        // showing the marker.
        imageJob?.cancel()
        imageJob = null
        val generation = imageGeneration + 1
        imageGeneration = generation
        picture.setImageDrawable(null)
        picture.visibility = INVISIBLE
        marker.visibility = VISIBLE
        val dish = boundDish ?: return
        val repository = activity.repository
        val grant = repository.session ?: return
        val scope = grant.scope ?: return
        val imageUrl = dish.imageUrl ?: return
        val request = NativeDishImagePolicy.resolve(repository.server, scope, imageUrl) ?: return
        val store = (activity.application as OfflineApplication).nativeDishImages
        imageJob = activity.work.launch {
            // On a cache miss the work is handed to loadDishImage together with the captured
            // generation and keys.
            val file = store.get(request) ?: return@launch loadDishImage(store, request, this@DishCell, generation, repository, scope, imageUrl)
            val bitmap = China188DishImageValidator.decodeJpeg(
                file = file,
                targetWidth = 448,
                targetHeight = 256,
            ) ?: return@launch
            // Only the view update moves to the main thread; a null decode leaves the marker in
            // place.
            withContext(Dispatchers.Main) {
                // Drop the image if the cell was rebound or the session changed meanwhile
                val current = imageGeneration == generation &&
                    boundDish?.imageUrl == imageUrl &&
                    repository.session?.scope == scope &&
                    isAttachedToWindow
                if (!current) {
                    // The stale bitmap was never set on a view, so it is released here.
                    bitmap.recycle()
                } else {
                    picture.setImageBitmap(bitmap)
                    picture.visibility = VISIBLE
                    marker.visibility = GONE
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        imageJob?.cancel()
        // Raising the generation makes a decode that finishes after detach fail the check even if
        // cancellation arrives late.
        imageGeneration += 1
        picture.setImageDrawable(null)
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching cleared the drawable, so the image is loaded again.
        loadImage()
    }
}
