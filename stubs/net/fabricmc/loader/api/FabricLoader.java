// Stand-in for Fabric Loader: only the config folder, which the system property fabric.configDir
// points elsewhere (default ./config).
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    public static FabricLoader getInstance() { return INSTANCE; }
    public Path getConfigDir() { return Path.of(System.getProperty("fabric.configDir", "config")); }
}
