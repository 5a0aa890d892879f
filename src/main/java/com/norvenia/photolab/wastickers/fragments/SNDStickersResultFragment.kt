/*
 * Shows the stickers of one processing session, with a progress view until they exist. The
 * fragment subscribes to EventBus only while started and accepts only an event carrying its own
 * session id. Because the result is posted sticky, it is delivered on subscription even if it was
 * posted earlier. Taps go to StickerItemClickListener, and onResume hides any progress left up
 * once a result is held.
 */
package com.norvenia.photolab.wastickers.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.wastickers.SNDStickerAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.StickerItemClickListener

/**
 * The stickers for messengers of one processing session (EXTRA_SESSION_ID): the images of its
 * result (image files on the device; any other uri is fetched when sent), each with the template
 * as its pack. Processing until the result arrives; a tap sends a
 * sticker (StickerItemClickListener), with the progress shown until the user comes back.
 */
class SNDStickersResultFragment : Fragment() {

    lateinit var recyclerView: RecyclerView
    private lateinit var progress: View
    private lateinit var stickerAdapter: SNDStickerAdapter
    private var result: ProcessingResultEvent? = null

    /**
     * True until a matching result arrives, and also while the progress view is visible.
     */
    fun isProcessing(): Boolean = result == null || progress.visibility == View.VISIBLE

    fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progress.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.wa_stickers_fragment, container, false)
        progress = view.findViewById(R.id.progress)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        stickerAdapter = SNDStickerAdapter(StickerItemClickListener(this, requireContext()))
        recyclerView.adapter = GroupRecyclerViewAdapter(TAG, listOf(stickerAdapter))
        return view
    }

    override fun onStart() {
        super.onStart()
        // A sticky result is delivered again on each registration, so every start rebuilds the
        // list from the stored event.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Coming back to the fragment clears progress left visible after a tap. Before a result
        // arrives, the progress stays on.
        if (result != null) hideProgress()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onResult(event: ProcessingResultEvent) {
        // Events for other sessions are ignored. The id comes from the arguments set in
        // newInstance.
        if (event.sessionId != requireArguments().getDouble(EXTRA_SESSION_ID)) return
        result = event
        // With no template, or a template without legacyId, the fragment TAG is used as the pack
        // name.
        val pack = event.template?.legacyId ?: TAG
        stickerAdapter.items = event.images.map { SNDStickerAdapter.Item(it, pack) }
        hideProgress()
    }

    companion object {
        const val TAG = "SNDStickersResultFragment"
        const val EXTRA_SESSION_ID = "session_id"

        @JvmStatic
        fun newInstance(sessionId: Double) = SNDStickersResultFragment().apply {
            arguments = Bundle().apply { putDouble(EXTRA_SESSION_ID, sessionId) }
        }
    }
}
