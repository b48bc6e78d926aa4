/*
 * Base for a quest's detail screen: once the view exists it styles the fixed panels, wires the
 * close button, fills the info panel from the "arg:quest" argument, marks the quest completed or
 * active, and then calls bindContent for subclass content. Completion is read from the quest's o.r
 * map, keyed by the first ten characters of the signed-in Firebase uid. A completed quest turns
 * the start button into a reset that asks for confirmation before calling
 * QuestController.restartQuest. The dialog helper comes from Koin injection, the audio player from
 * the "mainScope" Koin scope and the controller from a view-model delegate.
 */
package com.lorretia.quest.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.model.PlayerQuest
import com.lorretia.model.Quest
import com.lorretia.base.BaseFragment
import com.lorretia.quest.details.QuestController
import com.lorretia.audio.QuestAudioPlayer
import com.lorretia.view.main.MainActivity
import com.google.firebase.auth.FirebaseAuth
import io.phoneum.kit.customview.ScaleButton
import app.ext.*
import app.ext.setupButton as setIconWithClick
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class QuestDetailFragment : BaseFragment() {
    /**
     * Resolved when the fragment is constructed, so the "mainScope" scope must already exist then;
     * router below is fetched from it eagerly as well.
     */
    private val scope = getKoin().getScope("mainScope")
    protected val helper: DialogHelper by inject<DialogHelper>()
    private val router: QuestAudioPlayer = scope.get<QuestAudioPlayer>()
    private val viewModel: QuestController by viewModel<QuestController>()
    /**
     * The cast runs on first use, so a host other than MainActivity throws there; both
     * onDestroyView and the reset dialog depend on it.
     */
    private val mainActivity by lazy { activity as MainActivity }

    override fun onDestroyView() {
        super.onDestroyView()
        mainActivity.hideLevelViews()

        releaseViews()
    }

    /**
     * Each cast needs a view with that id and type in the layout, otherwise it throws.
     */
    private fun styleViews() {
        (findView(ResourceIds.scroll_layout) as ConstraintLayout).setBackgroundRes(R.drawable.background_badges_section)
        findView(ResourceIds.info_layout)!!.setBackgroundRes(R.drawable.background_blue)
        (findView(ResourceIds.stats_layout) as ConstraintLayout).setBackgroundRes(R.drawable.background_blue)

        (findView(ResourceIds.times_completed_image_view) as ImageView).loadImage(R.drawable.gold_coin)
        (findView(ResourceIds.success_image_view) as ImageView).loadImage(R.drawable.button_xp)

        (findView(ResourceIds.start_button) as ScaleButton).setBackgroundRes(R.drawable.button_background)
        (findView(ResourceIds.abandon_button) as ScaleButton).setBackgroundRes(R.drawable.button_background)
    }

    /**
     * Delivers RESULT_OK with extra request_code 1001 directly to the target fragment's
     * onActivityResult with the stored target request code; with no target fragment nothing
     * happens.
     */
    protected fun finishWithResult() {
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().putExtra("request_code", 1001))
    }

    /**
     * Null whenever the fragment has no view, so callers may only use it between onViewCreated and
     * onDestroyView.
     */
    fun findView(id: Int): View? = view?.findViewById(id)

    protected abstract fun bindContent()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        styleViews()

        (findView(ResourceIds.button_quest_profile_close) as ImageView?)?.let { closeButton ->
            closeButton.setIconWithClick(R.drawable.button_close) {
                closeButton.setOnClick {
                    fragmentManager?.popBackStack()
                    router.playTap()
                }
            }
        }
        arguments?.getParcelable<Quest>("arg:quest")?.let {
            val quest = it.d

            findView(ResourceIds.info_layout)!!.apply {
                findImageView(R.id.image_view).loadFromFirebase(quest.p)
                // Values 0 to 4 get fixed labels; any other value, such as 5 or -1, shows
                // Minigame.
                findTextView(R.id.category_text_view).text = when (quest.c) {
                    0 -> "Daily Quest"
                    1 -> "Weekly Quest"
                    2 -> "Video Quest"
                    3 -> "Progressive"
                    4 -> "Premium Hunt"
                    else -> "Minigame"
                }
                findTextView(R.id.title_text_view).text = quest.n

                val entryFee = it.o.f
                // A positive fee shows as a whole number because toInt() drops any fraction; zero
                // or less shows Free.
                findTextView(R.id.fee_text_view).text = if(entryFee > 0) entryFee.toInt().toString() else "Free"
            }

            val objective = it.o
            // Only the first ten characters form the map key, e.g. uid abcdefghijkl looks up
            // abcdefghij; with no signed-in user uid is null.
            val uid = FirebaseAuth.getInstance().uid?.take(10)
            val attributes = objective.r
            if(uid == null || attributes == null) return

            val attributeCompletions = attributes[uid]
            // Completion means the player key has an entry. The entry's value is never inspected.
            val isCompleted = attributeCompletions != null

            if(isCompleted) {
                (findView(ResourceIds.state_image_view) as ImageView).apply {
                    visibility = View.VISIBLE
                    loadImage(R.drawable.icon_completed)
                }

                val startButton = findView(ResourceIds.start_button) as ScaleButton
                startButton.text = getString(R.string.reset)

                (findView(ResourceIds.start_button) as ScaleButton).run {
                    setText(R.string.reset)
                    // The positive action shows loading and restarts using viewModel.quest rather
                    // than the argument, so the controller must already hold this quest.
                    setOnClick {
                        helper.showYesNoDialogByIds(context, R.string.reset_quest, R.string.reset_quest_desc, positive = {
                            mainActivity.showLoading()
                            viewModel.restartQuest(viewModel.quest.id.toString(), viewModel.quest.d.n)
                        })
                    }
                }
            }
            arguments?.getParcelable<PlayerQuest>("arg:playerQuest")?.run {
                // The active icon shows only for s 1 on a quest that is not completed, so a
                // completed quest keeps its completed icon.
                if (s == 1 && !isCompleted) {
                    (findView(ResourceIds.state_image_view) as ImageView).apply {
                        visibility = View.VISIBLE
                        loadImage(R.drawable.icon_active)
                    }
                }
            }

        }

        bindContent()
    }
}
