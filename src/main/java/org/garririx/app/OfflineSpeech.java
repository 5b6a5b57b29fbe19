/*
 * Runs offline Vosk recognition on a WAV take and compares the recognized words with a script. The
 * constructor loads the language model; check decodes one channel at 16 kHz, collects timed words
 * from every result, and flags confident speech near either end.
 */
package org.garririx.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

final class OfflineSpeech implements AutomaticWordChecks.Engine {
    private final String language;
    private Model model;

    OfflineSpeech(Context context, String language) throws IOException {
        this.language = language;
        if (!SpeechModels.ready(context, language)) throw new IOException("The included Spanish model could not be prepared.");
        model = new Model(SpeechModels.folder(context, language).getAbsolutePath());
    }

    @Override
    public JSONObject check(File wavFile, String script, SpeechModels.Cancellation cancellation)
            throws Exception {
        if (!Wav.valid(wavFile)) throw new IOException("Missing or invalid WAV.");
        JSONArray words = new JSONArray();
        long started = System.currentTimeMillis();
        int channel = PcmConversion.analysisChannel(wavFile, cancellation);
        try (Recognizer recognizer = new Recognizer(model, 16000.0f);
             PcmConversion audio = new PcmConversion(wavFile, 16000, channel)) {
            recognizer.setWords(true);
            byte[] buffer = new byte[8000];
            for (int read; (read = audio.read16(buffer)) > 0;) {
                // Cancellation is checked after each chunk is read and again before the final
                // flush.
                SpeechModels.check(cancellation);
                // A true return means an utterance ended; its words are collected now, and
                // getFinalResult later flushes whatever remains.
                if (recognizer.acceptWaveForm(buffer, read))
                    append(words, new JSONObject(recognizer.getResult()));
            }
            SpeechModels.check(cancellation);
            append(words, new JSONObject(recognizer.getFinalResult()));
        }
        double duration = Wav.info(wavFile).seconds();
        boolean introWords = false, tailWords = false;
        for (int i = 0; i < words.length(); i++) {
            JSONObject word = words.getJSONObject(i);
            // optDouble yields NaN for a missing confidence, which fails this test, so words
            // without one never set either flag.
            if (word.optDouble("conf") >= .75) {
                // Confident words starting before 0.95 s or ending within 0.95 s of the end count:
                // in a 10 s file, a word ending at 9.2 s sets the tail flag.
                introWords |= word.optDouble("start") < .95;
                tailWords |= word.optDouble("end") > duration - .95;
            }
        }
        return WordComparison.compare(script, words, language)
                .put("recognized_speech_in_intro", introWords)
                .put("recognized_speech_in_tail", tailWords)
                .put("analysis_channel", channel + 1)
                .put("analysis_sample_rate_hz", 16000)
                .put("engine", "Vosk 0.3.75").put("model", SpeechModels.id(language))
                .put("processing_ms", System.currentTimeMillis() - started);
    }

    private static void append(JSONArray destination, JSONObject result) throws JSONException {
        JSONArray entries = result.optJSONArray("result");
        // Results lacking a result array add no words.
        if (entries != null) for (int i = 0; i < entries.length(); i++) destination.put(entries.getJSONObject(i));
    }

    @Override public void close() {
        // Nulling the model makes a second close do nothing.
        if (model != null) { model.close(); model = null; }
    }
}
