package com.sytatec.delipeerco

import android.widget.Button
import org.junit.Test

/** The README's start command (mvn test -Dtest=StartApp): the app's first screen against the stand-in server. */
class StartApp : AppTest() {
    @Test
    fun start() {
        val main = startApp()
        println("Back end (stand-in): " + server.url())
        println("First screen: " + main.javaClass.simpleName + ", title \"" + main.title + "\"")
        for (id in listOf(R.id._btn_Aliado, R.id._btnCliente, R.id._btnDriver, R.id._btnAfiliar)) {
            println("  button: " + main.findViewById<Button>(id).text)
        }
    }
}
