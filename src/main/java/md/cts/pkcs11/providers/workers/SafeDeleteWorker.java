/*
 * Overwrites the current length of a file with the configured byte patterns, forcing each pass to
 * the device. The whole pattern sequence is repeated nrRetries times, at least once. The file is
 * then deleted and its absolute path is reported. An I/O failure during overwriting or deletion
 * becomes exception.safe_delete.failed, and the file may remain.
 */
package md.cts.pkcs11.providers.workers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.cryptography.schedulers.Worker;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Overwrites a file with the passes of the named algorithm, nrRetries times over, then deletes it.
 * The algorithms are "zeros" (0x00), "random" and "DoD" (0x00, 0xFF, random).
 */
public final class SafeDeleteWorker implements Worker<SafeDeleteResponseModel> {

    /** A pass of random bytes. */
    private static final int RANDOM = -1;
    /**
     * Each array lists the passes of one round in order. RANDOM marks a pass of fresh random
     * bytes; any other value is a fill byte.
     */
    private static final Map<String, int[]> ALGORITHMS = Map.of(
            "ZEROS", new int[] {0},
            "RANDOM", new int[] {RANDOM},
            "DOD", new int[] {0, 0xFF, RANDOM});

    private final String file;
    private final String algorithm;
    private final int nrRetries;

    public SafeDeleteWorker(String file, String algorithm, int nrRetries) {
        this.file = file;
        this.algorithm = algorithm;
        this.nrRetries = nrRetries;
    }

    @Override
    public SafeDeleteResponseModel execute(String sessionId) throws OperationFailedException {
        // The algorithm is checked before the file, so a bad name is reported even when the file
        // is also missing.
        int[] passes = algorithm == null ? null : ALGORITHMS.get(algorithm.toUpperCase(Locale.ROOT));
        if (passes == null) {
            throw new OperationFailedException("exception.safe_delete.unknown_algorithm");
        }
        if (file == null || !Files.isRegularFile(Paths.get(file))) {
            throw new OperationFailedException("exception.file.not_found");
        }
        Path path = Paths.get(file);
        try {
            // Opened with WRITE only, without TRUNCATE or APPEND, so each pass overwrites the
            // existing bytes in place and the size never changes.
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
                SecureRandom random = new SecureRandom();
                byte[] block = new byte[64 * 1024];
                // A value of 0 or below still runs one round. For example, DoD with nrRetries 3
                // writes 9 passes.
                for (int round = 0; round < Math.max(1, nrRetries); round++) {
                    for (int pass : passes) {
                        // Each pass starts again at the beginning of the file.
                        channel.position(0);
                        // For a 100000-byte file, a pass writes one 65536-byte block and then one
                        // 34464-byte block.
                        for (long left = channel.size(); left > 0; ) {
                            if (pass == RANDOM) {
                                // Fresh random bytes for every block.
                                random.nextBytes(block);
                            } else {
                                Arrays.fill(block, (byte) pass);
                            }
                            // Subtracts what write actually wrote, so a short write is continued
                            // on the next iteration.
                            left -= channel.write(ByteBuffer.wrap(block, 0, (int) Math.min(block.length, left)));
                        }
                        // Forces content and metadata to the device before the next pattern
                        // starts.
                        channel.force(true);
                    }
                }
            }
            Files.delete(path);
        } catch (IOException ex) {
            throw new OperationFailedException("exception.safe_delete.failed", ex);
        }
        SafeDeleteResponseModel result = new SafeDeleteResponseModel();
        result.setFile(path.toAbsolutePath().toString());
        // Reached only after Files.delete succeeded.
        result.setDeleted(true);
        return result;
    }
}
