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

    @Test
    public void printsTheMovesTowardsTheTarget() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process player = new ProcessBuilder(java, "-cp", "target/classes", Player.class.getName()).start();
        try {
            Writer input = new OutputStreamWriter(player.getOutputStream(), StandardCharsets.US_ASCII);
            input.write("5 5 3 2\n");
            input.flush();
            BufferedReader output = new BufferedReader(new InputStreamReader(player.getInputStream(), StandardCharsets.US_ASCII));
            List<String> moves = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                moves.add(output.readLine());
            }
            assertEquals(Arrays.asList("SE", "SE", "S"), moves);
        } finally {
            player.destroy();
        }
    }
}
