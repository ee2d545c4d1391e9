/*
 * Runs SearchExample twice on one temporary folder with standard output captured, then scans the
 * raw files for the plaintext term.
 */
package example;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchExampleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void secondRunFindsFirstRunsDocumentsAndNoFileHoldsTheTerm() throws Exception {
        String index = folder.getRoot().getPath();
        // The capitalised query still matches, since main lowercases it; "public notes" lacks the
        // term.
        assertEquals(Set.of("1 hits", "a secret meeting"),
                run(index, "Secret", "a secret meeting", "public notes"));
        // Two hits show the second run appended to the first run's index.
        assertEquals(Set.of("2 hits", "a secret meeting", "another secret"),
                run(index, "secret", "another secret", "more public notes"));
        for (File file : folder.getRoot().listFiles()) {
            // ISO-8859-1 maps each byte to one char, so any byte sequence can be searched
            // literally.
            assertFalse(file.getName(), new String(Files.readAllBytes(file.toPath()), ISO_8859_1).contains("secret"));
        }
    }

    private static Set<String> run(String... args) throws Exception {
        PrintStream systemOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            SearchExample.main(args);
        } finally {
            System.setOut(systemOut);
        }
        // \R splits on any line break, and a set ignores the order of the hits.
        return new HashSet<>(Arrays.asList(out.toString().split("\\R")));
    }
}
