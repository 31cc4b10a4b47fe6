/*
 * Callback contract through which a finished task hands its response string to a listener.
 */
package id.co.dranofen.arbmobile;

public interface TaskCompleted {
    void onTaskComplete(String response);
}
