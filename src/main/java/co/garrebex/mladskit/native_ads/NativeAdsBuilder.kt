/*
 * Builds a Google Mobile Ads NativeAdView from a nested map that describes a view tree, then fills
 * that tree with a NativeAd's assets. build clears the ad view and hands the "layout" map to
 * buildView, which recurses through children and stores any node tagged with a known "id" in the
 * matching field. define then registers those fields as the ad view's asset views, and setNativeAd
 * writes the ad's content into them, so the three must run in that order. The fields are never
 * reset, so a later build keeps the view from an earlier build for any id its layout does not tag.
 */
package co.garrebex.mladskit.native_ads

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * One builder owns a single NativeAdView and reuses it on every build call.
 */
class NativeAdsBuilder(private val context: Context) {
    private var adView = NativeAdView(context)
    /**
     * Each asset field starts as a detached view that belongs to no layout and is replaced only
     * when buildView meets a node with the matching "id".
     */
    private var ratingBar = RatingBar(context)
    private var adMedia = MediaView(context)
    private var adIcon = ImageView(context)
    private var adHeadline = TextView(context)
    private var adAdvertiser = TextView(context)
    private var adBody = TextView(context)
    private var adPrice = TextView(context)
    private var adStore = TextView(context)
    private var adAttribution = TextView(context)
    private var callToAction = Button(context)

    /**
     * Creates one view for a map node based on "viewType", then applies the shared styling:
     * gradient or background, elevation, corners, border, margins, padding and size. A missing or
     * unknown viewType still yields a plain View that receives this styling. Numbers are read with
     * "as? Double", so an Int value fails the cast and is treated as absent.
     */
    private fun buildView(params: Map<*, *>, ad: NativeAd): View {
        val viewType = params["viewType"] as? String
        var view: View = View(context)
        when (viewType) {
            "button_view" -> {
                val buttonView = Button(context).apply {
                    applyText(this, params)
                }
                // Removing the state list animator stops the theme's press animation from changing
                // the elevation that is set further down.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    buttonView.stateListAnimator = null
                }
                view = buttonView
            }

            "image_view" -> {
                ImageView(context).apply {
                    adjustViewBounds = true
                    view = this
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        stateListAnimator = null
                    }
                }
            }

            "text_view" -> {
                TextView(context).apply {
                    applyText(this, params)
                    view = this
                }
            }

            "linear_layout" -> {
                LinearLayout(context).apply {
                    // The cast throws if "orientation" is missing, and any value other than
                    // "vertical" gives a horizontal layout.
                    val orientation = params["orientation"] as String
                    orientation.also {
                        if (it == "vertical") {
                            this.orientation = LinearLayout.VERTICAL
                        } else {
                            this.orientation = LinearLayout.HORIZONTAL
                        }
                    }
                    val gravity = params["gravity"] as? String
                    gravity?.also {
                        // An unrecognised gravity string falls back to TOP, and a missing one
                        // leaves the layout's default gravity.
                        this.gravity = when (it) {
                            "top" -> Gravity.TOP
                            "bottom" -> Gravity.BOTTOM
                            "center" -> Gravity.CENTER
                            "left" -> Gravity.LEFT
                            "right" -> Gravity.RIGHT
                            "center_vertical" -> Gravity.CENTER_VERTICAL
                            "center_horizontal" -> Gravity.CENTER_HORIZONTAL
                            else -> Gravity.TOP
                        }
                    }
                    // Children are built recursively and added in list order. Each child gets its
                    // layout params inside its own buildView call before addView, so this layout
                    // keeps those params.
                    val children = params["children"]
                    children?.also { childList ->
                        (childList as List<*>).forEach { childParams ->
                            val childView = buildView(childParams as Map<*, *>, ad)
                            this.addView(childView)
                        }
                    }
                    view = this
                }
            }

            "media_view" -> {
                MediaView(context).apply {
                    // setNativeAd later resets the scale type of the view tagged "media" to
                    // FIT_CENTER.
                    setImageScaleType(ImageView.ScaleType.FIT_START)
                    view = this
                }
            }

            "rating_bar" -> {
                RatingBar(context, null, android.R.attr.ratingBarStyleSmall).apply {
                    val color = params["starsColor"] as? String
                    if (color != null) {
                        // The star tint uses SRC_ATOP and is applied only when "starsColor" is
                        // given.
                        this.progressDrawable.setColorFilter(
                            Color.parseColor(color),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                    view = this
                }
            }

        }
        // Without a "gradient" map the shape has no colors, so only "backgroundColor" can fill it.
        var shape = GradientDrawable()
        val gradientParams = params["gradient"] as? Map<*, *>
        gradientParams?.also { g ->
            val orientation = when (g["orientation"]) {
                "left_right" -> GradientDrawable.Orientation.LEFT_RIGHT
                "right_left" -> GradientDrawable.Orientation.RIGHT_LEFT
                "top_bottom" -> GradientDrawable.Orientation.TOP_BOTTOM
                "bottom_top" -> GradientDrawable.Orientation.BOTTOM_TOP
                "tl_br" -> GradientDrawable.Orientation.TL_BR
                "tr_bl" -> GradientDrawable.Orientation.TR_BL
                "bl_tr" -> GradientDrawable.Orientation.BL_TR
                "br_tl" -> GradientDrawable.Orientation.BR_TL
                else -> GradientDrawable.Orientation.LEFT_RIGHT
            }
            // "colors" is required once a gradient is given, and each string goes through
            // Color.parseColor, which throws on a bad value.
            shape =
                GradientDrawable(
                    orientation,
                    (g["colors"] as List<String>).map { Color.parseColor(it) }.toIntArray()
                )
            // Only "radial" changes the type. It requires all three radial Double values, and any
            // other type keeps the default linear gradient.
            when (g["type"]) {
                "radial" -> {
                    shape.gradientType = GradientDrawable.RADIAL_GRADIENT
                    shape.gradientRadius =
                        (g["radialGradientRadius"] as Double).toFloat()
                    shape.setGradientCenter(
                        (g["radialGradientCenterX"] as Double).toFloat(),
                        (g["radialGradientCenterY"] as Double).toFloat()
                    )
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation is converted from dp. For example, 4.0 at density 2.0 gives 8 px, and it
            // defaults to 0.
            val elevation = (params["elevation"] as? Double) ?: 0.0
            view.elevation = dp(elevation.toInt()).toFloat()
            view.clipToOutline = false
            // With PADDED_BOUNDS the shadow follows the bounds inset by padding, and turning off
            // clipToOutline keeps children from being cut to that outline.
            view.outlineProvider = ViewOutlineProvider.PADDED_BOUNDS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val elevationColor = params["elevationColor"] as? String
                if (elevationColor != null) {
                    // The same color goes to both the ambient and the spot shadow, and only on API
                    // 28 and above.
                    view.outlineAmbientShadowColor = Color.parseColor(elevationColor)
                    view.outlineSpotShadowColor = Color.parseColor(elevationColor)
                }
            }
        }
        shape.apply {
            // Corner radii are used as given, without the dp scaling that border width, margins
            // and padding receive.
            val topRight = (params["topRightRadius"] as? Double)?.toFloat() ?: 0f
            val topLeft = (params["topLeftRadius"] as? Double)?.toFloat() ?: 0f
            val bottomRight = (params["bottomRightRadius"] as? Double)?.toFloat() ?: 0f
            val bottomLeft = (params["bottomLeftRadius"] as? Double)?.toFloat() ?: 0f
            // Radii in x/y pairs: top-left, top-right, bottom-right, bottom-left
            cornerRadii = floatArrayOf(
                topLeft, topLeft,
                topRight, topRight,
                bottomRight, bottomRight,
                bottomLeft, bottomLeft
            )
            // A border is drawn only when "borderWidth" is present, and its color defaults to
            // white.
            val borderWidth = (params["borderWidth"] as? Double)
            if (borderWidth != null) {
                val borderColor = (params["borderColor"] as? String) ?: "#FFFFFF"
                setStroke(dp(borderWidth.toInt()), Color.parseColor(borderColor))
            }
            val backgroundColor = params["backgroundColor"] as? String
            if (backgroundColor != null) {
                // GradientDrawable.setColor swaps the gradient for a single solid color, so
                // "backgroundColor" overrides any "gradient" colors.
                setColor(Color.parseColor(backgroundColor))
            }
        }
        // The shape replaces the view's default background, including a Button's themed
        // background.
        view.background = shape
        val layoutWeight = (params["layout_weight"] as? Double)?.toFloat() ?: 0f
        var additionalParams: ViewGroup.LayoutParams? = view.layoutParams
        if (additionalParams == null) {
            // Every view here is newly created and so has no params yet. Both dimensions default
            // to MATCH_PARENT with a weight from "layout_weight", which defaults to 0.
            additionalParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, layoutWeight
            )
        }
        val vParams = additionalParams as? ViewGroup.MarginLayoutParams
            ?: ViewGroup.MarginLayoutParams(context, null)
        val marginRight = params["marginRight"] as? Double
        if (marginRight != null) {
            vParams.rightMargin = dp(marginRight.toInt())
        }
        val marginLeft = params["marginLeft"] as? Double
        if (marginLeft != null) {
            vParams.leftMargin = dp(marginLeft.toInt())
        }
        val topMargin = params["marginTop"] as? Double
        if (topMargin != null) {
            vParams.topMargin = (dp(topMargin.toInt()))
        }
        val bottomMargin = params["marginBottom"] as? Double
        if (bottomMargin != null) {
            vParams.bottomMargin = (dp(bottomMargin.toInt()))
        }
        // vParams is the same object the view now holds, so the height and width written below
        // still reach the view.
        view.layoutParams = vParams
        view.requestLayout()
        // Padding values are converted from dp and default to 0 on every side.
        view.setPadding(
            dp(((params["paddingLeft"] as? Double) ?: 0.0).toInt()),
            dp(((params["paddingTop"] as? Double) ?: 0.0).toInt()),
            dp(((params["paddingRight"] as? Double) ?: 0.0).toInt()),
            dp(((params["paddingBottom"] as? Double) ?: 0.0).toInt()),
        )
        val height = (params["height"] as? Double)
        if (height != null) {
            vParams.height = dp(height.toInt())
        }
        val width = (params["width"] as? Double)
        if (width != null) {
            vParams.width = dp(width.toInt())
        }
        // The cast throws ClassCastException when an id sits on the wrong view type, for example
        // "headline" on an image_view. With duplicate ids, the node built last in tree order wins.
        when (params["id"] as String?) {
            "button" -> {
                callToAction = view as Button
            }

            "headline" -> {
                adHeadline = view as TextView
            }

            "attribution" -> {
                adAttribution = view as TextView
            }

            "body" -> {
                adBody = view as TextView
            }

            "icon" -> {
                adIcon = view as ImageView
            }

            "advertiser" -> {
                adAdvertiser = view as TextView
            }

            "media" -> {
                adMedia = view as MediaView
            }

            "price" -> {
                adPrice = view as TextView
            }

            "store" -> {
                adStore = view as TextView
            }

            "ratingBar" -> {
                ratingBar = view as RatingBar
            }
        }
        return view
    }

    /**
     * This must run after buildView so that the views registered are the ones in the new tree.
     */
    private fun define() {
        adView.mediaView = adMedia
        adView.headlineView = adHeadline
        adView.bodyView = adBody
        adView.callToActionView = callToAction
        adView.iconView = adIcon
        adView.priceView = adPrice
        adView.starRatingView = ratingBar
        adView.storeView = adStore
        adView.advertiserView = adAdvertiser
    }

    /**
     * Writes the ad's assets into the views. The "!!" throws if the ad has no media content.
     * adView.setNativeAd is called last, after every view is populated.
     */
    private fun setNativeAd(ad: NativeAd) {
        adMedia.mediaContent = ad.mediaContent!!
        adMedia.setImageScaleType(ImageView.ScaleType.FIT_CENTER)

        adHeadline.text = ad.headline
        adBody.text = ad.body
        (adView.callToActionView as? Button)?.text = ad.callToAction

        val icon = ad.icon
        // A missing icon uses GONE and collapses its space. Missing price, store, rating and
        // advertiser below use INVISIBLE and keep their space.
        adView.iconView?.visibility = if (icon == null) View.GONE else View.VISIBLE
        (adView.iconView as? ImageView)?.setImageDrawable(icon?.drawable)

        adPrice.visibility = if (ad.price == null) View.INVISIBLE else View.VISIBLE
        adPrice.text = ad.price

        adStore.visibility = if (ad.store == null) View.INVISIBLE else View.VISIBLE
        adStore.text = ad.store

        // Headline and body get no visibility handling, so a null value simply leaves them empty.
        adView.starRatingView?.visibility =
            if (ad.starRating == null) View.INVISIBLE else View.VISIBLE

        ad.starRating?.let {
            (adView.starRatingView as? RatingBar)?.rating = it.toFloat()
        }

        adAdvertiser.visibility = if (ad.advertiser == null) View.INVISIBLE else View.VISIBLE
        adAdvertiser.text = ad.advertiser

        adView.setNativeAd(ad)
    }

    /**
     * The result is truncated, not rounded. For example, dp(3) at density 2.625 gives 7.875, which
     * becomes 7 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * The map's "text", "textColor" (parsed by Color.parseColor) and "textSize" (sp), where given.
     */
    private fun applyText(view: TextView, params: Map<*, *>) {
        (params["text"] as? String)?.let { view.text = it }
        (params["textColor"] as? String)?.let { view.setTextColor(Color.parseColor(it)) }
        (params["textSize"] as? Double)?.let { view.textSize = it.toFloat() }
    }

    /**
     * Expects customOptions["layout"] to hold the root node map, and the cast throws if it is
     * missing. Each call discards the previous tree before building a new one.
     */
    fun build(nativeAd: NativeAd, customOptions: Map<String, Any>): NativeAdView {
        adView.apply {
            removeAllViews()
            setBackgroundColor(Color.TRANSPARENT)
            val childView = buildView(
                customOptions["layout"] as Map<*, *>, nativeAd
            )
            addView(childView)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // BOUNDS replaces the PADDED_BOUNDS outline that buildView set on the root, so the
                // root's shadow follows its full bounds.
                childView.clipToOutline = false
                childView.outlineProvider = ViewOutlineProvider.BOUNDS
            }
        }
        // define must come before setNativeAd so the content lands in the views the ad view has
        // registered.
        define()
        setNativeAd(nativeAd)
        return adView
    }
}
