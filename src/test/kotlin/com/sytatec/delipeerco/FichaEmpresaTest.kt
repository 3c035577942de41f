/*
 * Tests the store's profile form. ficha opens the form after changing the phone on the server,
 * which shows the form loads current server data rather than the copy kept at login. A save goes
 * through the upload service, which runUpload must run by hand. Success updates both the server
 * and preferences, a failure with the server stopped keeps the loaded values, and an emptied field
 * starts no upload.
 */
package com.sytatec.delipeerco

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class FichaEmpresaTest : AppTest() {

    /** Editar on the panel; the form once it shows what the server holds now. */
    private fun ficha(): Ficha_Empresa {
        val panel = panelAliado()
        server.aliados[1]!!.telefono = "+15555550999"   // changed on the server since the login
        panel.click(R.id._Btn_Editar_Empresa)
        val ficha = next(panel, Ficha_Empresa::class.java)
        waitFor("profile from the server") { ficha.text(R.id._txt_Telefono) == "+15555550999" }
        assertEquals("Av. Principal 10", ficha.text(R.id._txt_Direccion))
        assertEquals("Pizzeria Don Mario", ficha.text(R.id._txt_nombre_empresa))
        return ficha
    }

    @Test
    fun storeEditsItsAddressAndPhone() {
        val ficha = ficha()
        ficha.type(R.id._txt_Direccion, "Av. Bolivar 25, Local 3")
        ficha.type(R.id._txt_Telefono, "+15555550777")
        ficha.click(R.id._Editar)
        // Nothing reaches the server until the started upload service is run here.
        runUpload()
        waitForToast("Edicion completa")
        assertEquals("Av. Bolivar 25, Local 3", server.aliados[1]!!.direccion)
        assertEquals("+15555550777", server.aliados[1]!!.telefono)
        assertEquals("Av. Bolivar 25, Local 3", prefs.getString("direccion", ""))
        assertEquals("+15555550777", prefs.getString("telefono", ""))
    }

    @Test
    fun failedSaveIsReported() {
        val ficha = ficha()
        ficha.type(R.id._txt_Telefono, "+15555550777")
        ficha.click(R.id._Editar)
        // Stopped after the tap but before the service runs, so it is the upload itself that
        // fails.
        server.stop()   // the back end can't be reached
        runUpload()
        waitForToast("Error: Verifique su conexion ")
        assertEquals("+15555550999", prefs.getString("telefono", ""))   // as loaded, not the unsaved edit
    }

    @Test
    fun emptyFieldSendsNothing() {
        val ficha = ficha()
        ficha.type(R.id._txt_Direccion, "")
        ficha.click(R.id._Editar)
        // No service was started, so the empty field stops the save before any request is made.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        assertEquals("Av. Principal 10", server.aliados[1]!!.direccion)
    }
}
