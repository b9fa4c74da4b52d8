/*
 * Callback for a file delete task that keeps the service and the deleted file's path but takes no
 * action when the delete finishes, whether it succeeded or not.
 */
package com.TorsaZa.tamer;

final class ServiceDeleteCallback implements FileDeleteTask.DeleteCallback {

    final AudioCacheService service;
    final String path;

    ServiceDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    // Deleting done, nothing more to do
    @Override
    public final void onDeleteDone(boolean deleted) {
    }
}
