/*
 * Checks the store page a client opens: product rows, the quantity dialog that inserts, updates or
 * deletes the cart line, search results whose quantities land on the matching row of the main
 * list, paging with search, cart reset, rows without pictures, and the empty-cart warning. The
 * cart lives outside the activity, keyed by store id and read with `carrito`, so it survives
 * reopening the page. `pedir` runs the quantity dialog on a row, with `mas` and `menos` moving the
 * quantity up or down from its start.
 */
package com.sytatec.delipeerco

import android.content.DialogInterface
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ProductosAliadoTest : ClienteAppTest() {

    @Test
    fun storePageShowsProductsAndKeepsTheCart() {
        val panel = panelCliente()
        // The store page is opened twice from the same panel; the second time it must show the
        // cart kept from the first visit.
        val tienda = tiendaDonMario(panel)
        assertEquals("Pizzeria Don Mario", tienda.text(R.id._txt_empresa))
        assertEquals("+15555550111", tienda.text(R.id._Txt_Telefono))
        val productos = tienda.list(R.id._lista)
        assertEquals("Pizza Margarita", productos.row(0).text(R.id._Txt_Nombre))
        assertEquals("8.50", productos.row(0).text(R.id._Txt_Precio))
        tienda.pedir(R.id._lista, 0, mas = 1)
        // Two units at 8.50 give 17.00.
        assertEquals("17.00", tienda.text(R.id._txtTotalPedido))
        assertEquals("2", productos.row(0).text(R.id._txtCantidadCarrito))

        val otraVez = tiendaDonMario(panel)
        assertEquals("2", otraVez.list(R.id._lista).row(0).text(R.id._txtCantidadCarrito))
        assertEquals("17.00", otraVez.text(R.id._txtTotalPedido))
    }

    @Test
    fun quantityDialogInsertsUpdatesAndDeletesTheCartRow() {
        val tienda = tiendaDonMario()
        tienda.pedir(R.id._lista, 1)
        // Cart lines read "quantity x name = line total".
        assertEquals(listOf("1 x Pizza Pepperoni = 9.75"), carrito("1"))
        assertEquals("9.75", tienda.text(R.id._txtTotalPedido))
        // Two more on top of 1 gives 3, and 3 × 9.75 = 29.25; the line is updated in place, not
        // added a second time.
        tienda.pedir(R.id._lista, 1, mas = 2)
        assertEquals(listOf("3 x Pizza Pepperoni = 29.25"), carrito("1"))
        assertEquals("29.25", tienda.text(R.id._txtTotalPedido))
        // Taking 4 from 3 goes below one unit, so the line is deleted, the total drops to 0.00 and
        // the row shows 0.
        tienda.pedir(R.id._lista, 1, menos = 4)
        assertEquals(listOf<String>(), carrito("1"))
        assertEquals("0.00", tienda.text(R.id._txtTotalPedido))
        assertEquals("0", tienda.list(R.id._lista).row(1).text(R.id._txtCantidadCarrito))
    }

    @Test
    fun searchFindsAProductAndItsQuantityLandsOnItsOwnRow() {
        val tienda = tiendaDonMario()
        val buscar = tienda.findViewById<EditText>(R.id._txtBuscar)
        buscar.setText("cuatro")
        // The search only runs on the keyboard's search action, not on each typed character.
        buscar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val resultados = tienda.list(R.id.recycler_bucar)
        waitFor("search results") { resultados.adapter?.itemCount == 1 }
        assertEquals("Pizza Cuatro Quesos", resultados.row(0).text(R.id._Txt_Nombre))
        // The quantity is chosen on the search result, but it must land on the same product in the
        // main list, row 2, while row 0 stays at 0.
        tienda.pedir(R.id.recycler_bucar, 0)
        // The cart stores the price as a number, so this line reads 11.0 where the screen shows
        // 11.00.
        assertEquals(listOf("1 x Pizza Cuatro Quesos = 11.0"), carrito("1"))
        val productos = tienda.list(R.id._lista)
        assertEquals("Pizza Margarita", productos.row(0).text(R.id._Txt_Nombre))
        assertEquals("0", productos.row(0).text(R.id._txtCantidadCarrito))
        assertEquals("Pizza Cuatro Quesos", productos.row(2).text(R.id._Txt_Nombre))
        assertEquals("1", productos.row(2).text(R.id._txtCantidadCarrito))
    }

    /** Scrolled down until the second page of products is shown too. */
    private fun bothPages(tienda: Productos_Aliado) =
        waitFor("second page") { tienda.list(R.id._lista).scrollBy(0, 1_000); tienda.list.size == 5 }

    @Test
    fun clearingTheSearchShowsEachProductOnce() {
        val tienda = tiendaDonMario()
        // Both pages are loaded before searching, so a reload that appends instead of replacing
        // would repeat products.
        bothPages(tienda)
        val buscar = tienda.findViewById<EditText>(R.id._txtBuscar)
        buscar.setText("cuatro")
        buscar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        buscar.setText("")
        // Clearing the search text alone reloads the list; the empty info text marks the reload as
        // done.
        waitFor("list reloaded") { tienda.text(R.id.txtinfo) == "" }
        val ids = tienda.list.map { it.id }
        assertEquals("1", ids.first())
        // The list must restart from product 1 and hold each id once.
        assertEquals(ids.distinct(), ids)
    }

    @Test
    fun confirmedResetEmptiesTheStoresCart() {
        val tienda = tiendaDonMario()
        // Rows 0 and 2 go into the cart before the second page is loaded.
        tienda.pedir(R.id._lista, 0)
        tienda.pedir(R.id._lista, 2)
        bothPages(tienda)
        tienda.click(R.id._btnReset)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the confirmation queued before the cart is checked.
        idle()
        assertEquals(listOf<String>(), carrito("1"))
        assertEquals("0.00", tienda.text(R.id._txtTotalPedido))
        // After the reset the list reloads from its first page, so the first product is on top
        // again.
        waitFor("list from its first page") { tienda.text(R.id.txtinfo) == "" }
        assertEquals("Pizza Margarita", tienda.list(R.id._lista).row(0).text(R.id._Txt_Nombre))
    }

    @Test
    fun emptyPicturePathsShowTheRowsWithoutThem() {
        // Empty picture paths for the store logo and a product must still show their rows and
        // leave ordering working.
        server.aliados[1]!!.logo = ""
        server.productos[1]!!.foto = ""
        val panel = panelCliente()
        val promos = panel.list(R.id.recyclerView)
        waitFor("promotions") { promos.adapter!!.itemCount > 0 }
        assertEquals("Pizza Margarita", promos.row(0).text(R.id._txt_Nombre))
        val tienda = tiendaDonMario(panel)
        tienda.pedir(R.id._lista, 0)
        // The product's price is kept as 8.5 in the cart line.
        assertEquals(listOf("1 x Pizza Margarita = 8.5"), carrito("1"))
    }

    @Test
    fun siguienteWithAnEmptyCartOnlyWarns() {
        val tienda = tiendaDonMario()
        tienda.click(R.id._btnSiguiente)
        assertEquals("Debes escojer productos para solicitar un pedido", ShadowToast.getTextOfLatestToast())
        // An empty cart shows a warning only and opens no checkout.
        assertNull(shadowOf(tienda).nextStartedActivity)
    }
}
