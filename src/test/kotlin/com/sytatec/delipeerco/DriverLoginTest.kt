/*
 * Checks the driver login. An enabled account stores its session, id and zone and opens
 * Panel_Driver showing the driver's name. A disabled account or a wrong password shows its toast
 * and goes no further. A driver already signed in is sent on to the panel from each way back into
 * the app: the Driver button, onRestart of the start screen, and a fresh launch.
 */
package com.sytatec.delipeerco

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DriverLoginTest : DriverTest() {

    @Test
    fun enabledDriverSignsInToItsPanel() {
        val main = startApp()
        val login = signIn(main, "carlos@delipeer.test")
        // MainActivity tells Login which kind of user it serves through the tipoUsuario extra, in
        // lowercase.
        assertEquals("driver", login.intent.getStringExtra("tipoUsuario"))
        waitFor("login") { prefs.getString("logeado", "") == "Si" }
        assertEquals("Driver", prefs.getString("tipoUsuario", ""))
        assertTrue(server.requestLog.none { "clave" in it })   // the password goes in the body, not the URL
        assertEquals("1", prefs.getString("id_driver", ""))
        assertEquals("Centro", prefs.getString("zona", ""))
        val panel = next(login, Panel_Driver::class.java)
        assertEquals("Carlos Rivas", panel.text(R.id._Txt_Driver))
    }

    @Test
    fun driverNotEnabledIsRefused() {
        val login = signIn(startApp(), "pedro@delipeer.test")
        waitForToast("Su cuenta no se encuentra activa! llame a soporte")
        assertEquals("No", prefs.getString("logeado", "No"))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val login = signIn(startApp(), "carlos@delipeer.test", "9999")
        waitForToast("Usuario o Clave incorrecta")
        assertEquals("No", prefs.getString("logeado", "No"))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun signedInDriverComingBackToTheAppGoesToItsPanel() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Kept as a controller rather than an activity, so the same start screen can later be
        // paused, stopped and restarted.
        val home = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        prefs.edit().putString("url", server.url()).commit()
        val login = signIn(home.get(), "carlos@delipeer.test")
        waitFor("login") { prefs.getString("logeado", "") == "Si" }
        next(login, Panel_Driver::class.java)
        home.get().click(R.id._btnDriver)   // Driver tapped again on the start screen: Login sends it on
        // Login is still opened, but with the session set it forwards at once to Panel_Driver.
        next(next(home.get(), Login::class.java), Panel_Driver::class.java)
        home.pause().stop().restart()   // back to the start screen: onRestart
        next(home.get(), Panel_Driver::class.java)
        next(startApp(), Panel_Driver::class.java)   // the app opened again: onCreate
    }
}
