package com.sytatec.delipeerco

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** From the launcher: Aliado, then the store's email and password, then Ingresar. */
fun AppTest.loginAliado(email: String, clave: String = "1234", url: String = server.url()): Login {
    val main = startApp()
    // Overriding startApp()'s url lets a test point the app at a path that does not answer with
    // JSON.
    prefs.edit().putString("url", url).commit()
    return ingresar(main, R.id._btn_Aliado, Login::class.java, email, clave)
}

/** The store's panel, reached by signing in through the app. */
fun AppTest.panelAliado(email: String = "donmario@delipeer.test"): Panel_Aliado =
    nextWhenStarted(loginAliado(email), Panel_Aliado::class.java)

/** The rows the list shows, laid out as the screen would. */
fun RecyclerView.rows(): List<View> {
    val exactly = View.MeasureSpec.EXACTLY
    // A RecyclerView creates children only for the visible area. 4000 px is high enough for every
    // row these tests load.
    measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(4000, exactly))
    layout(0, 0, 480, 4000)
    // Only laid-out children are returned, in layout order. This is not the adapter's item count.
    return (0 until childCount).map { getChildAt(it) }
}

/** The texts the list shows in its rows' view [id]. */
fun RecyclerView.column(id: Int): List<String> = rows().map { it.findViewById<TextView>(id).text.toString() }

class LoginAliadoTest : AppTest() {

    @Test
    fun activeStoreSignsInToItsPanel() {
        val login = loginAliado("donmario@delipeer.test")
        waitFor("login") { prefs.getString("logeado", "") == "Si" }
        assertEquals("Aliado", prefs.getString("tipoUsuario", ""))
        assertTrue(server.requestLog.none { "clave" in it })   // the password goes in the body, not the URL
        val panel = next(login, Panel_Aliado::class.java)
        assertEquals("Pizzeria Don Mario", panel.text(R.id._TxtAliado))
    }

    private fun refused(login: Login, toast: String) {
        waitForToast(toast)
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals("No", prefs.getString("logeado", "No"))
    }

    @Test
    fun inactiveStoreIsSentToSupport() =
        refused(loginAliado("cerrada@delipeer.test"), "Su cuenta no se encuentra activa! llame a soporte")

    @Test
    fun wrongPasswordIsRefused() =
        refused(loginAliado("donmario@delipeer.test", "4321"), "Usuario o Clave incorrecta")

    @Test
    fun replyThatIsNotJsonAsksToCheckTheConnection() =
        refused(loginAliado("donmario@delipeer.test", url = server.url() + "fotos/"), "Error: Verifique su conexion")
}
