/*
 * Checks that client playback follows the server's screen state and the config file. Tests either
 * deliver a full "update" payload built by StandInServer.writeFull, or send ScreenActionSender
 * actions and run the client's tasks so the server's answer is applied. They then inspect the
 * single SyncVideoPlayer in ALL: its link, VLC options, slave list, clock and volume. config()
 * writes votivescreens.json and clears ScreensModConfig.INSTANCE, which the tests rely on to make
 * the next get() read the new file. The AfterEach writes {} so a proxy or broken file from one
 * test does not reach the next.
 */
package ignis.screens;

import static org.junit.jupiter.api.Assertions.*;

import ignis.screens.config.ScreensModConfig;
import ignis.screens.net.ScreenActionSender;
import ignis.screens.player.ScreenPlayer;
import ignis.screens.screen.ClientScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import me.srrapero720.watermedia.api.player.SyncVideoPlayer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3419;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** Jobs 5 and 6: playback follows the server state; volume falls with distance. */
class PlaybackTest extends HostTestBase {

    /**
     * Exactly one live player is expected, so a second player, or none, fails here rather than
     * leaving a later check to act on the wrong one.
     */
    private static SyncVideoPlayer media() {
        assertEquals(1, SyncVideoPlayer.ALL.size());
        return SyncVideoPlayer.ALL.get(0);
    }

    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("votivescreens.json");
    }

    private static void config(String json) throws Exception {
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), json);
        setField(ScreensModConfig.class, "INSTANCE", null);
    }

    @AfterEach
    void defaultConfig() throws Exception {
        config("{}");
    }

    @Test
    void aPlayingScreenStartsAtThePlayheadWithTheConfiguredProxyAndItsAudioTrack() throws Exception {
        // An HTTP proxy with credentials must become a single --http-proxy option in
        // user:password@host:port form.
        config("{\"proxy\":{\"enabled\":true,\"type\":\"HTTP\",\"host\":\"proxy.local\",\"port\":8080,\"username\":\"u\",\"password\":\"p\"}}");
        StandInServer.Screen s = new StandInServer.Screen();
        s.url = s.video = "https://v/1";
        s.audio = "https://a/1";
        s.state = 0;
        // State 0 with a start time 30 s back must start playing at the playhead. The window
        // 30000..32000 ms allows up to 2 s between delivery and the check.
        s.startedAtMs = System.currentTimeMillis() - 30_000L;
        deliver("update", out -> StandInServer.writeFull(out, s));
        SyncVideoPlayer m = media();
        assertEquals("https://v/1", m.getUrl());
        assertTrue(Arrays.asList(m.getOptions()).contains("--http-proxy=u:p@proxy.local:8080"));
        // The slave list records each added slave as TYPE:uri, so the audio link shows up as one
        // AUDIO entry.
        assertEquals(List.of("AUDIO:https://a/1"), m.raw().mediaPlayer().slaveList());
        assertTrue(m.isPlaying());
        assertTrue(m.getTime() >= 30_000L && m.getTime() < 32_000L, "time " + m.getTime());

        // A SOCKS5 proxy adds --socks, --socks-user and --socks-pwd after the four fixed options,
        // instead of one combined option.
        config("{\"proxy\":{\"enabled\":true,\"type\":\"SOCKS5\",\"host\":\"s.local\",\"port\":1080,\"username\":\"u\",\"password\":\"p\"}}");
        assertEquals(List.of("--network-caching=1500", "--no-stats", "--no-osd", "--quiet", "--socks=s.local:1080",
                "--socks-user=u", "--socks-pwd=p"), Arrays.asList(ScreensModConfig.get().vlcArgs()));

        // The JSON is cut off mid-object. Parsing fails, the defaults apply, and the file is left
        // as written rather than replaced.
        String broken = "{\"proxy\":{\"enabled\":true,\"host\":\"s.local\",";
        config(broken);
        assertFalse(ScreensModConfig.get().proxy.enabled, "a file that doesn't parse gives the defaults");
        assertEquals(broken, Files.readString(configFile()));
    }

    @Test
    void pauseStopAndDriftFollowTheServer() {
        ClientScreen s = placeLoaded("https://v/1");
        // A freshly placed screen is stopped, and no player exists until play is applied.
        assertTrue(SyncVideoPlayer.ALL.isEmpty(), "a stopped screen makes no media player");
        ScreenActionSender.play(s.id);
        host.mc.runTasks();
        SyncVideoPlayer m = media();
        assertTrue(m.isPlaying());
        // After seeking to 60 s, the time must land within 1 s of it.
        ScreenActionSender.seek(s.id, 60_000L);
        host.mc.runTasks();
        assertTrue(Math.abs(m.getTime() - 60_000L) < 1_000L, "drift seek, time " + m.getTime());
        ScreenActionSender.pause(s.id);
        host.mc.runTasks();
        assertTrue(m.isPaused());
        ScreenActionSender.play(s.id);
        host.mc.runTasks();
        assertTrue(m.isPlaying());
        ScreenActionSender.stop(s.id);
        host.mc.runTasks();
        // stop() clears started, so the player is no longer ready and the status reads STOPPED.
        assertFalse(m.isReady());
        assertEquals(ScreenPlayer.DisplayStatus.STOPPED, mod.playerManager().get(s.id).computeStatus(screen(s.id)));
    }

    @Test
    void aFinishedClipIsReportedOnceAndABrokenOneAsksForANewLink() {
        ClientScreen s = placeLoaded("https://v/1");
        // With a 200 ms clip, pumping 600 ms runs past the end. getTime() fires finished only on
        // the call that turns playing off, so exactly one "ended 0" line is expected.
        SyncVideoPlayer.clipLengthMs = 200L;
        ScreenActionSender.play(s.id);
        host.pump(600);
        assertEquals(1, serverLog().stream().filter(l -> l.startsWith("c2s_action ended 0")).count());

        // An ftp link breaks the player with an error event. That must show ERROR_PLAY and send a
        // rerequest tagged with the first 8 chars of the id.
        ClientScreen broken = placeLoaded("ftp://v/2");
        ScreenActionSender.play(broken.id);
        host.pump(100);
        assertEquals(ScreenPlayer.DisplayStatus.ERROR_PLAY, mod.playerManager().get(broken.id).computeStatus(screen(broken.id)));
        assertTrue(serverLog().stream().anyMatch(l -> l.startsWith("c2s_rerequest " + broken.id.toString().substring(0, 8))));
    }

    @Test
    void volumeFallsWithDistanceAndTheRecordsSettingAndIsZeroOutOfRange() {
        ClientScreen s = placeLoaded("https://v/1");
        ScreenActionSender.play(s.id);
        host.mc.runTasks();
        // Sets class_3419.field_15247 to 0.25; the finally block puts it back to 1 so later tests
        // play at full volume.
        host.mc.field_1690.setVolume(class_3419.field_15247, 0.25f);
        try {
            // audio range 24: full up to 4.8, half way at 14.4; volume 80 * 0.5 * sqrt(0.25) * 1.5 = 30
            host.mc.field_1724.y = s.y + s.height / 2.0;
            host.mc.field_1724.z = s.z + 14.4;
            host.pump(250);
            assertEquals(30, media().getVolume());
            // 30 is beyond the range of 24, so the volume must drop to 0.
            host.mc.field_1724.z = s.z + 30;
            host.pump(250);
            assertEquals(0, media().getVolume());
        } finally {
            host.mc.field_1690.setVolume(class_3419.field_15247, 1f);
        }
    }
}
