package com.quatatec.json.library.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Base class for objects exchanged as JSON. The JSON properties are the object's own fields, those
 * of the concrete class and of all its superclasses, whatever the visibility of their getters and
 * setters; getters and setters are never used.
 *
 */
public abstract class TurningJsonObject {

    /**
     * Shared by all objects; a configured ObjectMapper is safe to use from several threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // Fields of any visibility become JSON properties, while getters, is-getters and setters
        // are hidden. A value exposed only through a getter is therefore never written, and
        // setters are never called when reading.
        OBJECT_MAPPER.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        OBJECT_MAPPER.setVisibility(PropertyAccessor.GETTER, Visibility.NONE);
        OBJECT_MAPPER.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE);
        OBJECT_MAPPER.setVisibility(PropertyAccessor.SETTER, Visibility.NONE);
        // Properties without a matching field are skipped, so a newer client does not break
        // parsing.
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Serializes the fields of this object to JSON.
     * @return the JSON representation of this object
     * @throws IOException if the object cannot be serialized
     */
    public String serialize() throws IOException {
        // The runtime class is written, so the fields of the concrete subclass and of its
        // superclasses are all included. Jackson's processing error is a subclass of IOException.
        return OBJECT_MAPPER.writeValueAsString(this);
    }

    /**
     * Reads the given JSON into the fields of this object. Fields missing from the JSON keep
     * their current value.
     * @param json the JSON representation to read
     * @throws IOException if the JSON cannot be parsed into this object
     */
    public void deserialize(String json) throws IOException {
        // The existing instance is filled rather than a new one being built. This is why the
        // method returns nothing and why absent properties keep their values.
        OBJECT_MAPPER.readerForUpdating(this).readValue(json);
    }
}
