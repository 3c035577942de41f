/*
 * Checks the client panel against the test server: the stores list and the promotions list, paging
 * of the stores list and retry after a failed page, push-token registration, taps that open a
 * store's product page, and sign-out. Each test first opens the panel through `panelCliente()`.
 * Lists that fill asynchronously are polled with `waitFor` before rows are read. The last
 * page-related test swaps the panel's `URL` field mid-test, so the order of its steps matters.
 */
package com.sytatec.delipeerco

import android.view.View
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class PanelClienteTest : ClienteAppTest() {

    @Test
    fun panelShowsStoresAndPromotions() {
        // The price is set before the panel opens, so the promotion row must show it formatted:
        // "1234.5" becomes "1,234.50 $", with a thousands separator, two decimals and the currency
        // symbol.
        server.productos[1]!!.precio = "1234.5"
        val panel = panelCliente()
        val tiendas = panel.list(R.id.Recicle_panel_cliente)
        assertEquals("Pizzeria Don Mario", tiendas.row(0).text(R.id._Txt_Empresa))
        assertEquals("Panaderia La Espiga", tiendas.row(1).text(R.id._Txt_Empresa))
        val promos = panel.list(R.id.recyclerView)
        // Promotions arrive after the stores, so this list has to be polled until it is non-empty.
        waitFor("promotions") { promos.adapter!!.itemCount > 0 }
        assertEquals("Pizza Margarita", promos.row(0).text(R.id._txt_Nombre))
        assertEquals("1,234.50 $", promos.row(0).text(R.id._txt_Precio))
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageOfStores() {
        val tiendas = panelCliente().list(R.id.Recicle_panel_cliente)
        // Reads the first row before scrolling, so the scroll acts on a list that already shows
        // the first page.
        tiendas.row(0)
        tiendas.scrollBy(0, 10_000)
        // The first page holds two stores (rows 0 and 1 above), so a count of 3 means the second
        // page was appended to them rather than replacing them.
        waitFor("second page") { tiendas.adapter!!.itemCount == 3 }
        assertEquals("Farmacia Salud", tiendas.row(2).text(R.id._Txt_Empresa))
    }

    @Test
    @Config(qualifiers = "w411dp-h650dp")   // with no promotions, one store fits whole: the second page waits for a scroll
    fun aFailedPageOfStoresIsAskedForAgain() {
        server.productos.values.forEach { it.promocion = "0" }
        val panel = panelCliente()
        panel.URL = server.url() + "fotos/"   // the next page gets a reply that is not JSON
        val tiendas = panel.list(R.id.Recicle_panel_cliente)
        tiendas.row(0)
        tiendas.scrollBy(0, 10_000)
        waitForToast("Su conexion esta lenta intente de nuevo")
        // After a failed page the thin progress bar has to be hidden again; otherwise the list
        // would look as if it were still loading.
        assertEquals(View.GONE, panel.findViewById<View>(R.id.progressBarLinea).visibility)
        panel.URL = server.url()
        // The list is already at its end, so scrolling down again would not move it; scrolling up
        // a little first makes the next scroll reach the end again and ask for the page once more.
        tiendas.scrollBy(0, -100)
        tiendas.scrollBy(0, 10_000)
        waitFor("second page") { tiendas.adapter!!.itemCount == 3 }
        assertEquals("Farmacia Salud", tiendas.row(2).text(R.id._Txt_Empresa))
    }

    @Test
    fun pushTokenReachesTheServer() {
        panelCliente()
        // The token is read from the Firebase instance the panel also uses; the server keeps
        // client tokens keyed by the signed-in client id, which is "1" here.
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        waitFor("token") { server.tokensCliente["1"] == token }
    }

    @Test
    fun tapsOnAStoreAndAPromotionOpenItsPage() {
        val panel = panelCliente()
        // Row 1 is the second store; its intent must carry that store's id "2" and its name, phone
        // and currency.
        panel.list(R.id.Recicle_panel_cliente).row(1).performClick()
        var intent = shadowOf(panel).nextStartedActivity
        assertEquals(Productos_Aliado::class.java.name, intent.component!!.className)
        assertEquals("2", intent.getStringExtra("id_aliado"))
        assertEquals("Panaderia La Espiga", intent.getStringExtra("nombre_local"))
        assertEquals("+15555550122", intent.getStringExtra("telefono"))
        assertEquals("$", intent.getStringExtra("simbolo_moneda"))
        // A tap on a store carries no promotion extra; only a tap on a promotion sets it, as
        // checked below.
        assertNull(intent.getStringExtra("promocion"))

        val promos = panel.list(R.id.recyclerView)
        waitFor("promotions") { promos.adapter!!.itemCount > 0 }
        // The promotion belongs to store 1, so its intent carries that store's id and address
        // together with the product name.
        promos.row(0).performClick()
        intent = shadowOf(panel).nextStartedActivity
        assertEquals(Productos_Aliado::class.java.name, intent.component!!.className)
        assertEquals("Pizza Margarita", intent.getStringExtra("promocion"))
        assertEquals("1", intent.getStringExtra("id_aliado"))
        assertEquals("Av. Principal 10", intent.getStringExtra("direccion"))
    }

    @Test
    fun cerrarSignsOut() {
        val panel = panelCliente()
        shadowOf(panel).clickMenuItem(R.id._cerrar)
        // The defaults passed here equal the signed-out values, so these checks pass whether the
        // keys were overwritten or removed.
        assertEquals("No", prefs.getString("logeado", "No"))
        assertEquals("", prefs.getString("id_cliente", ""))
        assertTrue(panel.isFinishing)
        // The panel must hand over to MainActivity as it finishes.
        next(panel, MainActivity::class.java)
    }
}
