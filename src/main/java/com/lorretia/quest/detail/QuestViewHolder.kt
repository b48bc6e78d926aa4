/*
 * Binds one quest row in a RecyclerView: fills image, category label, title and fee from the
 * quest, then picks the state icon from completion, category and the player's progress, and wires
 * the row click. Completion means the quest's o.r map has an entry for the first ten characters of
 * the signed-in Firebase uid. Every view is looked up through findItemView, which memoizes
 * findViewById results per id in a lazily created map.
 */
package com.lorretia.quest.detail

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.model.PlayerQuest
import com.lorretia.model.Quest
import com.google.firebase.auth.FirebaseAuth
import app.ext.*
import kotlinx.android.extensions.LayoutContainer

class QuestViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * quest may be null; then only the row click is bound, and the listener receives the nulls.
     */
    fun bindQuest(quest: Quest?, playerQuest: PlayerQuest?, listener: (Quest?, PlayerQuest?) -> Unit) {
        quest?.run {
            val details = this.d
            (findItemView(ResourceIds.main_layout) as ConstraintLayout).setBackgroundRes(R.drawable.background_blue)

            (findItemView(ResourceIds.image_view) as ImageView).loadFromFirebase(details.p)
            (findItemView(ResourceIds.category_text_view) as TextView).text = when (details.c) {
                // Values 0 to 4 get fixed labels; any other value falls to Minigame.
                0 -> "Daily Quest"
                1 -> "Weekly Quest"
                2 -> "Video Quest"
                3 -> "Progressive"
                4 -> "Premium Hunt"
                else -> "Minigame"
            }
            (findItemView(ResourceIds.title_text_view) as TextView).text = details.n

            (findItemView(ResourceIds.fee_text_view) as TextView).let {
                // A positive fee shows as a whole number via toInt(); zero or less shows Free.
                val entryFee = o.f
                it.text = if(entryFee >0) entryFee.toInt().toString() else "Free"

            }

            val objective = this.o
            val uid = FirebaseAuth.getInstance().uid?.take(10)
            val attributes = objective.r
            // Without a player key or an attributes map the quest counts as not completed; the icon
            // and the click listener are still bound.
            val attributeCompletions = if (uid == null || attributes == null) null else attributes[uid]
            val isCompleted = attributeCompletions != null

            if(isCompleted) {
                (findItemView(ResourceIds.state_image_view) as ImageView).apply {
                    visibility = View.VISIBLE
                    loadImage(R.drawable.icon_completed)
                }
            }
            // The state icon's visibility is set in sequence and each later step can override the
            // one before: category 5 makes it visible, any other category hides it. For example, c
            // 0 with s 1 and not completed is hidden here, then made visible with the active icon
            // below.
            if (this.d.c == 5) {
                (findItemView(ResourceIds.state_image_view) as ImageView).apply {
                    visibility = View.VISIBLE
                }
            } else {
                (findItemView(ResourceIds.state_image_view) as ImageView).apply {
                    visibility = View.GONE
                }
            }
            // Without a playerQuest the visibility from the category check stands.
            playerQuest?.run {
                if (s == 0 && !isCompleted) {
                    (findItemView(ResourceIds.state_image_view) as ImageView).apply {
                        visibility = View.GONE
                    }

                } else if (s == 1 && !isCompleted) {
                    (findItemView(ResourceIds.state_image_view) as ImageView).apply {
                        visibility = View.VISIBLE
                        loadImage(R.drawable.icon_active)
                    }

                } else if (s == 2 && !isCompleted) {
                    (findItemView(ResourceIds.state_image_view) as ImageView).apply {
                        visibility = View.VISIBLE
                    }
                } else if (s == 3 && isCompleted) {
                    (findItemView(ResourceIds.state_image_view) as ImageView).apply {
                        visibility = View.VISIBLE
                        loadImage(R.drawable.icon_completed)
                    }
                }
                // Checked last, so when p equals g on a quest that is not completed, the pulsing
                // ready icon replaces whatever the branches above set.
                if (p == g  && !isCompleted) {
                    (findItemView(ResourceIds.state_image_view) as ImageView).apply {
                        visibility = View.VISIBLE
                        loadImage(R.drawable.icon_ready_completed)
                        startAnimation(AnimationUtils.loadAnimation(context, R.anim.pulse))
                    }
                }
            }

        }

        (findItemView(ResourceIds.main_layout) as ConstraintLayout).setOnClick { listener(quest, playerQuest) }
    }

    /**
     * Returns the cached view for id, otherwise finds it under containerView and stores the
     * result. A stored null reads back as a miss, so an id absent from the layout is searched
     * again on every call.
     */
    fun findItemView(id: Int) : View? {
        val view = viewCache?.get(id)
        if(view == null){
            if (viewCache == null) {
                viewCache = HashMap()
            }
            return run {
                val cachedView = containerView?.findViewById<View>(id)
                viewCache?.put(id, cachedView)
                cachedView
            }
        } else {
            return view
        }
    }
}
