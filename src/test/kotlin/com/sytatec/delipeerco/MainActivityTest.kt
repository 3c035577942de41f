/*
 * Checks that the launcher intent resolves to MainActivity. It also checks that the Aliado and
 * Cliente buttons start Login and Login_Cliente, each with its lowercase tipoUsuario extra, with
 * no server involved.
 */
package com.sytatec.delipeerco

import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherOpensTheLoginsWithTheirUserType() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        main.findViewById<Button>(R.id._btn_Aliado).performClick()
        // nextStartedActivity removes the intent it returns, so the second read sees only the
        // intent from the Cliente tap.
        var next = shadowOf(main).nextStartedActivity
        assertEquals(Login::class.java.name, next.component!!.className)
        assertEquals("aliado", next.getStringExtra("tipoUsuario"))

        main.findViewById<Button>(R.id._btnCliente).performClick()
        next = shadowOf(main).nextStartedActivity
        assertEquals(Login_Cliente::class.java.name, next.component!!.className)
        assertEquals("cliente", next.getStringExtra("tipoUsuario"))
    }
}
