package com.almelio.players;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Listens to {@link PlayerJoinEvent} and upserts the player entry in the tracking table.
 */
public final class PlayerLoginListener implements Listener {

    private final PlayerTracker tracker;

    public PlayerLoginListener(PlayerTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * MONITOR runs after every other priority. The database write is started and not awaited, so
     * the join is never held up by it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        tracker.upsertPlayer(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }
}
