// Stand-in for Skript's section: a trigger item with an indented body, whose first item is first.
package ch.njol.skript.lang;

import ch.njol.skript.config.SectionNode;
import ch.njol.util.Kleenean;

import java.util.List;

public abstract class Section extends TriggerItem {

    protected TriggerItem first;

    public abstract boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                                 SkriptParser.ParseResult parseResult, SectionNode sectionNode,
                                 List<TriggerItem> triggerItems);

    /** Chains the body's items; the last one ends the body's walk. */
    protected void loadCode(SectionNode sectionNode) {
        List<TriggerItem> items = sectionNode.getItems();
        for (int i = 0; i < items.size(); i++) items.get(i).setNext(i + 1 < items.size() ? items.get(i + 1) : null);
        first = items.isEmpty() ? null : items.get(0);
    }
}
