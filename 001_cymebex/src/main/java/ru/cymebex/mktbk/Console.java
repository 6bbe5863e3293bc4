/*
 * Wraps standard input and output in the prompts the menu uses: free text, yes/no and numbered
 * choice, plus screen clearing and a pause. Every question goes through read, which ends the
 * process at end of input, so callers never get null back.
 */
package ru.cymebex.mktbk;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class Console implements Closeable {
    /**
     * Wraps System.in, so close also closes standard input.
     */
    private final BufferedReader reader;

    public Console() {
        reader = new BufferedReader(new InputStreamReader(System.in));
    }

    public void clear() {
        // Picks the clearing method by OS name: cls through cmd on Windows, ANSI escapes
        // elsewhere.
        final String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            // Windows
            try {
                new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
            } catch (InterruptedException | IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Mac, Linux
            System.out.print("\033[H\033[2J");
            // The escapes move the cursor home and erase the screen; the flush is needed because
            // print can leave them buffered.
            System.out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    public String read() {
        try {

            String line = reader.readLine();
            if (line == null) {
                // End of input: no answer can come any more, so the program ends.
                System.exit(0);
            }
            return line;
        } catch (IOException e) {
            // A read error counts as an empty answer, so confirm and non-empty prompts ask again.
            return "";
        }
    }

    /**
     * Accepts only y or n in lower case after trimming; anything else, such as Y or yes, repeats
     * the question.
     */
    public boolean confirm(String question) {
        String result;
        do {
            System.out.print(question + " [y/n]");
            result = read().trim();
            if (result.equals("y")) {
                return true;
            } else if(result.equals("n")){
                return false;
            }
        } while (true);
    }

    public String prompt(String question, boolean canBeEmpty) {
        String result;
        do {
            System.out.print(question + ": ");
            result = read().trim();
        } while (!canBeEmpty && result.trim().isEmpty());
        return result;
    }

    /**
     * Lists the values numbered from 1 and returns the zero-based index, so typing 2 returns 1.
     * Non-numbers and out-of-range numbers redraw the list. With fewer than two values nothing is
     * shown and -1 is returned.
     */
    public int select(String caption, List<String> values) {
        int index = -1;
        if (values.size() > 1) {
            do {
                clear();
                System.out.println(caption);
                int i = 0;
                for (var row :
                        values) {
                    System.out.println((++i) + " " + row);
                }
                index = -1;
                System.out.print("Select item: ");
                try {
                    index = Integer.parseInt(read()) - 1;
                } catch (NumberFormatException ignore) {
                }
            } while (index >= values.size() || index < 0);
            return index;
        }
        return index;
    }

    /**
     * Blocks until a line is entered.
     */
    public void pause() {
        System.out.println("Press enter to continue...");
        read();
    }
}
