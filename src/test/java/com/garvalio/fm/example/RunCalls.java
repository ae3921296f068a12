/*
 * Reads a call file line by line and feeds each call to a live HostActivity, printing what comes
 * back in arrival order. print keeps two counters into host.results and answers and shows only the
 * entries added since its last run, so each is printed once.
 */
package com.garvalio.fm.example;

import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: one HostActivity under Robolectric runs the calls of the file named by -Dcalls, one
 * "PLUGIN METHOD {json request}" a line, in order, and prints every onResult, onSuccess and onError
 * as it comes. Permission dialogs are answered "allow" up front. Its name keeps it out of the
 * normal test run: mvn test -Dtest=RunCalls -Dcalls=FILE
 */
public class RunCalls extends HostTest {

    private int printedResults;
    private int printedAnswers;

    @Test
    public void run() throws Exception {
        // All four groups are granted before start so no plugin stops to ask.
        grant(Permission.BLUETOOTH_PERMISSION, Permission.CAMERA, Permission.MICROPHONE, Permission.STORAGE);
        start();
        print();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits into at most three parts so the JSON keeps its spaces: "fm.web echo {text: 'a
            // b'}" gives fm.web, echo and {text: 'a b'}.
            String[] call = line.trim().split("\\s+", 3);
            // A blank line splits into one empty part and is skipped, as is a comment starting
            // with #.
            if (call.length < 2 || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (Model.getPluginManager().getPlugin(call[0]) == null) {
                System.out.println("no plugin " + call[0]);
                continue;
            }
            Object returned = call(call[0], call[1], call.length > 2 ? call[2] : "{}");
            if (returned != null) {
                System.out.println("returned " + returned);
            }
            // About a second of looper turns per call, so late answers print under the call that
            // caused them; anything later shows under the next call.
            for (int i = 0; i < 20; i++) {
                idle();
                print();
                Thread.sleep(50);
            }
        }
    }

    private void print() {
        while (printedResults < host.results.size()) {
            System.out.println("onResult " + host.results.get(printedResults++));
        }
        while (printedAnswers < answers.size()) {
            System.out.println(answers.get(printedAnswers++));
        }
    }
}
