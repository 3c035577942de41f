package com.sytatec.delipeerco

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar
import java.util.TimeZone

class SolicitarDeliveryTest : AppTest() {

    private fun form(panel: Panel_Aliado): Solicitar_Delivery {
        panel.click(R.id._btnSolicitarDelivery)
        return next(panel, Solicitar_Delivery::class.java)
    }

    private fun Solicitar_Delivery.fill(telefono: String = "+15555550999"): Solicitar_Delivery {
        type(R.id._TxtCliente, "Jose Lopez")
        type(R.id._TxtDireccion, "Calle 9 #4 & Av. 2")
        type(R.id._Txt_Telefono_Cliente, telefono)
        type(R.id._Txt_Observacion, "Tocar timbre")
        return this
    }

    private fun pedidos() = server.requestLog.count { it.startsWith("pedir_delivery_inmediato.php") }

    @Test
    fun requestedDeliveryIsListedOnThePanel() {
        val form = form(panelAliado()).fill()
        form.findViewById<android.view.View>(R.id.icono_hora).performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog() as TimePickerDialog
        picker.updateTime(9, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("09:05 ", form.text(R.id._TxtHoraEntrega))
        form.click(R.id._Btn_Aceptar_Delivery_aliado)
        waitForToast("Delivery solicitado, esperando confirmacion")
        val p = server.pedidos[2]!!
        assertEquals(listOf(1, "Pendiente", "09:05", "Jose Lopez", "Calle 9 #4 & Av. 2", "+15555550999", "Tocar timbre"),
            listOf(p.idAliado, p.estado, p.hora, p.nombreCliente, p.direccionEntrega, p.telefonoCliente, p.observacion))
        assertTrue(form.isFinishing)
        val lista = next(form, Panel_Aliado::class.java).findViewById<RecyclerView>(R.id.lista_pedidos_aliado)
        waitFor("new delivery listed") { lista.column(R.id._txtId) == listOf("2") }
        assertEquals(listOf("Pendiente"), lista.column(R.id._TxtEstado))
        assertEquals(listOf("2.50"), lista.column(R.id._TxtCosto))
    }

    @Test
    fun afternoonHourIsSentInTwentyFourHourForm() {
        val zona = TimeZone.getDefault()
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = System.currentTimeMillis() }
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+%02d:00".format((39 - utc[Calendar.HOUR_OF_DAY]) % 24)))   // 15:xx here
        try {
            val form = form(panelAliado()).fill()
            val hora = form.text(R.id._TxtHoraEntrega)
            assertTrue(hora, hora.substringBefore(":").toInt() >= 13)
            form.click(R.id._Btn_Aceptar_Delivery_aliado)
            waitForToast("Delivery solicitado, esperando confirmacion")
            assertEquals(hora, server.pedidos[2]!!.hora)
        } finally {
            TimeZone.setDefault(zona)
        }
    }

    @Test
    fun missingPhoneIsRefused() {
        val form = form(panelAliado()).fill(telefono = "")
        form.click(R.id._Btn_Aceptar_Delivery_aliado)
        waitForToast("Datos incompletos")
        assertEquals(0, pedidos())
        assertFalse(form.isFinishing)
    }

    @Test
    fun secondRequestWhileOneIsPendingIsRefused() {
        val panel = panelAliado()
        val first = form(panel).fill()
        first.click(R.id._Btn_Aceptar_Delivery_aliado)
        val again = form(nextWhenStarted(first, Panel_Aliado::class.java)).fill()
        again.click(R.id._Btn_Aceptar_Delivery_aliado)
        waitForToast("Ya tiene un pedido solicitado, esperando confirmacion")
        assertEquals(2, pedidos())
        assertEquals(listOf(1, 2), server.pedidos.keys.toList())
        assertFalse(again.isFinishing)
    }

    @Test
    fun cancelarReturnsToThePanel() {
        val form = form(panelAliado()).fill()
        form.click(R.id._btnCancelar)
        val back = shadowOf(form).nextStartedActivity
        assertEquals(Panel_Aliado::class.java.name, back.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        assertTrue(form.isFinishing)
        assertEquals(0, pedidos())
    }
}
