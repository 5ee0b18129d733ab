package manifest;

import model.ManifestEntry;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills the most recently opened application or library entry from the text of
 * its child elements.
 */
public final class ManifestParser extends DefaultHandler {

    public ManifestEntry current;

    public String tag;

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
        // Only the innermost open element is tracked. Text after a nested child closes matches no
        // tag.
        this.tag = qName;
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        this.tag = null;
    }

    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (current instanceof ApplicationInfo) {
            ApplicationInfo application = (ApplicationInfo) current;
            // description and label texts are read but not stored
            if ("description".equals(this.tag)) {
                String description = new String(ch, start, length);
            }
            if ("label".equals(this.tag)) {
                String label = new String(ch, start, length);
            }
            if ("versionName".equals(tag)) {
                String versionName = new String(ch, start, length);
                application.versionName = versionName;
            }
            if ("versionCode".equals(tag)) {
                String versionCode = new String(ch, start, length);
                // Surrounding whitespace in the element text makes parseLong throw.
                application.versionCode = Long.parseLong(versionCode);
            }
            if ("category".equals(tag)) {
                String category = new String(ch, start, length);
                application.category = category;
            }
            if ("paId".equals(tag)) {
                String paId = new String(ch, start, length);
                application.paId = paId;
            }
            if ("compileSdkVersionMin".equals(tag)) {
                String compileSdkVersionMin = new String(ch, start, length);
                application.minCompileSdkVersion = Integer.parseInt(compileSdkVersionMin);
            }
            if ("compileSdkVersionMax".equals(tag)) {
                String compileSdkVersionMax = new String(ch, start, length);
                application.maxCompileSdkVersion = Integer.parseInt(compileSdkVersionMax);
            }
        }
        if (current instanceof LibraryInfo) {
            LibraryInfo library = (LibraryInfo) current;
            // library texts are read but not stored
            if ("label".equals(this.tag)) {
                String label = new String(ch, start, length);
            }
            if ("versionName".equals(tag)) {
                String versionName = new String(ch, start, length);
            }
            if ("versionCode".equals(tag)) {
                String versionCode = new String(ch, start, length);
                Integer.parseInt(versionCode);
            }
        }
    }
}
