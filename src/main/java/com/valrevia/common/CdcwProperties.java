package com.valrevia.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A wrapper class over java.util.Properties
 * 
 */
public class CdcwProperties
{
    /**
     * Factory method. Each call returns a new, empty instance.
     */
    public static CdcwProperties make() { return new CdcwProperties(); } 
    /**
     * All data lives in this one Properties, which only clone replaces.
     */
    private Properties props = new Properties();

    /**
     * Get number of values within.
     * @return int Number of properties.
     */
    public int size()
    {
        return props.size();
    }

    /**
     * Clear out all properties.
     */
    public void clear()
    {
        props.clear();
    }
    
    /**
     * See if no properties set
     * @return true if empty, false otherwise.
     */
    public boolean isEmpty()
    {
        return props.isEmpty();
    }
    
    /**
     * Clear a property
     * @param key Key value
     * @return Value or null if not existing
     */
    public String remove(String key)
    {
        // The cast relies on values being Strings, as setValue and the load methods store them.
        return (String) props.remove(key);
    }

    /**
     * See if a keyis available
     * @param key key value to test
     * @return true if so, false otherwise
     */
    public boolean hasKey(String key)
    {
        return props.containsKey(key);
    }    

    /**
     * See if a value is available
     * @param value Value to test
     * @return true if so, false otherwise
     */
    public boolean hasValue(String value)
    {
        // Checks values only, not keys.
        return props.containsValue(value);
    }    
    
    /**
     * Clone this properties
     * @return Cloned copy of these properties
     */
    @Override
    public CdcwProperties clone()
    {
        // make gives the new wrapper, and its empty Properties is then replaced.
        CdcwProperties newPL = make();
        // Properties.clone is shallow, but that is enough because only immutable strings are
        // stored here.
        newPL.props = (Properties) this.props.clone();
        return newPL;
    }
    
    /**
     * Get value for a key
     * @param key Key value
     * @param def Default value
     * @return Value or def if not existing
     */
    public String getValue(String key, String def)
    {
        // Goes through getProperty, so only String values count and non-string entries read as
        // def.
        return props.getProperty(key, def);
    }

    /**
     * Set a value for a key
     * @param key Key
     * @param v Value
     * @return Prior value or null if key or value "v" null
     */
    public String setValue(String key, String v)
    {
        // Nulls are refused here because Properties, a Hashtable, throws on a null key or value.
        if (key == null || v == null) return null;

        String prev = props.getProperty(key);
        // put is used so that prev comes from getProperty, and both see the same String-only view.
        props.put(key, v);
        return prev;
    }

    /**
     * Get String,String entries
     * @return Set of entries
     */
    public Set<Map.Entry<Object, Object>> getEntries()
    {
        // This is the live entry set, so changes through it change these properties.
        return props.entrySet();
    }

    /**
     * Get an enumeration of keys
     * @return Enumeration of keys
     */
    public Enumeration<?> getKeys()
    {
        return props.propertyNames();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringWriter sw = new StringWriter();
        try
        {
            // store writes a date comment line first, so the output is not the same from one call
            // to the next.
            props.store(sw, null);
        }
        catch (IOException e)
        {
            return null;
        }
        return sw.toString();
    }
    
    /**
     * Save as XML
     * @param noDocHeaders Remove XML headers ("<?xml" and "<!DOCTYPE" elements) 
     * @return String with XML inside or null if error
     */
    public String toXML(boolean noDocHeaders)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            // A null comment leaves out the comment element.
            props.storeToXML(baos, null);
            // storeToXML writes UTF-8, so the bytes are decoded as UTF-8.
            String xml = baos.toString(StandardCharsets.UTF_8.name());
            if (noDocHeaders)
            {
                int n = xml.indexOf("<properties>");
                // n > 0 leaves the text unchanged when "<properties>" is missing or is already at
                // the start.
                if (n > 0) xml = xml.substring(n);
            }
            return xml;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Load properties from XML
     * @param xml XML string (with or without headers)
     * @return true if loaded, false otherwise
     */
    public boolean fromXML(String xml)
    {
        if (xml == null) return false;
        
        // loadFromXML needs the DOCTYPE. Any "?xml" anywhere in the text counts as a header and
        // turns off the prefix.
        if (xml.indexOf("?xml") < 0) // If no headers, add them to prevent System Id error
        {
            // The prefix is joined straight to xml, so xml must start with the properties element
            // itself.
            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">" + xml;
        }
        
        // The bytes are UTF-8, as the added header declares.
        ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        try
        {
            // Entries are added to the ones already present, unlike fromString, which clears
            // first.
            props.loadFromXML(bais);
            return true; 
        }
        catch (Exception e)
        {
            // Any parse or read error gives false.
            return false;
        }
    }
    
    /**
     * Load properties from a List of "key=value" strings
     * @param keyValues List of key/value pairs 
     * @return true if loaded, false otherwise
     */
    public boolean fromKeyValueList(List<String> keyValues)
    {
        // Earlier values are cleared even if loading then fails. A null list leaves the properties
        // empty and returns true.
        props.clear();
        if (keyValues == null) return true;
        
        StringBuilder ns = new StringBuilder();
        // Each entry becomes one line in Properties format, so "=", ":", "\" and "#" follow those
        // rules, and a line ending in "\" joins the next entry to it.
        for (String kv : keyValues) ns.append(kv).append("\n");
        
        // fromString clears again and then loads, and its result is returned.
        return fromString(ns.toString());
    }
    
    /**
     * Get List of "key=value" strings
     * @return List of "key=value" strings
     */
    public List<String> toKeyValueList()
    {
        List<String> l = new ArrayList<String>();
        // The order follows the hash table and is not the order of loading.
        for (Object n : props.keySet())
        {
            // The cast relies on String keys, as setValue and the load methods store them.
            String k = (String) n;
            String v = props.getProperty(k);
            // getProperty ignores non-String values, so such entries are left out.
            if (v != null) l.add(k + "=" + v);
        }
        return l;
    }
    
    /**
     * See if initialized with the passed-in string. Resets prior values.
     * @return boolean true if initialized well, false otherwise
     * @param v The string and its format is as in java.util.Properties
     */
    public boolean fromString(String v)
    {
        props.clear();
        // A null string clears everything and counts as success.
        if (v == null) return true;

        StringReader sr = new StringReader(v);
        try
        {
            // Comments, continuations and escapes follow the Properties format. A Reader takes the
            // text as is, with no Latin-1 decoding.
            props.load(sr);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }   

}
