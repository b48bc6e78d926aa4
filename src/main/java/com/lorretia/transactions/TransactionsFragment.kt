/*
 * Shows the signed-in player's transactions in a vertical list, or an empty-state message when
 * there are none. Loading waits for the enter Slide transition: once it ends and the background
 * image has loaded, the fragment observes the injected transactions LiveData and builds the
 * adapter with the user's email. Item clicks come back through the adapter callback into
 * handleTransactionAction. That method either copies text to the clipboard or opens an explorer
 * link.
 */
package com.lorretia.transactions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.Slide
import com.lorretia.R
import com.lorretia.base.BaseFragment
import com.lorretia.livedata.auth.PlayerTransactionsLiveData
import com.lorretia.transactions.TransactionViewHolder.ClickAction as TransactionType
import com.google.firebase.auth.FirebaseAuth
import app.ext.loadImage
import app.ext.onTransitionEnd
import app.ext.onTransitionStart
import app.ext.setBackgroundRes as setButtonIcon
import app.ext.setOnClick as setOnClickAction
import kotlinx.android.synthetic.main.fragment_transactions.*
import org.koin.android.ext.android.inject

class TransactionsFragment : BaseFragment() {


    override val layoutId = R.layout.fragment_transactions

    private val transactionsLiveData: PlayerTransactionsLiveData by inject()

    /**
     * Stays null until setupRecycler runs after the transition, so every use goes through a safe
     * call.
     */
    private var adapter: TransactionAdapter? = null

    /**
     * Routes an item click by its ClickAction value; values not listed here do nothing.
     */
    private fun handleTransactionAction(transactionType: TransactionType, hash: String?, explorerUrl: String?) {
        when (transactionType) {
            TransactionType.CLOUD_EARNING -> {
                val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The copied text comes from text_email, not from the explorerUrl argument.
                val clip = ClipData.newPlainText("address", text_email.text.toString())
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, R.string.address_copied_successfully, Toast.LENGTH_SHORT).show()
            }
            TransactionType.WITHDRAWAL -> {
                // Hashes other than these statuses are opened as a link appended to the explorer URL
                if (hash?.contains("Pending") == false && hash.contains("COMPLETE") == false &&
                        hash.contains("FAILED - WRONG ADDRESS") == false && hash.contains("FAILED - TRY AGAIN") == false) {
                    // The hash is appended with no separator, so it must already carry any path or
                    // query characters.
                    val uri = Uri.parse(explorerUrl + hash)
                    // ACTION_VIEW lets the system pick an app for the URI, for example an
                    // explorerUrl ending in "/tx/" plus hash "0xab" opens ".../tx/0xab".
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    activity?.startActivity(intent)
                }
            }
            else -> {

            }
        }
    }

    private fun observeTransactions() {
        // Passing the fragment ties delivery to its lifecycle, and each emission toggles the list
        // and the empty-state text.
        transactionsLiveData.observe(this, Observer { transactions ->
            if (transactions.isNullOrEmpty()) {
                recycler_view.visibility = View.GONE
                text_no_transactions.visibility = View.VISIBLE
            } else {
                recycler_view.visibility = View.VISIBLE
                text_no_transactions.visibility = View.GONE
            }
            // The list reaches the adapter in both branches, cast to the mutable list type the
            // adapter expects.
            adapter?.setTransactions(transactions as MutableList<com.lorretia.model2.Transaction>)
        })
    }

    private fun setupRecycler(playerEmail: String) {
        // The hash and explorer URL forwarded are whatever the adapter supplies per item.
        adapter = TransactionAdapter(playerEmail) { transactionType, hash, explorerUrl ->
            handleTransactionAction(transactionType, hash, explorerUrl)
        }

        recycler_view?.run {
            val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            layoutManager = linearLayoutManager
            // The qualifier is needed because inside run a bare adapter would be the
            // RecyclerView's own property.
            adapter = this@TransactionsFragment.adapter
        }
    }

    /**
     * The end callback is registered from inside the start callback, so loading follows one full
     * transition; a null enterTransition casts to null and schedules nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (enterTransition as Slide?)?.apply {
            onTransitionStart {
                onTransitionEnd {
                    image_items_background?.loadImage(R.drawable.background_badges_section, { _, _ ->
                        observeTransactions()
                        // Observation starts before the adapter exists; the email falls back to an
                        // empty string when the user has none.
                        setupRecycler(FirebaseAuth.getInstance().currentUser!!.email ?: "")
                    })
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The close icon replaces the default back icon, and a tap pops this fragment off the back
        // stack.
        back_button.run {
            setButtonIcon(R.drawable.button_close)
            setOnClickAction {
                fragmentManager?.popBackStack()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
