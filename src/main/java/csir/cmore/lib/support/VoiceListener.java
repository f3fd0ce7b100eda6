package csir.cmore.lib.support;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;

/**
 * Writes what the speech recogniser hears into a text field; the speak button shows while it listens.
 */
public class VoiceListener implements RecognitionListener {
    private static final String TAG = "VoiceListener";

    private EditText mTarget;
    private ImageButton mButton;
    private boolean mIsListening;

    public VoiceListener(EditText target, ImageButton button) {
        mTarget = target;
        mButton = button;
    }

    /**
     * @return true while the recogniser listens
     */
    public boolean isIsListening() {
        return mIsListening;
    }

    private void setListening(boolean listening) {
        mIsListening = listening;
        if (mButton != null) {
            mButton.setSelected(listening);
        }
    }

    private void showResults(Bundle results) {
        ArrayList<String> texts = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (texts != null && !texts.isEmpty()) {
            mTarget.setText(texts.get(0));
            mTarget.setSelection(mTarget.getText().length());
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        setListening(true);
    }

    @Override
    public void onBeginningOfSpeech() {
        setListening(true);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        setListening(false);
    }

    @Override
    public void onError(int error) {
        Log.d(TAG, "error " + error);
        setListening(false);
    }

    @Override
    public void onResults(Bundle results) {
        setListening(false);
        showResults(results);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        showResults(partialResults);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
