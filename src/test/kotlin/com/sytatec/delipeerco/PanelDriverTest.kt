/*
 * Checks the driver panel end to end: taking an order a store requested, toggling the active
 * status, the periodic order check and its sound, refusal of programmed orders, of taps while
 * inactive and of orders already taken, redirection to an order in progress, the stores shortcut,
 * push-token registration, and logout. Most tests wait for the status button to read "Activo"
 * before tapping orders, because the panel refuses orders while the driver is inactive.
 * Assignments made "on another phone" go straight to the server with `get`, so the panel only
 * learns of them from the server's answers.
 */
package com.sytatec.delipeerco

import android.media.MediaPlayer
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

class PanelDriverTest : DriverTest() {

    @Test
    fun driverTakesTheDeliveryTheStoreRequestedInTheApp() {
        // The store side runs first on the same device: it requests a delivery through its form
        // and then signs out before the driver panel is opened.
        val store = panelAliado()
        store.click(R.id._btnSolicitarDelivery)
        val form = next(store, Solicitar_Delivery::class.java)
        form.type(R.id._TxtCliente, "Jose Diaz")
        form.type(R.id._TxtDireccion, "Calle 9 Casa 4")
        form.type(R.id._Txt_Telefono_Cliente, "+15555550999")
        form.click(R.id._Btn_Aceptar_Delivery_aliado)
        waitForToast("Delivery solicitado, esperando confirmacion")
        shadowOf(next(form, Panel_Aliado::class.java)).clickMenuItem(R.id._cerrar)
        // The order just requested is the last one the server holds; its id is used to find the
        // row and to check the assignment.
        val id = server.pedidos.values.last().id

        val panel = driverPanel()
        // The order can only be accepted once the panel reports the driver as active.
        waitFor("status") { panel.text(R.id._btnActivar) == "Activo" }
        tapOrder(panel, "$id")
        assertEquals("Hay un pedido", panel.text(R.id._txtEstadoPedidos))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Asignar pedido", shadowOf(dialog).title)
        // The accept button is part of the dialog's own layout, not one of the standard dialog
        // buttons.
        dialog.findViewById<View>(R.id._btnAceptarPedido).performClick()
        waitForToast("El pedido le fue asignado.")
        assertEquals("$id", next(panel, Delivery_Activo::class.java).intent.getStringExtra("id_pedido"))
        // Driver 1 is the driver signed in on this panel (its `activo` flag is the one toggled in
        // the next test), so the order now belongs to it and is marked assigned.
        assertEquals(1, server.pedidos[id]!!.idDriver)
        assertEquals("Asignado", server.pedidos[id]!!.estado)
    }

    @Test
    fun activoTogglesOnTheServer() {
        val panel = driverPanel()
        waitFor("status") { panel.text(R.id._btnActivar) == "Activo" }
        // Each tap flips the status; the change must reach both the server record and the local
        // "activo" preference.
        panel.click(R.id._btnActivar)
        waitFor("inactive") { panel.text(R.id._btnActivar) == "Inactivo" }
        assertEquals("Debes estar activo para ver los pedidos", panel.text(R.id._txtEstadoPedidos))
        assertEquals("No", server.drivers[1]!!.activo)
        assertEquals("No", prefs.getString("activo", ""))
        panel.click(R.id._btnActivar)
        waitFor("active") { panel.text(R.id._btnActivar) == "Activo" }
        assertEquals("Si", server.drivers[1]!!.activo)
    }

    @Test
    fun tenSecondCheckFindsALaterRequestAndRings() {
        val players = ArrayList<MediaPlayer>()
        // Collects every MediaPlayer the app creates, so the test can tell that no sound played
        // after the first check and that exactly one played after the later one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val panel = driverPanel()
        // The first check runs when the panel opens; it must find nothing, because the order is
        // requested only afterwards.
        waitFor("first check") { panel.text(R.id._txtEstadoPedidos) == "No hay pedidos" }
        assertTrue(players.isEmpty())
        val id = storeRequestsDelivery()
        Thread.sleep(8_000)   // the next check comes 10 s after the first (a real thread, not the looper)
        waitFor("next check") { panel.text(R.id._txtEstadoPedidos) == "Hay un pedido" }
        // `single()` also fails if more than one player was created for the one new order.
        assertTrue(players.single().isPlaying)
        tapOrder(panel, id)
    }

    @Test
    fun onlyAnActiveDriverTakesImmediateOrders() {
        val id = storeRequestsDelivery()
        val panel = driverPanel()
        tapOrder(panel, "1")   // the seeded programmed order of store 2
        assertEquals("No puedes tomar pedidos programados.", ShadowToast.getTextOfLatestToast())
        // Turning the driver inactive makes even an immediate order refusable.
        panel.click(R.id._btnActivar)
        waitFor("inactive") { panel.text(R.id._btnActivar) == "Inactivo" }
        tapOrder(panel, id)
        assertEquals("Debes estar activo para aceptar pedidos.", ShadowToast.getTextOfLatestToast())
        // A refused tap must not open the assignment dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun orderTakenByAnotherDriverIsRefused() {
        val id = storeRequestsDelivery()
        val panel = driverPanel()
        tapOrder(panel, id)
        get("asignar_pedido.php?id_driver=2&id_pedido=$id")   // Luis is faster on his phone
        // The accept is pressed only after the other driver's assignment reached the server, so
        // the server must refuse it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id._btnAceptarPedido).performClick()
        waitForToast("Ya este pedido lo tomo otro driver.")
        // A refused assignment opens no activity, and the order stays with driver 2.
        assertNull(shadowOf(panel).nextStartedActivity)
        assertEquals(2, server.pedidos[id.toInt()]!!.idDriver)
    }

    @Test
    fun driverWithAnActiveOrderIsSentToIt() {
        val id = storeRequestsDelivery()
        get("asignar_pedido.php?id_driver=1&id_pedido=$id")   // taken before, on another phone
        val panel = driverPanel()
        // The panel asks the server whether the driver still has an order in progress, stores the
        // answer as a flag, and then sends the driver to that order.
        waitFor("active order") { prefs.getString("tiene_pedido_sin_entregar", "") == "Si" }
        assertEquals(id, next(panel, Delivery_Activo::class.java).intent.getStringExtra("id_pedido"))
    }

    @Test
    fun tiendasOpensTheStoresAsAClient() {
        val panel = driverPanel()
        // The stores button opens the client panel for the driver, copies the driver's name into
        // the client name preference, and registers a client token under the driver's id "1".
        panel.click(R.id._btnTiendas)
        val tiendas = next(panel, Panel_Cliente::class.java)
        waitFor("stores") { tiendas.findViewById<RecyclerView>(R.id.Recicle_panel_cliente).adapter!!.itemCount > 0 }
        assertEquals("Carlos Rivas", prefs.getString("nombre_cliente", ""))
        waitFor("client token of the driver's id") { server.tokensCliente["1"] != null }
    }

    @Test
    fun pushTokenReachesTheServer() {
        driverPanel()
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        // The driver token is stored separately from client tokens, keyed by the driver id.
        waitFor("driver token") { server.tokensDriver["1"] == token }
    }

    @Test
    fun cerrarLogsOut() {
        val panel = driverPanel()
        shadowOf(panel).clickMenuItem(R.id._cerrar)
        assertEquals("No", prefs.getString("logeado", "No"))
        assertTrue(panel.isFinishing)
        // After logout MainActivity must stay put instead of forwarding to a panel again.
        assertNull(shadowOf(next(panel, MainActivity::class.java)).nextStartedActivity)
    }
}
