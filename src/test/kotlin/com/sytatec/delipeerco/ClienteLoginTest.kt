/*
 * Checks the client login through the app's own screens. A correct password stores the session and
 * profile in preferences and opens the client panel. A wrong password, or an account the server
 * marks inactive, shows its toast, starts no activity and leaves logeado unset.
 */
package com.sytatec.delipeerco

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ClienteLoginTest : ClienteAppTest() {

    @Test
    fun clientSignsInToHerPanel() {
        val login = loginCliente("cliente@delipeer.test", "1234")
        waitFor("login") { prefs.getString("logeado", "") == "Si" }
        assertEquals("Cliente", prefs.getString("tipoUsuario", ""))
        assertTrue(server.requestLog.none { "clave" in it })   // the password goes in the body, not the URL
        assertEquals("1", prefs.getString("id_cliente", ""))
        assertEquals("Ana Perez", prefs.getString("nombre_cliente", ""))
        assertEquals("Calle 3 Casa 12", prefs.getString("direccion_cliente", ""))
        assertEquals("+15555550301", prefs.getString("telefono_cliente", ""))
        next(login, Panel_Cliente::class.java)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val login = loginCliente("cliente@delipeer.test", "9999")
        waitForToast("Email o Clave incorrecta")
        assertNull(shadowOf(login).nextStartedActivity)
        // The default No covers a key never written, so this holds whether the app stored No or
        // stored nothing.
        assertEquals("No", prefs.getString("logeado", "No"))
    }

    @Test
    fun inactiveAccountIsRefused() {
        // The seeded client is switched off on the server before the request, so the reply reports
        // the account as inactive.
        server.clientes[1]!!.activo = "No"
        val login = loginCliente("cliente@delipeer.test", "1234")
        waitForToast("Su cuenta no se encuentra activa! llame a soporte")
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals("No", prefs.getString("logeado", "No"))
    }
}
