/*
 * Hosts the SearchFragment from the search layout. When the device has a microphone but no
 * on-device speech recognizer, it routes voice search through a separate recognizer activity. The
 * callback it installs launches the fragment's recognizer intent under REQUEST_SPEECH, and
 * onActivityResult passes a successful result back to the fragment as its query.
 */
package com.garvovan.tv.tamiltv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.SpeechRecognitionCallback
import com.flurry.android.FlurryAgent

/**
 * Hosts the search fragment and feeds voice search results back into it.
 */
class SearchActivity : FragmentActivity() {
    private val DEBUG: Boolean = true
    private val TAG = "SearchSupportActivity"

    var mFragment: SearchFragment? = null

    private var USE_INTERNAL_SPEECH_RECOGNIZER = false
    private var mSpeechRecognitionCallback: SpeechRecognitionCallback? = null
    private val REQUEST_SPEECH = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search)
        // Null if the layout lacks that fragment id; the later !! uses assume it is present.
        mFragment = supportFragmentManager.findFragmentById(R.id.search_fragment) as SearchFragment?
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
            && !SpeechRecognizer.isRecognitionAvailable(applicationContext)) {
            // Build a SpeechRecognitionCallback that starts an intent to
            // do the recognition.
            mSpeechRecognitionCallback = SpeechRecognitionCallback {
                // Any failure to launch the recognizer, such as no activity handling the intent,
                // is logged as a "CRASH" event with its message and not rethrown.
                try {
                    if (DEBUG) Log.v(TAG, "recognizeSpeech")
                    startActivityForResult(mFragment!!.getRecognizerIntent(), REQUEST_SPEECH)
                } catch (e: Exception) {
                    FlurryAgent.logEvent("CRASH", mapOf("error" to e.localizedMessage));
                }
            }
            // Set the callback on the SearchFragment.
            mFragment!!.setSpeechRecognitionCallback(mSpeechRecognitionCallback)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (DEBUG) Log.v(TAG, "onActivityResult requestCode=$requestCode resultCode=$resultCode data=$data")
        // Only results for REQUEST_SPEECH that came back with RESULT_OK reach the fragment;
        // cancelled or unrelated results are ignored.
        if (requestCode == REQUEST_SPEECH && resultCode == Activity.RESULT_OK) {
            mFragment!!.setSearchQuery(data, true)
        }
    }
}
