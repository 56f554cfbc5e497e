/*
 * Builds a SectionGroup for a package. It first resolves an icon and label, using this app's own
 * drawable and string for three specific package names. It then loads the package's Resources and
 * reads an optional meta-data entry that can name a different package for resource lookups. Next
 * it parses that package's "launcher_sections" raw XML with DOM, adding one SectionItem per valid
 * section element. Each failing step is logged and the group built so far is returned, possibly
 * with no sections.
 */
package app.launcher.sections;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import resourceids.ColorIds;
import resourceids.DrawableIds;
import launcherutil.GdLogger;

@SuppressLint("DiscouragedApi")
public class SectionParser {
    private Context context;

    public SectionParser(Context context2) {
        this.context = context2;
    }

    /**
     * Returns null when the package is not found, and loadGroup checks for that before parsing.
     */
    private Resources getResourcesForPackage(String str) {
        try {
            return this.context.getPackageManager().getResourcesForApplication(str);
        } catch (PackageManager.NameNotFoundException unused) {
            GdLogger.logDebugTagged(SectionParser.class, "LAUNCHER_LIB", "Failed to get resources for application package " + str);
            return null;
        }
    }

    private void parseSections(SectionGroup sectionGroup, Document document, Resources resources, String str) {
        Drawable drawable;
        if (document != null) {
            NodeList elementsByTagName = document.getElementsByTagName("section");
            if (elementsByTagName != null) {
                String packageName = sectionGroup.getPackageName();
                for (int i = 0; i < elementsByTagName.getLength(); i++) {
                    Node item = elementsByTagName.item(i);
                    String attribute = getAttribute(item, "title");
                    String attribute2 = getAttribute(item, "action");
                    String attribute3 = getAttribute(item, "icon");
                    String attribute4 = getAttribute(item, "type");
                    String attribute5 = getAttribute(item, "enabled");
                    // Elements lacking title, action, icon or type are skipped; enabled is
                    // optional.
                    if (!(attribute == null || attribute2 == null || attribute3 == null || attribute4 == null)) {
                        try {
                            // A non-numeric type throws NumberFormatException, which the outermost
                            // catch absorbs, so the element is dropped.
                            int intValue = Integer.valueOf(attribute4).intValue();
                            // The default stays 1 when enabled is absent or not a number. A null
                            // attribute also makes Integer.valueOf throw NumberFormatException,
                            // caught just below.
                            int enabledValue = 1;
                            try {
                                // The title attribute is the name of a string resource. An unknown
                                // name gives identifier 0, getText then throws NotFoundException,
                                // and the element is skipped.
                                String charSequence = resources.getText(resources.getIdentifier(attribute, "string", str)).toString();
                                try {
                                    // The icon attribute is a drawable resource name and is
                                    // resolved the same way, so a missing drawable also drops the
                                    // element.
                                    drawable = resources.getDrawable(resources.getIdentifier(attribute3, "drawable", str));
                                    try {
                                        enabledValue = Integer.valueOf(attribute5).intValue();
                                    } catch (NumberFormatException unused) {
                                    }
                                    // Only the value 2 makes the item enabled, so enabled="2"
                                    // gives true while "1" or a missing attribute gives false. A
                                    // duplicate rejected by addSection is silently ignored.
                                    sectionGroup.addSection(new SectionItem(charSequence, drawable, packageName, attribute2, intValue, enabledValue == 2));
                                } catch (Resources.NotFoundException unused2) {
                                }
                            } catch (Resources.NotFoundException unused3) {
                            }
                        } catch (NumberFormatException unused4) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the node has no attribute with that name.
     */
    private String getAttribute(Node node, String str) {
        Node namedItem = node.getAttributes().getNamedItem(str);
        if (namedItem != null) {
            return namedItem.getNodeValue();
        }
        return null;
    }

    public SectionGroup loadGroup(String str) {
        Drawable drawable;
        String str2 = "";
        PackageManager packageManager = this.context.getPackageManager();
        // Every package other than these three uses its own icon.
        if (!str.equals("com.solmetro.eagoodconnect") && !str.equals("com.solmetro.goodconnect") && !str.equals("com.solmetro.goodconnect2.enterprise")) {
            try {
                drawable = packageManager.getApplicationIcon(str);
            } catch (PackageManager.NameNotFoundException unused) {
                GdLogger.logWarningTagged(SectionParser.class, "LAUNCHER_LIB", "Failed to extract application icon for " + str + ", using default");
                // Falls back to the system default icon when the package is not installed.
                drawable = packageManager.getDefaultActivityIcon();
            }
        } else {
            drawable = this.context.getResources().getDrawable(DrawableIds.ic_good_connect);
        }
        try {
            // This throws for an uninstalled package, leaving the label as the empty string.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(str, 0);
            if (str.equals("com.solmetro.eagoodconnect") || str.equals("com.solmetro.goodconnect") || str.equals("com.solmetro.goodconnect2.enterprise")) {
                str2 = this.context.getResources().getString(ColorIds.good_connect_name);
            } else if (applicationInfo != null) {
                str2 = (String) packageManager.getApplicationLabel(applicationInfo);
            }
        } catch (PackageManager.NameNotFoundException unused2) {
            GdLogger.logWarningTagged(SectionParser.class, "LAUNCHER_LIB", "Failed to extract application label for" + str);
        }
        // The group is created before any parsing, so a usable group comes back even if loading
        // the sections fails.
        SectionGroup sectionGroup = new SectionGroup(drawable, str2, str);
        Resources resourcesForPackage = getResourcesForPackage(str);
        if (resourcesForPackage == null) {
            GdLogger.logWarningTagged(SectionParser.class, "LAUNCHER_LIB", "Failed to extract " + str + " resources.");
        } else {
            String str3 = "LAUNCHER_LIB";
            DocumentBuilderFactory newInstance = DocumentBuilderFactory.newInstance();
            // Coalescing merges CDATA into the surrounding text nodes.
            newInstance.setCoalescing(true);
            // The sections file comes from another package; keep external entities out where the parser allows it.
            try {
                newInstance.setFeature("http://xml.org/sax/features/external-general-entities", false);
                newInstance.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException unused) {
            }
            try {
                DocumentBuilder newDocumentBuilder = newInstance.newDocumentBuilder();
                try {
                    // Flag 128 is PackageManager.GET_META_DATA. metaData is null when the package
                    // declares none, and getString then throws the NullPointerException caught
                    // below.
                    Bundle bundle = packageManager.getApplicationInfo(str, 128).metaData;
                    String string = bundle.getString("GOOD_LAUNCHER_RES_PKG");
                    // A non-empty value replaces the package name used for identifier lookups here
                    // and in parseSections. The Resources object still belongs to the original
                    // package.
                    if (!TextUtils.isEmpty(string)) {
                        str = string;
                    }
                } catch (PackageManager.NameNotFoundException unused3) {
                    GdLogger.logWarningTagged(SectionParser.class, str3, "There are no sections resource package name provided in meta-data. Using " + str + " by default.");
                } catch (NullPointerException unused8) {
                    GdLogger.logWarningTagged(SectionParser.class, str3, "Failed to retrieve meta-data for " + str + ".");
                }
                // An absent raw resource gives identifier 0, so openRawResource throws
                // NotFoundException and the function returns the group without sections. The
                // reader is closed by try-with-resources on every path.
                try (InputStreamReader inputStreamReader = new InputStreamReader(resourcesForPackage.openRawResource(resourcesForPackage.getIdentifier("launcher_sections", "raw", str)))) {
                    InputSource inputSource = new InputSource();
                    inputSource.setCharacterStream(inputStreamReader);
                    // Any IOException or SAXException is logged, and the group keeps whatever
                    // sections were added before the failure.
                    parseSections(sectionGroup, newDocumentBuilder.parse(inputSource), resourcesForPackage, str);
                } catch (IOException unused4) {
                    GdLogger.logDebugTagged(SectionParser.class, str3, "Failed to extract sections configuration for " + str);
                } catch (SAXException unused5) {
                    GdLogger.logDebugTagged(SectionParser.class, str3, "Failed to parse sections configuration for " + str);
                } catch (Resources.NotFoundException unused6) {
                    GdLogger.logWarningTagged(SectionParser.class, str3, "Failed to extract sections configuration for" + str);
                    return sectionGroup;
                }
            } catch (ParserConfigurationException unused7) {
                GdLogger.logWarningTagged(SectionParser.class, "LAUNCHER_LIB", "Failed to load parser configuration for " + str);
                return sectionGroup;
            }
        }
        return sectionGroup;
    }
}
