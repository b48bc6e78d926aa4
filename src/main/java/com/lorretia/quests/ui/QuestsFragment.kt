/*
 * Shows the quest list as a two-column grid and opens a screen chosen by the tapped quest's type.
 * When that screen returns an OK result for request code 1_001, the list is reloaded. The adapter
 * is fed from two sources, the injected QuestsObserver and the view model's state. The recycler
 * view gets its layout manager and adapter only when a loaded state arrives. The close button pops
 * the back stack and plays a tap sound.
 */
package com.lorretia.quests.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorretia.R
import com.lorretia.audio.TapSoundPlayer
import com.lorretia.quests.QuestsObserver
import com.lorretia.state.ErrorState
import com.lorretia.state.auth.AuthAwareFragment
import com.lorretia.quest.action.ProgressiveQuestFragment
import com.lorretia.quest.details.QuestDetailsFragment
import kotlinx.android.synthetic.main.fragment_quests.*
import app.ext.addScaleEffect as applyRipple
import app.ext.loadImage
import app.ext.setOnClick
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Fragment that contains a [RecyclerView] with a list of quests
 */
class QuestsFragment : AuthAwareFragment() {

    override val layoutId: Int = R.layout.fragment_quests

    private val questsViewModel by viewModel<QuestsViewModel>()
    /**
     * The named Koin scope is looked up when the fragment is constructed, and tapAudio is resolved
     * from it right away, so the scope has to be available by then.
     */
    private val scope = getKoin().getScope("mainScope")
    private val questsData: QuestsObserver by inject()
    private val tapAudio: TapSoundPlayer = scope.get()

    private val questsAdapter = QuestListAdapter { quest, playerQuest ->

        val fragmentToOpen = when (quest?.t) {
            // Type 2 opens the details screen. The listed types open the progressive screen, and
            // any other type or a null quest opens nothing, so the bundle is then unused.
            2 -> QuestDetailsFragment()

            4, 5, 7, 8, 9, 10, 6, 11 -> ProgressiveQuestFragment()

            else -> null
        }

        val args = Bundle().apply {
            putParcelable("arg:quest", quest)
            putParcelable("arg:playerQuest", playerQuest)
        }

        fragmentToOpen?.run {
            arguments = args
            // Request code 1_001 must match the check in onActivityResult for the reload to
            // happen.
            setTargetFragment(this@QuestsFragment, 1_001)
            replaceFragment(this, "quest_details")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and non-OK results are ignored.
        if (requestCode == 1_001 && resultCode == Activity.RESULT_OK) {
            // In case we got a result from a quest challenged, re-load the quest list
            questsViewModel.loadQuests()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val backgroundImg: ImageView = image_background_quests
        backgroundImg.loadImage(R.drawable.background_badges_section)

        // Observe the data observed from the [QuestsObserver]
        questsData.observe(viewLifecycleOwner, Observer { (quests, playerQuests) ->
            questsAdapter.updateQuests(quests, playerQuests)
        })

        // Observe the ViewModel state to update the UI
        questsViewModel.state.observe(viewLifecycleOwner, Observer {
            // A null state is skipped.
            if (it == null) return@Observer
            if (it is QuestsViewModel.QuestsLoadedViewState) {
                questsAdapter.updateQuests(it.quests, it.playerQuests)
                quests_recycler_view.apply {
                    // A new layout manager is created, and the adapter is set again, on every
                    // loaded state.
                    layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
                    adapter = questsAdapter
                }
            } else if (it is ErrorState) {
                // The error's localizedMessage may be null.
                showToast(it.error?.localizedMessage)
            }
        })
        // The call runs on each view creation, and its result arrives later through the state
        // observer.
        questsViewModel.loadQuests()

        val closeBtn: ImageView = button_close_quests
        closeBtn.loadImage(R.drawable.button_close)
        closeBtn.applyRipple()
        closeBtn.setOnClick {
            // If fragmentManager is null, nothing is popped, but the tap sound still plays.
            fragmentManager?.popBackStack()
            tapAudio.playTap()
        }
    }
}
