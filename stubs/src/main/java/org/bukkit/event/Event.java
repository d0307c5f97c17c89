// Stand-in for Bukkit's base event class.
package org.bukkit.event;

public abstract class Event {}
