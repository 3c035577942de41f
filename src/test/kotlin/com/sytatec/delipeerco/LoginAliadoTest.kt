package com.sytatec.delipeerco

import org.junit.Assert.assertEquals
import org.junit.Test

class LoginAliadoTest : AppTest() {

    @Test
    fun activeStoreSignsInToItsPanel() {
        val main = startApp()
        main.click(R.id._btn_Aliado)
        val login = next(main, Login::class.java)
        login.type(R.id._txtEmail, "donmario@delipeer.test")
        login.type(R.id._txtClave, "1234")
        login.click(R.id._btnIngresar)
        waitFor("login") { prefs.getString("logeado", "") == "Si" }
        assertEquals("Aliado", prefs.getString("tipoUsuario", ""))
        val panel = next(login, Panel_Aliado::class.java)
        assertEquals("Pizzeria Don Mario", panel.text(R.id._TxtAliado))
    }
}
