/*
 * Records in MainActivity whether the text-to-speech engine started.
 */
package org.dk.blackjack;

import android.speech.tts.TextToSpeech;

/**
 * Enables speech once the text-to-speech engine has started.
 */
public class TtsInitListener implements TextToSpeech.OnInitListener {

	public TtsInitListener(MainActivity activity) {
	}

	@Override
	public void onInit(int status) {
		// Any status other than SUCCESS leaves speech turned off.
		MainActivity.speechEnabled = (status == TextToSpeech.SUCCESS);
	}
}
