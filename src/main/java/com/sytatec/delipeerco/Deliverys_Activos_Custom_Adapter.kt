/*
 * Shows active delivery records in a RecyclerView, inflating card_pedidos for each row and filling
 * in its id, time and order status. Each row is bound from the held list by position. A tap on a
 * row hands its record and current position to the listener given at construction.
 */
package com.sytatec.delipeerco

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class Deliverys_Activos_Custom_Adapter (items : ArrayList<Deliverys_Activos_Data> , clickListner: OnDetalleItemClickListner) :
    RecyclerView.Adapter<Deliverys_Activos_Custom_Adapter.ViewHolder>() {

    val items : ArrayList<Deliverys_Activos_Data> = items
    /**
     * Declared var so the listener can be swapped later, but only rows bound after the swap use
     * the new one, because each holder captures the listener when it is bound.
     */
    var clickListner : OnDetalleItemClickListner = clickListner

    override fun getItemCount(): Int {
        return items.size
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_pedidos , parent,false)
        return  ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.initialize(item,clickListner)
    }
    class ViewHolder (itemView : View) : RecyclerView.ViewHolder(itemView){

        var _txtIdDelivery = itemView.findViewById<TextView>(R.id._txtIdDelivery)
        var _txtHora = itemView.findViewById<TextView>(R.id._txtHora)
        var _txtEstadoPedido = itemView.findViewById<TextView>(R.id._txtEstadoPedido)

        fun initialize(item: Deliverys_Activos_Data, action : OnDetalleItemClickListner){
            _txtIdDelivery.text = item.id
            _txtHora.text = item.hora
            _txtEstadoPedido.text = item.estado_pedido
            itemView.setOnClickListener{
                // adapterPosition is read when the tap happens rather than at bind time, so it
                // follows any move since binding and is RecyclerView.NO_POSITION once the row is
                // gone.
                action.onItemClick(item,adapterPosition)
            }

        }
    }
    interface  OnDetalleItemClickListner{
        fun onItemClick(item: Deliverys_Activos_Data, position: Int)
    }
}
