/*
 * Turns a menu XML resource into a flat list of MenuData rows for display. inflate opens the
 * resource parser and hands it to parseMenu, which walks the events of one menu element and
 * creates an entry per item through readItem. It recurses when an item holds a nested menu, and
 * that item becomes a title row placed before the rows of its nested menu. So nesting ends up as
 * headings in a single list: item A, then item B containing a menu with C, yields A, title B, C.
 */
package com.selretro.filesync.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import com.selretro.filesync.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a menu from an XML file
 */
public class MenuBuilder {

    private static final String XML_MENU = "menu";
    private static final String XML_GROUP = "group";
    private static final String XML_ITEM = "item";

    private MenuBuilder() {
    }

    /**
     * Inflate the passed XML resource and build accordingly
     * 
     * @param context
     * @param menuRes
     * @return List<MenuData>
     */
    public static List<MenuData> inflate(Context context, int menuRes) {
        XmlResourceParser parser = null;
        List<MenuData> menu = null;

        try {
            // getLayout returns an XmlResourceParser over any compiled XML resource, and the
            // AttributeSet from Xml.asAttributeSet reads the attributes of whatever tag the parser
            // currently stands on, which readItem relies on.
            parser = context.getResources().getLayout(menuRes);
            AttributeSet attrs = Xml.asAttributeSet(parser);

            menu = new ArrayList<MenuData>();
            parseMenu(context, parser, attrs, menu);
        } catch (final XmlPullParserException e) {
            throw new InflateException("Error inflating menu XML", e);
        } catch (final IOException e) {
            throw new InflateException("Error inflating menu XML", e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }

        return menu;
    }

    private static void parseMenu(Context context,
            XmlPullParser parser,
            AttributeSet attrs,
            List<MenuData> list)
            throws XmlPullParserException, IOException {

        int eventType = parser.getEventType();
        String tagName;
        // This loop will skip to the menu start tag
        do {
            // Any start tag other than menu before the first menu is an error; on success
            // eventType already holds the event after the menu start tag, which the content loop
            // below starts from.
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
                if (tagName.equals(XML_MENU)) {
                    // Go to next tag
                    eventType = parser.next();
                    break;
                }

                throw new RuntimeException("Expecting menu, got " + tagName);
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        boolean reachedEndOfMenu = false;
        // While this is set, every start tag is ignored until an end tag named unknownTagName
        // arrives, so unrecognised elements and their children are skipped.
        boolean lookingForEndOfUnknownTag = false;
        String unknownTagName = null;
        MenuData currentItem = null;

        // This loop reads the content of a single menu tag
        while (!reachedEndOfMenu) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (lookingForEndOfUnknownTag) {
                        break;
                    }

                    tagName = parser.getName();
                    if (tagName.equals(XML_ITEM)) {
                        // readItem must run while the parser is on the item's start tag, because
                        // attrs reflects the current tag.
                        currentItem = readItem(context, attrs);
                    } else if (tagName.equals(XML_MENU)) {
                        // A menu start tag denotes a nested menu
                        if (currentItem != null) {
                            // Set the previous tag as the title
                            currentItem.title = currentItem.getOption();
                            // getOption gives an empty string for an item without text, so the
                            // header's title is never null and isTitle holds; clearing the option
                            // leaves only the title.
                            currentItem.setOption(null);
                            // Add the item to the header list
                            list.add(currentItem);
                            // Clearing currentItem means the item's own end tag, reached after the
                            // nested menu returns, adds nothing a second time.
                            currentItem = null;
                        }

                        // Recurse into the nested menu
                        parseMenu(context, parser, attrs, list);
                    } else {
                        lookingForEndOfUnknownTag = true;
                        unknownTagName = tagName;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    if (lookingForEndOfUnknownTag && tagName.equals(unknownTagName)) {
                        lookingForEndOfUnknownTag = false;
                        unknownTagName = null;
                    } else if (tagName.equals(XML_ITEM)) {
                        // Items without a nested menu are added only here, at their end tag, so
                        // the list keeps document order.
                        if (currentItem != null) {
                            // Add items to the list
                            list.add(currentItem);
                        }
                    } else if (tagName.equals(XML_MENU)) {
                        // The loop still calls next() once more before stopping, so a nested call
                        // returns with the parser already past its own end tag.
                        reachedEndOfMenu = true;
                    }
                    break;

                case XmlPullParser.END_DOCUMENT:
                    // A document that ends before the matching menu end tag is rejected rather
                    // than returning a partial list.
                    throw new RuntimeException("Unexpected end of document");
            }

            eventType = parser.next();
        }
    }

    /**
     * Reads a menu item
     * 
     * @param context
     * @param attrs
     * @return MenuData
     */
    private static MenuData readItem(Context context, AttributeSet attrs) {
        MenuData item = new MenuData();

        // Get data from the XML (indices into R.styleable.MenuItem)
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuItem);
        // The numbers are positions within the R.styleable.MenuItem array; missing attributes fall
        // back to 0 or false, and getText gives null for absent text, which getOption later turns
        // into an empty string.
        item.id = a.getResourceId(2, 0);
        item.setOption(a.getText(7));
        item.checkable = a.getBoolean(11, false);
        item.imgResId = a.getResourceId(0, 0);
        // recycle hands the TypedArray back to the framework, so it must not be read after this.
        a.recycle();

        return item;
    }

}
