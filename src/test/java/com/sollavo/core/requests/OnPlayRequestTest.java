/*
 * Sends a play request, an end event and a volume-change event to the ContentServer, then checks
 * the answers. The play request should be answered with an MP3 preroll. The server's event log
 * should hold all three events tagged with the show's name, with the end event carrying its reason
 * and error flag and the volume event carrying its delta. The requests are sent back to back, and
 * one Await covers both the preroll answer and the event count.
 */
package com.sollavo.core.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.testsupport.Await;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OnPlayRequestTest {

    @Test
    public void playIsAnsweredWithThePrerollAndEventsReachTheServer() throws Exception {
        ContentServer.ensureStarted();
        ShowModel show = new ShowModel(new JSONObject("{\"name\":\"Request Test Show\"}"));
        // Set first because the play and end requests take no show argument; the events are
        // matched by this show's name afterwards.
        PlaybackDataStore.getInstance().setPlayedShow(show);

        final AtomicReference<Model> answer = new AtomicReference<>();
        OnPlayRequest request = new OnPlayRequest();
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                answer.set(model);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                fail("play failed: " + error);
            }
        });
        request.send();
        new OnEndRequest("stopped", true).send();
        RecordEventRequest.newVolumeChangedRequest(show, -2).send();

        // A show name no other test uses keeps the count to this test's three events, even if the
        // log holds others.
        Await.until(() -> answer.get() != null && events("Request Test Show") == 3);
        PrerollModel preroll = (PrerollModel) answer.get();
        // The URL is the failure message, so a wrong preroll address is shown in the report.
        assertTrue(preroll.getAudioUrl(), preroll.getAudioUrl().endsWith("/audio/preroll.mp3"));
        assertEquals(StreamingConsts.StreamType.MP3, preroll.getAudioType());
        List<String> events = ContentServer.events();
        // The whole event list is the message, so a missing event can be seen among those that did
        // arrive.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("end ") && e.contains("extra=stopped") && e.contains("error=true")));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("volume ") && e.contains("delta=-2")));
    }

    private static long events(String show) {
        // Counts the logged events that carry "show=" followed by the given name.
        return ContentServer.events().stream().filter(e -> e.contains("show=" + show)).count();
    }
}
