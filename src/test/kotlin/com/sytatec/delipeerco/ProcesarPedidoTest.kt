/*
 * Checks the checkout screen reached from a store's cart: it shows the cart lines, the total and
 * the client data, and sends the order as a WhatsApp link to the store's phone. `checkout()`
 * builds the same cart for both tests: two units of the first product and one of the second.
 * Sending empties the store's cart and finishes the screen. An emptied field stops the order with
 * the cart left intact.
 */
package com.sytatec.delipeerco

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ProcesarPedidoTest : ClienteAppTest() {

    /** Two Margaritas and a Pepperoni in Don Mario's cart, then Siguiente. */
    private fun checkout(): Procesar_Pedido_Cliente {
        val tienda = tiendaDonMario()
        // `mas = 1` adds one to the dialog's starting quantity of 1, giving two units of the first
        // product; the second product is ordered once.
        tienda.pedir(R.id._lista, 0, mas = 1)
        tienda.pedir(R.id._lista, 1)
        tienda.click(R.id._btnSiguiente)
        return next(tienda, Procesar_Pedido_Cliente::class.java)
    }

    @Test
    fun orderGoesToTheStoreByWhatsappAndEmptiesTheCart() {
        val pedido = checkout()
        assertEquals("Pizzeria Don Mario", pedido.text(R.id._txtNombreLocal))
        // 2 × 8.50 + 1 × 9.75 = 17.00 + 9.75 = 26.75.
        assertEquals("26.75", pedido.text(R.id._txtTotalPedido))
        val lineas = pedido.list(R.id.lista_pedido)
        // The cart keeps one line per product, not per unit, so three units make two lines.
        assertEquals(2, lineas.adapter!!.itemCount)
        assertEquals("Pizza Margarita", lineas.row(0).text(R.id._Txt_Nombre))
        assertEquals("2", lineas.row(0).text(R.id._txtCantidadCarrito))
        assertEquals("Ana Perez", pedido.text(R.id._txtNombreCliente))

        pedido.click(R.id._btnEnviarPedido)
        val whatsapp = shadowOf(pedido).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, whatsapp.action)
        // The phone in the link is the store's phone; the message travels in the `text` query
        // parameter.
        assertTrue(whatsapp.dataString, whatsapp.dataString!!.startsWith("whatsapp://send?phone=+15555550111&"))
        val texto = whatsapp.data!!.getQueryParameter("text")!!
        assertTrue(texto, texto.contains("Pedido de: Ana Perez\nDireccion: Calle 3 Casa 12\n"))
        assertTrue(texto, texto.contains("2 x Pizza Margarita: 17.00 $\n1 x Pizza Pepperoni: 9.75 $\nTotal: 26.75 $"))
        // Store 1's cart must be empty once the order has been sent.
        assertEquals(listOf<String>(), carrito("1"))
        assertTrue(pedido.isFinishing)
    }

    @Test
    fun emptiedFieldIsRefused() {
        val pedido = checkout()
        pedido.type(R.id._txtDireccionCliente, "")
        pedido.click(R.id._btnEnviarPedido)
        assertEquals("Datos incompletos", ShadowToast.getTextOfLatestToast())
        // A refused order starts no activity and leaves both cart lines in place.
        assertNull(shadowOf(pedido).nextStartedActivity)
        assertEquals(2, carrito("1").size)
    }
}
