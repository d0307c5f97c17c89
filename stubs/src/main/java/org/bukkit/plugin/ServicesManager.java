// Stand-in for Bukkit's services manager: plug-ins register providers of a service type, and load
// gives the provider of the highest priority.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class ServicesManager {

    private record Registration(Class<?> service, Object provider, JavaPlugin plugin, ServicePriority priority) {}

    private final List<Registration> registrations = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, JavaPlugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    public synchronized <T> T load(Class<T> service) {
        return registrations.stream()
                .filter(r -> r.service() == service)
                .max(Comparator.comparing(Registration::priority))
                .map(r -> service.cast(r.provider()))
                .orElse(null);
    }

    /** Called when a plug-in is disabled. */
    public synchronized void unregisterAll(JavaPlugin plugin) {
        registrations.removeIf(r -> r.plugin() == plugin);
    }
}
