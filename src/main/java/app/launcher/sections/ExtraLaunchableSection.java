/*
 * A LaunchableSection that always reports section type 2, whatever the item's enabled flag, and
 * keeps the parent's launch behaviour.
 */
package app.launcher.sections;

public class ExtraLaunchableSection extends LaunchableSection {
    public ExtraLaunchableSection(SectionItem sectionItem) {
        super(sectionItem);
    }

    @Override // app.launcher.sections.LaunchableSection, app.launcher.sections.BaseSection
    public int getSectionType() {
        return 2;
    }
}
