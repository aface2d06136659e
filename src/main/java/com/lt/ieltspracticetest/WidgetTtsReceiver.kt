/*
 * Receives the vocabulary widget's speak broadcast and hands the word to WidgetTtsManager,
 * keeping the broadcast open until speaking ends.
 */
package com.lt.ieltspracticetest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetTtsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val word = intent.getStringExtra(EXTRA_WORD).orEmpty()
        val pendingResult = goAsync()
        WidgetTtsManager.launchSpeakFromReceiver(context.applicationContext, word) {
            pendingResult.finish()
        }
    }

    companion object {
        private const val EXTRA_WORD = "word"

        fun buildSpeakIntent(context: Context, word: String): Intent =
            Intent(context, WidgetTtsReceiver::class.java)
                .setAction("com.lt.ieltspracticetest.action.SPEAK_WORD")
                .putExtra(EXTRA_WORD, word)
    }
}
