/*
 * Builds a bill on screen: the user types a label and price or taps a suggestion drawn from past
 * items, taps a bill row to remove it, and sets tip by slider and VAT by text. Bill items live in
 * the list held by BillApplication, which ItemAdapter shares rather than copies; each change
 * updates the running total and tip text and posts DataChangedEvent so that onEvent and other
 * subscribers resync. Each added item also bumps or creates a content provider row keyed by label
 * and price, whose hit_count ranks the suggestions. onCreateView inflates and registers with
 * EventBus, then onViewCreated builds the adapters.
 */
package org.bellebex.splitter.screens

import android.content.ContentValues
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.loader.content.CursorLoader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.LinkedList

import org.bellebex.splitter.BillApplication
import org.bellebex.splitter.R
import org.bellebex.splitter.content.BillSplitterProvider
import org.bellebex.splitter.pojo.BillItem
import org.bellebex.splitter.views.DataChangedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ItemsFragment : Fragment() {
    private lateinit var viewOfLayout: View
    private lateinit var itemAdapter: ItemAdapter
    private lateinit var suggestAdapter: SuggestAdapter
    /**
     * Running sum of bill prices, used by updateTip for the tip amount; ItemAdapter's init and
     * onEvent recompute it from the list, while add and row removal adjust it in place.
     */
    private var total: Float = 0f

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        viewOfLayout = inflater.inflate(R.layout.fragment_items, container, false)

        viewOfLayout.findViewById<ImageView>(R.id.add).setOnClickListener { addItem() }


        // Enter or Done on the price field submits the item; returning false leaves the event
        // unconsumed.
        viewOfLayout.findViewById<EditText>(R.id.item_price).setOnEditorActionListener { _, actionId, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                addItem()
            }
            false
        }

        // The suggestion list is visible only while the name or price field holds focus.
        val onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if(hasFocus) viewOfLayout.findViewById<RecyclerView>(R.id.suggest_list).visibility = View.VISIBLE
            else viewOfLayout.findViewById<RecyclerView>(R.id.suggest_list).visibility = View.GONE
        }
        viewOfLayout.findViewById<EditText>(R.id.item_name).onFocusChangeListener = onFocusChangeListener
        viewOfLayout.findViewById<EditText>(R.id.item_price).onFocusChangeListener = onFocusChangeListener

        // Touching the bill list clears focus from the name field, which hides suggestions;
        // returning false lets the list still scroll.
        viewOfLayout.findViewById<RecyclerView>(R.id.list).setOnTouchListener { view, motionEvent ->
            viewOfLayout.findViewById<EditText>(R.id.item_name).clearFocus()
            false
        }

        viewOfLayout.findViewById<SeekBar>(R.id.tip_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, b: Boolean) {
                // Slider progress is a percentage, so progress 15 stores a tip of 0.15.
                BillApplication.getInstance().tip = (progress / 100.0f)
                updateTip()
                EventBus.getDefault().post(DataChangedEvent())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        viewOfLayout.findViewById<EditText>(R.id.vat_text).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // An empty field, or one not yet a number such as "." or "-", returns early, so it
                // keeps the last stored value.
                if(viewOfLayout.findViewById<EditText>(R.id.vat_text).text.length == 0) return
                BillApplication.getInstance().vat = viewOfLayout.findViewById<EditText>(R.id.vat_text).text.toString().toFloatOrNull() ?: return
                EventBus.getDefault().post(DataChangedEvent())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // Registration here is paired with unregister in onDestroyView.
        EventBus.getDefault().register(this)

        return viewOfLayout
    }

    override fun onDestroyView() {
        // onEvent reads viewOfLayout and itemAdapter, so it must stop receiving events once the
        // view is gone.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Logs a screen event on every resume, not just the first.
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
        firebaseAnalytics.logEvent("items", Bundle())
    }

    private fun addItem() {
        val label = viewOfLayout.findViewById<EditText>(R.id.item_name).text.toString()
        val priceString = viewOfLayout.findViewById<EditText>(R.id.item_price).text.toString()
        val result = add(label, priceString)
        // The fields are cleared only on success, so rejected input stays for the user to correct.
        if (result) {
            viewOfLayout.findViewById<EditText>(R.id.item_name).setText("", TextView.BufferType.EDITABLE)
            viewOfLayout.findViewById<EditText>(R.id.item_price).setText("", TextView.BufferType.EDITABLE)
            viewOfLayout.findViewById<EditText>(R.id.item_name).clearFocus()
            viewOfLayout.findViewById<EditText>(R.id.item_price).clearFocus()
        }
    }

    internal fun updateTip() {
        val tip = BillApplication.getInstance().tip
        // With tip 0.15 and total 40, this shows "15.00% (6.00)"; %% prints a literal percent
        // sign.
        viewOfLayout.findViewById<TextView>(R.id.tip_text).text = String.format("%.2f%% (%.2f)", tip * 100, total * tip)
        // Keeps the slider in step when tip is set elsewhere; the fraction is truncated, so 0.157
        // gives progress 15.
        viewOfLayout.findViewById<SeekBar>(R.id.tip_bar).progress = (tip * 100).toInt()
    }

    private fun add(label: String?, priceString: String?): Boolean {
        // A label of only spaces is not empty and passes this check.
        if(label == null || "" == label) {
            Snackbar.make(viewOfLayout, R.string.label_error_text, Snackbar.LENGTH_LONG).show()
            return false
        }

        // Anything Kotlin cannot parse as a Float, such as "" or "abc", is rejected with a
        // snackbar.
        if(priceString == null || priceString.toFloatOrNull() == null) {
            Snackbar.make(viewOfLayout, R.string.price_error_text, Snackbar.LENGTH_LONG).show()
            return false
        }

        // Cannot fail here, since the check above parsed the same string.
        val price = priceString.toFloat()
        add(label, price)

        val bundle = Bundle()
        bundle.putString("item_name", label)
        bundle.putFloat("price", price)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        firebaseAnalytics.logEvent("add_item", bundle)

        return true
    }

    /*
     * add to the bill
     */
    fun add(label: String, price: Float) {
        // The item goes on the end of the shared list, so its index is itemCount - 1 once added.
        val billItem = BillItem(label, price)
        BillApplication.getInstance().billItems.add(billItem)
        viewOfLayout.findViewById<RecyclerView>(R.id.list).scrollToPosition(itemAdapter.itemCount - 1)
        itemAdapter.notifyItemInserted(itemAdapter.itemCount - 1)

        //update total
        total += price
        // Same format as the total shown by onEvent and ItemAdapter's init.
        viewOfLayout.findViewById<TextView>(R.id.total_price).text = String.format("%.2f", total)

        updateTip()

        // This fragment's own onEvent also receives the event and resums the total from the list,
        // so both paths agree.
        EventBus.getDefault().post(DataChangedEvent())

        //update item database
        val values = ContentValues()
        val resolver = requireActivity().contentResolver
        // The price is appended via Float.toString, so a typed "3.50" becomes the path segment
        // "3.5".
        val uri = BillSplitterProvider.ITEM_CONTENT_URI.buildUpon().appendPath(label).appendPath("" + price).build()
        val cursor = resolver.query(uri,
                null, null, null, null)
        // The !! throws if the resolver returns null. A matching row gets hit_count raised by one,
        // for example 1 to 2 on the second "Coffee" at 3.5; otherwise a new row starts at 1.
        if (cursor!!.count > 0) {
            cursor.moveToFirst()
            values.put("hit_count", cursor.getInt(cursor.getColumnIndex("hit_count")) + 1)
            resolver.update(uri, values, null, null)
        } else {
            values.put("name", label)
            values.put("price", "" + price)
            values.put("hit_count", 1)
            resolver.insert(BillSplitterProvider.ITEM_CONTENT_URI, values)
        }
        cursor.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewOfLayout.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(activity)
        // ItemAdapter must exist before SuggestAdapter, whose init reads itemAdapter; reading it
        // earlier would throw on the uninitialized lateinit.
        itemAdapter = ItemAdapter()
        viewOfLayout.findViewById<RecyclerView>(R.id.list).adapter = itemAdapter

        viewOfLayout.findViewById<RecyclerView>(R.id.suggest_list).layoutManager = LinearLayoutManager(activity)
        suggestAdapter = SuggestAdapter()
        viewOfLayout.findViewById<RecyclerView>(R.id.suggest_list).adapter = suggestAdapter

        // Shows the stored tip when the view first appears.
        updateTip()
    }

    /**
     * Runs on the main thread because it updates views. The total is summed again, since the
     * items may have changed elsewhere, as when the tutorial clears its sample bill.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DataChangedEvent) {
        // Items priced 2.5 and 4.0 give a total of 6.5.
        total = BillApplication.getInstance().billItems.fold(0.0f) { sum, item -> sum + item.price }
        viewOfLayout.findViewById<TextView>(R.id.total_price).text = String.format("%.2f", total)
        // Rebinds every row, since the list may have changed anywhere, not only at the end.
        itemAdapter.notifyDataSetChanged()
        updateTip()
    }

    /**
     * Reads and removes from BillApplication's list directly, so removals here change the bill
     * itself.
     */
    internal inner class ItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        private val items: MutableList<BillItem>

        fun getItem(i: Int): BillItem {
            return items[i]
        }

        init {
            this.items = BillApplication.getInstance().billItems
            // Runs when onViewCreated builds the adapter, resetting total from whatever the shared
            // list already holds.
            total = 0.0f
            for (item in this.items) {
                total += item.price
            }
            viewOfLayout.findViewById<TextView>(R.id.total_price).text = String.format("%.2f", total)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_view, parent, false)

            val holder = ItemViewHolder(itemView)

            itemView.setOnClickListener {
                // The position is read before notifyItemRemoved is called, while the holder still
                // reports where it sits.
                val item = items[holder.adapterPosition]
                items.remove(item)
                notifyItemRemoved(holder.adapterPosition)
                // Subtracts the removed price; the DataChangedEvent posted below makes onEvent
                // resum the total anyway.
                total -= item.price
                viewOfLayout.findViewById<TextView>(R.id.total_price).text = String.format("%.2f", total)
                updateTip()
                EventBus.getDefault().post(DataChangedEvent())
            }
            return holder
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = items[position]
            holder.name.text = item.label
            // Float.toString shows 3.5, not 3.50.
            holder.price.text = item.price.toString()
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    internal inner class SuggestAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        private val suggestions: MutableList<BillItem>

        init {
            this.suggestions = LinkedList()
            // Asks for up to 20 past items, most often added first, with only the name and price
            // columns.
            val uri = BillSplitterProvider.ITEM_CONTENT_URI.buildUpon().appendQueryParameter("limit", "20").build()
            val cursor = CursorLoader(requireActivity(),
                    uri, arrayOf("name", "price"),
                    null, null, "hit_count DESC").loadInBackground()

            // A null cursor skips the loop and leaves suggestions empty.
            while (cursor != null && cursor.moveToNext()) {
                val label = cursor.getString(cursor.getColumnIndex("name"))
                val price = cursor.getFloat(cursor.getColumnIndex("price"))
                suggestions.add(BillItem(label, price))
            }
            cursor?.close()

            // Drops suggestions matching items already on the bill, by BillItem's equals; each
            // remove takes out only the first match.
            for (i in 0 until this@ItemsFragment.itemAdapter.itemCount) {
                suggestions.remove(this@ItemsFragment.itemAdapter.getItem(i))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_suggest_view, parent, false)

            val holder = ItemViewHolder(itemView)

            itemView.setOnClickListener {
                val item = suggestions[holder.adapterPosition]
                // Goes through add, so picking a suggestion also raises its hit_count and posts
                // DataChangedEvent like a typed item.
                add(item.label, item.price)
                suggestions.remove(item)
                viewOfLayout.findViewById<EditText>(R.id.item_name).clearFocus()
                viewOfLayout.findViewById<EditText>(R.id.item_price).clearFocus()
                // Called after the removal from suggestions, while the holder still reports its
                // old position.
                notifyItemRemoved(holder.adapterPosition)

                val bundle = Bundle()
                bundle.putString("item_name", item.label)
                bundle.putFloat("price", item.price)

                val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
                firebaseAnalytics.logEvent("add_sugg_item", bundle)
            }
            return holder
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.name.text = suggestions[position].label
            holder.price.text = suggestions[position].price.toString()
        }

        override fun getItemCount(): Int {
            return suggestions.size
        }
    }

    /**
     * Shared by both adapters, so item_view and item_suggest_view must each contain label and
     * price views.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView
        val price: TextView

        init {
            name = itemView.findViewById(R.id.label)
            price = itemView.findViewById(R.id.price)
        }
    }
}
