/*
 * Starts Player as a child JVM with the same java.home and the compiled classes. It writes one
 * line of four numbers, reads the first three lines of output and then kills the process, because
 * Player never ends on its own. Reading the input as the target followed by the current position,
 * "5 5 3 2" starts at (3,2) and moves SE to (4,3), SE to (5,4) and S to (5,5). Y growing downwards
 * is therefore south. The second test swaps the two points and gets the mirrored moves.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The console program Player in its own process: it reads the target and the current position
 * and prints the moves for ever, so the test reads the first lines and ends it.
 */
public class PlayerTest {

    /** The first three moves that Player prints for the given input. */
    private static List<String> firstMoves(String input) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The class path is relative to the working directory, so the tests need Player compiled
        // into target/classes under the directory they are run from.
        Process player = new ProcessBuilder(java, "-cp", "target/classes", Player.class.getName()).start();
        try {
            Writer writer = new OutputStreamWriter(player.getOutputStream(), StandardCharsets.US_ASCII);
            // Player reads a whole line, so the newline is needed and flush() must follow. Without
            // it the text stays in the writer's buffer and readLine below blocks for ever.
            writer.write(input + "\n");
            writer.flush();
            BufferedReader output = new BufferedReader(new InputStreamReader(player.getInputStream(), StandardCharsets.US_ASCII));
            List<String> moves = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                // Each readLine blocks until Player prints a line, and it returns null if the
                // process ends before printing three lines.
                moves.add(output.readLine());
            }
            return moves;
        } finally {
            // Inside finally, the child JVM is killed even when reading throws; otherwise it would
            // keep printing after the test.
            player.destroy();
        }
    }

    @Test
    public void printsTheMovesTowardsTheTarget() throws Exception {
        // Worked above: from (3,2) to (5,5) the diagonal steps come first, then the straight one.
        assertEquals(Arrays.asList("SE", "SE", "S"), firstMoves("5 5 3 2"));
    }

    @Test
    public void movesNorthToATargetAbove() throws Exception {
        assertEquals(Arrays.asList("NW", "NW", "N"), firstMoves("3 2 5 5"));
    }
}
