package com.sytatec.delipeerco

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.squareup.picasso.PicassoProvider
import net.gotev.uploadservice.UploadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the app from its launcher against the stand-in back end of stubs/server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A new server is started for every test, so server-side changes never leak between tests.
     */
    lateinit var server: BackendServer
    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        // Started with port 0. Tests reach it only through server.url().
        server = BackendServer.start(0)
        // The device installs the manifest's providers at start; Robolectric 4.18 does not.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.sytatec.delipeerco.com.squareup.picasso")
    }

    @After
    fun stopServer() = server.stop()

    /** MainActivity from the launcher entry, then the url preference pointed at the stand-in server. */
    fun startApp(): MainActivity {
        // The launcher intent is used, so the manifest's launcher entry is exercised too.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Set after setup. commit() writes synchronously, so the next request the app builds
        // already sees it.
        prefs.edit().putString("url", server.url()).commit()
        return main
    }

    /** Opens, as the system would, the activity that [from] started last; checks its class. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent it returns. A second call gets the following
        // start, or null.
        val intent: Intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity started")
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** [next] once [from] has started an activity (after a server reply, say). */
    fun <T : Activity> nextWhenStarted(from: Activity, type: Class<T>): T {
        // peekNextStartedActivity does not remove the intent, so next() can still take it.
        waitFor("${type.simpleName} to start") { shadowOf(from).peekNextStartedActivity()?.component?.className == type.name }
        return next(from, type)
    }

    /** Runs, as the system would, the upload service the app started last; returns its intent. */
    fun runUpload(): Intent {
        // nextStartedService removes the intent it returns, like nextStartedActivity.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: throw AssertionError("no upload started")
        // Flags 0 and startId 1.
        Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1)
        System.gc()   // as on a device, memory may be collected while the upload runs
        return intent
    }

    /** From [main], [button] opens the login screen [type]: email and password typed, then Ingresar. */
    fun <T : Activity> ingresar(main: MainActivity, button: Int, type: Class<T>, email: String, clave: String): T {
        main.click(button)
        val login = next(main, type)
        login.type(R.id._txtEmail, email)
        login.type(R.id._txtClave, clave)
        login.click(R.id._btnIngresar)
        return login
    }

    /**
     * Runs every task queued on the main looper, which does not run them on its own here.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper while the app's coroutines talk to the server, until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Polls for up to 10 s, then fails with a message naming what was awaited.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            // The pause lets the IO threads finish. Their results reach the main thread only on
            // the next idle().
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun waitForToast(text: String) = waitFor("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
