/*
 * Queues a deletion as a row of type delete with a null value.
 */
package net.nortavan.logpush;

final class SaveDeleteTagTask extends SaveTagTask {
    SaveDeleteTagTask(LPDbAdapter dbAdapter, String key) {
        super(dbAdapter, key, "delete", null);
    }
}
