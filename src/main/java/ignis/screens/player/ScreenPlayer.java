package ignis.screens.player;

import ignis.screens.VotiveScreensMod;
import ignis.screens.config.ScreensModConfig;
import ignis.screens.net.ScreenActionSender;
import ignis.screens.screen.ClientScreen;
import ignis.screens.screen.ScreenState;

import java.util.UUID;

import me.lib720.caprica.vlcj.media.MediaRef;
import me.lib720.caprica.vlcj.media.MediaSlavePriority;
import me.lib720.caprica.vlcj.media.MediaSlaveType;
import me.lib720.caprica.vlcj.media.TrackType;
import me.lib720.caprica.vlcj.player.base.MediaPlayer;
import me.lib720.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import me.srrapero720.watermedia.api.player.SyncVideoPlayer;

import net.minecraft.class_310;
import net.minecraft.class_3419;

/**
 * Один экран = один VLC-инстанс через {@link SyncVideoPlayer}.
 *
 * <p>Переходы состояния ({@link InternalState}):
 * <ul>
 *   <li>{@link InternalState#IDLE} — ждём URL</li>
 *   <li>{@link InternalState#RESOLVING} — ждём resolved URL, {@code raw} не создан</li>
 *   <li>{@link InternalState#READY} — resolved URLs применены, {@code raw} создаётся лениво;
 *       при смене URL ({@link #currentUrl} отличается от
 *       {@link ClientScreen#url}) — reset на {@link InternalState#IDLE}</li>
 *   <li>{@link InternalState#ERROR} — ошибка resolve</li>
 * </ul>
 *
 * <p>В READY raw-плеер реагирует на состояние сервера через
 * {@link #applyToReady(ClientScreen)}:
 * {@code PLAYING → start/resume}, {@code PAUSED → pause},
 * {@code STOPPED → stop}.
 */
public final class ScreenPlayer {

    public final UUID id;

    private enum InternalState { IDLE, RESOLVING, READY, ERROR }

    /** Состояние плеера для рендера. */
    public enum DisplayStatus {
        NO_URL,             // client url пустой
        RESOLVING,          // resolved URLs ещё нет или плеер не создан
        OPENING,            // VLC.isLoading или ещё не играет
        BUFFERING,          // VLC.isBuffering
        PLAYING,            // VLC играет / готов
        PAUSED,             // VLC.isPaused
        STOPPED,            // client state == STOPPED
        ENDED,              // локально достигнут конец трека
        ERROR_RESOLVE,      // resolve упал
        ERROR_PLAY          // VLC сломан
    }

    /** Последний статус, вычисленный в computeStatus(). */
    private volatile DisplayStatus lastDisplayStatus = DisplayStatus.NO_URL;

    /** Последняя ошибка VLC (error callback). */
    private volatile String lastErrorMessage = "";

    private volatile SyncVideoPlayer raw;

    private String currentUrl = "";
    private String resolvedVideoUrl;
    private String resolvedAudioUrl;
    private InternalState state = InternalState.IDLE;
    /** Был ли выполнен raw.start/startPaused. */
    private volatile boolean startInvoked = false;
    private volatile boolean released = false;
    private ClientScreen pendingScreen;

    public ScreenPlayer(UUID id) {
        this.id = id;
    }

    /** Применяет обновлённый {@link ClientScreen} к плееру. */
    public void apply(ClientScreen s) {
        if (released) return;
        pendingScreen = s;

        // URL change → полный reset.
        if (!s.url.equals(currentUrl)) {
            disposeRaw();
            currentUrl = s.url;
            state = InternalState.IDLE;
            readySeekDone = false;
        }

        // An empty URL leaves the player idle with no VLC instance.
        if (s.url.isEmpty()) return;

        if (state == InternalState.IDLE) {
            if (!s.hasResolvedUrl()) {
                state = InternalState.RESOLVING;
                return;
            }
            initializeFromResolved(s);
            return;
        }

        if (state == InternalState.RESOLVING) {
            if (s.hasResolvedUrl()) initializeFromResolved(s);
            return;
        }

        // ERROR is only left by a URL change, which resets the state to IDLE above.
        if (state == InternalState.ERROR) return;

        // READY
        if (state == InternalState.READY) {
            // Новый resolved video URL: если плеер отсутствует или сломан — полный reinit,
            // иначе просто запоминаем новые URL.
            if (s.hasResolvedUrl() && !s.resolvedVideoUrl.equals(resolvedVideoUrl)) {
                // Reinit only when there is no player or it is broken. A working player keeps
                // playing its current stream, and the new URLs are used at its next start.
                boolean forceReinit = raw == null || (raw.isSafeUse() && raw.isBroken());
                resolvedVideoUrl = s.resolvedVideoUrl;
                resolvedAudioUrl = s.resolvedAudioUrl == null || s.resolvedAudioUrl.isEmpty()
                        ? null : s.resolvedAudioUrl;
                if (forceReinit) {
                    VotiveScreensMod.LOGGER.info(
                        "[screens] player {} broken/null → reinit на свежем resolved URL",
                        shortId());
                    // Clear the end and seek flags so the new instance reports its end and does
                    // its initial seek again.
                    localEnded = false;
                    endedSent = false;
                    readySeekDone = false;
                    disposeRaw();
                    initializeFromResolved(s);
                    return;
                }
            }
            applyToReady(s);
        }
    }

    private void initializeFromResolved(ClientScreen s) {
        resolvedVideoUrl = s.resolvedVideoUrl;
        resolvedAudioUrl = s.resolvedAudioUrl == null || s.resolvedAudioUrl.isEmpty() ? null : s.resolvedAudioUrl;
        // raw не создаём тут — его создаст applyToReady при PLAYING (raw.start)
        // или PAUSED (raw.startPaused).
        raw = null;
        startInvoked = false;
        state = InternalState.READY;
        VotiveScreensMod.LOGGER.debug("[screens] player {} resolved: video={} audio={}",
            shortId(),
            truncate(resolvedVideoUrl, 80),
            resolvedAudioUrl == null ? "(muxed)" : truncate(resolvedAudioUrl, 80));
        // pendingScreen is the screen passed to the current apply(), so the resolved URLs are
        // applied to that server state right away.
        if (pendingScreen != null) applyToReady(pendingScreen);
    }

    /** Лениво создаёт SyncVideoPlayer при первом PLAYING/PAUSED. */
    private void ensureRawCreated() {
        if (raw != null) return;
        raw = new SyncVideoPlayer(class_310.method_1551());
        attachVlcEventListener();
    }

    /** Логирует события VLC и отмечает ошибки и конец трека. */
    private void attachVlcEventListener() {
        // Events are only hooked when the wrapped native player exists. Without it, errors and end
        // of track are never reported.
        if (raw == null || raw.raw() == null) return;
        final String shortId = shortId();
        raw.raw().mediaPlayer().events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            @Override public void opening(MediaPlayer mp) {
                if (released) return;
                VotiveScreensMod.LOGGER.debug("[screens] [vlc {}] opening", shortId);
            }
            @Override public void buffering(MediaPlayer mp, float cache) {
                if (released) return;
                // Логируем только около 0% и 100%, чтобы не спамить.
                if (cache <= 0.1f || cache >= 99.9f) {
                    VotiveScreensMod.LOGGER.info("[screens] [vlc {}] buffering {}%", shortId, (int)cache);
                }
            }
            @Override public void playing(MediaPlayer mp) {
                if (released) return;
                VotiveScreensMod.LOGGER.info("[screens] [vlc {}] playing", shortId);
            }
            @Override public void paused(MediaPlayer mp) {
                if (released) return;
                VotiveScreensMod.LOGGER.info("[screens] [vlc {}] paused", shortId);
            }
            @Override public void stopped(MediaPlayer mp) {
                if (released) return;
                VotiveScreensMod.LOGGER.info("[screens] [vlc {}] stopped", shortId);
                // After a stop the next PLAYING or PAUSED must run the full start path again.
                startInvoked = false;
            }
            @Override public void error(MediaPlayer mp) {
                if (released) return;
                VotiveScreensMod.LOGGER.error("[screens] [vlc {}] ERROR — playback failed", shortId);
                lastErrorMessage = "Playback failed";
            }
            @Override public void finished(MediaPlayer mp) {
                if (released) return;
                VotiveScreensMod.LOGGER.info("[screens] [vlc {}] finished — show replay button", shortId);
                // Read by tick(), which sends ended to the server, and by computeStatus(), which
                // reports ENDED.
                localEnded = true;
                startInvoked = false;
            }
            @Override public void mediaChanged(MediaPlayer mp, MediaRef media) {
                if (released) return;
                VotiveScreensMod.LOGGER.debug("[screens] [vlc {}] mediaChanged", shortId);
            }
            @Override public void corked(MediaPlayer mp, boolean corked) {
                if (released) return;
                VotiveScreensMod.LOGGER.debug("[screens] [vlc {}] corked={}", shortId, corked);
            }
            @Override public void elementaryStreamAdded(MediaPlayer mp, TrackType type, int id) {
                if (released) return;
                VotiveScreensMod.LOGGER.debug("[screens] [vlc {}] esAdded type={} id={}", shortId, type, id);
            }
        });
    }

    private void applyToReady(ClientScreen s) {
        // A new startedAtMs means the track was restarted or changed on the server, so the local
        // end flags are cleared and a later finish can be reported again.
        if (s.startedAtMs != lastAppliedStartedAt) {
            lastAppliedStartedAt = s.startedAtMs;
            localEnded = false;
            endedSent = false;
        }

        switch (s.state) {
            case PLAYING -> ensureStartedAndSeek(s, /*paused*/ false);
            case PAUSED -> ensureStartedAndSeek(s, /*paused*/ true);
            case STOPPED -> {
                // Only stop VLC if start/startPaused was actually issued. raw may be null here,
                // because it is created lazily.
                if (startInvoked) {
                    raw.stop();
                    startInvoked = false;
                }
                readySeekDone = false;
                // Resetting this to 0 makes the next PLAYING or PAUSED count as a new startedAtMs
                // even if the server sends the same value again.
                lastAppliedStartedAt = 0L;
            }
            default -> { }
        }
    }

    /** Запускает плеер (play/paused + seek на playhead) либо синхронизирует уже запущенный. */
    private void ensureStartedAndSeek(ClientScreen s, boolean paused) {
        // The first start picks play or paused and seeks once. Later calls only correct drift and
        // the play/pause state.
        if (!startInvoked) {
            // A track that finished here stays ended until a new startedAtMs clears localEnded.
            if (localEnded) return;
            ensureRawCreated();
            if (raw == null) return;
            String[] vlcArgs = ScreensModConfig.get().vlcArgs();
            if (paused) raw.startPaused(resolvedVideoUrl, vlcArgs);
            else raw.start(resolvedVideoUrl, vlcArgs);
            // Set before the audio slave and seek, so a following apply() takes the sync path
            // instead of starting again.
            startInvoked = true;
            // Отдельный аудиопоток добавляется как slave-дорожка.
            if (resolvedAudioUrl != null) {
                attachAudioSlave(resolvedAudioUrl);
            }
            long head = computePlayheadMs(s);
            // Positions up to 1 s are not worth a seek right after start.
            if (head > 1_000L) raw.seekTo(head);
            return;
        }
        // Already started — just sync play/pause + drift если difference большой.
        long serverHead = computePlayheadMs(s);
        long localTime = raw.getTime();
        // Drift over DRIFT_THRESHOLD_MS triggers a seek, as in tick().
        if (Math.abs(serverHead - localTime) > DRIFT_THRESHOLD_MS && serverHead >= 0L) {
            raw.seekTo(serverHead);
        }
        if (paused) {
            if (!raw.isPaused()) raw.pause();
        } else {
            if (raw.isPaused()) raw.play();
        }
    }

    /**
     * Добавляет отдельный audio-stream как slave-дорожку к VLC.
     * Добавление выполняется через submit() медиаплеера.
     */
    private void attachAudioSlave(String audioUrl) {
        // Captures the current instance so the queued task does not act on a later replacement of
        // raw.
        final SyncVideoPlayer r = this.raw;
        if (r == null || r.raw() == null) return;
        try {
            // The slave is added through the media player's submit() rather than called directly
            // here.
            r.raw().mediaPlayer().submit(() -> {
                // The task may run after release or disposal, so it checks again before touching
                // VLC.
                if (released || r.raw() == null) return;
                try {
                    boolean ok = r.raw().mediaPlayer().media().slaves().add(
                        MediaSlaveType.AUDIO, MediaSlavePriority.HIGHEST, audioUrl);
                    if (!ok) {
                        VotiveScreensMod.LOGGER.warn(
                            "[screens] player {} audio slave reject", shortId());
                    }
                } catch (Throwable t) {
                    VotiveScreensMod.LOGGER.warn(
                        "[screens] player {} audio slave fail: {}", shortId(), t.getMessage());
                }
            });
        } catch (Throwable t) {
            VotiveScreensMod.LOGGER.warn("[screens] attachAudioSlave outer fail: {}", t.getMessage());
        }
    }

    /**
     * Playhead из startedAtMs:
     * <ul>
     *   <li>PAUSED  → {@code max(0, startedAtMs)}</li>
     *   <li>иначе   → {@code max(0, now - startedAtMs)}</li>
     * </ul>
     */
    private static long computePlayheadMs(ClientScreen s) {
        // A non-positive startedAtMs means there is no position, so playback starts at 0 and
        // initial seeks are skipped.
        if (s.startedAtMs <= 0L) return 0L;
        // While PAUSED, startedAtMs itself is taken as the position in ms; in every other state it
        // is a wall-clock start time and the position is the time elapsed since it.
        if (s.state == ScreenState.PAUSED) return Math.max(0L, s.startedAtMs);
        // Example: a start 12_000 ms ago gives a playhead of 12_000. The max() keeps a start time
        // in the future from producing a negative seek.
        return Math.max(0L, System.currentTimeMillis() - s.startedAtMs);
    }

    // ---- continuous tick: sync validation ----

    private boolean firstFrameLogged = false;
    /** Последний drift-check timestamp (3s interval). */
    private long lastDriftCheckMs = 0L;
    /** Initial seek делается ОДИН раз когда VLC ready после raw.start. */
    private boolean readySeekDone = false;
    /** Выставляется в VLC callback finished(). */
    private volatile boolean localEnded = false;
    /** Не даёт отправить ended повторно; сбрасывается при новом startedAtMs. */
    private boolean endedSent = false;
    /** changed-detection: {@link ClientScreen#startedAtMs} из прошлого apply-call. */
    private long lastAppliedStartedAt = 0L;

    /** Время последнего запроса re-resolve. */
    private long lastRerequestMs = 0L;
    /** Пауза между запросами re-resolve. */
    private static final long REREQUEST_CLIENT_COOLDOWN_MS = 30_000;

    /** Интервал drift-check. */
    private static final long DRIFT_CHECK_INTERVAL_MS = 3_000;
    /** Drift > 1.5s → seek. */
    private static final long DRIFT_THRESHOLD_MS = 1_500;

    /**
     * Distance audio attenuation: полная громкость до {@code VOLUME_FULL_FRACTION}×range,
     * затем линейно до нуля на границе range.
     */
    private static final float VOLUME_FULL_FRACTION = 0.2f;

    /** Время последнего обновления громкости (раз в 200мс). */
    private long lastVolumeUpdateMs = 0L;

    /** Множитель громкости. */
    private static final float VOLUME_BOOST = 1.5f;
    /** Верхний предел громкости для setVolume. */
    private static final int VLC_VOLUME_CAP = 150;

    /**
     * Периодическая синхронизация:
     * <ol>
     *   <li>Громкость по расстоянию — не чаще раза в 200мс.</li>
     *   <li>PLAYING: при сломанном плеере — запрос re-resolve (с cooldown); отправка ended
     *       при локальном конце трека; initial seek после готовности VLC; drift-check каждые
     *       {@code DRIFT_CHECK_INTERVAL_MS} — seek если
     *       {@code |localTime - expected| > DRIFT_THRESHOLD_MS}.</li>
     * </ol>
     *
     * @param lastKnown последний {@link ClientScreen}; null → только пропуск.
     */
    public void tick(ClientScreen lastKnown) {
        // Does nothing until the player has started at least once, because raw is created lazily.
        if (released || raw == null) return;
        // Освобождённый нативный плеер трогать нельзя.
        if (!raw.isSafeUse()) return;
        long now = System.currentTimeMillis();
        // Громкость по расстоянию — раз в 200мс, независимо от состояния.
        if (now - lastVolumeUpdateMs > 200) {
            lastVolumeUpdateMs = now;
            if (lastKnown != null && isWithinAudibleRange(lastKnown)) {
                updateDistanceVolume(lastKnown);
            } else if (lastKnown != null) {
                // Вне диапазона — сразу тишина.
                try { raw.setVolume(0); } catch (Throwable ignored) {}
            }
        }
        if (lastKnown == null) return;
        if (lastKnown.state != ScreenState.PLAYING) return;

        // Плеер сломан под PLAYING — просим сервер заново выполнить resolve (с cooldown).
        if (raw.isBroken()) {
            if ((now - lastRerequestMs) > REREQUEST_CLIENT_COOLDOWN_MS) {
                lastRerequestMs = now;
                VotiveScreensMod.LOGGER.warn(
                    "[screens] player {} broken под PLAYING → запрос re-resolve", shortId());
                ScreenActionSender.rerequestResolve(id);
            }
            return;
        }

        // Локальный конец трека — сообщаем серверу один раз.
        if (localEnded && !endedSent && lastKnown.queueIndex >= 0) {
            endedSent = true;
            ScreenActionSender.ended(id, lastKnown.queueIndex);
        }

        // Initial seek — один раз когда VLC ready.
        if (!readySeekDone && raw.isReady() && raw.isPlaying()) {
            long target = computePlayheadMs(lastKnown);
            if (target > 1_000L && raw.isSeekAble()) {
                raw.seekTo(target);
                VotiveScreensMod.LOGGER.debug(
                    "[screens] player {} initial-ready seek to {}ms", shortId(), target);
            }
            readySeekDone = true;
            // Starts the drift interval from now, so the first drift check comes 3 s after the
            // initial seek.
            lastDriftCheckMs = now;
            return;
        }

        // Drift validation: 3s interval.
        if (now - lastDriftCheckMs < DRIFT_CHECK_INTERVAL_MS) return;
        lastDriftCheckMs = now;

        if (!raw.isReady() || !raw.isPlaying() || !raw.isSeekAble()) return;

        long expected = computePlayheadMs(lastKnown);
        long localTime = raw.getTime();
        long drift = localTime - expected;
        // Example: local 10_000 and expected 12_000 give a drift of -2_000, which is over the
        // threshold, so playback seeks to 12_000.
        if (Math.abs(drift) > DRIFT_THRESHOLD_MS && expected >= 0) {
            VotiveScreensMod.LOGGER.debug(
                "[screens] player {} drift {}ms (local={} expected={}) → seek",
                shortId(), drift, localTime, expected);
            raw.seekTo(expected);
        }
    }

    /** Игрок внутри audioRange от центра экрана. */
    private static boolean isWithinAudibleRange(ClientScreen s) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return false;
        double dx = mc.field_1724.method_23317() - s.x;
        // Distance is measured to the vertical centre of the screen: y plus half the height.
        double dy = mc.field_1724.method_23318() - (s.y + s.height / 2.0);
        double dz = mc.field_1724.method_23321() - s.z;
        double range = s.audioRange;
        // Squared distances avoid a square root. The boundary is inclusive.
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

    /** Distance attenuation: distance -> VLC volume 0..VLC_VOLUME_CAP. */
    private void updateDistanceVolume(ClientScreen s) {
        if (s == null || raw == null || !raw.isSafeUse()) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;

        double cx = s.x, cy = s.y + s.height / 2.0, cz = s.z;
        double dx = mc.field_1724.method_23317() - cx;
        double dy = mc.field_1724.method_23318() - cy;
        double dz = mc.field_1724.method_23321() - cz;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        float range = s.audioRange;
        // Example: range 20 gives full volume up to 4 blocks. At 12 blocks attenuation = 1 - 8/16
        // = 0.5.
        float fullDist = range * VOLUME_FULL_FRACTION;
        float attenuation;
        if (dist <= fullDist) attenuation = 1.0f;
        else if (dist >= range) attenuation = 0.0f;
        else attenuation = (float)(1.0 - (dist - fullDist) / (range - fullDist));

        float records = mc.field_1690.method_1630(class_3419.field_15247);
        // The square root softens low settings. The records volume 0.25 becomes 0.5.
        float recordsCurve = (float) Math.sqrt(records); // квадратный корень от громкости records

        // Example: volume 100, attenuation 0.5, curve 0.5 and boost 1.5 give 37.5, which rounds to
        // 38. The result is clamped to 0..150.
        int finalVolume = Math.round(s.volume * attenuation * recordsCurve * VOLUME_BOOST);
        finalVolume = Math.max(0, Math.min(VLC_VOLUME_CAP, finalVolume));

        try { raw.setVolume(finalVolume); } catch (Throwable ignored) {}
    }

    // ---- renderer API ----

    public int getGlTextureSafe() {
        if (raw == null || released) return -1;
        // Освобождённый нативный плеер трогать нельзя.
        if (!raw.isSafeUse()) return -1;
        // Текстура только когда плеер готов, играет или на паузе.
        if (!raw.isReady() && !raw.isPlaying() && !raw.isPaused()) return -1;
        int tex = raw.getGlTexture();
        // Первый кадр — лог один раз.
        if (!firstFrameLogged && tex > 0 && raw.getWidth() > 1) {
            firstFrameLogged = true;
            VotiveScreensMod.LOGGER.debug(
                "[screens] player {} FIRST FRAME: tex={} {}x{} time={}ms",
                shortId(), tex, raw.getWidth(), raw.getHeight(), raw.getTime());
        }
        return tex;
    }

    /** Текущий статус плеера для screen; результат кэшируется в {@link #lastDisplayStatus}. */
    public DisplayStatus computeStatus(ClientScreen s) {
        // A released player always reports NO_URL and leaves lastDisplayStatus unchanged.
        if (released) return DisplayStatus.NO_URL;
        if (s == null || s.url == null || s.url.isEmpty()) {
            lastDisplayStatus = DisplayStatus.NO_URL;
            return lastDisplayStatus;
        }
        if (state == InternalState.ERROR) {
            lastDisplayStatus = DisplayStatus.ERROR_RESOLVE;
            return lastDisplayStatus;
        }
        if (state == InternalState.RESOLVING) {
            lastDisplayStatus = DisplayStatus.RESOLVING;
            return lastDisplayStatus;
        }
        if (s.state == ScreenState.STOPPED) {
            lastDisplayStatus = DisplayStatus.STOPPED;
            return lastDisplayStatus;
        }
        // ENDED is checked before raw, so it holds after finished() even though startInvoked is
        // cleared.
        if (localEnded) {
            lastDisplayStatus = DisplayStatus.ENDED;
            return lastDisplayStatus;
        }
        // READY with no instance yet is shown as RESOLVING.
        if (raw == null || !raw.isSafeUse()) {
            lastDisplayStatus = DisplayStatus.RESOLVING;
            return lastDisplayStatus;
        }
        if (raw.isBroken()) {
            lastDisplayStatus = DisplayStatus.ERROR_PLAY;
            return lastDisplayStatus;
        }
        if (raw.isLoading()) {
            lastDisplayStatus = DisplayStatus.OPENING;
            return lastDisplayStatus;
        }
        if (raw.isBuffering()) {
            lastDisplayStatus = DisplayStatus.BUFFERING;
            return lastDisplayStatus;
        }
        if (raw.isPaused()) {
            lastDisplayStatus = DisplayStatus.PAUSED;
            return lastDisplayStatus;
        }
        if (!raw.isPlaying() && !raw.isReady()) {
            lastDisplayStatus = DisplayStatus.OPENING;
            return lastDisplayStatus;
        }
        lastDisplayStatus = DisplayStatus.PLAYING;
        return lastDisplayStatus;
    }

    /** Last seen VLC error message (empty if none). */
    public String getLastErrorMessage() { return lastErrorMessage; }

    public int getWidth() { return raw == null ? 0 : raw.getWidth(); }
    public int getHeight() { return raw == null ? 0 : raw.getHeight(); }

    /**
     * Total duration of the currently-loaded media, in ms. Returns 0 when:
     * - raw null / released / not safe to use
     * - VLC reports a non-positive duration
     */
    public long getDurationMs() {
        if (raw == null || released) return 0L;
        try {
            if (!raw.isSafeUse()) return 0L;
            long d = raw.getDuration();
            return d > 0 ? d : 0L;
        } catch (Throwable t) { return 0L; }
    }

    /** Current playhead position in ms. Same isSafeUse guard as getDurationMs. */
    public long getCurrentTimeMs() {
        if (raw == null || released) return 0L;
        try {
            if (!raw.isSafeUse()) return 0L;
            long t = raw.getTime();
            return t > 0 ? t : 0L;
        } catch (Throwable x) { return 0L; }
    }

    /**
     * Approximate buffered position in ms: while VLC is buffering it equals the playhead,
     * otherwise a fixed 5s lookahead is added.
     */
    public long getBufferedTimeMs() {
        if (raw == null || released) return 0L;
        long cur = getCurrentTimeMs();
        // Returns 0 whenever the playhead is 0 or unknown.
        if (cur == 0L) return 0L;
        try {
            if (raw.isBuffering()) return cur;
        } catch (Throwable t) { return cur; }
        // Not a real buffer query: 5 s are simply added to the playhead.
        return cur + 5_000L;
    }

    public void release() {
        if (released) return;
        // Set before disposal, so VLC callbacks and queued tasks that run during release return
        // early.
        released = true;
        disposeRaw();
        VotiveScreensMod.LOGGER.info("[screens] player {} released", shortId());
    }

    private void disposeRaw() {
        if (raw == null) return;
        try {
            raw.release();
        } catch (Throwable t) {
            VotiveScreensMod.LOGGER.warn("[screens] player {} release fail: {}",
                shortId(), t.getMessage());
        }
        // Cleared even if release threw, so the instance is never released twice.
        raw = null;
        startInvoked = false;
    }

    private static String truncate(String s, int max) {
        // Example: with max 80, the result is the first 79 chars plus "…", 80 chars in total.
        return s == null || s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    /**
     * The first 8 chars of the UUID string are used as a short id for log lines.
     */
    private String shortId() { return id.toString().substring(0, 8); }
}
