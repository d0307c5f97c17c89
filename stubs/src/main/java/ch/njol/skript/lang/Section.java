// Stand-in for Skript's section: a trigger item with an indented body, whose first item is first
// and whose last item goes on to the item after the section.
package ch.njol.skript.lang;

import ch.njol.skript.config.SectionNode;
import ch.njol.util.Kleenean;

import java.util.List;

public abstract class Section extends TriggerItem {

    protected TriggerItem first;
    private TriggerItem last;

    public abstract boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                                 SkriptParser.ParseResult parseResult, SectionNode sectionNode,
                                 List<TriggerItem> triggerItems);

    /** Chains the body's items; the last one goes on to this section's next item. */
    protected void loadCode(SectionNode sectionNode) {
        List<TriggerItem> items = sectionNode.getItems();
        for (int i = 0; i < items.size(); i++) items.get(i).setNext(i + 1 < items.size() ? items.get(i + 1) : getNext());
        first = items.isEmpty() ? null : items.get(0);
        last = items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @Override
    public TriggerItem setNext(TriggerItem next) {
        if (last != null) last.setNext(next);
        return super.setNext(next);
    }
}
