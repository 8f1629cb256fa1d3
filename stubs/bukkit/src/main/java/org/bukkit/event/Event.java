/* Stand-in of the Bukkit API: an event of the host. The cancelled flag lives here, so a
 * cancellable event only declares the Cancellable interface. */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
