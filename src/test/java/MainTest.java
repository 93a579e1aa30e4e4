import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

    @Test
    public void printsGreeting() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Hello World!" + System.lineSeparator(), buf.toString());
    }
}
