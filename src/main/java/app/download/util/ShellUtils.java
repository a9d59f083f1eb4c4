/*
 * Runs commands in a child process and returns its standard output in a CommandResult. Below API
 * 23 it starts su or sh, writes each command as a line to the shell's input and then writes exit.
 * From API 23 the array is passed to exec as one argument vector. Output streams are read to end
 * of stream, stdout first, and then waitFor collects the exit code. Each path that returns closes
 * the streams it opened and destroys the process.
 */
package app.download.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellUtils {

    /**
     * Holds only the stdout text. The exit code and stderr text passed to the constructor are not
     * stored, so output is null whenever no stdout was captured.
     */
    public static class CommandResult {
        public String output;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.output = successMsg;
        }
    }

    /**
     * Always asks for the output text.
     */
    public static CommandResult execCommand(String[] commands, boolean isRoot) {
        return execCommand(commands, isRoot, true);
    }

    public static CommandResult execCommand(String[] commands, boolean isRoot, boolean needResultMsg) {
        // Stays -1 when no process ran or it failed before waitFor.
        int result = -1;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        // Null or empty input returns at once with a null output, without starting a process.
        if (commands == null || commands.length == 0) {
            return new CommandResult(-1, null, null);
        }
        DataOutputStream os = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        Process process = null;
        try {
            if (Build.VERSION.SDK_INT < 23) {
                // isRoot chooses su over sh; from API 23 it has no effect, since the commands are
                // exec'd directly.
                process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            } else {
                // The array is exec'd as a single argv, not as shell lines. The output is read
                // before the code waits for exit, so that a full pipe cannot stall the command.
                process = Runtime.getRuntime().exec(commands);
                if (needResultMsg) {
                    successMsg = new StringBuilder();
                    errorMsg = new StringBuilder();
                    successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    while (true) {
                        String s = successResult.readLine();
                        if (s == null) {
                            break;
                        }
                        // Lines are appended without newlines, so "a\nb" on stdout becomes "ab".
                        successMsg.append(s);
                    }
                    while (true) {
                        String s = errorResult.readLine();
                        if (s == null) {
                            break;
                        }
                        errorMsg.append(s);
                    }
                    result = process.waitFor();
                    // The result is built before the streams close, so the collected text is kept
                    // even if closing throws.
                    CommandResult commandResult = new CommandResult(result, successMsg.toString(), errorMsg.toString());
                    try {
                        successResult.close();
                        errorResult.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // This branch returns here and does not reach the stream-writing code below.
                    process.destroy();
                    return commandResult;
                }
                // Without result capture the commands are also written to the process input below
                result = process.waitFor();
            }
            os = new DataOutputStream(process.getOutputStream());
            // Null entries are skipped. Each other command is sent as its bytes in the platform
            // default charset plus a newline, and flushed so the shell receives the commands in
            // order.
            for (String command : commands) {
                if (command != null) {
                    os.write(command.getBytes());
                    os.writeBytes("\n");
                    os.flush();
                }
            }
            // exit makes the shell end after the last command, which closes its output and lets
            // the read loops and waitFor below return.
            os.writeBytes("exit\n");
            os.flush();
            if (needResultMsg) {
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                while (true) {
                    String s = successResult.readLine();
                    if (s == null) {
                        break;
                    }
                    successMsg.append(s);
                }
                while (true) {
                    String s = errorResult.readLine();
                    if (s == null) {
                        break;
                    }
                    errorMsg.append(s);
                }
            }
            result = process.waitFor();
            // With needResultMsg false both texts stay null, so the returned output is null.
            String successText = successMsg == null ? null : successMsg.toString();
            String errorText = errorMsg == null ? null : errorMsg.toString();
            try {
                os.close();
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            process.destroy();
            return new CommandResult(result, successText, errorText);
        } catch (Exception e) {
            // On an exception, any text collected so far is returned with the last exit code,
            // after the streams and process are cleaned up.
            e.printStackTrace();
            try {
                if (os != null) {
                    os.close();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
            return new CommandResult(result, successMsg == null ? null : successMsg.toString(),
                    errorMsg == null ? null : errorMsg.toString());
        } catch (Throwable th) {
            // Errors that are not Exceptions get the same cleanup and are then rethrown.
            try {
                if (os != null) {
                    os.close();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
            throw th;
        }
    }
}
