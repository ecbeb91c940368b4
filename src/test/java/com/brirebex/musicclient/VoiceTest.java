/*
 * Robolectric tests of voice recognition across VoiceActivity, RecognitionThread and TrackParser.
 * Microphone input is faked through ShadowAudioRecord, and recognition answers are supplied as
 * JSON through the NativeMusichunterClient.TRACKS_PROPERTY system property. setUp grants
 * phone-state and record-audio permissions and sets a one-track answer; tearDown removes the audio
 * source. UI tests tap the action button, check the searching label, then poll with
 * StubSupport.waitFor until a result or toast appears. Recorder captures listener callbacks in
 * order for the direct RecognitionThread test.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.brirebex.musicclient.nativemethod.NativeMusichunterClient;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.star.StarMainPageActivity;
import com.elvevik.star.VoiceActivity;
import com.elvevik.stub.StubSupport;
import com.fenvolin.star.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * One track whose name, artist_name and album fields the UI test expects to see on screen.
     */
    private static final String TRACKS = "[{\"name\":\"回声\",\"artist_name\":\"陈默\",\"album\":\"回声\"}]";

    /** Feeds AudioRecord a 440 Hz tone, or silence; a paced one in real time, as a microphone does. */
    private static void microphone(final boolean tone, final boolean paced) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (paced) {
                    try {
                        // 16000 bytes per second is 8000 two-byte samples per second, matching the
                        // 8000.0 rate below; e.g. a 3200-byte read sleeps 200 ms.
                        Thread.sleep(size * 1000L / 16000);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
                // The i + 1 bound stops before a trailing odd byte, so every write fills a full
                // two-byte sample.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    // sample persists across reads, so the wave continues without phase jumps;
                    // e.g. sample 5 gives sin(1.7279) ≈ 0.9877, and 8000 times that truncates to
                    // 7901.
                    short value = tone ? (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 8000.0)) : 0;
                    // Little-endian order: low byte first, then high byte.
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
    }

    @Before
    public void setUp() {
        shadowOf((Application) AppUtil.getAppContext()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
        System.setProperty(NativeMusichunterClient.TRACKS_PROPERTY, TRACKS);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private static VoiceActivity tapAction() {
        // setup runs create, start and resume, and visible attaches the window so isShown reflects
        // real visibility.
        return tapAction(Robolectric.buildActivity(VoiceActivity.class).setup().visible().get());
    }

    private static VoiceActivity tapAction(VoiceActivity voice) {
        voice.findViewById(R.id.action).performClick();
        // The label change confirms the tap actually started recognition.
        assertEquals("搜索中……", text(voice, R.id.infotv));
        return voice;
    }

    private static String text(VoiceActivity voice, int id) {
        return ((TextView) voice.findViewById(id)).getText().toString();
    }

    @Test
    public void toneGivesTheTrackAndATapOpensItsArtistsStarPage() throws Exception {
        microphone(true, true);
        // shown again after being stopped, as after the home key
        final VoiceActivity voice = tapAction(Robolectric.buildActivity(VoiceActivity.class).setup()
                .pause().stop().restart().start().resume().visible().get());
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return voice.findViewById(R.id.musicname).isShown();
            }
        });
        assertEquals("回声", text(voice, R.id.infotv));
        assertEquals("陈默", text(voice, R.id.musicname));
        // Tapping the track name must open the star page with the artist as "starName", the key
        // StarMainPageActivity reads.
        voice.findViewById(R.id.infotv).performClick();
        Intent intent = shadowOf(voice).getNextStartedActivity();
        assertEquals(StarMainPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("陈默", intent.getStringExtra("starName"));
    }

    @Test
    public void silenceGivesNoResultAndReturnsToIdle() throws Exception {
        microphone(false, true);
        final VoiceActivity voice = tapAction();
        StubSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Silence must end in the no-result toast rather than a track.
                return "未检测到结果".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After no result the label returns to idle, and back then finishes the activity.
        assertEquals("轻触开始", text(voice, R.id.infotv));
        voice.findViewById(R.id.back).performClick();
        assertTrue(voice.isFinishing());
    }

    @Test
    public void secondTapCancels() throws Exception {
        microphone(true, true);
        VoiceActivity voice = tapAction();
        // A second tap while searching cancels and restores the idle label at once.
        voice.findViewById(R.id.action).performClick();
        assertEquals("轻触开始", text(voice, R.id.infotv));
        // Waits in real time, then drains the main looper so any late result or toast would be
        // handled before the checks.
        Thread.sleep(4000);
        ShadowLooper.idleMainLooper();
        assertFalse(voice.findViewById(R.id.musicname).isShown());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Logs callbacks as strings in arrival order; volume callbacks are ignored, so the log holds
     * only end, result and error.
     */
    private static final class Recorder implements RecognitionListener {
        final List<String> calls = new ArrayList<String>();
        DoresoMusicTrack[] tracks;

        @Override
        public void onError(int error, String des) {
            calls.add("error " + error);
        }

        @Override
        public void onResult(DoresoMusicTrack[] result) {
            tracks = result;
            calls.add("result");
        }

        @Override
        public void onVolume(double vol) {
        }

        @Override
        public void onRecordingEnd() {
            calls.add("end");
        }
    }

    @Test
    public void serviceErrorCodesMapToTheClientsCodes() {
        // Unpaced input lets run() finish without real-time waits.
        microphone(true, false);
        // Pairs of service error code and expected client code; the unlisted 12345 is expected to
        // map to 4012, the same as 10002.
        int[][] codes = {{10001, 4011}, {10002, 4012}, {10004, 4013}, {10007, 4017}, {10008, 4018}, {12345, 4012}};
        for (int[] code : codes) {
            System.setProperty(NativeMusichunterClient.TRACKS_PROPERTY,
                    "[{\"errorcode\":" + code[0] + ",\"error\":\"e\"}]");
            Recorder recorder = new Recorder();
            // run() is called on the test thread rather than start(), so every callback has
            // happened before the assertion.
            new RecognitionThread(AppUtil.getAppContext(), "app", 0, recorder).run();
            // Expects the recording end to be reported before the error, with no result callback.
            assertEquals("[end, error " + code[1] + "]", recorder.calls.toString());
        }
    }

    @Test
    public void trackFieldsFallBackToTheirDefaults() {
        // A missing artist becomes "", a missing play offset 0, and a non-numeric rating -1; text
        // that isn't JSON parses to null.
        DoresoMusicTrack[] tracks = TrackParser.parseTracks("[{\"name\":\"回声\",\"rating\":\"high\"}]");
        assertEquals("回声", tracks[0].getName());
        assertEquals("", tracks[0].getArtistName());
        assertEquals(0, tracks[0].getPlayOffset());
        assertEquals(-1, tracks[0].getRating(), 0);
        assertNull(TrackParser.parseTracks("not json"));
    }
}
