/*
 * Loads the mod's JSON config once, on the first get call, and turns its proxy settings into
 * command-line options for VLC. A missing file is written out with defaults; an unreadable or
 * malformed one is logged and replaced in memory by defaults. Later calls return the cached
 * instance.
 */
package ignis.screens.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ignis.screens.VotiveScreensMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Lee config/votivescreens.json.
 */
public final class ScreensModConfig {

    /**
     * Defaults leave the proxy off, so vlcArgs adds no proxy option until enabled is true and host
     * is non-empty.
     */
    public static class Proxy {
        public boolean enabled = false;
        public String type = "SOCKS5"; // HTTP / SOCKS5
        public String host = "";
        public int port = 1080;
        public String username = "";
        public String password = "";
    }

    public Proxy proxy = new Proxy();

    /**
     * volatile lets get's unlocked first read see an instance fully built by another thread.
     */
    private static volatile ScreensModConfig INSTANCE;

    public static ScreensModConfig get() {
        ScreensModConfig c = INSTANCE;
        if (c != null) return c;
        synchronized (ScreensModConfig.class) {
            // Second check under the lock, so two threads racing past the first check still load
            // only once.
            if (INSTANCE != null) return INSTANCE;
            INSTANCE = load();
            return INSTANCE;
        }
    }

    private static ScreensModConfig load() {
        Path dir = FabricLoader.getInstance().getConfigDir();
        Path file = dir.resolve("votivescreens.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        if (Files.exists(file)) {
            try {
                String text = Files.readString(file);
                ScreensModConfig c = gson.fromJson(text, ScreensModConfig.class);
                // Gson returns null for an empty file and keeps null for an explicit "proxy":
                // null, so both are replaced with defaults here.
                if (c == null) c = new ScreensModConfig();
                if (c.proxy == null) c.proxy = new Proxy();
                VotiveScreensMod.LOGGER.info("[screens] config loaded: proxy.enabled={} type={} host={}:{}",
                        c.proxy.enabled, c.proxy.type, c.proxy.host, c.proxy.port);
                return c;
            } catch (Throwable t) {
                VotiveScreensMod.LOGGER.error("[screens] config load failed: {}, using defaults", t.toString());
                // The file is left as it is, so the user's settings survive a syntax error.
                return new ScreensModConfig();
            }
        }

        // Runs only when the file is missing.
        ScreensModConfig fresh = new ScreensModConfig();
        // Write failures are only logged; the defaults are returned either way.
        try {
            Files.createDirectories(dir);
            Files.writeString(file, gson.toJson(fresh));
            VotiveScreensMod.LOGGER.info("[screens] config created at {}", file);
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.warn("[screens] couldn't write default config: {}", e.getMessage());
        }
        return fresh;
    }

    public String[] vlcArgs() {
        List<String> args = new ArrayList<>();
        args.add("--network-caching=1500");
        args.add("--no-stats");
        args.add("--no-osd");
        args.add("--quiet");
        if (proxy.enabled && !proxy.host.isEmpty()) {
            // Example: user "u", password "p", host "h", port 8080 and type HTTP give
            // --http-proxy=u:p@h:8080; an empty username drops the u:p@ part.
            String auth = proxy.username.isEmpty()
                    ? ""
                    : proxy.username + ":" + proxy.password + "@";
            String url = auth + proxy.host + ":" + proxy.port;
            // Any type other than HTTP, in any letter case, takes the SOCKS branch.
            if ("HTTP".equalsIgnoreCase(proxy.type)) {
                args.add("--http-proxy=" + url);
            } else {
                // SOCKS5 a través de VLC
                args.add("--socks=" + proxy.host + ":" + proxy.port);
                if (!proxy.username.isEmpty()) {
                    args.add("--socks-user=" + proxy.username);
                    args.add("--socks-pwd=" + proxy.password);
                }
            }
        }
        return args.toArray(new String[0]);
    }
}
