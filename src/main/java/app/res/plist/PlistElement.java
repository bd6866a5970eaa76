package app.res.plist;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of a property list file: its tag name, its child elements in order and its text.
 */
public class PlistElement {
    public final String name;
    public final String text;
    public final List<PlistElement> children = new ArrayList<PlistElement>();

    public PlistElement(Element element) {
        this.name = element.getTagName();
        this.text = element.getTextContent();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add(new PlistElement((Element) node));
            }
        }
    }

    /** The number of child elements. */
    public int size() {
        return children.size();
    }

    /** The first child element with that tag name. */
    public PlistElement child(String childName) {
        for (PlistElement child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        throw new PlistException("Expected '" + childName + "' in " + describe());
    }

    public String describe() {
        return "<" + name + "> with " + children.size() + " child elements";
    }
}
