/*
 * Shows the saved posts from HistoryViewModel in a grid, or an empty view when there are none. The
 * observer refills contents, which is the same list the adapter holds, and then notifies the
 * adapter. Tapping a post stores it in MyApp.post and opens a screen chosen by the post's status
 * and type. On every start the RateOrFeedback library gets the chance to show its review and
 * feedback dialogs.
 */
package com.torroren.honyaku.ui.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.torroren.honyaku.ImageActivity
import com.torroren.honyaku.MyApp
import com.torroren.honyaku.R
import com.torroren.honyaku.UploadTaskActivity
import com.torroren.honyaku.VideoActivity
import com.torroren.honyaku.VideoAudioActivity
import com.torroren.honyaku.VideoTextAudioActivity
import com.torroren.honyaku.adapter.HistoryAdapter
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.entity.PostEntity
import com.torroren.honyaku.util.DetectType
import com.torroren.honyaku.util.StatusType
import com.torroren.honyaku.util.openUrl
import com.torroren.honyaku.util.rstr
import jp.co.runners.rateorfeedback.RateOrFeedback

class DashboardFragment : Fragment() {

    private lateinit var viewAdapter: HistoryAdapter
    private val viewModel:HistoryViewModel by viewModels()

    /**
     * The adapter is built on this list, so updates change it in place instead of replacing it.
     */
    var contents:MutableList<PostEntity> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        var myview = inflater.inflate(R.layout.fragment_dashboard, container, false)

        var gv = myview.findViewById<GridView>(R.id.history_recycler_view)
        var emptyView = myview.findViewById<View>(R.id.emptyView)
        // LiveData delivers to viewLifecycleOwner only once the view is started, so the observer
        // runs after viewAdapter has been assigned below.
        viewModel.fetchSavedPosts().observe(viewLifecycleOwner, Observer { datas ->
            contents.clear()
            // A listen error hands on null, which leaves the list empty.
            datas?.let { contents.addAll(it) }
            // For example, three posts show the grid and hide the empty view, and zero posts do
            // the reverse.
            if(contents.size > 0){
                gv.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
            }else{
                gv.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
            }
            viewAdapter.notifyDataSetChanged()
        })

            // Uses the application context, so the adapter does not hold the activity.
            viewAdapter = HistoryAdapter(activity?.getApplicationContext()!!, contents)

            gv.setOnItemClickListener { _, _, i, _ ->
                val post = contents.get(i)
                // The intents below carry no extras; the chosen post is handed over only through
                // MyApp.post.
                MyApp.post = post
                // Only a success status leads to a result screen; every other status opens
                // UploadTaskActivity.
                when(StatusType(post.status)){
                    StatusType.success ->{
                        // unknown types are treated as plain video
                        when(DetectType(post.type) ?: DetectType.video){
                            DetectType.image ->{
                                var intent = Intent(getContext(), ImageActivity::class.java)
                                startActivity(intent)
                            }

                            DetectType.video ->{

                                var intent = Intent(getContext(), VideoActivity::class.java)
                                startActivity(intent)
                            }

                            DetectType.video_audio ->{
                                var intent = Intent(getContext(), VideoAudioActivity::class.java)
                                startActivity(intent)
                            }

                            DetectType.video_text_audio ->{
                                var intent = Intent(getContext(), VideoTextAudioActivity::class.java)
                                startActivity(intent)
                            }

                            else ->{}
                        }
                    }

                    else ->{
                        var intent = Intent(getContext(), UploadTaskActivity::class.java)
                        startActivity(intent)
                    }
                }
            }

            gv.adapter = viewAdapter

        return myview
    }

    override fun onStart() {
        super.onStart()
        // Runs on each start; the library's stored timing decides whether anything is shown.
        reviewDialog()
    }

    fun reviewDialog() {
        val rateOrFeedback = RateOrFeedback(this)
        rateOrFeedback
            .setPlayStoreUrl(AppDefine.googleStoreUrl)
            // リクエストするレビューリクエストダイアログの開始リクエストID
            .setReviewRequestId(20)
            // 表示してからどれくらい（秒）経過したら再び表示するか
            .setIntervalFromPreviousShowing((3600 * 24 * 7).toLong())
            // インストールしてからどれくらい（秒）経過しないとレビュー依頼を表示しないか
            .setNotShowTermSecondsFromInstall((3600 * 24 * 7).toLong())
            // ダイアログに出力するメッセージ
            .setAskLikeAppDialogMessage(rstr(R.string.ask1))
            // ダイアログの「YES」に相当するボタンのタイトル
            .setAskLikeAppDialogPositiveTitle(rstr(R.string.yes1))
            // ダイアログの「NO」に相当するボタンのタイトル
            .setAskLikeAppDialogNegativeTitle(rstr(R.string.no1))
            // ダイアログに出力するメッセージ
            .setRequestReviewDialogMessage(rstr(R.string.ask2))
            // ダイアログの「YES」に相当するボタンのタイトル
            .setRequestReviewDialogPositiveTitle(rstr(R.string.yes2))
            // ダイアログの「NO」に相当するボタンのタイトル
            .setRequestReviewDialogNegativeTitle(rstr(R.string.no2))
            // ダイアログに出力するメッセージ
            .setRequestFeedbackDialogMessage(rstr(R.string.ask3))
            // ダイアログの「YES」に相当するボタンの処理
            .setRequestFeedbackDialogOnPositive {
                // The fragment may be detached by the time the button is pressed; a null context
                // means the URL is not opened.
                val context = context
                if (context != null) {
                    openUrl(context, AppDefine.requestUrl)
                }
            }
            // ダイアログの「YES」に相当するボタンのタイトル
            .setRequestFeedbackDialogPositiveTitle(rstr(R.string.yes3))
            // ダイアログの「NO」に相当するボタンのタイトル
            .setRequestFeedbackDialogNegativeTitle(rstr(R.string.no3))
            // ダイアログの表示
            .showIfNeeds()
    }
}
