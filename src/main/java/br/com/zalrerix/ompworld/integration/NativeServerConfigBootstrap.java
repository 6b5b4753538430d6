package br.com.zalrerix.ompworld.integration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Writes Mine Mine no Mi's server defaults into Forge's default-config folder, which Forge copies
 * into a world's serverconfig only when that world has no such file. An existing file is never
 * replaced, and world configs are never touched.
 */
public final class NativeServerConfigBootstrap {
    public enum Result {
        /** Mine Mine no Mi is not loaded; nothing was written. */
        NOT_LOADED,
        /** A defaults file was already there and was left as it is. */
        ALREADY_PRESENT,
        INSTALLED
    }

    private static final String FILE_NAME = "mineminenomi-server.toml";

    private NativeServerConfigBootstrap() {
    }

    public static Result install(String nativeVersion, Path gameDir, String defaultConfigPath) throws IOException {
        if (nativeVersion == null || nativeVersion.isBlank()) {
            return Result.NOT_LOADED;
        }
        Path target = gameDir.resolve(defaultConfigPath).resolve(FILE_NAME);
        if (Files.exists(target)) {
            return Result.ALREADY_PRESENT;
        }
        Files.createDirectories(target.getParent());
        // CREATE_NEW fails rather than replace a file that appeared meanwhile.
        Files.writeString(target, template(nativeVersion), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        return Result.INSTALLED;
    }

    /**
     * The limits that ServerConfigMixin enforces while the Mine Mine no Mi rules are on, so the
     * native config agrees with them.
     */
    private static String template(String nativeVersion) {
        return """
                # Padroes do OMP World para o Mine Mine no Mi %s.
                # O Forge copia este arquivo para o serverconfig de um mundo que ainda nao o tem.
                "Doriki Limit" = 100000
                "Haki Exp Limit" = 500
                """.formatted(nativeVersion);
    }
}
