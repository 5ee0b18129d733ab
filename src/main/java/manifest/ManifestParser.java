/*
 * SAX handler that turns application and library elements into ManifestEntry objects, filling an
 * ApplicationInfo from the text of the elements that follow it. startElement picks a new current
 * entry on an application or library tag, records the tag name and clears the text buffer.
 * characters appends each chunk and copies the text gathered so far into the field matching the
 * tag. endElement clears the tag, so whitespace between elements matches no field. After parsing,
 * current holds the last application or library seen.
 */
package manifest;

import model.ManifestEntry;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class ManifestParser extends DefaultHandler {

    /**
     * Replaced only at application or library start tags, so later elements write into the most
     * recent entry; while null, characters stores nothing.
     */
    public ManifestEntry current;

    public String tag;

    /** The current element's text so far; a parser may deliver it in several chunks. */
    public final StringBuilder text = new StringBuilder();

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if ("application".equals(qName)) {
            ApplicationInfo application = new ApplicationInfo();
            // the version attribute is parsed but not kept
            int version = Integer.parseInt(attributes.getValue("version"));
            this.current = application;
        }
        if ("library".equals(qName)) {
            this.current = new LibraryInfo();
        }
        this.tag = qName;
        // Runs for every start tag, so a field only ever sees its own element's text.
        text.setLength(0);
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        this.tag = null;
    }

    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        text.append(ch, start, length);
        // Runs after each chunk, so a field is rewritten with the longer text every time, and
        // numeric fields are parsed from partial text, for example "12" and then "1234".
        if (current instanceof ApplicationInfo) {
            ApplicationInfo application = (ApplicationInfo) current;
            // description and label texts are read but not stored
            if ("description".equals(this.tag)) {
                String description = text.toString();
            }
            if ("label".equals(this.tag)) {
                String label = text.toString();
            }
            if ("versionName".equals(tag)) {
                String versionName = text.toString();
                application.versionName = versionName;
            }
            if ("versionCode".equals(tag)) {
                String versionCode = text.toString();
                // Blank or non-numeric text throws NumberFormatException.
                application.versionCode = Long.parseLong(versionCode);
            }
            if ("category".equals(tag)) {
                String category = text.toString();
                application.category = category;
            }
            if ("paId".equals(tag)) {
                String paId = text.toString();
                application.paId = paId;
            }
            if ("compileSdkVersionMin".equals(tag)) {
                String compileSdkVersionMin = text.toString();
                application.minCompileSdkVersion = Integer.parseInt(compileSdkVersionMin);
            }
            if ("compileSdkVersionMax".equals(tag)) {
                String compileSdkVersionMax = text.toString();
                application.maxCompileSdkVersion = Integer.parseInt(compileSdkVersionMax);
            }
        }
        if (current instanceof LibraryInfo) {
            LibraryInfo library = (LibraryInfo) current;
            // library texts are read but not stored
            if ("label".equals(this.tag)) {
                String label = text.toString();
            }
            if ("versionName".equals(tag)) {
                String versionName = text.toString();
            }
            if ("versionCode".equals(tag)) {
                String versionCode = text.toString();
                // The parsed value is not kept, but text that is not an int still throws
                // NumberFormatException.
                Integer.parseInt(versionCode);
            }
        }
    }
}
