package com.sytatec.delipeerco

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The client's way in, through the app's own screens: MainActivity -> Cliente -> Login_Cliente.
 * A phone-sized screen: on Robolectric's default 470dp the panel's store list is 31 px high.
 */
@Config(qualifiers = "w411dp-h891dp")
abstract class ClienteAppTest : AppTest() {

    fun loginCliente(email: String, clave: String) =
        ingresar(startApp(), R.id._btnCliente, Login_Cliente::class.java, email, clave)

    /** Seeded client Ana Perez signed in, her panel open with the first page of stores shown. */
    fun panelCliente(): Panel_Cliente {
        val login = loginCliente("cliente@delipeer.test", "1234")
        // The login reply arrives off the main thread, so the test waits for the preference before
        // taking the started activity.
        waitFor("login") { prefs.getString("logeado", "") == "Si" }
        val panel = next(login, Panel_Cliente::class.java)
        // A non-zero count means the first page of stores has arrived.
        waitFor("stores") { panel.list(R.id.Recicle_panel_cliente).adapter!!.itemCount > 0 }
        return panel
    }

    /** Store 1 (Pizzeria Don Mario, the first store) opened from the panel, first products shown. */
    fun tiendaDonMario(panel: Panel_Cliente = panelCliente()): Productos_Aliado {
        // Row 0 is store 1.
        panel.list(R.id.Recicle_panel_cliente).row(0).performClick()
        val tienda = next(panel, Productos_Aliado::class.java)
        waitFor("products") { tienda.list(R.id._lista).adapter!!.itemCount > 0 }
        return tienda
    }

    /** Taps row [position] of [lista], presses + [mas] and - [menos] times in the quantity dialog, then Aceptar. */
    fun Productos_Aliado.pedir(lista: Int, position: Int, mas: Int = 0, menos: Int = 0) {
        list(lista).row(position).performClick()
        // The latest dialog is the one this tap opened.
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        repeat(mas) { dialogo.findViewById<View>(R.id._txtMas).performClick() }
        repeat(menos) { dialogo.findViewById<View>(R.id._txtMenos).performClick() }
        dialogo.findViewById<View>(R.id._btnAceptar).performClick()
    }

    /** Store [idAliado]'s cart as "cantidad x nombre = total_item" lines, read from the app's SQLite. */
    fun carrito(idAliado: String) =
        DataBaseHandler(app).leerPedidoAliado(idAliado, "").map { "${it.cantidadcarrito} x ${it.nombre} = ${it.totalitem}" }

    fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Row [position] once laid out, scrolling to it as the user would. Against the local server a
     * page can arrive inside the layout pass that asked for it, and the list then waits for the next one.
     */
    fun RecyclerView.row(position: Int): View {
        waitFor("row $position laid out") {
            val fila = findViewHolderForAdapterPosition(position)
            // Scrolls only while the row is unbound. The scroll takes effect on the next layout
            // pass, run by idle().
            if (fila == null) scrollToPosition(position)
            fila != null
        }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
