package listitems;

import app.launcher.sections.BaseSection;
import filters.ViewType;

/**
 * A launcher section together with the part of the launch pad it sits in (favorites or sections).
 */
public class SectionedItem {
    private final BaseSection item;
    private ViewType section;

    public SectionedItem(BaseSection item, ViewType section) {
        this.item = item;
        this.section = section;
    }

    public BaseSection getItem() {
        return item;
    }

    public ViewType getSection() {
        return section;
    }

    /**
     * Moves the item to the other part of the launch pad, as a drop between favorites and sections does.
     */
    public void setType(ViewType section) {
        this.section = section;
    }
}
