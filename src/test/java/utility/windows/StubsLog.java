package utility.windows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Reads what the stand-ins for the Windows programs recorded in the file that $STUBS_LOG names.
 */
final class StubsLog {

    private static final Path LOG = Path.of(System.getenv("STUBS_LOG"));

    static void clear() throws IOException {
        Files.deleteIfExists(LOG);
    }

    static List<String> lines() {
        try {
            return Files.exists(LOG) ? Files.readAllLines(LOG) : List.of();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Waits up to ten seconds for the condition to hold.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
