// Stand-in for Bukkit's marker interface of event listeners.
package org.bukkit.event;

public interface Listener {}
