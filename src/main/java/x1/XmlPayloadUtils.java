/*
 * Converts objects to XML text, and XML text back to objects, through the serializer from
 * BDMIUtils. On any failure it logs a warning and returns null instead of throwing. Outbound text
 * goes through marshal, which may prepend an XML declaration and replaces characters not allowed
 * in XML. Inbound text passes through unescapeEntities and then normalizePayload before it is
 * read. extractErrorMessage builds on fromXml to turn an error payload into a one-line message.
 */
package x1;

import android.text.TextUtils;

import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.ErrorResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

import logging.ReportLogger;

public final class XmlPayloadUtils {

    private static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Unescapes simple entities that were escaped once more (e.g. replaces &amp;amp;lt; with the unescaped &amp;lt;)
     *
     * @param text string that needs unescaping
     * @return the unescaped string
     */
    static String unescapeEntities(String text) {
        // Pattern includes starting part of XML escaped entity
        final Matcher matcher = Pattern.compile("&amp;(\\w{0,10};)").matcher(text);
        // Every occurrence of a match is replaced. For example, "a &amp;lt; b" becomes "a &lt; b",
        // because "&lt;" unescapes to "<", which is escaped again for XML.
        while (matcher.find()) {
            // Unescaping "&" plus the captured name and then escaping it again removes one level
            // of escaping. String.replace swaps every copy of the matched text at once. The
            // matcher keeps scanning the original string, so a repeated entity is found again with
            // nothing left to change.
            text = text.replace(matcher.group(), StringEscapeUtils.escapeXml(StringEscapeUtils.unescapeHtml("&" + matcher.group(1))));
        }
        return text;
    }

    /**
     * Converts xml back into proper error message. If xml cannot be handled (payload is not allowed or malformed), null is returned
     *
     * @param response the error response payload
     * @return the error message or null
     */
    public static String extractErrorMessage(String response) {
        String errorMessage = null;
        if (!TextUtils.isEmpty(response)) {
            try {
                // Null or empty input skips parsing. A parse failure also yields null, because
                // fromXml returns null rather than throwing. For example, error code 404 with the
                // string "Not found" becomes "Error 404: Not found".
                final ErrorResponse errResponse = XmlPayloadUtils.fromXml(ErrorResponse.class, response);
                if (errResponse != null) {
                    errorMessage = "Error " + errResponse.getErrorCode() + ": " + errResponse.getErrorString();
                }
            } catch (Exception exp) {
                // no error message, let's be silent
            }
        }

        return errorMessage;
    }

    public static String toXml(final Object object) {
        return marshal(object, null);
    }

    public static String toXmlAdjusted(final Object object, final boolean needToReplaceItemListTag, final boolean needToReplaceItemListValuesTag) {
        // With both flags set, the two replacements interact: "itemListsValue" first becomes
        // "ItemListsValue" and is then turned back. Only the other occurrences of "itemList" stay
        // capitalised. A null from marshal passes through unchanged.
        String xml = marshal(object, "utf-8");
        if (needToReplaceItemListTag && xml != null) {
            xml = xml.replace("itemList", "ItemList");
        }
        if (needToReplaceItemListValuesTag && xml != null) {
            xml = xml.replace("ItemListsValue", "itemListsValue");
        }
        return xml;
    }

    public static String toXmlUtf8(final Object object) {
        return marshal(object, "utf-8");
    }

    private static String marshal(final Object object, String encoding) {
        Writer writer = new StringWriter();
        try {
            BDMIUtils.getSerializer().write(object, writer);
            final StringBuilder buf = new StringBuilder();
            // A null encoding, which toXml passes, omits the XML declaration. toXmlUtf8 and
            // toXmlAdjusted get a declaration naming utf-8, followed by a newline.
            if (encoding != null) {
                buf.append("<?xml version=\"1.0\" encoding=\"");
                buf.append(encoding);
                buf.append("\"?>\n");
            }
            buf.append(stripInvalidChars(writer.toString()));
            return buf.toString();
        } catch (Exception e) {
            // return null on error
            logger.log(ReportLogger.warningLevel, XmlPayloadUtils.class, "problem marshalling object: " + object.getClass().getName() + " details: " + e);
        } finally {
            try {
                // The close runs on both the success and the failure path. Its IOException is only
                // logged, so the method still returns its result or null.
                writer.close();
            } catch (IOException exp) {
                logger.logException(exp);
            }
        }
        return null;

    }

    public static <T> T fromXml(Class<T> dst, String payload) {
        T result = null;

        try {
            // A null payload makes unescapeEntities throw inside this try, so it also ends as a
            // logged warning and a null result.
            payload = unescapeEntities(payload);
            result = BDMIUtils.getSerializer().read(dst, normalizePayload(payload), false);
        } catch (Exception e) {
            logger.log(ReportLogger.warningLevel, XmlPayloadUtils.class, "problem unmarshalling to class: " + dst.getName() + " details: " + e);
        }
        return result;
    }

    private static String normalizePayload(String payload) {
        // expand empty "value" tags
        payload = payload.replaceAll("<value[ ]*/>", "<value></value>");
        payload = payload.replace("xsi:type=\"TenantOrganizationDetails\"", "class=\"com.brarovia.mdm.v1.dto.TenantOrganizationDetails\"");
        payload = payload.replace("xsi:type=\"TenantOrganizationDetailsExtended\"", "class=\"com.brarovia.mdm.v1.dto.TenantOrganizationDetailsExtended\"");
        payload = payload.replace("xsi:type=\"ServerInfoDetails\"", "class=\"com.brarovia.mdm.v1.dto.ServerInfoDetails\"");
        payload = payload.replace("l10nMessages", "l10NMessages");
        payload = payload.replace("l10nMessage", "l10NMessage");

        // rewrite certificate status and consent banner profile tags
        payload = payload.replaceAll("<certificateStatusProfiles xmlns:xsi([^>]*)>", "<certificateStatusInfo>");
        // Opening certificateStatusProfiles tags that carry an xmlns:xsi attribute become
        // certificateStatusInfo. The first half of a doubled closing tag is renamed to match, so
        // in a nested pair the inner element is renamed and the outer one keeps its name.
        payload = payload.replace("</certificateStatusProfiles></certificateStatusProfiles>", "</certificateStatusInfo></certificateStatusProfiles>");
        payload = payload.replaceAll("<consentBannerProfile xmlns:xsi([^>]*)>",
                "<consentBannerProfile class=\"com.brarovia.mdm.v1.dto.ConsentBannerProfile\">");

        // log the payload only if it has no "password" keyword
        if (!payload.toLowerCase(Locale.ENGLISH).contains("password")) {
            BDMIUtils.logPayload("Inbound payload:\r\n", XmlPayloadUtils.class, payload);
        }
        return payload;
    }

    private static String stripInvalidChars(final String payload) {
        StringBuilder strippedOutText = new StringBuilder();
        if (TextUtils.isEmpty(payload)) {
            return "";
        }

        String replacedChars = null;

        // The loop advances by whole code points, so a valid surrogate pair is kept as one
        // character above 0xFFFF. A lone surrogate such as 0xD800 falls outside every range and is
        // written as " U+d800 ", and a control character 0x01 likewise becomes " U+0001 ".
        for (int i = 0; i < payload.length(); i += Character.charCount(payload.codePointAt(i))) {
            int ch = payload.codePointAt(i);
            if (ch == '\t' || ch == '\n' || ch == '\r' ||
                    (ch >= ' ' && ch <= 0xD7FF)
                    || (ch >= 0xE000 && ch <= 0xFFFD)
                    || (ch >= 0x10000 && ch <= 0x10FFFF)) {
                strippedOutText.appendCodePoint(ch);
            } else {
                final String replaced = String.format(" U+%04x ", ch);
                replacedChars = replacedChars == null ? replaced : replacedChars + replaced;
                strippedOutText.append(replaced);
            }
        }

        if (replacedChars != null) {
            logger.log(ReportLogger.infoLevel, XmlPayloadUtils.class, "Following characters were replaced in payload : " + replacedChars);
        }

        return strippedOutText.toString();
    }

}
