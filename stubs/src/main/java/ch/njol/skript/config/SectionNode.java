// Stand-in for Skript's node of an indented block: here it holds the block's items, already parsed.
package ch.njol.skript.config;

import ch.njol.skript.lang.TriggerItem;

import java.util.List;

public class SectionNode {

    private final List<TriggerItem> items;

    public SectionNode(List<TriggerItem> items) {
        this.items = items;
    }

    public List<TriggerItem> getItems() { return items; }
}
