/*
 * Builds the parameter lists for the parameterized Robolectric tests by reading the app's resource
 * and manifest XML straight from the source tree with the JDK DOM parser, before any Android
 * runtime exists. Each entry is a one-element array holding a simple class name. named scans the
 * string-array called activity_000_classes and keeps the item names that start with a prefix.
 * playlistManagersAlone calls named("") to get every screen, then keeps the manifest services
 * ending in _PlaylistManager whose screen part is not among them.
 */
package com.mivorio.dev531164.app555936;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The screens of activity_000_classes, read from the resource file: parameters are made before
 * Robolectric starts.
 */
final class ScreenList
{
    /** Simple class names of the screens whose name starts with the prefix, as test parameters. */
    static List<Object[]> named(String prefix)
    {
        List<Object[]> screens = new ArrayList<Object[]>();
        try
        {
            // The path is relative, so it resolves against the working directory the tests are run
            // from.
            NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File("src/main/res/values/arrays.xml")).getElementsByTagName("string-array");
            for (int i = 0; i < arrays.getLength(); i++)
            {
                Element array = (Element) arrays.item(i);
                if (array.getAttribute("name").equals("activity_000_classes"))
                {
                    NodeList items = array.getElementsByTagName("item");
                    for (int j = 0; j < items.getLength(); j++)
                    {
                        String name = items.item(j).getTextContent().trim();
                        // Keeps what follows the last dot, so "a.b.Audio1" becomes "Audio1". A
                        // name with no dot is kept whole, because lastIndexOf gives -1 and -1 + 1
                        // is 0.
                        name = name.substring(name.lastIndexOf('.') + 1);
                        // An empty prefix matches every name.
                        if (name.startsWith(prefix))
                        {
                            screens.add(new Object[] {name});
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any parse or I/O failure becomes unchecked, so the parameters method fails and no
            // test runs with a partial list.
            throw new IllegalStateException(e);
        }
        return screens;
    }

    /**
     * The PlaylistManagers of the manifest whose screen is not in activity_000_classes (their
     * screen is not in the tree), by the screen's simple name.
     */
    static List<Object[]> playlistManagersAlone()
    {
        List<Object[]> alone = new ArrayList<Object[]>();
        List<String> screens = new ArrayList<String>();
        for (Object[] screen : named(""))
        {
            screens.add((String) screen[0]);
        }
        try
        {
            NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++)
            {
                // The default factory is not namespace-aware, so the attribute is matched by its
                // literal qualified name; a service without it yields "".
                String name = ((Element) services.item(i)).getAttribute("android:name");
                name = name.substring(name.lastIndexOf('.') + 1);
                // The screen part is everything before the first underscore, so
                // "Audio1_PlaylistManager" is checked as "Audio1". Two such services with the same
                // screen part are both added.
                if (name.endsWith("_PlaylistManager") && !screens.contains(name.substring(0, name.indexOf('_'))))
                {
                    alone.add(new Object[] {name.substring(0, name.indexOf('_'))});
                }
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        return alone;
    }
}
