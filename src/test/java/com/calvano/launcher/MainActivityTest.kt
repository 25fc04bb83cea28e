/*
 * Robolectric tests start MainActivity from its launcher intent and check the app grid, its icons,
 * what a tap starts, the header and exit texts, and the fallback when the data file can't be read.
 * Before each test, a JSON file is written and named by the system property firestore.data, from
 * which the Firestore query in the shown code reads its collections. waitFor advances the main
 * looper until Picasso has swapped the progress drawable for real icons. Start uses the same
 * helpers to render the whole screen into target/screen.png.
 */
package com.calvano.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @Before
    fun useTestData() {
        // Ids run against Order. The installed app is this one; the first cell's icon has no file.
        val icons = File("stubs/icons").absolutePath
        // Sorting by Order gives c(1), b(2), a(3), so the grid should read Nameless, Installed,
        // Missing, the reverse of id order.
        val data = File("target/firestore.json")
        data.writeText("""{"Apps": {
            "a": {"AppName": "Missing", "Order": 3, "ImageIdle": "file://$icons/green.png", "PackageName": "com.example.missing"},
            "b": {"AppName": "Installed", "Order": 2, "ImageIdle": "file://$icons/blue.png", "PackageName": "com.calvano.launcher"},
            "c": {"AppName": "Nameless", "Order": 1, "ImageIdle": "file://$icons/none.png"}},
            "Text": {"a": {"Text": "Leave"}, "b": {"Text": "Welcome"}}}""")
        // The property lasts for the whole JVM, so a test that changes it is undone only because
        // this runs again before the next test.
        System.setProperty("firestore.data", data.path)
    }

    private fun cells(activity: MainActivity): List<View> {
        val grid = activity.findViewById<GridView>(R.id.appsGridView)
        // Cell 0 is left out of the wait because its icon never loads and would keep the loop
        // spinning for all its rounds.
        waitFor { grid.childCount == 3 && loaded(grid.getChildAt(1)) && loaded(grid.getChildAt(2)) }
        return cells(grid)
    }

    @Test
    fun gridShowsAppsInOrderWithTheirIcons() {
        val cells = cells(launch().setup().get())
        assertEquals(listOf("Nameless", "Installed", "Missing"), cells.map { it.findViewById<TextView>(R.id.appName).text.toString() })
        // The placeholder's grey, then blue.png and green.png.
        assertEquals(listOf(0xFF9E9E9E, 0xFF1565C0, 0xFF2E7D32).map { it.toInt() }, cells.map { icon(it).getPixel(24, 24) })
    }

    @Test
    fun tapOpensInstalledAppOrStorePageOrNothing() {
        val activity = launch().setup().get()
        val cells = cells(activity)
        cells[1].performClick()
        assertEquals(activity.componentName, shadowOf(activity).nextStartedActivity.component)
        cells[2].performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("market://details?id=com.example.missing"), store.action to store.data)
        // The nameless cell has no PackageName. assertNull below also proves that this tap queued
        // no intent, since nextStartedActivity would otherwise return it.
        cells[0].performClick()
        // With checking on, an intent that no activity resolves throws ActivityNotFoundException,
        // so the store tap below must catch it and start nothing.
        shadowOf(activity.application).checkActivities(true) // no store app
        cells[2].performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun headerAndExitTakeTextDocumentsOneAndZero() {
        // Text documents come in id order, a then b, so index 1 ("Welcome") fills the header and
        // index 0 ("Leave") fills the exit button.
        assertEquals(listOf("Welcome", "Leave"), texts(launch().setup().get()))
    }

    @Test
    fun exitButtonClosesTheScreen() {
        val activity = launch().setup().get()
        activity.findViewById<TextView>(R.id.btnExit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedReadKeepsDefaultsAndAnEmptyGrid() {
        // The file can't be read, so get() fails its Task and the layout's own texts and a null
        // adapter must remain.
        System.setProperty("firestore.data", "missing.json")
        val activity = launch().setup().get()
        assertEquals(listOf("Apps", "Exit"), texts(activity))
        assertNull(activity.findViewById<GridView>(R.id.appsGridView).adapter)
    }
}

/** MainActivity as Android starts the manifest's launcher entry. */
fun launch() = RuntimeEnvironment.getApplication().let {
    // The !! fails the test if the manifest declares no launcher entry.
    Robolectric.buildActivity(MainActivity::class.java, it.packageManager.getLaunchIntentForPackage(it.packageName)!!)
}

fun texts(activity: MainActivity) = listOf(R.id.header, R.id.btnExit).map { activity.findViewById<TextView>(it).text.toString() }

fun cells(grid: GridView) = (0 until grid.childCount).map { grid.getChildAt(it) }

fun icon(cell: View) = (cell.findViewById<ImageView>(R.id.appImage).drawable as BitmapDrawable).bitmap

/**
 * sameAs compares size, config and every pixel, so any decoded icon, including the error
 * placeholder, counts as loaded.
 */
fun loaded(cell: View) = !icon(cell).sameAs(BitmapFactory.decodeResource(cell.resources, R.drawable.progress_animation))

/** Runs the simulated clock, on which Picasso hands icons over, until done or for a minute. */
fun waitFor(done: () -> Boolean) {
    // Each of the 250 rounds advances the clock by 250 ms, about 62 s in all. The real 20 ms sleep
    // gives Picasso's worker threads time to decode. Running out returns silently, and the
    // caller's assertions then fail.
    for (i in 1..250) {
        if (done()) return
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }
}

/** The start, not a test: prints the screen with the sample data and saves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val activity = launch().setup().get()
        val grid = activity.findViewById<GridView>(R.id.appsGridView)
        // Unlike cells(activity), this waits for every cell, so an icon that never loads makes it
        // run all 250 rounds.
        waitFor { grid.childCount > 0 && cells(grid).all(::loaded) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the icons fade in
        println("header, exit button: " + texts(activity))
        for (cell in cells(grid)) {
            println("cell: " + cell.findViewById<TextView>(R.id.appName).text + (if (loaded(cell)) ", icon loaded" else ", no icon"))
        }
        val screen = activity.window.decorView
        // createBitmap throws if the decor view has not been laid out to a nonzero size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
