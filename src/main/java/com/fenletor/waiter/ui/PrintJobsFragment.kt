/*
 * Shows the print job records from the WaiterViewModel's printJobList in a RecyclerView. onCreate
 * observes that LiveData with the fragment as lifecycle owner, so updates arrive only while the
 * fragment is started, which comes after onCreateView has built the list. Each update is copied
 * into _printJobs, which the adapter shares, and then the whole list is redrawn.
 */
package com.fenletor.waiter.ui

import androidx.lifecycle.Observer
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenletor.common.log.PrintJobRecord
import com.fenletor.common.log.WaiterViewModel
import com.fenletor.usher.R

class PrintJobsFragment : Fragment() {

    /**
     * The adapter holds this same list instance, so updates change it in place.
     */
    var _printJobs = ArrayList<PrintJobRecord>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rv = inflater.inflate(R.layout.fragment_logging, container, false)
        rv.findViewById<RecyclerView>(R.id.recyclerview_logs).layoutManager = LinearLayoutManager(context)
        // context!! requires the fragment to be attached, which holds during onCreateView.
        rv.findViewById<RecyclerView>(R.id.recyclerview_logs).adapter = PrintJobsAdapter(_printJobs, context!!)
        return rv
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WaiterViewModel.create(activity!!).printJobList.observe(this, object: Observer<ArrayList<PrintJobRecord>> {
            override fun onChanged(printJobs: ArrayList<PrintJobRecord>?) {
                // A null value leaves the shown list unchanged.
                if (printJobs == null) return
                updatePrintJobList(printJobs)
            }
        })
    }

    fun updatePrintJobList(newlist: ArrayList<PrintJobRecord>) {
        _printJobs.clear()
        _printJobs.addAll(newlist)
        // notifyDataSetChanged rebinds every visible row, since the old and new lists are not
        // compared.
        view!!.findViewById<RecyclerView>(R.id.recyclerview_logs).adapter!!.notifyDataSetChanged()
    }


    /**
     * items is the fragment's _printJobs, so getItemCount follows each update.
     */
    inner class PrintJobsAdapter(val items: ArrayList<PrintJobRecord>, val context: Context) : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_adapter_print_job, parent, false))
        }

        /**
         * A null status or time shows as empty text; each of the three times is formatted into its
         * string resource.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.token.text = item.token
            holder.status.text = item.status.orEmpty()
            holder.createdTime.text = context.getString(R.string.print_job_created_time, item.createdTime.orEmpty())
            holder.lastUpdatedTime.text = context.getString(R.string.print_job_last_updated_time, item.lastUpdatedTime.orEmpty())
            holder.elapsedTime.text = context.getString(R.string.print_job_elapsed_time, item.elapsedTime.orEmpty())
            // Visibility and the status color are set in both cases because holders are reused, so
            // a row bound after an error row does not keep the error look.
            holder.error.visibility = if (item.hasError) View.VISIBLE else View.GONE
            val textColor = ContextCompat.getColor(context,
                    if (item.hasError) R.color.log_text_color_error else R.color.waiter_mode_text)
            holder.status.setTextColor(textColor)
        }
    }

    /**
     * The six text views are looked up once, when the holder is made, rather than on each bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val token: TextView = view.findViewById<TextView>(R.id.textView_print_job_token)
        val status: TextView = view.findViewById<TextView>(R.id.textView_print_job_status)
        val createdTime: TextView = view.findViewById<TextView>(R.id.textView_print_job_created_time)
        val lastUpdatedTime: TextView = view.findViewById<TextView>(R.id.textView_print_job_last_updated_time)
        val elapsedTime: TextView = view.findViewById<TextView>(R.id.textView_print_job_elapsed_time)
        val error: TextView = view.findViewById<TextView>(R.id.textView_print_job_error)
    }
}
