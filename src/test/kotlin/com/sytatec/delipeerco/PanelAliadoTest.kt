/*
 * Tests the store's main panel after a login through the app. The panel shows the store's name and
 * its deliveries and sends the Firebase push token to the server. Each of its buttons opens the
 * matching store screen, and the Cerrar menu entry clears the session and returns to MainActivity.
 */
package com.sytatec.delipeerco

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PanelAliadoTest : AppTest() {

    @Test
    fun panelShowsTheStoreItsDeliveriesAndSendsItsPushToken() {
        // A store with exactly one delivery, so every column below reads as a one-item list.
        val panel = panelAliado("espiga@delipeer.test")
        assertEquals("Panaderia La Espiga", panel.text(R.id._TxtAliado))
        val lista = panel.findViewById<RecyclerView>(R.id.lista_pedidos_aliado)
        waitFor("deliveries list") { lista.column(R.id._txtId) == listOf("1") }
        assertEquals(listOf("Programado"), lista.column(R.id._TxtEstado))
        assertEquals(listOf("18:30"), lista.column(R.id._txtHora))
        assertEquals(listOf("Sin asignar"), lista.column(R.id._TxtDriver))
        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        // The token is keyed by the store's id as text; the wait covers the panel sending it in
        // the background.
        waitFor("push token") { server.tokensAliado["2"] == token }
    }

    @Test
    fun buttonsOpenTheStoresScreens() {
        val panel = panelAliado()
        fun open(button: Int): Intent {
            panel.click(button)
            // Each call removes the intent it reads, so every check sees only the screen its own
            // button started.
            return shadowOf(panel).nextStartedActivity
        }
        assertEquals(Ficha_Empresa::class.java.name, open(R.id._Btn_Editar_Empresa).component!!.className)
        assertEquals(Listado_Productos::class.java.name, open(R.id._btnProductos).component!!.className)
        assertEquals(Solicitar_Delivery::class.java.name, open(R.id._btnSolicitarDelivery).component!!.className)
        val crear = open(R.id._btnCrearProducto)
        assertEquals(Crear_Productos::class.java.name, crear.component!!.className)
        // Crear_Productos receives Nuevo here in place of a product id, whereas Listado_Productos
        // passes the tapped product's id.
        assertEquals("Nuevo", crear.getStringExtra("id_producto"))

        val share = open(R.id._btnDifundir)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val send = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("play.google.com/store/apps/details?id=com.sytatec.delipeerco"))

        assertEquals(Panel_Cliente::class.java.name, open(R.id._btnCompras).component!!.className)
        // Opening Compras also copies the store's id, name and address into the client keys, so
        // the client screens run as this store.
        assertEquals("1", prefs.getString("id_cliente", ""))
        assertEquals("Pizzeria Don Mario", prefs.getString("nombre_cliente", ""))
        assertEquals("Av. Principal 10", prefs.getString("direccion_cliente", ""))
    }

    @Test
    fun menuCerrarLogsOut() {
        val panel = panelAliado()
        shadowOf(panel).clickMenuItem(R.id._cerrar)
        assertEquals("No", prefs.getString("logeado", "No"))
        assertEquals("", prefs.getString("id_aliado", ""))
        assertEquals(MainActivity::class.java.name, shadowOf(panel).nextStartedActivity.component!!.className)
        assertTrue(panel.isFinishing)
    }
}
