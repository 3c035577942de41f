/*
 * Checks client sign-up from the start screen: a new client is created and signed in, a taken
 * email is refused by the server, and empty or mismatched fields are refused before anything is
 * sent. `registro` walks from MainActivity through the client login to the form and fills every
 * field, so each test changes only what it needs. Sign-up runs through the upload service, so
 * accepted forms need `runUpload` before their results can appear.
 */
package com.sytatec.delipeerco

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RegistroClienteTest : ClienteAppTest() {
    /**
     * `app` is cast so Robolectric's application shadow can report started services.
     */
    private val application get() = app as Application

    /** MainActivity -> Cliente -> Registrar, the form filled with [email] (both email and both key fields). */
    private fun registro(email: String): Registro_Cliente {
        val main = startApp()
        main.click(R.id._btnCliente)
        val login = next(main, Login_Cliente::class.java)
        login.click(R.id._btnRegistrar)
        val registro = next(login, Registro_Cliente::class.java)
        registro.type(R.id._txtNombreCliente, "Luisa Diaz")
        registro.type(R.id._txtDireccion, "Av. Sur 5")
        registro.type(R.id._txtTelefono, "+15555550999")
        registro.type(R.id._txtEmail, email)
        registro.type(R.id._txtEmail2, email)
        registro.type(R.id._txtClave, "abcd")
        registro.type(R.id._txtClave2, "abcd")
        return registro
    }

    @Test
    fun newClientSignsUpAndLandsOnHerPanel() {
        val registro = registro("luisa@delipeer.test")
        registro.click(R.id._btnRegistrarme)
        // The form is sent through the upload service, which has to be run for the server to see
        // it.
        runUpload()
        waitFor("sign-up") { prefs.getString("logeado", "") == "Si" }
        val nuevo = server.clientes.values.single { it.email == "luisa@delipeer.test" }
        assertEquals("Luisa Diaz", nuevo.nombre)
        assertEquals("abcd", nuevo.clave)
        // The stored client id is the new client's server id, kept as a string.
        assertEquals("" + nuevo.id, prefs.getString("id_cliente", ""))
        assertEquals("Cliente", prefs.getString("tipoUsuario", ""))
        next(registro, Panel_Cliente::class.java)
    }

    @Test
    fun takenEmailIsRefused() {
        // This email already belongs to the one client the server starts with, so the client count
        // must stay 1.
        val registro = registro("cliente@delipeer.test")
        registro.click(R.id._btnRegistrarme)
        runUpload()
        waitForToast("Error Ese email ya esta registrado")
        assertEquals("Error Ese email ya esta registrado", registro.text(R.id._txtInfo))
        assertEquals(1, server.clientes.size)
        assertEquals("No", prefs.getString("logeado", "No"))
    }

    @Test
    fun emptyFieldIsRefused() {
        val registro = registro("luisa@delipeer.test")
        registro.type(R.id._txtDireccion, "")
        registro.click(R.id._btnRegistrarme)
        assertEquals("Datos incompletos", ShadowToast.getTextOfLatestToast())
        // The empty field is caught before sending, so no upload service is started.
        assertNull(shadowOf(application).nextStartedService)
    }

    @Test
    fun mismatchesAreRefusedWithTheirMessage() {
        val registro = registro("luisa@delipeer.test")
        registro.type(R.id._txtEmail2, "luisa@delipeer.tes")
        registro.click(R.id._btnRegistrarme)
        // Mismatched emails are reported in the info text; correcting them lets the key check run
        // next.
        assertEquals("Email no coinciden", registro.text(R.id._txtInfo))
        registro.type(R.id._txtEmail2, "luisa@delipeer.test")
        registro.type(R.id._txtClave2, "abce")
        registro.click(R.id._btnRegistrarme)
        assertEquals("Claves no coinciden", registro.text(R.id._txtInfo))
        // The key mismatch also ends with the incomplete-data toast, and still nothing is sent.
        assertEquals("Datos incompletos", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(application).nextStartedService)
    }
}
