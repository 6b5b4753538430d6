package br.com.zalrerix.ompworld.logpose;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

final class LogPoseRewardPersistence {
    private LogPoseRewardPersistence() {
    }

    /**
     * Writes the journal to a sibling file, moves it over the old one and reads it back. True only
     * when the stored journal equals the expected tag.
     */
    static boolean writeJournalAndVerify(Path file, CompoundTag expected) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            NbtIo.m_128944_(expected, temporary.toFile());
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return expected.equals(NbtIo.m_128937_(file.toFile()));
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
