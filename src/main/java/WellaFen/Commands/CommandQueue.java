/*
 * Keeps GATT operations in order, one at a time, because BluetoothGatt accepts only one pending
 * operation. queueCommand starts work only when the queue was empty, and commandCompleted removes
 * the head and starts the next. Both methods are synchronized, so calls from different threads see
 * one consistent queue.
 */
package WellaFen.Commands;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs one GATT operation at a time. The head command stays queued while it is in flight; the
 * caller reports its end with commandCompleted, from its onCharacteristicWrite and
 * onCharacteristicRead, and the next one starts. A command that cannot start is dropped and the
 * next one tried.
 */
public class CommandQueue {

    private final Queue<BLECommand> commands = new LinkedList<BLECommand>();

    public synchronized void queueCommand(BLECommand command) {
        commands.add(command);
        // Otherwise a command is in flight, and its completion starts the next one.
        if (commands.size() == 1) {
            processQueue();
        }
    }

    /**
     * The command in flight has finished; an empty queue is left alone.
     */
    public synchronized void commandCompleted() {
        // poll rather than remove, so an extra completion on an empty queue does nothing and
        // throws nothing.
        commands.poll();
        processQueue();
    }

    private void processQueue() {
        // A started command stays at the head until its completion arrives. A command that fails
        // to start is removed at once, so several failures in a row drain without waiting for any
        // callback.
        while (!commands.isEmpty()) {
            if (commands.peek().execute()) {
                return;
            }
            commands.remove();
        }
    }
}
