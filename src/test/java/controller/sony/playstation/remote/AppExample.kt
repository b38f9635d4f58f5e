/*
 * Runs a text script against a started MainActivity and prints what happens. Each line is echoed
 * after "> ", replies after "= ", app messages after "<- ", and each shown view as a tree plus a
 * PNG under target/example. Views made by "view" lines are kept by id for later "show" and "touch"
 * lines.
 */
package controller.sony.playstation.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.StringReader

/**
 * The Dart side, and no more: starts MainActivity, runs the lines of the script named by -Dscript
 * and prints every reply, `Api.notify…` message, view tree and log line. Line forms are in README.md.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppExample {
    /**
     * serializeNulls keeps null results visible in the printed replies, such as {"result":null}.
     */
    private val gson = GsonBuilder().serializeNulls().create()
    private val views = HashMap<Int, View>()

    /** The JSON values in [text], one after the other. */
    private fun json(text: String): List<Any?> {
        if (text.isBlank()) return emptyList()
        // Lenient mode lets JSON values follow one another, so "{..} {..}" gives two maps; numbers
        // come back as Double.
        val reader = JsonReader(StringReader(text)).apply { isLenient = true }
        return generateSequence { if (reader.hasNext()) gson.fromJson<Any?>(reader, Any::class.java) else null }.toList()
    }

    @Test
    fun run() {
        // Robolectric's log lines go to stdout along with the rest of the output.
        ShadowLog.stream = System.out
        val dart = Dart()
        dart.onReceive = { (name, arg) -> println("<- Api.$name ${gson.toJson(arg)}") }
        for (line in File(System.getProperty("script")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // For "call startStream {..}" the words are call, startStream and the JSON, and rest
            // drops the first two words but keeps the JSON's own spaces.
            val words = line.split(" ", limit = 4)
            val rest = line.substringAfter(" ", "").substringAfter(" ", "")
            // call sends the first JSON value in rest. invoke passes its fourth word unparsed, as
            // a string. view lays the new view out 540 high and keeps it by its id.
            when (words[0]) {
                "call" -> println("= " + gson.toJson(dart.call(words[1], json(rest).firstOrNull())))
                "invoke" -> println("= " + gson.toJson(dart.invoke(words[1], words[2], words.getOrNull(3))))
                "view" -> {
                    val view = dart.createView(words[1], words[2].toInt(), json(words.getOrElse(3) { "" }).firstOrNull())
                    views[words[2].toInt()] = view
                    show(view, "view${words[2]}", MeasureSpec.EXACTLY, 540)
                }
                "show" -> show(views[words[1].toInt()]!!, "view${words[1]}", MeasureSpec.EXACTLY, 540)
                "touch" -> line.split(" ").let {
                    // down, up and move map to 0, 1 and 2, which are ACTION_DOWN, ACTION_UP and
                    // ACTION_MOVE, as in "touch 2 down 480 235".
                    val action = listOf("down", "up", "move").indexOf(it[2])
                    views[it[1].toInt()]!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, it[3].toFloat(), it[4].toFloat(), 0))
                }
                "ad" -> {
                    // An ad line needs two JSON values, options then assets; with fewer, the
                    // destructuring fails.
                    val (options, assets) = json(rest).map { it as Map<*, *> }
                    val factory = GoogleMobileAdsPlugin.nativeAdFactories[dart.engine]!![words[1]]!!
                    // AT_MOST 1920 lets the ad take its natural height.
                    show(factory.createNativeAd(nativeAd(assets), options as Map<String, Any>), "ad", MeasureSpec.AT_MOST, 1920)
                }
                "wait" -> dart.run(words[1].toLong())
                "set" -> System.setProperty(words[1], words[2])
                "finish" -> dart.controller.destroy()
                else -> println("? unknown line")
            }
        }
        // Gives late answers time to print before the test ends.
        dart.run(100)
    }

    /** Colours stand for the icon and the main image. */
    private fun nativeAd(a: Map<*, *>) = NativeAd(
        a["headline"] as String?, a["body"] as String?, a["callToAction"] as String?,
        (a["icon"] as String?)?.let { NativeAd.Image(ColorDrawable(Color.parseColor(it))) },
        a["price"] as String?, a["store"] as String?, a["starRating"] as Double?, a["advertiser"] as String?,
        MediaContent((a["image"] as String?)?.let { ColorDrawable(Color.parseColor(it)) }))

    /** Lays the view out 1080 wide, prints its tree and saves it as target/example/NAME.png. */
    private fun show(view: View, name: String, heightMode: Int, height: Int) {
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, heightMode))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        printTree(view, "  ")
        // The height is at least 1, because createBitmap rejects a zero size like that of a gone
        // view.
        val bitmap = Bitmap.createBitmap(1080, maxOf(1, view.height), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/example").mkdirs()
        // The quality of 100 is ignored, since PNG is lossless.
        File("target/example/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved target/example/$name.png")
    }

    private fun printTree(view: View, indent: String) {
        val text = (view as? TextView)?.let { " \"${it.text}\"" } ?: ""
        // Maps the three visibility constants to words.
        val visibility = mapOf(View.VISIBLE to "visible", View.INVISIBLE to "invisible", View.GONE to "gone")[view.visibility]
        println("$indent${view.javaClass.simpleName} id=${view.id}$text $visibility ${view.width}x${view.height}")
        (view as? ViewGroup)?.let { group -> repeat(group.childCount) { printTree(group.getChildAt(it), "$indent  ") } }
    }
}
