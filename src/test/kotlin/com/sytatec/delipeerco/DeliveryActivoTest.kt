/*
 * Follows an order from the store's request to its delivery. The store asks for a driver over
 * HTTP, the driver takes it from his panel's dialog, and Delivery_Activo shows the seven store and
 * client fields. Marking it delivered updates the server and preferences, and the store's panel
 * then lists it with its driver. The order also stays on screen when the app reopens with the
 * server stopped.
 */
package com.sytatec.delipeerco

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class DeliveryActivoTest : DriverTest() {

    /**
     * Views and expected texts are matched by position, so both lists must keep the same order and
     * length.
     */
    private val shown = listOf(R.id._txtNombre, R.id._txtDireccion, R.id._txtTelefono, R.id._TxtNombreCliente,
        R.id._TxtDireccionCliente, R.id._TxtTelefonoCliente, R.id._TxtObservacion)
    private val order = listOf("Pizzeria Don Mario", "Av. Principal 10", "+15555550111", "Jose Diaz",
        "Calle 9 Casa 4", "+15555550999", "Tocar timbre")

    /** The store's request taken by Carlos on his panel: the Delivery_Activo it opens, loaded. */
    private fun takenOrder(id: String): Delivery_Activo {
        val panel = driverPanel()
        tapOrder(panel, id)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id._btnAceptarPedido).performClick()
        // The preference flag shows that accepting the order has finished before the started
        // activity is read.
        waitFor("order taken") { prefs.getString("tiene_pedido_sin_entregar", "") == "Si" }
        val activo = next(panel, Delivery_Activo::class.java)
        // Compares all seven fields at once, so it waits until every one has loaded.
        waitFor("order shown") { shown.map { activo.text(it) } == order }
        return activo
    }

    @Test
    fun driverDeliversTheOrderAndTheStoreSeesIt() {
        val id = storeRequestsDelivery()
        val activo = takenOrder(id)
        activo.click(R.id._btnPedidoEntregado)
        waitFor("delivered") { prefs.getString("tiene_pedido_sin_entregar", "") == "No" }
        val panel = next(activo, Panel_Driver::class.java)
        assertEquals("Entregado", server.pedidos[id.toInt()]!!.estado)
        assertEquals("Si", server.drivers[1]!!.disponible)
        assertEquals("Si", prefs.getString("disponible", ""))

        shadowOf(panel).clickMenuItem(R.id._cerrar)
        val store = panelAliado()
        waitFor("store's list") { store.row(R.id.lista_pedidos_aliado, R.id._txtId, id) != null }
        val row = store.row(R.id.lista_pedidos_aliado, R.id._txtId, id)!!
        assertEquals("Entregado", row.findViewById<TextView>(R.id._TxtEstado).text.toString())
        assertEquals("Carlos Rivas", row.findViewById<TextView>(R.id._TxtDriver).text.toString())
    }

    @Test
    fun reopenedOfflineTheAppShowsTheKeptOrder() {
        takenOrder(storeRequestsDelivery())
        server.stop()   // no connection now
        // Relaunch with the pending flag still set: the start screen leads to Panel_Driver, and
        // that leads to Delivery_Activo, each started by the one before.
        val activo = next(next(startApp(), Panel_Driver::class.java), Delivery_Activo::class.java)
        idle()
        // With the server down, these texts can only come from what the app kept when the order
        // was taken.
        assertEquals(order, shown.map { activo.text(it) })
    }
}
