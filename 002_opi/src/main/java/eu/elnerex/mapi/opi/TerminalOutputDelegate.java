/*
 * Declares one callback receiving terminal output as a list of strings.
 */
package eu.elnerex.mapi.opi;

import java.util.List;

public interface TerminalOutputDelegate {

    void showTerminalOutput(List<String> terminalOutput);
}
