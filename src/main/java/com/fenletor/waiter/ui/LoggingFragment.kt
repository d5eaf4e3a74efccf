/*
 * Shows a list of log messages, coloured by level, taken from the messageLogs LiveData of
 * WaiterViewModel.create for the host activity. onCreate subscribes for the fragment's lifetime;
 * each non-null update replaces the contents of the fragment's own list and tells the RecyclerView
 * adapter, which holds that same list, to rebind every row.
 */
package com.fenletor.waiter.ui

import androidx.lifecycle.Observer
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenletor.common.log.MessageLog
import com.fenletor.common.log.WaiterViewModel
import com.fenletor.usher.R

class LoggingFragment : Fragment() {

    /**
     * Shared by reference with LogsAdapter, so updates clear and refill it in place rather than
     * assigning a new list.
     */
    var _messageLogs = ArrayList<MessageLog>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return if (inflater != null) {
            // Inflate the layout for this fragment
            val rv = inflater.inflate(R.layout.fragment_logging, container, false)
            rv.findViewById<RecyclerView>(R.id.recyclerview_logs).layoutManager = LinearLayoutManager(context)
            // context!! throws if the fragment is not attached; each new view gets a new adapter
            // over the same list.
            rv.findViewById<RecyclerView>(R.id.recyclerview_logs).adapter = LogsAdapter(_messageLogs, context!!)
            rv
        } else {
            super.onCreateView(inflater, container, savedInstanceState)
        };
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LiveData delivers to an observer owned by the fragment only once it is started, which
        // comes after onCreateView, so view is set when updateMessageLogList runs.
        WaiterViewModel.create(activity!!).messageLogs.observe(this, object: Observer<ArrayList<MessageLog>> {
            override fun onChanged(messages: ArrayList<MessageLog>?) {
                if (messages == null) return
                updateMessageLogList(messages)
            }
        })
    }

    /**
     * Copies the entries of newlist into the adapter's list, so later changes to newlist itself
     * are not shown until the next update; notifyDataSetChanged then rebinds all rows.
     */
    fun updateMessageLogList(newlist: ArrayList<MessageLog>) {
        _messageLogs.clear()
        _messageLogs.addAll(newlist)
        view!!.findViewById<RecyclerView>(R.id.recyclerview_logs).adapter!!.notifyDataSetChanged()
    }


    inner class LogsAdapter(val items: ArrayList<MessageLog>, val context: Context) : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_adapter_log, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder == null) return
            val item = items[position]
            holder.message.text = item.message
            // The colour is set on every bind because holders are reused; a level other than the
            // six Log constants keeps the default waiter-mode colour.
            var textColor: Int = ContextCompat.getColor(context, R.color.waiter_mode_text)
            when (item.level) {
                Log.VERBOSE -> textColor = ContextCompat.getColor(context, R.color.log_text_color_verbose)
                Log.DEBUG -> textColor = ContextCompat.getColor(context, R.color.log_text_color_debug)
                Log.INFO -> textColor = ContextCompat.getColor(context, R.color.log_text_color_information)
                Log.WARN -> textColor = ContextCompat.getColor(context, R.color.log_text_color_warning)
                Log.ERROR -> textColor = ContextCompat.getColor(context, R.color.log_text_color_error)
                Log.ASSERT -> textColor = ContextCompat.getColor(context, R.color.log_text_color_wtf)
            }
            holder.message.setTextColor(textColor)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val message: TextView = view.findViewById<TextView>(R.id.textView_message)
    }
}
